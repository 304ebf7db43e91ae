/*
 * Saves each queued ApiRequest as a JSON file and reads such files back into requests. save gives
 * a request without an id one under the class lock, writes its fields and a Base64 payload, then
 * raises the file's modification time so that loadAll lists files in save order. load rebuilds a
 * request from a file and records the request-to-file link in the identity map that remove and
 * deleteById consult. A caller lists the files with loadAll and passes each one to load.
 */
package app.push;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import app.util.ErrorCallback;

/**
 * Persisted queue of requests: one JSON file per request under filesDir/requests, named by the
 * request id; a request without one gets "sdo_<timestamp>_<counter>", the id from which
 * RequestDispatcher reads the request's age. Listener, body object and
 * security header are not stored, so a restored request sends with the session header and tells
 * nobody.
 */
public class RequestStore {
    /**
     * Appended to generated ids and file names, so two requests with the same timestamp still get
     * distinct names.
     */
    private static int counter = 0;
    /**
     * Last modification time handed out by save; each later save gets at least this plus one, so
     * the times stay strictly increasing within the process.
     */
    private static long lastSaved = 0;
    private final File directory;
    private final ErrorCallback errorListener;
    /**
     * Keyed by object identity, not equals, so each ApiRequest instance maps to the one file it
     * was saved to or loaded from.
     */
    private final Map<ApiRequest, File> files = new IdentityHashMap<>();

    public RequestStore(Context context, ErrorCallback errorListener) {
        this.directory = new File(context.getFilesDir(), "requests");
        this.errorListener = errorListener;
    }

    private void report(Exception e) {
        if (errorListener != null) errorListener.onError(e);
        else Log.e("cosa", e.toString());
    }

    /**
     * Reuses the file already linked to this request; otherwise the file is named by the request
     * id with '/' turned into '_' so the name stays inside the folder, e.g. id "a/b" gives file
     * "a_b".
     */
    private synchronized File fileOf(ApiRequest request) {
        File file = files.get(request);
        if (file == null) {
            String id = request.getRequestId();
            file = new File(directory, id != null && !id.isEmpty() ? id.replace('/', '_') : "req_" + request.getTimestamp() + "_" + (counter++));
            files.put(request, file);
        }
        return file;
    }

    public void save(ApiRequest request) {
        synchronized (RequestStore.class) {
            // Setting the id before writing makes the file name and the stored requestId agree,
            // which deleteById needs to find the file again.
            if (request.getRequestId() == null || request.getRequestId().isEmpty()) request.setRequestId("sdo_" + request.getTimestamp() + "_" + (counter++));
        }
        try {
            JSONObject json = new JSONObject();
            json.put("url", request.getUrl());
            json.put("method", request.getMethod() == null ? null : request.getMethod().name());
            json.put("tag", request.getTag());
            json.put("timestamp", request.getTimestamp());
            json.put("attempts", request.getQueueKey());
            json.put("retryDelay", request.getDriverUserId());
            json.put("quality", request.getRequestCode());
            json.put("requestId", request.getRequestId());
            json.put("requestKey", request.getFilePath());
            json.put("fileName", request.getFileName());
            json.put("followRedirects", request.isRetryOnFailure());
            json.put("cacheable", request.isCacheable());
            json.put("retryable", request.isSaveToFile());
            json.put("image", request.isImage());
            json.put("contentType", request.getContentType());
            if (request.getPayload() != null) {
                json.put("payload", Base64.encodeToString(request.getPayload(), Base64.NO_WRAP));
            }
            // Runs on each save because the folder may not exist yet.
            directory.mkdirs();
            File file = fileOf(request);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // loadAll orders by this time, so requests saved in the same millisecond keep their order
            synchronized (RequestStore.class) {
                // Trace from lastSaved 0 with two saves that the file system stamps 1000: the
                // first gets max(1000, 1) = 1000, the second max(1000, 1001) = 1001.
                lastSaved = Math.max(file.lastModified(), lastSaved + 1);
                file.setLastModified(lastSaved);
            }
        } catch (JSONException | IOException e) {
            report(e);
        }
    }

    public void remove(ApiRequest request) {
        File file;
        synchronized (this) {
            file = files.remove(request);
        }
        // A request this store never saved or loaded has no map entry, so its file is found by its
        // id instead.
        if (file != null) file.delete();
        else if (request.getRequestId() != null) deleteById(request.getRequestId());
    }

    public void deleteById(String requestId) {
        if (requestId == null) return;
        File file = new File(directory, requestId.replace('/', '_'));
        synchronized (this) {
            // Drops one map entry pointing at this file; File equality compares paths, so an entry
            // made by fileOf or load matches.
            files.values().remove(file);
        }
        file.delete();
    }

    /**
     * The stored files, oldest first.
     */
    public ArrayList<File> loadAll() {
        File[] list = directory.listFiles();
        ArrayList<File> result = new ArrayList<>();
        if (list != null) {
            // Sorted by modification time, which save keeps strictly increasing, so the earliest
            // saved request comes first.
            Arrays.sort(list, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            result.addAll(Arrays.asList(list));
        }
        return result;
    }

    /**
     * Null for a file that cannot be read; such a file is deleted.
     */
    public ApiRequest load(File file) {
        try {
            // Sized from the file length; the loop reads until the array is full or the stream
            // ends, since one read call may return fewer bytes.
            byte[] data = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) break;
                    read += n;
                }
            }
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            ApiRequest request = new ApiRequest();
            request.setUrl(json.optString("url", null));
            String method = json.optString("method", null);
            // valueOf throws IllegalArgumentException for an unknown method name, and
            // Base64.decode does so for bad payload text; the catch below treats both as an
            // unreadable file.
            request.setMethod(method == null ? null : NetworkTask.HttpMethod.valueOf(method));
            request.setTag(json.optString("tag", null));
            // A file without a timestamp key uses its own modification time.
            request.setTimestamp(json.optString("timestamp", String.valueOf(file.lastModified())));
            request.setQueueKey(json.optInt("attempts"));
            request.setDriverUserId(json.optInt("retryDelay"));
            request.setRequestCode(json.optInt("quality"));
            request.setRequestId(json.optString("requestId", null));
            request.setFilePath(json.optString("requestKey", null));
            request.setRetryOnFailure(json.optBoolean("followRedirects", true));
            request.setCacheable(json.optBoolean("cacheable"));
            request.setSaveToFile(json.optBoolean("retryable"));
            request.setImage(json.optBoolean("image"));
            // Keeps the content type a new ApiRequest starts with when the key is absent.
            request.setContentType(json.optString("contentType", request.getContentType()));
            String payload = json.optString("payload", null);
            request.setPayload(payload == null ? null : Base64.decode(payload, Base64.NO_WRAP), json.optString("fileName", null));
            synchronized (this) {
                // Linking the loaded object to its file lets remove delete this file without
                // looking it up by id.
                files.put(request, file);
            }
            return request;
        } catch (JSONException | IOException | IllegalArgumentException e) {
            report(e);
            // The unreadable file is deleted, so a later loadAll does not return it and fail on it
            // again.
            file.delete();
            return null;
        }
    }
}

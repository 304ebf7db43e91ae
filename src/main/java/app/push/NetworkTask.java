/*
 * Base for AsyncTask jobs that send one HTTP request and turn the reply into a ResponseData
 * delivered to a ResultListener. Subclasses decide whether to run through canExecute, add headers
 * through configureConnection and learn the status through onRequestFinished; configure sets the
 * starting URL and the target header passed back with the result. performRequest does the blocking
 * work: it opens the connection, writes a text or byte body for every method except GET, and reads
 * the reply, unzipping gzip, into memory or into a file. onPostExecute then hands the result to
 * the listener on the main thread.
 */
package app.push;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import app.model.ResponseData;
import app.model.SecurityHeader;

public abstract class NetworkTask extends AsyncTask {
    protected ResultListener listener;
    protected String tag;

    protected URL url = null;
    protected String contentType = "application/json";
    /**
     * Stays -1 until a reply arrives.
     */
    protected int responseCode = -1;
    protected boolean saveToFile = false;
    /**
     * Copied into the result code of every response performRequest builds.
     */
    protected int errorCode = 0;
    /**
     * Milliseconds, used for both connect and read timeouts: 60000 means one minute each.
     */
    protected int timeout = 60 * 1000;
    protected SecurityHeader resultTarget = null;

    protected String filePath = null;
    protected String fileName = null;

    protected ApiRequest request;

    public enum HttpMethod { POST, GET, PUT, DELETE, PATCH }

    /**
     * Runs after the default headers are set and before the method is chosen, so a subclass can
     * add or replace headers.
     */
    protected abstract void configureConnection(HttpURLConnection conn);

    private Object getRequestBody() {
        if(request != null) {
            return request.getBody();
        } else {
            return null;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void configure(SecurityHeader header, String location) throws MalformedURLException {
        this.resultTarget = header;
        this.url = new URL(location);
    }

    public abstract ResponseData buildResponse(ApiRequest request);

    protected abstract void onRequestFinished(int responseCode);

    protected abstract boolean canExecute();

    /**
     * CRLF is the text body and payload the binary one; image picks which of the two is written.
     * The response starts with status -1 and an empty message, and keeps them if canExecute
     * refuses or the connection fails.
     */
    public ResponseData performRequest(HttpMethod method, String CRLF,
                                       boolean image, byte[] payload) {
        ResponseData response = new ResponseData();
        response.setResultCode(getErrorCode());
        response.setStatusCode(-1);
        response.setMessage("");
        response.setPayload(getRequestBody());

        long dateResponseReceived = System.currentTimeMillis();

        if(canExecute()) {
            HttpURLConnection conn = null;
            try {

                // A URL set on the request wins over the one given to configure; the URL object is
                // rebuilt only when the two strings differ.
                if(request != null) {
                    if (!url.toString().equals(request.getUrl())) {
                        url = new URL(request.getUrl());
                    }
                }

                conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setDoInput(true);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Asks the server to close the socket after this reply instead of keeping it for
                // reuse.
                conn.setRequestProperty("Connection", "close");
                conn.setRequestProperty("Accept", "*/*");
                this.configureConnection(conn);

                switch (method) {
                    case POST:
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        break;
                    case PUT:
                        conn.setDoOutput(true);
                        conn.setRequestMethod("PUT");
                        break;
                    case GET:
                        conn.setRequestMethod("GET");
                        break;
                    case DELETE:
                        conn.setDoOutput(true);
                        conn.setRequestMethod("DELETE");
                        break;
                    case PATCH:
                        conn.setDoOutput(true);
                        conn.setRequestMethod("PATCH");
                    default:
                        break;
                }

                // Every method but GET opens an output stream, DELETE included; when the chosen
                // body is null nothing is written, but the stream is still opened and closed.
                if (method != NetworkTask.HttpMethod.GET) {
                    OutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());
                    // Text is written as UTF-8 through a writer whose close also closes the
                    // connection's output stream.
                    if (!image) {
                        if (CRLF != null) {
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                            writer.write(CRLF);
                            writer.flush();
                            writer.close();
                            response.setRetryCount(CRLF.length());
                        }
                    } else {
                        if (payload != null) {
                            outputStream.write(payload);
                            response.setRetryCount(payload.length);
                        }
                    }
                    outputStream.close();
                }

                responseCode = conn.getResponseCode();
                InputStream inputStream;
                StringBuilder content;
                Map<String, List<String>> headers = conn.getHeaderFields();

                response.setStatusCode(responseCode);
                response.setLocation(url.toString());

                boolean gzipEncoding = false;
                // Only the first Content-Encoding value is checked, and only an exact lower-case
                // "gzip" turns on decompression.
                if (headers != null) {
                    List<String> contentEncoding = headers.get("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.size() > 0) {
                        String first = contentEncoding.get(0);
                        if (first != null && first.equals("gzip")) {
                            gzipEncoding = true;
                        }
                    }
                }

                // Statuses 200 to 399 are read from the normal stream; anything else, such as 404
                // or 500, is read from the error stream so its body still reaches the message.
                boolean canRead = responseCode >= 200 && responseCode < 400;

                if (canRead) {
                    if (gzipEncoding) {
                        inputStream = new GZIPInputStream(conn.getInputStream());
                    } else {
                        inputStream = conn.getInputStream();
                    }
                } else {
                    if (gzipEncoding) {
                        inputStream = new GZIPInputStream(conn.getErrorStream());
                    } else {
                        inputStream = conn.getErrorStream();
                    }
                }

                try {
                    BufferedInputStream in = new BufferedInputStream(inputStream);
                    content = new StringBuilder();

                    // Saving to disk happens only for 2xx replies when saveToFile is on or the
                    // content type is PDF; the message then holds the file's URI, e.g. path
                    // /data/docs with name a.pdf gives file:/data/docs/a.pdf. With no filePath
                    // nothing is read and the message stays empty.
                    if ((saveToFile || contentType.equals("application/pdf")) && responseCode >= 200 && responseCode < 300) {
                        if (filePath != null) {
                            File file;
                            if (fileName != null) {
                                file = new File(filePath, fileName);
                            } else {
                                file = new File(filePath);
                            }

                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                byte[] buffer = new byte[4096];

                                int dl;
                                while ((dl = in.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, dl);
                                }

                                fileOutputStream.flush();
                            } catch (IOException e) {
                                // A partly written file is removed before the error goes on to the
                                // catch below, which empties the message.
                                file.delete();
                                throw e;
                            } finally {
                                fileOutputStream.close();
                            }

                            content.append(file.toURI().toString());
                        }
                    } else {
                        // Otherwise the whole body is buffered in memory and decoded as UTF-8 into
                        // the message.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];

                        int dl;
                        while ((dl = in.read(chunk)) != -1) {
                            byteArrayOutputStream.write(chunk, 0, dl);
                        }
                        content.append(byteArrayOutputStream.toString(StandardCharsets.UTF_8.name()));
                    }

                    in.close();
                    response.setMessage(content.toString());
                } catch (IOException e) {
                    // A read failure keeps the status code already recorded but clears the
                    // message.
                    response.setMessage("");
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

            } catch (Exception e) {
                // Any other failure, such as a bad URL or a refused connection, is only logged;
                // the caller sees whatever fields were set before it.
                Log.e("cosa", e.toString());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Receives -1 when no reply was obtained.
            onRequestFinished(response.getStatusCode());
        }

        // The stored timestamp is elapsed time in milliseconds, not a clock time: starting at 1000
        // and ending at 1250 stores 250.
        dateResponseReceived = System.currentTimeMillis() - dateResponseReceived;
        response.setTimestamp(dateResponseReceived);

        return response;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSaveToFile(boolean saveToFile) {
        this.saveToFile = saveToFile;
    }

    public void setFilePath(String filePath) { this.filePath = filePath; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    /**
     * Passes the result with the target header given to configure; without a listener the result
     * is dropped.
     */
    protected void deliverResult(ResponseData r) {
        super.onPostExecute(r);
        if (listener != null) {
            listener.publishResult(r, resultTarget);
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        // doInBackground in a subclass must return a ResponseData, or this cast fails.
        ResponseData r = (ResponseData) o;
        deliverResult(r);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}

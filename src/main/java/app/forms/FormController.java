/*
 * Coordinates form data between the screens, local file caches and the background network service.
 * It holds the loaded form model and requests lists of already uploaded forms for tours, stops,
 * vehicles, orders or generic documents. It uploads filled form documents by posting the result
 * JSON to a URL keyed by its SHA-256 hash and then each image separately; every request gets a
 * code from a shared counter and is tracked by identifier and hash until a successful response
 * removes it. Successful upload responses add to a running sum per hash that drives the listener's
 * progress and finish calls. Observers are told about changes through Observable and through a
 * separate list of stop views, and all state lives in one lazily created instance.
 */
package app.forms;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.SparseArray;

import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.ResultListener;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.FormularReference;
import com.bosch.app.cosa.model.PKWModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.model.SecurityHeader;
import app.model.ResponseData;

import app.util.FileUtils;
import app.util.HashUtils;
import app.util.DateUtils;

import app.config2.FormJsonParser;
import app.config2.UploadedFormParser;

import app.data.FormsLoaderTask;
import app.data.TourFeed;

import app.session.AppSession;

import app.login.Base64Options;

import app.stop.TourStopView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as an Observable toward screens and as an Observer of the forms loader task. As a
 * ResultListener it receives document-list responses and the image responses of preview requests.
 */
public class FormController extends Observable implements Observer, ResultListener {

    /**
     * Keeps the uploaded-form maps per tour; onTourFormLoaded fills it only when the returned
     * reference is a TourModel.
     */
    private final UploadedFormsCache tourFormStore;
    private FormModel form;
    /**
     * Set by loadFormsFromServer and cleared by the next update call, so the tour feed reload runs
     * once per load request and not on every notification.
     */
    private boolean loadRequested = false;
    /**
     * Created lazily by getInstance and cleared by resetInstance, after which the next getInstance
     * builds a controller with empty tracking maps.
     */
    private static FormController instance;
    /**
     * Shared by every preview PDF request and by the synthetic 304 result built when a cached
     * preview is reused, so listeners see the same code in both cases.
     */
    public static int requestCode = 56563215;
    /**
     * Stop views that onTourFormLoaded updates directly, in addition to the observers registered
     * with Observable itself.
     */
    private final List observers;

    /**
     * Source of request codes for uploads and preview images. It starts at 0 in each instance and
     * is incremented right after each use, so codes handed out by one instance do not repeat.
     */
    private int requestCounter = 0;
    /**
     * Map a request code to the document hash and the identifier it was tracked under;
     * removeRequest needs both to find the code in requestsByIdentifier.
     */
    private final SparseArray docHashByRequest;
    private final SparseArray tempIdByRequest;
    /**
     * Nested map of identifier to document hash to a list of outstanding request codes. Emptied
     * hash lists are removed, identifier entries are not.
     */
    private final Map requestsByIdentifier;
    /**
     * In-memory documents by temp identifier. ConcurrentHashMap accepts neither null keys nor null
     * values, so a null document means removal in setDocumentForTempId.
     */
    private final Map documentsByTempId;
    /**
     * Running sum per document hash, created on the first successful response and removed once it
     * reaches the expected total.
     */
    private final Map progressByHash;
    /**
     * Both values are read once, when the class is initialised, so later changes to the session's
     * image settings do not reach these fields.
     */
    public static final int compressQuality = AppSession.getInstance().getImageQuality();
    public static final Bitmap.CompressFormat compressFormat = AppSession.getInstance().getImageFormat();

    /**
     * Private so that instances only come from getInstance. The code-keyed maps are SparseArrays
     * because request codes are ints.
     */
    private FormController() {
        this.observers = new LinkedList();
        this.docHashByRequest = new SparseArray();
        this.tempIdByRequest = new SparseArray();
        this.requestsByIdentifier = new ArrayMap();
        this.documentsByTempId = new ConcurrentHashMap();
        this.progressByHash = new ConcurrentHashMap();
        tourFormStore = new UploadedFormsCache();
    }

    /**
     * Returns the shared controller and creates it on the first call or after resetInstance.
     */
    public static FormController getInstance() {
        if (instance == null) {
            instance = new FormController();
        }

        return instance;
    }

    public UploadedFormsCache getTourFormStore() {
        return this.tourFormStore;
    }

    /**
     * Delegates to the reference; nothing held by this controller is consulted.
     */
    public int getUploadedFormCount(FormularReference formularReference) {
        return formularReference.getUploadedFormCount();
    }

    /**
     * Marks a load as pending and then runs the loader task with this controller as its observer.
     * The parsed FormModel arrives later through update.
     */
    public void loadFormsFromServer(boolean isTour) {
        FormsLoaderTask task = new FormsLoaderTask();
        this.loadRequested = true;
        task.addObserver(this);
        task.execute();
    }

    /**
     * Sends nothing and never calls back unless the service is ready and the session is online.
     */
    public void loadHaltepunktForm(String onlineTourstopNumber, TourFormularStore tourFormStore) {
        // Offline, or with the service not ready, the method returns without a request, and the
        // store is never called back.
        AppSession session = AppSession.getInstance();
        if(session.isServiceReady() && session.isConnected()) {
            ParameterModel parameters = session.getParameters();
            String url = parameters.getUrl(ParameterModel.URL_TYPE.FORMS) + "/haltepunkt/"
                    + onlineTourstopNumber;
            // The stop number travels as the body and comes back as the payload that
            // onHaltepunktLoaded passes to the store. Code 16171804 must match the check there.
            ApiRequest request = new ApiRequest();
            request.setUrl(url);
            request.setRequestCode(16171804);
            request.setBody(onlineTourstopNumber);
            request.setMethod(NetworkTask.HttpMethod.GET);

            // The store is captured by the lambda rather than kept in a field, so each call
            // delivers into the store passed with it.
            request.setListener((result, isStaleData) -> {
                FormController.onHaltepunktLoaded(tourFormStore, result, isStaleData);
            });
            BackgroundService service = BackgroundServiceConnection.getInstance().getService();
            service.sendRequest(request);
        }
    }

    /**
     * Works out the order number, vehicle id and tour number and lets createPreviewPdf produce or
     * reuse a cached PDF in the context's cache directory. The order comes from the argument when
     * it is an order model, otherwise from the session's current order; with neither, "-3" is used
     * as the order number. A stop form with a tour uses the tour identifier and "-4", e.g. tour
     * "T1" gives tournr "T1" and nr "-4", with pkwNr still taken from any order.
     */
    public void previewForm(Context context, FormDocumentModel form, Object valOrOrder, ResultListener listener, String cacheFileName, String protocol) {
        FormController ctrl = FormController.getInstance();
        String nr = "";
        AbstractOrderModel order;
        String pkwNr = "";
        if (valOrOrder instanceof AbstractOrderModel) {
            order = (AbstractOrderModel) valOrOrder;
            nr = order.getTaIdForOrderForm();
            pkwNr = order.getPkwId();
        } else {
            order = AppSession.getInstance().getCurrentOrder();
            if (order != null) {
                nr = order.getTaIdForOrderForm();
                pkwNr = order.getPkwId();
            } else {
                nr = "-3";
            }
        }
        String tournr = "";
        if (order instanceof TourOrderModel) {
            tournr = ((TourOrderModel) order).getTournummerFromTourname();
        }
        TourModel tourModel = form.getTourmodel();
        if (form.getType().equals("haltepunkt") && tourModel != null) {
            tournr = tourModel.getIdentifier();
            nr = "-4";
        }
        // Passes partial as true, so createPreviewPdf sends no image requests and keeps the
        // document in memory.
        ctrl.createPreviewPdf(form, nr, pkwNr, tournr, true, listener, context.getCacheDir().getAbsolutePath(), cacheFileName, protocol);
    }

    /**
     * For each loaded document, every cached file whose name starts with the document identifier
     * and resolves to an existing form gets a copy of the document. The file name becomes the
     * copy's temp identifier before loadIfPresent runs.
     */
    public synchronized void resumePendingUploads() {
        // The resolver is a shared instance; it decides whether a cached file belongs to an
        // existing form and fills the copy's reference from the file name.
        FormReferenceResolver formReferenceResolver = FormReferenceResolver.Companion.getInstance();
        if (form == null) {
            return;
        }
        List<FormDocumentModel> formModelList =  form.getDocumentModels();
        if (formModelList == null) {
            return;
        }
        FileStore fileStorageManager = new FormFileStore(MainActivity.getInstance(), null, null);
        // File names in the form store's base directory; each one stands for a document cached
        // locally.
        String[] unsentOrders = fileStorageManager.listNames(fileStorageManager.getBaseDir());
        if (unsentOrders == null) {
            return;
        }
        // The loop variable shadows the form field, so inside the loop form means one document and
        // not the loaded FormModel.
        for (FormDocumentModel form : formModelList) {
            if (form == null) {
                continue;
            }
            for (String cachedForm : unsentOrders) {
                // Matching is by name prefix, so a cached file "abc_1" belongs to a document with
                // identifier "abc", and the resolver must confirm the form as well.
                if (cachedForm.startsWith(form.getIdentifier()) && formReferenceResolver.formExists(form.getType(), form.getIdentifier(), cachedForm)  ) {
                    // Each match works on its own copy from copy(), so setting the reference and
                    // temp identifier leaves the loaded document model unchanged and one document
                    // can resume several cached files.
                    FormDocumentModel enrichedForm = form.copy();
                    formReferenceResolver.resolveReference(enrichedForm, cachedForm);
                    enrichedForm.setTempIdentifier(cachedForm);
                    // This store is bound to the copy and the cached file name, which is why the
                    // temp identifier has to be set first.
                    FormFileStore fileStorageManager2 = new FormFileStore(MainActivity.getInstance(), enrichedForm, cachedForm);
                    fileStorageManager2.loadIfPresent();
                }
            }
        }
    }

    public void loadTourForms(TourModel tour) {
        AppSession session = AppSession.getInstance();
        // A null tour, an offline session or a service that is not ready means no request is made.
        if (session.isServiceReady() && session.isConnected() && tour != null) {
            ParameterModel parameters = session.getParameters();

            String url = parameters.getUrl(ParameterModel.URL_TYPE.TOURS) + "/" + tour.getPlainTournummer() + "/forms";
            requestFormsFor(url, tour);
        }
    }

    /**
     * Shared by the tour, stop, vehicle and order lookups. The reference object is sent as the
     * body and onTourFormLoaded reads it back from the response payload as a FormularReference;
     * code 16171803 must match the check there.
     */
    private void requestFormsFor(String url, FormularReference object) {
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setRequestCode(16171803);
        request.setListener((result, isStaleData) -> {
            FormController.this.onTourFormLoaded(result, isStaleData);
        });
        request.setBody(object);
        request.setMethod(NetworkTask.HttpMethod.GET);

        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        service.sendRequest(request);
    }

    /**
     * Parses the response into a map of uploaded forms, stores it on the reference and, for tours,
     * also in the tour store and the stop views, then hands the same map to Observable's
     * observers. Null or failed results change nothing.
     */
    private void onTourFormLoaded(ResponseData result, SecurityHeader isStaleData) {
        if (result != null && result.isSuccessful()) {
            UploadedFormParser formParser = new UploadedFormParser(result.getMessage());
            if (result.getResultCode() == 16171803) {
                Map ids = formParser.parse();
                FormularReference tour = (FormularReference) result.getPayload();
                tour.setUploadedForms(ids);
                if(tour instanceof TourModel) {
                    this.tourFormStore.setUploadedForms((TourModel) tour, ids);
                    // The cast to TourStopView holds because the only method that adds to this
                    // list accepts TourStopView.
                    for (TourStopView observer : (List<TourStopView>) this.observers) {
                        observer.update(this, ids);
                    }
                }
                setChanged();
                notifyObservers(ids);
            }
        }

    }

    /**
     * Static, with the target store passed in by the request lambda. The payload is the stop
     * number that loadHaltepunktForm sent as the body.
     */
    private static void onHaltepunktLoaded(TourFormularStore tourFormStore, ResponseData result, SecurityHeader isStaleData) {
        if (result != null && result.isSuccessful()) {
            UploadedFormParser formParser = new UploadedFormParser(result.getMessage());
            if (result.getResultCode() == 16171804) {
                Map ids = formParser.parse();
                tourFormStore.onFormsUploaded((String) result.getPayload(), ids);
            }
        }
    }

    /**
     * An overload of Observable.addObserver: a call whose argument is typed as TourStopView lands
     * here and goes into the separate list, not into Observable's list. Adding the same view twice
     * has no effect.
     */
    public void addObserver(TourStopView o) {
        if (!this.observers.contains(o)) {
            this.observers.add(o);
        }

    }

    /**
     * Removing a view that is not in the list does nothing.
     */
    public void removeObserver(TourStopView o) {
        this.observers.remove(o);
    }

    /**
     * Deletes send-time entries written by storeSendTime when the key has exactly three parts, its
     * middle part is not the ta_id of any given order and the stored time is more than four days
     * old. Example: "form_send_storage;42;F1" stored five days ago is removed when no order has
     * ta_id "42"; with such an order it is kept at any age.
     */
    public void removeExpiredSendTimes(AbstractOrderModel[] orders) {
        if (orders == null) {
            return;
        }
        SharedPreferences sharedPreferences = MainActivity.getInstance().getPreferences(0);
        Set taIds = new HashSet();
        for (AbstractOrderModel order : orders) {
            taIds.add(order.getTa_id());
        }
        Map<String, ?> preferencesMap = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
            if (entry.getKey().startsWith("form_send_storage")) {
                String[] pieces = entry.getKey().split(";");
                // An identifier that itself contains ';' gives more than three parts, and such
                // entries are never removed here.
                if(pieces.length == 3 && !taIds.contains(pieces[1])) {
                    if (entry.getValue() instanceof String) {
                        Date sended = DateUtils.parseIsoDate(((String) entry.getValue()));
                        // A value that does not parse as an ISO date gives null and the entry
                        // stays.
                        if (sended != null) {
                            // entries of orders no longer known are dropped after four days
                            long cutoffTs = 345600000L;
                            long currentTs = System.currentTimeMillis();
                            long sendedTs = sended.getTime();
                            long ageMs = currentTs - sendedTs;
                            if (ageMs > cutoffTs) {
                                // One edit per removed key; apply writes to disk asynchronously.
                                sharedPreferences.edit().remove(entry.getKey()).apply();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call starts its own thread and the caller is not told when the cleanup ends.
     */
    public void runCleanupInBackground() {
        new Thread(() -> {
            cleanUpOldOrders();
        }).start();
    }

    /**
     * Purges stored forms older than the configured delete date, tour forms for one product line
     * and order forms otherwise, and then migrates the image files. It runs on the thread started
     * by runCleanupInBackground.
     */
    private static void cleanUpOldOrders() {
        final ParameterModel parameters = AppSession.getInstance().getParameters();
        Date cutoff = parameters.getOrderDeleteMaxAge();
        FormFileStore fileStore = new FormFileStore(MainActivity.getInstance(), null, "");
        if ("PORTA".equals(AppSession.productLine)) {
            fileStore.purgeTourForms(cutoff, AppSession.getInstance().getTourController());
        } else {
            fileStore.purgeOrderForms(cutoff, AppSession.getInstance().getOrders());
        }
        ImageFileStore imgStore = new ImageFileStore(MainActivity.getInstance());
        imgStore.migrateFiles();
    }

    /**
     * Drops only the in-memory documents; cached files and tracked requests stay.
     */
    public void clearDocuments() {
        this.documentsByTempId.clear();
    }

    /**
     * Deletes the cached file and forgets the document; an unknown temp identifier does nothing.
     */
    public void discardDocument(String tempId) {
        FormDocumentModel document = getDocument(tempId);
        if (document != null) {
            new FormFileStore(MainActivity.getInstance(), document, tempId).deleteFile(tempId);
            this.setDocumentForTempId(tempId, null);
        }
    }

    /**
     * Only documents bound to an order, or generic ones, are handled. An unsent document is saved
     * asynchronously under its save identifier when a context is given, and in both cases the sent
     * flag ends up false.
     */
    public void sendUnsentForm(FormDocumentModel form, Context context) {
        if (form.getAbstractOrderModel() != null || form.getType().equals("generic")) {
            boolean success = form.isSended();
            if (!success && context != null) {
                FormFileStore fileStore = new FormFileStore(context, form, form.getFormSaveIdentifier());
                fileStore.saveAsync();
            }
            form.setSended(false);
        }
    }

    /**
     * Stores pictogram results, reports image sizes with device info, builds the result JSON,
     * posts it under its hash and then, unless partial, posts each image. The expected total is
     * the image file sizes (when not partial) plus the JSON length, e.g. images of 1000 and 2000
     * bytes with 500 JSON characters give 3500, and a partial upload of the same form gives 500. A
     * complete document is then dropped from memory and the send time recorded.
     */
    public void uploadForm(FormDocumentModel form, String INTERNAL_SENDORDER_ORDERTYPE, String INTERNAL_SENDORDER_ORDERNUMBER, String INTERNAL_SENDORDER_TOURNUMER, FormDocumentListener listener, String protocolText, boolean partial) {
        String hash;

        FormImageCache imageCache = new FormImageCache(MainActivity.getInstance());
        imageCache.storePictogramResults(INTERNAL_SENDORDER_ORDERTYPE, form);

        FormJsonParser formDocumentBuilder = new FormJsonParser("");
        JSONObject extra = null;
        try {
            final Map<String, File> imagesFiles = form.getImagesFiles();

            // image sizes are reported to the server together with the form
            JSONObject imageSizes = new JSONObject();
                // hash first holds each image key for the size report and is later overwritten
                // with the document hash.
                hash = "";
                int imageIndex = 1;
                int totalSize = 0;
                File parentDir = null;
            for (String filename : imagesFiles.keySet()) {
                hash = filename;
                File file = imagesFiles.get(filename);
                if (file != null) {
                    long len = file.length();
                    if (!partial) {
                        // The compound assignment narrows each long length into the int total.
                        totalSize += len;
                    }
                    imageSizes.put(hash, len);
                    if (parentDir == null) {
                        parentDir = file.getParentFile();
                    }
                } else {
                    // Null keys and keys of 128 or more characters are replaced by a numbered
                    // label, e.g. the third image becomes "probably base64 - 3".
                    if (hash == null || hash.length() >= 128) {
                        hash = "probably base64 - " + imageIndex;
                    }
                    imageSizes.put(hash, "image null");
                }
                imageIndex++;
            }
            extra = buildDeviceInfoJson();
            extra.put("imageData", imageSizes);
            String base64JsonString = formDocumentBuilder.buildResultJson(form, INTERNAL_SENDORDER_ORDERTYPE, INTERNAL_SENDORDER_ORDERNUMBER, INTERNAL_SENDORDER_TOURNUMER, partial, false, protocolText, extra);
            if (base64JsonString != null) {
                totalSize += base64JsonString.length();
            }

            // onFormChanged gets the expected total on a new thread, so the listener does not run
            // on the caller's thread.
            if (listener != null) {
                int finalTotalSize1 = totalSize;
                new Thread(() -> {
                    notifyProgress(listener, form, finalTotalSize1);
                }).start();
            }

            ApiRequest request = new ApiRequest();
            request.setMethod(NetworkTask.HttpMethod.POST);
            // The hash names the upload URL, is sent as the body and is the docHash that links
            // image requests and progress entries to this document; identical JSON gives the same
            // hash.
            hash = HashUtils.sha256(base64JsonString);
            request.setUrl(AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.FORMS) + "/" + hash);
            request.setTag(base64JsonString);
            int totalSizeFinal = totalSize;
            String finalHash = hash;
            request.setListener((result, isStaleData) -> {
                FormController.this.onFormUploadResult(listener, finalHash, totalSizeFinal, form, result, isStaleData);
            });
            // Requests are tracked under the temp identifier when it is non-empty, otherwise under
            // the document identifier.
            String identifier = form.getTempIdentifier() != null && !form.getTempIdentifier().equals("") ? form.getTempIdentifier() : form.getIdentifier();
            // Tracking uses the current counter value and the request gets the same value before
            // the counter is incremented; with the counter at 7, the JSON request gets 7 and the
            // first image 8.
            trackRequest(identifier, hash, requestCounter);
            request.setRequestCode(requestCounter++);
            request.setBody(hash);
            BackgroundService service = BackgroundServiceConnection.getInstance().getService();
            service.sendRequest(request);

            Base64Options encodeMode = new Base64Options();
            if(!partial) {
                for (String filename : imagesFiles.keySet()) {
                    // Image keys take the form "hash-element", e.g. "ab12-sig" gives hash "ab12"
                    // and element "sig"; a key without a dash leaves the element empty, and parts
                    // after a second dash are dropped.
                    String[] imageKeyParts = filename.split("-");
                    String imageHash = imageKeyParts[0];
                    String elementIdentifier = "";
                    if (imageKeyParts.length > 1) {
                        elementIdentifier = imageKeyParts[1];
                    }

                    // Images that read as null or empty are skipped without a request.
                    byte[] buffer = FileUtils.readBytes(imagesFiles.get(filename), encodeMode);
                    if (buffer != null && buffer.length > 0) {
                        ApiRequest imageRequest = new ApiRequest();
                        imageRequest.setMethod(NetworkTask.HttpMethod.POST);

                        FormElementModel element = form.getFormElementFromImageHash(imageHash);
                        // Each hint is appended as "&key=value" after the query built by
                        // buildImageUrlQuery.
                        StringBuilder backendHintBuilder = new StringBuilder();
                        if (element != null) {
                            Map<String, String> hints = element.getBackendHintFilled();
                            for (String hintKey : hints.keySet()) {
                                String hintValue = hints.get(hintKey);
                                backendHintBuilder.append("&");
                                backendHintBuilder.append(hintKey);
                                backendHintBuilder.append("=");
                                backendHintBuilder.append(hintValue);
                            }
                        }
                        // The element identifier fills the backendHint parameter, and since it is
                        // never null, "&backendHint=" is always present, e.g. an order form gives
                        // "?ta_id=T&docHash=H&backendHint=sig" followed by the hints.
                        String urlSuffix = buildImageUrlQuery(form.getType().toLowerCase(), INTERNAL_SENDORDER_ORDERTYPE, hash, INTERNAL_SENDORDER_ORDERNUMBER, elementIdentifier, backendHintBuilder.toString());
                        String imageUrl = AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.IMAGES) + "/" + imageHash + urlSuffix;

                        imageRequest.setUrl(imageUrl);
                        imageRequest.setPayload(buffer, imageHash);
                        imageRequest.setContentType("image/jpeg");
                        imageRequest.setImage(true);
                        // Image responses use the same hash and total, so they add to the same
                        // progress sum as the JSON response.
                        imageRequest.setListener((result2, isStaleData2) -> {
                            FormController.this.onImageUploadResult(listener, finalHash, totalSizeFinal, form, result2, isStaleData2);
                        });
                        String identifier2 = form.getTempIdentifier() != null && !form.getTempIdentifier().equals("") ? form.getTempIdentifier() : form.getIdentifier();

                        trackRequest(identifier2, hash, requestCounter);
                        imageRequest.setRequestCode(requestCounter++);
                        service.sendRequest(imageRequest);
                    }
                }
            }

            // Only complete documents with a temp identifier are forgotten here; incomplete ones
            // stay in memory.
            if (form.isComplete() && form.getTempIdentifier() != null) {
                this.setDocumentForTempId(form.getTempIdentifier(), null);
            }
            // The send time is recorded here and not in a response callback, so it does not depend
            // on any response arriving.
            this.storeSendTime(INTERNAL_SENDORDER_ORDERTYPE, form.getIdentifier());

        } catch (JSONException e1) {
            // A JSON error is recorded in Crashlytics and skips the remaining steps; requests
            // already sent stay tracked.
            FirebaseCrashlytics.getInstance().recordException(e1);
        }

    }

    /**
     * Uses an empty tour number and no listener, so no progress is counted for this upload.
     */
    void uploadForm(FormDocumentModel form, String INTERNAL_SENDORDER_ORDERTYPE, String INTERNAL_SENDORDER_ORDERNUMBER, String protocolText, boolean partial) {
        uploadForm(form, INTERNAL_SENDORDER_ORDERTYPE, INTERNAL_SENDORDER_ORDERNUMBER, "", null, protocolText, partial);
    }

    private static void notifyProgress(FormDocumentListener listener, FormDocumentModel form1, int finalTotalSize) {
        listener.onFormChanged(form1, finalTotalSize);
    }

    /**
     * Any type other than "car" or "generic" takes the order branch. Example: "car" with ta_id
     * "T", hash "H", pkw "P" and element "e" gives "?ta_id=T&docHash=H&pkw_id=P&backendHint=e"
     * followed by the hint pairs.
     */
    private String buildImageUrlQuery(String type, String INTERNAL_SENDORDER_ORDERTYPE, String hash, String INTERNAL_SENDORDER_ORDERNUMBER, String backendHint, String backendHint2) {
        switch (type) {
            default:
            case "order":
                return "?ta_id=" + INTERNAL_SENDORDER_ORDERTYPE + "&docHash=" + hash + (backendHint != null ? "&backendHint=" + backendHint: "") + backendHint2;
            case "car":
                return "?ta_id=" + INTERNAL_SENDORDER_ORDERTYPE + "&docHash=" + hash + "&pkw_id=" + INTERNAL_SENDORDER_ORDERNUMBER + (backendHint != null ? "&backendHint=" + backendHint: "") + backendHint2;
            case "generic":
                return "?docHash=" + hash + (backendHint != null ? "&backendHint=" + backendHint: "") + backendHint2;
        }
    }

    /**
     * Writes "form_send_storage;<arg>;<arg2>" with the current ISO time as its value;
     * removeExpiredSendTimes reads these entries back.
     */
    private void storeSendTime(String arg, String arg2) {
        MainActivity.getInstance().getPreferences(0).edit().putString("form_send_storage;" + arg + ";" + arg2, "" + DateUtils.formatIsoDateTime(new Date())).apply();
    }

    /**
     * If reading free space throws, the exception text is stored in place of the number so the
     * info object is still built.
     */
    private JSONObject buildDeviceInfoJson() throws JSONException {
        JSONObject infoJson = new JSONObject();

        infoJson.put("connection", MainActivity.getNetworkType());

        try {
            final String sdcard = Environment.getExternalStorageDirectory().getPath();
            infoJson.put("freeSpaceInBytes", MainActivity.getFreeSpace(sdcard));
        } catch (Exception e) {
            infoJson.put("freeSpaceInBytes", e.toString());
        }

        return infoJson;
    }

    /**
     * Records the code under both code maps and appends it to the code list for this identifier
     * and hash, creating the nested map and the list on first use.
     */
    private void trackRequest(String tempIdentifier, String hash, int requestCode) {
        this.docHashByRequest.put(requestCode, hash);
        this.tempIdByRequest.put(requestCode, tempIdentifier);
        Map requestsByHash = (Map) this.requestsByIdentifier.get(tempIdentifier);
        if (requestsByHash == null) {
            requestsByHash = new ArrayMap();
            this.requestsByIdentifier.put(tempIdentifier, requestsByHash);
        }

        ArrayList requests = (ArrayList) ((Map) requestsByHash).get(hash);
        if (requests == null) {
            requests = new ArrayList();
            ((Map) requestsByHash).put(hash, requests);
        }

        ((List) requests).add(requestCode);
    }

    /**
     * Codes that were never tracked return early. A tracked code is removed from its hash list and
     * both code maps; a hash list left empty is removed, while the identifier's map stays even
     * when empty.
     */
    private void removeRequest(int requestCode) {
        String tempId = (String) this.tempIdByRequest.get(requestCode);
        String hash = (String) this.docHashByRequest.get(requestCode);
        Map requestsByHash = (Map) this.requestsByIdentifier.get(tempId);
        if (requestsByHash == null) {
            return;
        }

        List requests = (List) ((Map) requestsByHash).get(hash);
        if (requests == null) {
            return;
        }

        // The cast to Integer selects remove(Object); without it, remove(int) would treat the code
        // as a list index.
        requests.remove((Integer) requestCode);
        this.docHashByRequest.remove(requestCode);
        this.tempIdByRequest.remove(requestCode);
        if (requests.isEmpty()) {
            ((Map) requestsByHash).remove(hash);
        }

        int unfinishedTasks = requests.size();
    }

    /**
     * The next getInstance creates a new controller; the old one keeps whatever references it
     * already has.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * A null value removes the entry; tempId must not be null because ConcurrentHashMap rejects
     * null keys.
     */
    public void setDocumentForTempId(String tempId1, FormDocumentModel value) {
        if (value != null) {
            this.documentsByTempId.put(tempId1, value);
        } else {
            this.documentsByTempId.remove(tempId1);
        }

    }

    /**
     * Searches only the in-memory documents, not the loaded form model.
     */
    public FormDocumentModel getDocument(String tempId) {
        return this.findDocument(tempId, false);
    }

    /**
     * Uses this controller as listener, and OrderService.mapRequestCode sends the response to the
     * parsing branch of publishResult.
     */
    public void loadDocuments() {
        AppSession session = AppSession.getInstance();
        if(session.isServiceReady() && session.isConnected()) {
            ParameterModel parameters = session.getParameters();
            String url = parameters.getUrl(ParameterModel.URL_TYPE.DOCUMENTS);
            ApiRequest request = new ApiRequest();
            request.setUrl(url);
            request.setRequestCode(OrderService.mapRequestCode);
            request.setListener(this);
            request.setMethod(NetworkTask.HttpMethod.GET);
            BackgroundService service = BackgroundServiceConnection.getInstance().getService();
            service.sendRequest(request);
        }
    }

    /**
     * Regenerates the preview when the cached file is missing or older than the form; otherwise it
     * reports the cached file through a synthetic 304 result. The preview JSON uses the protocol
     * prefixed with "preview_" and is posted under its hash with "/preview", with the response
     * directed to cacheDir and cacheFileName as request id.
     */
    private void createPreviewPdf(FormDocumentModel form, String orderNr, String pkwNr, String tournr, boolean partial, ResultListener listener, String cacheDir, String cacheFileName, String protocolText) {
        String cacheFile = cacheDir + "/" + cacheFileName;
        File previewPdfFile = new File(cacheFile);
        // a cached preview is reused as long as it is not older than the form
        if(!previewPdfFile.exists() || previewPdfFile.lastModified() < form.getLastModified()) {
            FormJsonParser formParser = new FormJsonParser("");
            try {
                JSONObject extra = buildDeviceInfoJson();
                String previewProtocolText = "preview_" + protocolText;
                String previewJson = formParser.buildResultJson(form, orderNr, pkwNr, tournr, partial, false, previewProtocolText, extra);
                ApiRequest request = new ApiRequest();
                request.setFilePath(cacheDir);
                // All previews share this fixed code and the JSON request is not tracked.
                int tempRequestCode = FormController.requestCode;
                request.setRequestCode(tempRequestCode);
                request.setRequestId(cacheFileName);
                request.setMethod(NetworkTask.HttpMethod.POST);
                request.setContentType("application/pdf");

                String hash = HashUtils.sha256(previewJson);
                request.setUrl(AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.FORMS) + "/" + hash + "/preview");
                request.setTag(previewJson);
                request.setListener(listener);
                request.setCacheable(true);
                BackgroundService service = BackgroundServiceConnection.getInstance().getService();
                service.sendRequest(request);

                if (!partial) {
                    final Map<String, File> imagesFiles = form.getImagesFiles();
                    Base64Options encodeMode = new Base64Options();
                    for (String filename : imagesFiles.keySet()) {
                        String[] imageKeyParts = filename.split("-");
                        String imageHash = imageKeyParts[0];
                        String elementIdentifier = "";
                        if (imageKeyParts.length > 1) {
                            elementIdentifier = imageKeyParts[1];
                        }
                        byte[] buffer = FileUtils.readBytes(imagesFiles.get(filename), encodeMode);
                        if (buffer != null && buffer.length > 0) {
                            ApiRequest imageRequest = new ApiRequest();
                            imageRequest.setMethod(NetworkTask.HttpMethod.POST);

                            FormElementModel element = form.getFormElementFromImageHash(imageHash);
                            StringBuilder backendHintBuilder = new StringBuilder();
                            if (element != null) {
                                Map<String, String> hints = element.getBackendHintFilled();
                                for (String hintKey : hints.keySet()) {
                                    String hintValue = hints.get(hintKey);
                                    backendHintBuilder.append("&");
                                    backendHintBuilder.append(hintKey);
                                    backendHintBuilder.append("=");
                                    backendHintBuilder.append(hintValue);
                                }
                            }
                            // orderNr fills the ta_id slot and pkwNr the pkw_id slot of the image
                            // query.
                            String urlSuffix = buildImageUrlQuery(form.getType().toLowerCase(), orderNr, hash, pkwNr, elementIdentifier, backendHintBuilder.toString());
                            String imageUrl = AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.IMAGES) + "/" + imageHash + urlSuffix;

                            imageRequest.setUrl(imageUrl);
                            imageRequest.setPayload(buffer, imageHash);
                            imageRequest.setContentType("image/jpeg");
                            imageRequest.setImage(true);
                            // These image responses come to publishResult, whose second branch
                            // removes the tracked code.
                            imageRequest.setListener(this);
                            tempRequestCode = requestCounter;
                            trackRequest(form.getTempIdentifier() != null && !form.getTempIdentifier().equals("") ? form.getTempIdentifier() : form.getIdentifier(), hash, requestCounter);
                            requestCounter++;
                            imageRequest.setRequestCode(tempRequestCode);
                            service.sendRequest(imageRequest);
                        }
                    }

                    // Runs only after non-partial previews, so previews from previewForm keep the
                    // document in memory.
                    this.setDocumentForTempId(form.getTempIdentifier(), null);
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // Example: cacheDir "/c" and name "p.pdf" give the message "file:/c/p.pdf".
            ResponseData result = new ResponseData();
            result.setResultCode(FormController.requestCode);
            result.setMessage("file:" + cacheDir + "/" + cacheFileName);
            result.setStatusCode(304);
            if(listener != null) {
                listener.publishResult(result, null);
            }
        }
    }

    /**
     * The refresher is called only when online, right before the request is sent.
     */
    public void requestHaltepunktForms(TourModel tourModel, Refreshable refresher) {
        AppSession session = AppSession.getInstance();
        if(session.isServiceReady() && session.isConnected()) {
            if (refresher != null) {
                refresher.refresh();
            }
            ParameterModel parameters = session.getParameters();
            String url = parameters.getUrl(ParameterModel.URL_TYPE.FORMS) + "/haltepunkt/" + tourModel.getIdentifier();
            requestFormsFor(url, tourModel);
        }
    }

    /**
     * Builds orders/<order ta_id>/<pkw id>/forms from the vehicle's own order.
     */
    public void requestPkwForms(PKWModel pkw) {
        AppSession session = AppSession.getInstance();
        if(session.isServiceReady() && session.isConnected()) {
            ParameterModel parameters = session.getParameters();
            String url = parameters.getUrl(ParameterModel.URL_TYPE.ORDERS) + "/" + pkw.getOrderModel().getTaIdForOrderForm() + "/" +  pkw.getId() + "/forms";
            requestFormsFor(url, pkw);
        }
    }

    public void requestOrderForms(AbstractOrderModel order) {
        AppSession session = AppSession.getInstance();
        if(session.isServiceReady() && session.isConnected()) {
            ParameterModel parameters = session.getParameters();
            String url = parameters.getUrl(ParameterModel.URL_TYPE.ORDERS) + "/" + order.getTaIdForOrderForm() + "/forms";
            requestFormsFor(url, order);
        }
    }

    /**
     * Requests the uploaded forms for the tour, the referenced pkw or order, the stop or the generic documents.
     */
    public void requestFormsForDocument(FormDocumentModel form, Refreshable listView, TourModel tourModel) {
        // A tour with a non-zero number takes precedence, then a vehicle reference, then an order
        // reference, then the stop and generic types; any other type requests nothing.
        if (tourModel != null && tourModel.getTournummer() != 0) {
            loadTourForms(tourModel);
        } else if (!(form.getReferenceObject() instanceof PKWModel)) {
            if (!(form.getReferenceObject() instanceof AbstractOrderModel)) {
                if (form.getType().equals("haltepunkt")) {
                    requestHaltepunktForms(form.getTourmodel(), listView);
                } else if (form.getType().equals("generic")) {
                    loadDocuments();
                }
            } else {
                requestOrderForms((AbstractOrderModel) form.getReferenceObject());
            }
        } else {
            requestPkwForms((PKWModel) form.getReferenceObject());
        }
    }

    /**
     * Lists one "* title" line per in-memory document. Under one product name, order documents
     * look up their order by the last '_' part of the temp identifier and are skipped when it is
     * not found, e.g. "form_7_4711" finds order "4711" and gives "* Title (A-1)".
     */
    public String buildFormsSummary(AppSession session) {
        StringBuilder documentNames = new StringBuilder();
        if (this.documentsByTempId != null) {
            for (FormDocumentModel form : (Collection<FormDocumentModel>) this.documentsByTempId.values()) {
                // the ta_id is the last part of the temp identifier
                String[] names;
                AbstractOrderModel order;
                if ("PORTA".equals(AppSession.productName) && form.getType().equals("order") && session != null
                        && (names = form.getTempIdentifier().split("_")).length > 0) {
                    order = session.getOrder(names[names.length - 1]);
                    if (order == null) {
                        continue;
                    }
                } else {
                    order = null;
                }
                String line = "* " + form.getTitle();
                //add order number if available
                if (order != null) {
                    line += " (" + order.getAuftragsnummer() + ")";
                }
                documentNames.append(line).append("\n");
            }
        }

        return documentNames.toString();
    }

    /**
     * With true, the document comes from the loaded form model, or null when none is loaded; with
     * false, it comes from the in-memory map.
     */
    public FormDocumentModel findDocument(String tempId, boolean preferAutoGenericForms) {
        if (preferAutoGenericForms) {
            if (this.form != null) {
                return this.form.getFormDocument(tempId);
            }
            return null;
        } else {
            FormDocumentModel myClipboardForm = (FormDocumentModel) this.documentsByTempId.get(tempId);
            return myClipboardForm;
        }
    }

    public FormModel getForm() {
        return this.form;
    }

    /**
     * Tells the observers that the forms or what they refer to (orders, tours) changed.
     */
    public void refreshForms() {
        this.setChanged();
        this.notifyObservers();
    }

    @Override
    public void update(Observable o, Object arg) {
        // A FormModel from the loader becomes the current form, cached uploads are resumed, and
        // observers are notified.
        if (arg instanceof FormModel) {
            this.form = (FormModel) arg;
            this.resumePendingUploads();
            this.setChanged();
            this.notifyObservers();
        }

        // This runs on any update after a load request, whether or not a FormModel arrived.
        if (this.loadRequested) {
            this.loadRequested = false;
            TourFeed tourFeed = new TourFeed();
            tourFeed.requestData();
            // The tour date reload is posted to the main looper 200 ms after the tour feed
            // request.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                FormController.reloadTourDatesTask();
            }, 200L);
        }

    }

    private static void reloadTourDatesTask() {
        ParameterModel parameters = AppSession.getInstance().getParameters();
        if (parameters != null) {
            parameters.reloadTourDates();
        }
    }

    /**
     * A failed or null result leaves the request tracked and the progress unchanged.
     */
    private void onFormUploadResult(FormDocumentListener listener, String hash, int totalSize, FormDocumentModel form, ResponseData result, SecurityHeader header) {
        if (result != null && result.isSuccessful()) {
            this.removeRequest(result.getResultCode());
            this.setChanged();
            this.notifyObservers();

            this.updateProgress(result, listener, hash, totalSize, form);
        }

    }

    /**
     * Handled the same way as the form result, adding to the same progress sum under the document
     * hash.
     */
    private void onImageUploadResult(FormDocumentListener listener, String hash, int totalSize, FormDocumentModel form, ResponseData result, SecurityHeader header) {
        if (result != null && result.isSuccessful()) {
            this.removeRequest(result.getResultCode());
            this.setChanged();
            this.notifyObservers();

            this.updateProgress(result, listener, hash, totalSize, form);
        }

    }

    /**
     * The cache directory is created even when offline, but the download is sent only when online
     * with the service ready.
     */
    public void downloadDocument(ResultListener listener, String cacheDir, String cacheFileName, int pdfId) {
        // Example: pdfId 12 gives the documents URL followed by "/12".
        File localCacheDir = new File(cacheDir);
        if (!localCacheDir.exists()) {
            localCacheDir.mkdirs();
        }
        ParameterModel parameters = AppSession.getInstance().getParameters();
        String url = parameters.getUrl(ParameterModel.URL_TYPE.DOCUMENTS) + "/" + pdfId;
        downloadPdf(listener, cacheDir, cacheFileName, url);

    }

    /**
     * The PDF response is directed to cacheDir with cacheFileName as request id; offline, nothing
     * is sent and the listener is not called.
     */
    private void downloadPdf(ResultListener listener, String cacheDir, String cacheFileName, String url) {
        AppSession session = AppSession.getInstance();
        if(session.isServiceReady() && session.isConnected()) {
            ApiRequest request = new ApiRequest();
            request.setUrl(url);
            request.setFilePath(cacheDir);
            request.setRequestId(cacheFileName);
            request.setListener(listener);
            request.setMethod(NetworkTask.HttpMethod.GET);
            request.setContentType("application/pdf");
            BackgroundService service = BackgroundServiceConnection.getInstance().getService();
            service.sendRequest(request);
        }

    }

    /**
     * Adds each successful response's sent body length (NetworkTask keeps it in retryCount) to a
     * running sum per document hash. With a total of 5000, answers adding 3000 then 2500 give one
     * progress call and then the finish call. The entry is dropped once the total is reached.
     */
    private void updateProgress(ResponseData result, FormDocumentListener listener, String hash, int totalSize, FormDocumentModel form) {
        // Without a listener nothing is tracked. Each listener call runs on its own new thread, so
        // the order in which the progress and finish calls arrive is not fixed.
        if (listener != null) {
            Integer progress = (Integer) this.progressByHash.get(hash);
            if (progress == null) {
                progress = 0;
                this.progressByHash.put(hash, progress);
            }

            Integer progress2 = result.getRetryCount();
            progress += progress2;
            this.progressByHash.put(hash, progress);
            if (progress >= totalSize) {
                new Thread(() -> {
                    FormController.notifyUploadFinished(listener, form);
                }).start();
                this.progressByHash.remove(hash);
            } else {
                Integer result2 = progress;
                new Thread(() -> {
                    final Integer progress1 = result2;
                    FormController.notifyUploadProgress(listener, form, progress1, totalSize);
                }).start();
            }
        }
    }

    private static void notifyUploadFinished(FormDocumentListener listener, FormDocumentModel form) {
        listener.onFormLoaded(form);
    }

    private static void notifyUploadProgress(FormDocumentListener listener, FormDocumentModel form, Integer progress, int totalSize) {
        listener.onProgress(form, progress, totalSize);
    }

    /**
     * Responses carrying the document-list code are parsed and the map goes to the observers; any
     * other successful response is treated as a tracked request and removed. Failed or null
     * results are ignored.
     */
    @Override
    public void publishResult(ResponseData result, SecurityHeader header) {
        if (result != null && result.isSuccessful()) {
            UploadedFormParser formParser = new UploadedFormParser(result.getMessage());
            if (result.getResultCode() == OrderService.mapRequestCode) {
                Map forms = formParser.parse();
                this.setChanged();
                this.notifyObservers(forms);
            } else {
                this.removeRequest(result.getResultCode());
                this.setChanged();
                this.notifyObservers();
            }
        }

    }
}

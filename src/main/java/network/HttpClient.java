/*
 * Sends ApiRequests through the inherited RequestDispatcher, either queued with enqueue or at once
 * with execute. Each connection is a private Connection that copies a SecurityHeader's map into
 * the HTTP request headers and then sets the User-Agent. The session header and the delays come
 * from the BackgroundService when that is the context, and from AppSession otherwise. The single
 * instance is made by create() and keeps the Context it was first given.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Map;

import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.session.AppSession;
import app.util.ErrorCallback;
import app.worker.RequestDispatcher;
import app.worker.RequestTask;

/**
 * The app's one HTTP client: a RequestDispatcher whose connections carry the login header
 * (SecurityHeader.toMap(), fresh per request) and the app's User-Agent. The header is the
 * request's own, or else the session's. Retry and expiry times come from the parameters.
 */
public class HttpClient extends RequestDispatcher {
    /**
     * Fallback used by all three expiry delays while no parameters exist: 24 * 60 * 60 = 86400.
     */
    private static final int DEFAULT_MAX_AGE = 24 * 60 * 60;
    private static HttpClient instance;
    private final Context context;

    private HttpClient(Context context, ErrorCallback errorListener) {
        super("HttpClient", context, errorListener);
        this.context = context;
    }

    /**
     * The first call creates the client; later calls return the same one.
     */
    public static synchronized HttpClient create(Context context, ErrorCallback errorListener) {
        // Later calls ignore their context and errorListener arguments, so the first caller
        // decides both.
        if (instance == null) {
            instance = new HttpClient(context, errorListener);
        }
        return instance;
    }

    public void enqueue(ApiRequest request) {
        enqueue(request, true);
    }

    /**
     * With readBody the reply is delivered together with the security header; a request without
     * one gets the session's header.
     */
    public void enqueue(ApiRequest request, boolean readBody) {
        // The header is filled in before the task is built, and Connection.configureConnection
        // reads it from the request first.
        if (request.getSecurityHeader() == null) {
            request.setSecurityHeader(getSession());
        }
        RequestTask task = null;
        try {
            // A malformed URL is reported to the error listener, if one is set, and the task then
            // stays null.
            task = new RequestTask(createConnection(request.getUrl()), this, request, readBody) {};
        } catch (MalformedURLException e) {
            if (errorListener != null) errorListener.onError(e);
        }
        submit(request, task);
    }

    /**
     * Sends the request at once on the calling thread and returns the reply, or null for a
     * malformed URL. Nothing is queued or retried.
     */
    public ResponseData execute(ApiRequest request) {
        try {
            // Unlike enqueue, no session header is filled in here; Connection falls back to
            // resultTarget or the session when the request has none.
            NetworkTask connection = createConnection(request.getUrl());
            connection.setContentType(request.getContentType());
            connection.setErrorCode(request.getRequestCode());
            return connection.buildResponse(request);
        } catch (MalformedURLException e) {
            if (errorListener != null) errorListener.onError(e);
            return null;
        }
    }

    private SecurityHeader getSession() {
        // Inside the background service its own session is used; from any other context, the
        // app-wide session's header is used.
        return context instanceof BackgroundService ? ((BackgroundService) context).getSession() : AppSession.getInstance().getSecurityHeader();
    }

    private ParameterModel getParameters() {
        return context instanceof BackgroundService ? ((BackgroundService) context).getParameters() : AppSession.getInstance().getParameters();
    }

    @Override
    protected NetworkTask createConnection(String url) throws MalformedURLException {
        Connection connection = new Connection();
        connection.configure(null, url);
        return connection;
    }

    @Override
    protected boolean isOnline() {
        // getSystemService may return null, which counts as offline, the same as having no active
        // network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    protected int getDefaultDelay() {
        ParameterModel params = getParameters();
        // Without parameters the delay is 86400; with them, the parameter's value is returned
        // unchanged, even zero.
        return params == null ? DEFAULT_MAX_AGE : params.getMaxAge();
    }

    @Override
    protected int getUnauthorizedDelay() {
        ParameterModel params = getParameters();
        return params == null ? DEFAULT_MAX_AGE : params.getMaxAge401();
    }

    @Override
    protected int getServerErrorDelay() {
        ParameterModel params = getParameters();
        return params == null ? DEFAULT_MAX_AGE : params.getMaxAge500();
    }

    @Override
    protected int getRetryDelaySeconds() {
        ParameterModel params = getParameters();
        // Unlike the expiry delays, a zero or negative flush delay also falls back, to 1 second,
        // so the result is never below 1.
        return params == null || params.getFlushMinDelay() <= 0 ? 1 : params.getFlushMinDelay();
    }

    @Override
    protected int checkStatus() {
        return 0;
    }

    @Override
    protected boolean shouldPersist() {
        return true;
    }

    /**
     * The user id of the driver who made the request.
     */
    @Override
    protected int getPriority(ApiRequest request) {
        // Only a BackgroundService context has a driver; any other context, or a missing driver,
        // gives 0.
        DriverModel driver = context instanceof BackgroundService ? ((BackgroundService) context).getDriver() : null;
        return driver == null ? 0 : driver.getUserId();
    }

    /**
     * One exchange of one request, on the dispatcher's thread.
     */
    private class Connection extends NetworkTask {

        @Override
        protected void configureConnection(HttpURLConnection conn) {
            // Precedence: the request's own header, then resultTarget, then the session's header.
            SecurityHeader header = request != null && request.getSecurityHeader() != null ? request.getSecurityHeader()
                    : resultTarget != null ? resultTarget : getSession();
            if (header != null) {
                for (Object entry : header.toMap().entrySet()) {
                    Map.Entry e = (Map.Entry) entry;
                    // Null values are skipped, since String.valueOf would send them as the text
                    // "null".
                    if (e.getValue() != null) conn.setRequestProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            // Set after the map entries, so it replaces any User-Agent entry the header map
            // carried.
            conn.setRequestProperty("User-Agent", AppSession.getInstance().getUserAgent());
        }

        @Override
        public ResponseData buildResponse(ApiRequest request) {
            // Stored so configureConnection can read this request's header.
            this.request = request;
            return performRequest(request.getMethod(), request.getTag(), request.isImage(), request.getPayload());
        }

        @Override
        protected void onRequestFinished(int responseCode) {
        }

        @Override
        protected boolean canExecute() {
            return true;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return buildResponse(request);
        }
    }
}

/*
 * Runs one request on a given NetworkTask. It configures the connection from the request's
 * settings, builds the response and delivers it to the request. It then passes the response to the
 * dispatcher's handleResponse, which may complete or delete a stored copy. Instances are handed to
 * RequestDispatcher.submit, which posts them to its looper.
 */
package app.worker;

import android.util.Log;

import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ApiRequest;
import app.push.NetworkTask;

import java.net.MalformedURLException;

public abstract class RequestTask implements Runnable {
    protected final RequestDispatcher dispatcher;
    protected final NetworkTask connection;
    protected ApiRequest request;
    protected final boolean readBody;

    public RequestTask(NetworkTask worker, RequestDispatcher dispatcher, ApiRequest request, boolean readBody) {
        this.request = request;
        this.readBody = readBody;
        this.connection = worker;
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        // A null request makes the task do nothing.
        if (request == null) return;
        try {
            // Without readBody, no security header is given to configure or delivered with the
            // response.
            SecurityHeader securityHeader = readBody ? request.getSecurityHeader() : null;
            connection.configure(securityHeader, request.getUrl());
            connection.setContentType(request.getContentType());
            connection.setFilePath(request.getFilePath());
            connection.setFileName(request.getRequestId());
            // The request's id becomes the file name.
            connection.setSaveToFile(request.isSaveToFile());
            connection.setErrorCode(request.getRequestCode());
            ResponseData response = connection.buildResponse(request);
            request.deliverResponse(response, securityHeader);
            dispatcher.handleResponse(request, response);
        } catch (MalformedURLException mue) {
            Log.e("cosa", mue.toString());
        }
    }
}

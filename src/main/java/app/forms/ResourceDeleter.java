/*
 * Sends a DELETE to the given URL, carrying the SecurityHeader of the session being ended. No
 * listener is set, so the outcome is neither awaited nor reported.
 */
package app.forms;

import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import app.model.SecurityHeader;
import app.push.ApiRequest;
import app.push.NetworkTask;

/**
 * Logs the truck out on the server: DELETE of the parameters resource with the ending session's
 * header.
 */
public class ResourceDeleter {
    private final String url;

    public ResourceDeleter(String url) {
        this.url = url;
    }

    public void deleteResource(SecurityHeader session) {
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        // Without a service, or with a null or blank URL, the request is dropped silently.
        if (service == null || url == null || url.trim().equals("")) return;
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setMethod(NetworkTask.HttpMethod.DELETE);
        request.setSecurityHeader(session);
        request.setCacheable(true);
        request.setRetryOnFailure(false);
        service.sendRequest(request);
    }
}

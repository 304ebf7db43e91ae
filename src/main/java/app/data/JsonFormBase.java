package app.data;

import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import java.util.Observable;

import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.ResultListener;
import app.session.AppSession;

/**
 * Base of the server feeds: load() requests the URL of urlType from the parameters with the session
 * header, and the reply arrives in the subclass's publishResult. Observers are notified by the
 * subclasses.
 */
public abstract class JsonFormBase extends Observable implements ResultListener {
    protected ParameterModel.URL_TYPE urlType;

    public void load() {
        requestData();
    }

    /**
     * GETs the URL of urlType; nothing is sent while there are no parameters or no such URL.
     */
    public void requestData() {
        String url = getRequestUrl();
        if (url != null && !url.trim().equals("")) {
            sendRequest(url, NetworkTask.HttpMethod.GET);
        }
    }

    protected String getRequestUrl() {
        ParameterModel params = AppSession.getInstance().getParameters();
        return params == null ? null : params.getUrl(urlType);
    }

    /**
     * The reply is delivered with the session header, which the feeds check before parsing.
     * Without a service the feed is told at once with a null result.
     */
    protected void sendRequest(String url, NetworkTask.HttpMethod method) {
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        if (service == null) {
            publishResult(null, null);
            return;
        }
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setMethod(method);
        request.setListener(this);
        request.setSecurityHeader(service.getSession());
        service.sendRequest(request);
    }
}

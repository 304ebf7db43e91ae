/*
 * Runs the parameter download that starts or refreshes a session, plus the registration step that
 * comes first when a password has to be set. configure builds the SecurityHeader that request
 * sends. publishResult, the listener of that request, parses the reply and either replaces the
 * service's parameters or initializes the service with header and parameters, then notifies the
 * observers. execute and refresh differ only in whether an unreachable server is reported as text.
 * locked records whether the last answer was a 4xx.
 */
package app.forms;

import android.util.Log;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.RegistrationModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import app.config2.ParameterParser;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.ResultListener;

/**
 * The login of the truck: GETs the parameters URL with the SecurityHeader of tenant, user and
 * password, parses the reply and hands header and parameters to BackgroundService. Observers then
 * get Integer 1 (done; the session tells whether it worked), or from execute() the error text when
 * the server could not be reached. A registration (resetPassword) first POSTs the registration to
 * the password URL; a refusal is told as Integer 2.
 */
public class ParameterLoader extends Observable implements ResultListener {
    /**
     * STATE_DONE also follows failed loads that are not reported as text, so the code alone does
     * not mean success.
     */
    public static final int STATE_DONE = 1;
    public static final int STATE_REFUSED = 2;

    private String parameterUrl;
    private String passwordUrl;
    private String tenant;
    private String user;
    private SecurityHeader header;
    /**
     * When true, the parsed parameters replace those of the running session; otherwise they
     * initialize the service together with the header.
     */
    private boolean applyParameters = false;
    /**
     * Set by execute and cleared by refresh; it decides whether publishResult may send the error
     * text.
     */
    private boolean reportError = false;
    private boolean locked = false;

    public void setApplyParameters(boolean applyParameters) {
        this.applyParameters = applyParameters;
    }

    public void setParameterUrl(String parameterUrl) {
        this.parameterUrl = parameterUrl;
    }

    public String getParameterUrl() {
        return parameterUrl;
    }

    public void setPasswordUrl(String passwordUrl) {
        this.passwordUrl = passwordUrl;
    }

    public void configure(String tenant, String user, String password, boolean hashed) {
        this.tenant = tenant;
        this.user = user;
        // hashed tells SecurityHeader whether the password is already hashed. fetchParameters
        // passes the session's stored hash, while a registration passes the plain password.
        this.header = new SecurityHeader(tenant, user, password, hashed);
    }

    public String getUsername() {
        return user;
    }

    public String getMandant() {
        return tenant;
    }

    /**
     * True once the server answered the last request with a refusal (4xx), false when it could not
     * be reached.
     */
    public boolean isLocked() {
        return locked;
    }

    public void execute() {
        reportError = true;
        request();
    }

    public void refresh() {
        reportError = false;
        request();
    }

    /**
     * Reloads the parameters of the running session into it; without force only when it has none.
     */
    public void fetchParameters(boolean force) {
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        // Needs a service with a session and a config; otherwise nothing is loaded and no observer
        // is told.
        if (service == null || service.getSession() == null || service.getConfig() == null) return;
        if (!force && service.getParameters() != null) return;
        SecurityHeader session = service.getSession();
        // The credentials come from the running session, so the reload uses the same login with
        // its stored hash.
        configure(session.getTenant(), session.getUser(), session.getHashedPassword(), true);
        setParameterUrl(service.getConfig().getParmeterUrl());
        setApplyParameters(true);
        // This calls refresh, not execute, so a failed reload ends in STATE_DONE and never in the
        // error text.
        refresh();
    }

    /**
     * False when nothing was sent: no registration, no password URL or no service. Otherwise the
     * result is told to the observers.
     */
    public boolean resetPassword(final RegistrationModel registration) {
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        // These checks return before anything is built, so no observer is told in these cases.
        if (registration == null || passwordUrl == null || service == null) return false;
        JSONObject body = new JSONObject();
        try {
            body.put("username", registration.getUsername());
            body.put("mandant", registration.getMandant());
            body.put("validity", registration.getValidity());
            body.put("token", registration.getToken());
        } catch (JSONException e) {
            return false;
        }
        ApiRequest request = new ApiRequest();
        request.setUrl(passwordUrl);
        request.setMethod(NetworkTask.HttpMethod.POST);
        request.setTag(body.toString());
        request.setCacheable(true);
        request.setRetryOnFailure(false);
        // The listener ignores the header argument and passes the registration on, so its
        // credentials can be used on success.
        request.setListener((response, target) -> onRegistered(registration, response));
        service.sendRequest(request);
        return true;
    }

    private void onRegistered(RegistrationModel registration, ResponseData response) {
        if (response != null && response.isSuccessful()) {
            // On success the loader switches to the registered credentials, with hashed false
            // because the password is plain. It then saves the credentials and starts the
            // parameter load.
            configure(registration.getMandant(), registration.getUsername(), registration.getPasswort(), false);
            BackgroundService service = BackgroundServiceConnection.getInstance().getService();
            if (service != null) {
                MainActivity.saveCredentials(service, tenant, user, registration.getPasswort());
            }
            refresh();
        } else {
            // Only a 4xx counts as a refusal; no response or any other error code is reported as
            // STATE_DONE.
            locked = response != null && response.getStatusCode() >= 400 && response.getStatusCode() < 500;
            setChanged();
            notifyObservers(locked ? STATE_REFUSED : STATE_DONE);
        }
    }

    private void request() {
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        // Missing prerequisites are answered directly through publishResult with no response, so
        // observers hear about it synchronously.
        if (service == null || header == null || parameterUrl == null || parameterUrl.trim().equals("")) {
            publishResult(null, header);
            return;
        }
        ApiRequest request = new ApiRequest();
        request.setUrl(parameterUrl);
        request.setMethod(NetworkTask.HttpMethod.GET);
        request.setSecurityHeader(header);
        request.setCacheable(true);
        // The loader itself is the listener, which makes publishResult the one place where a
        // parameter reply is handled.
        request.setListener(this);
        service.sendRequest(request);
    }

    @Override
    public void publishResult(ResponseData response, SecurityHeader target) {
        // locked is recomputed on every reply: for example, a 401 sets it, and a 200 or no
        // response clears it.
        locked = response != null && response.getStatusCode() >= 400 && response.getStatusCode() < 500;
        ParameterModel parameters = null;
        if (response != null && response.getStatusCode() == 200 && response.getMessage() != null) {
            try {
                // Only a 200 reply with a body is parsed; a parse error is logged and treated as
                // no parameters.
                parameters = new ParameterParser(response.getMessage()).parse();
            } catch (JSONException e) {
                Log.e("cosa", "parameters: " + e);
            }
        }
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        // Nothing is applied without parameters or without a service, so a failed load leaves the
        // previous parameters in place.
        if (parameters != null && service != null) {
            if (applyParameters) {
                service.setParameters(parameters);
            } else {
                service.initialize(header, parameters);
            }
        }
        setChanged();
        // Example: execute against a server that answers 503 gives no parameters and locked false,
        // so observers get the server_not_available text. The same with a 403 sets locked and
        // gives STATE_DONE.
        if (parameters == null && !locked && reportError && service != null) {
            notifyObservers(service.getString(de.adac.porta.II.R.string.server_not_available));
        } else {
            notifyObservers(STATE_DONE);
        }
    }
}

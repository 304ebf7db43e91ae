/*
 * Sends driver status events and login requests as POSTs to the DRIVERS URL, with the JSON body
 * placed in the request tag. A status event first updates the pause flag in the session. It is
 * sent only when a BackgroundService and a DRIVERS URL exist, and nothing is reported back. Logins
 * go to that URL plus "/login" and report one outcome to the listener, including the cases where
 * nothing is sent.
 */
package app.forms;

import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.config2.DriverParser;
import app.config2.JsonMessages;
import app.model.ResponseData;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.session.AppSession;
import app.util.HashUtils;

/**
 * Tells the server (DRIVERS) when a driver starts work, pauses or logs out, and logs drivers in by
 * user name. A pause or logout stops the location tracking of the driver; starting work resumes it.
 */
public class DriverService {

    /**
     * setDriver and endPause both simply start work through checkOutDriver.
     */
    public void setDriver(DriverModel driver) {
        checkOutDriver(driver);
    }

    /**
     * The driver starts (or resumes) work.
     */
    public void checkOutDriver(DriverModel driver) {
        if (driver == null) return;
        AppSession.getInstance().setDriverPaused(driver, false);
        post("", JsonMessages.loginEvent(driver));
    }

    /**
     * The driver leaves the truck: a logout while BackgroundService ends the session, otherwise a
     * break.
     */
    public void checkInDriver(DriverModel driver) {
        if (driver == null) return;
        AppSession.getInstance().setDriverPaused(driver, true);
        // The event type depends on the static BackgroundService.logoutPending flag at the moment
        // of the call.
        post("", BackgroundService.logoutPending ? JsonMessages.logoutEvent(driver) : JsonMessages.breakEvent(driver));
    }

    public void endPause(DriverModel driver) {
        checkOutDriver(driver);
    }

    /**
     * Login that also sets password as the driver's new password.
     */
    public void login(String tenant, String user, String password, LoginListener listener) {
        String hash = HashUtils.md5(password);
        // The password hash fills two fields. A third hash is taken over the password's ISO-8859-1
        // bytes, where characters outside Latin-1 become '?'.
        sendLogin(tenant, JsonMessages.loginRequest(user, hash, hash, md5Latin1(password)), listener);
    }

    public void loginSimple(String tenant, String user, LoginListener listener) {
        // Sends null for all three password fields.
        sendLogin(tenant, JsonMessages.loginRequest(user, null, null, null), listener);
    }

    private static String md5Latin1(String text) {
        try {
            return HashUtils.toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            // Without an MD5 digest the third field is an empty string.
            return "";
        }
    }

    /**
     * A tenant other than the truck's is refused without asking the server.
     */
    private void sendLogin(String tenant, String body, LoginListener listener) {
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        // Also refused when there is no service or no session; in these cases the listener is told
        // synchronously.
        if (service == null || service.getSession() == null || !service.getSession().getTenant().equals(tenant)) {
            listener.onInvalidCredentials();
            return;
        }
        ApiRequest request = buildRequest("/login", body);
        if (request == null) {
            listener.onInvalidCredentials();
            return;
        }
        // The request is marked cacheable and sent only once, with no retry after a failure.
        request.setCacheable(true);
        request.setRetryOnFailure(false);
        request.setListener((response, target) -> onLoginResult(response, listener));
        service.sendRequest(request);
    }

    private void onLoginResult(ResponseData response, LoginListener listener) {
        // A missing response counts as status -1. The checks run in order: a 200 whose body parses
        // to a driver is success, 428 asks for a password reset, and 403 reports an expired
        // password. Anything else, including a 200 whose body gives no driver, counts as invalid
        // credentials.
        int status = response == null ? -1 : response.getStatusCode();
        DriverModel driver = status == 200 && response.getMessage() != null ? new DriverParser(response.getMessage()).parseDriver() : null;
        if (driver != null) {
            listener.onLoginSuccess(driver);
        } else if (status == 428) {
            listener.onResetPasswordRequired();
        } else if (status == 403) {
            listener.onPasswordExpired();
        } else {
            listener.onInvalidCredentials();
        }
    }

    private ApiRequest buildRequest(String path, String body) {
        ParameterModel params = AppSession.getInstance().getParameters();
        String url = params == null ? null : params.getUrl(ParameterModel.URL_TYPE.DRIVERS);
        // Returns null when there are no parameters or no DRIVERS URL. post then sends nothing,
        // and sendLogin reports invalid credentials.
        if (url == null || url.trim().equals("")) return null;
        ApiRequest request = new ApiRequest();
        request.setUrl(url + path);
        request.setMethod(NetworkTask.HttpMethod.POST);
        request.setTag(body);
        return request;
    }

    private void post(String path, String body) {
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        ApiRequest request = buildRequest(path, body);
        if (service != null && request != null) {
            service.sendRequest(request);
        }
    }
}

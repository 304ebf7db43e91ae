package forms;

import android.os.Handler;
import android.os.Looper;

import com.bosch.app.cosa.model.ConfigModel;
import com.bosch.app.cosa.model.RegistrationModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.forms.ParameterLoader;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.ResultListener;

/**
 * Login by rescue code: the code fetches a registration from the rescue URL, which is then
 * registered and logged in like a scanned one (ParameterLoader.resetPassword).
 */
public class RegistrationService extends ParameterLoader {

    public void setRegistrationUrl(String registrationUrl) {
        setPasswordUrl(registrationUrl);
    }

    public boolean register(RegistrationModel registration) {
        return resetPassword(registration);
    }

    public boolean isServerReachable() {
        return isLocked();
    }

    /**
     * The reply (the registration JSON) reaches the listener on the main thread; null when there
     * is no service or no rescue URL.
     */
    public void requestRescueCode(String code, ResultListener listener) {
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        ConfigModel config = service == null ? null : service.getConfig();
        Handler main = new Handler(Looper.getMainLooper());
        if (config == null || config.getRescueUrl() == null || config.getRescueUrl().trim().equals("")) {
            main.post(() -> listener.publishResult(null, null));
            return;
        }
        ApiRequest request = new ApiRequest();
        try {
            request.setUrl(config.getRescueUrl() + (config.getRescueUrl().contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            main.post(() -> listener.publishResult(null, null));
            return;
        }
        request.setMethod(NetworkTask.HttpMethod.GET);
        request.setCacheable(true);
        request.setListener((response, target) -> main.post(() -> listener.publishResult(response, target)));
        service.sendRequest(request);
    }
}

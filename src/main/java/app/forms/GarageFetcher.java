/*
 * Builds one GET on the GARAGES URL with the position as lat and lon query parameters and hands it
 * to BackgroundService. The callback receives whatever GarageParser returns.
 */
package app.forms;

import android.location.Location;
import android.util.Log;

import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import org.json.JSONException;

import app.config2.GarageParser;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.session.AppSession;

/**
 * Asks the server (GARAGES) for the garages near a position; the callback gets their list, nearest
 * first, or null when they could not be fetched.
 */
public class GarageFetcher {

    public void fetchGarages(Location location, ResultCallback callback) {
        ParameterModel params = AppSession.getInstance().getParameters();
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        String url = params == null ? null : params.getUrl(ParameterModel.URL_TYPE.GARAGES);
        // Without a service or URL the callback runs at once, on the calling thread, with null.
        // Otherwise it runs later from the request listener.
        if (service == null || url == null || url.trim().equals("")) {
            callback.onResult(null);
            return;
        }
        ApiRequest request = new ApiRequest();
        // The position is added with "&" when the URL already has a query: "base?a=1" becomes
        // "base?a=1&lat=48.1&lon=11.5", and "base" becomes "base?lat=48.1&lon=11.5".
        request.setUrl(url + (url.contains("?") ? "&" : "?") + "lat=" + location.getLatitude() + "&lon=" + location.getLongitude());
        request.setMethod(NetworkTask.HttpMethod.GET);
        request.setCacheable(true);
        request.setListener((response, header) -> {
            Object garages = null;
            // A non-200 reply or a body that fails to parse leaves garages null, and the callback
            // still runs with it.
            if (response != null && response.getStatusCode() == 200) {
                try {
                    garages = new GarageParser(response.getMessage()).parse();
                } catch (JSONException e) {
                    Log.e("cosa", e.toString());
                }
            }
            callback.onResult(garages);
        });
        service.sendRequest(request);
    }
}

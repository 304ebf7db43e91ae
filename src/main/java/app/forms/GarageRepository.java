/*
 * Holds one process-wide list of destinations, created lazily by getInstance. refresh sends a GET
 * to the DESTINATIONS URL through BackgroundService. On a 200 reply that parses, the list is
 * replaced with the parser's result.
 */
package app.forms;

import android.util.Log;

import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import java.util.ArrayList;

import org.json.JSONException;

import app.config2.DestinationParser;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.session.AppSession;

/**
 * The known destinations (DESTINATIONS) offered while typing a place. Empty until refresh() has
 * loaded them; a failed load keeps the last list.
 */
public class GarageRepository {
    private static GarageRepository instance;
    private ArrayList garages = new ArrayList();

    private GarageRepository() {
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized GarageRepository getInstance() {
        if (instance == null) {
            instance = new GarageRepository();
        }
        return instance;
    }

    /**
     * Returns the live list, not a copy. A refresh replaces the field with a new list, so a
     * reference taken earlier keeps the old entries.
     */
    public ArrayList getGarages() {
        return garages;
    }

    public void refresh() {
        ParameterModel params = AppSession.getInstance().getParameters();
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        String url = params == null ? null : params.getUrl(ParameterModel.URL_TYPE.DESTINATIONS);
        // Without a service or URL nothing is sent and the current list stays.
        if (service == null || url == null || url.trim().equals("")) return;
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setMethod(NetworkTask.HttpMethod.GET);
        request.setListener((response, header) -> {
            if (response != null && response.getStatusCode() == 200 && response.getMessage() != null) {
                try {
                    garages = new DestinationParser(response.getMessage()).parse();
                } catch (JSONException e) {
                    Log.e("cosa", e.toString());
                }
            }
        });
        service.sendRequest(request);
    }
}

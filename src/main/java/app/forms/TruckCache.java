/*
 * Keeps truck lists per ta_id for 30 seconds and delivers them through one shared ResultCallback.
 * fetchTrucks removes expired entries and then either answers from the cache or requests the
 * TRUCKS URL. The reply passes through publishResult to TruckParser, whose result comes back via
 * onResult to storeTrucks, which files it under currentTaId and notifies the listener. The
 * listener and currentTaId are shared by all calls, so the most recent call decides who is told.
 */
package app.forms;

import app.forms.ResultCallback;

import android.util.ArrayMap;

import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.ResultListener;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.ParameterModel;

import app.model.ResponseData;
import app.model.SecurityHeader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import app.config2.TruckParser;

import app.session.AppSession;

public class TruckCache implements ResultListener, ResultCallback {

    private static TruckCache instance;

    /**
     * ta_id to truck list; entries live until a later fetchTrucks finds them expired.
     */
    private final Map trucksCache;
    private final Map cacheTimes;
    /**
     * Lifetime of an entry in milliseconds, 30 seconds.
     */
    private final long cacheExpiry = 30000;

    /**
     * A null listener passed to fetchTrucks leaves the previous one in place.
     */
    private ResultCallback listener = null;
    private String currentTaId;

    private TruckCache() {
        trucksCache = new ArrayMap<>();
        cacheTimes = new ArrayMap<>();
    }

    public static TruckCache getInstance() {
        if (instance == null) {
            instance = new TruckCache();
        }
        return instance;
    }

    //Lädt die Truckliste aus einem Cache, oder vom Server, und liefert das Ergebnis über eine Instanz der ResultCallback Schnittstelle
    public void requestTrucks(ResultCallback listener, String taId) {
        fetchTrucks(listener, taId, false);
    }

    /**
     * ignoreCache forces a server request even when a fresh list is cached.
     */
    public void fetchTrucks(ResultCallback listener, String taId, boolean ignoreCache) {
        if (listener != null)
            this.listener = listener;
        currentTaId = taId;

        Iterator iterator = trucksCache.keySet().iterator();

        //Alle nicht mehr gültigen Elemente aus dem Cache entfernen
        while (iterator.hasNext()) {
            String taId_ = (String) iterator.next();
            // An entry stored at time t is removed once more than 30000 ms have passed, for
            // example at t+31000; entries without a timestamp are kept.
            if (cacheTimes.get(taId_) != null && (System.currentTimeMillis() - (long)cacheTimes.get(taId_)) > cacheExpiry) {
                iterator.remove();
                cacheTimes.remove(taId_);
            }
        }

        final ArrayList trucks = (ArrayList) trucksCache.get(taId);

        ParameterModel parameters = AppSession.getInstance().getParameters();

        // Without parameters, a dialog is shown if the activity exists and the listener is never
        // called.
        if (parameters == null) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null)
                MainActivity.getInstance().showBackgroundRestrictedDialog();
            return;
        }

        if (trucks == null || ignoreCache) {
            ApiRequest request = new ApiRequest();
            request.setUrl(parameters.getUrl(ParameterModel.URL_TYPE.TRUCKS) + "?ta_id=" + taId);
            request.setMethod(NetworkTask.HttpMethod.GET);
            final String requestTaId = taId;
            request.setListener(new ResultListener() {
                @Override
                public void publishResult(ResponseData data, SecurityHeader securityHeader) {
                    // Restores the ta_id of this request, because another fetch may have changed
                    // currentTaId before the reply arrived.
                    currentTaId = requestTaId;
                    TruckCache.this.publishResult(data, securityHeader);
                }
            });
            AppSession.getInstance().getBackgroundService().sendRequest(request);
        } else if (listener != null) {
            listener.onResult(trucks);
        }
    }

    public void storeTrucks(ArrayList trucks) {
        if (trucks != null) {
            // The result is filed under currentTaId, which a reply sets to its requested taId; the entry
            // and its timestamp are always written together, so the expiry loop can age every
            // entry.
            cacheTimes.put(currentTaId, System.currentTimeMillis());
            trucksCache.put(currentTaId, trucks);

            // Cleared so that a later result without a reply-set ta_id is not filed under this
            // one.
            currentTaId = null;

            if (listener != null)
                listener.onResult(trucks);
        } else if (listener != null) {
            // A null parse result is reported as an empty list and is not cached.
            listener.onResult(new ArrayList());
        }
    }

    //Callbacks der Routine 'fetchTrucks'

    @Override
    public void onResult(Object object) {
        storeTrucks((ArrayList)object);
    }

    @Override
    public void publishResult(ResponseData data, SecurityHeader securityHeader) {
        // A failed or missing reply gives the listener an empty list and leaves the cache
        // unchanged.
        if (data == null || !data.isSuccessful()) {
            if (listener != null) {
                listener.onResult(new ArrayList());
            }
        } else {
            TruckParser parser = new TruckParser(data.getMessage());
            parser.parse(this);
        }
    }

}

/*
 * Keeps the driver's manuals loaded from the MANUAL URL, decides which of them still have to be
 * offered, and reports read marks back to the server. It also records which loading advices were
 * already shown for which tour. requestManuals replaces the list and tells the registered
 * observers on the main thread. getManuals filters the list and uses shownIds, so a manual that
 * was opened or put off stays hidden across reloads. Advice marks are kept in the background
 * service's default shared preferences as "tour;adviceId" strings.
 */
package app.forms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.LoadingAdvice;
import com.bosch.app.cosa.model.Manual;
import com.bosch.app.cosa.model.PKWModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.ConfirmDialog;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.ResultListener;
import app.session.AppSession;
import listener.InformationListener;

/**
 * The driver manuals (MANUAL) that changed and wait for the driver's confirmation, and the loading
 * advices of the orders with the tours they were already shown for.
 */
public class ManualManager {
    /**
     * Preferences key of the string set that holds one "tourNumber;adviceId" entry per advice
     * already shown.
     */
    private static final String ADVICES_SHOWN = "loading_advices_shown";
    /**
     * Copy-on-write lists iterate over a snapshot, so the network callbacks can loop over them
     * while other code adds or removes entries.
     */
    private final List<InformationListener> observers = new CopyOnWriteArrayList<>();
    private final List<Manual> manuals = new CopyOnWriteArrayList<>();
    /**
     * Ids answered with "later" or opened stay shown across reloads, so they are offered once per
     * session (a reload may still answer before the read mark has reached the server).
     */
    private final Set<Integer> shownIds = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public void addObserver(InformationListener observer) {
        // Null and duplicate registrations are ignored, so each observer is told once per change.
        if (observer != null && !observers.contains(observer)) observers.add(observer);
    }

    public void removeObserver(InformationListener observer) {
        observers.remove(observer);
    }

    /**
     * The manuals still to be shown: changed ones that need a confirmation and were neither read
     * nor put off.
     */
    public List<Manual> getManuals() {
        List<Manual> result = new ArrayList<>();
        for (Manual manual : manuals) {
            // A manual flagged shown is put back into shownIds and left out, even if it still
            // needs a confirmation.
            if (manual.isShown()) shownIds.add(manual.getId());
            else if (manual.getConfirmationNeeded() && !manual.isRead()) result.add(manual);
        }
        return result;
    }

    public void refresh() {
        requestManuals();
    }

    /**
     * Observers are told only when there is something to show.
     */
    public void requestManuals() {
        String url = getUrl();
        DriverModel driver = AppSession.getInstance().getDriver();
        if (url == null) return;
        // The user id is joined with "?" or "&" depending on whether the URL already has a query.
        // For example, ".../manuals?lang=de" becomes ".../manuals?lang=de&userId=7". Without a
        // driver, the request goes out with no user id.
        if (driver != null) url += (url.contains("?") ? "&" : "?") + "userId=" + driver.getUserId();
        send(url, NetworkTask.HttpMethod.GET, null, (response, header) -> {
            // Only a 200 reply with a body is parsed; any other reply leaves the current list
            // untouched and tells no one.
            if (response == null || response.getStatusCode() != 200 || response.getMessage() == null) return;
            try {
                JSONArray array = new JSONArray(response.getMessage());
                List<Manual> loaded = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Manual manual = new Manual(json.getInt("id"), json.optString("name"), json.optString("documentLink"));
                    manual.setRead(json.optBoolean("isRead"));
                    manual.setConfirmationNeeded(json.optBoolean("confirmationNeeded"));
                    // A JSON null for confirmedAt is kept as a Java null rather than turned into a
                    // string.
                    manual.setConfirmedAt(json.isNull("confirmedAt") ? null : json.optString("confirmedAt"));
                    // The shown flag is carried over from shownIds, which keeps a put-off manual
                    // hidden after the server sends a fresh copy of it.
                    manual.setShown(shownIds.contains(manual.getId()));
                    loaded.add(manual);
                }
                // The list is replaced only after every entry has parsed; one malformed element
                // drops the whole reply and keeps the previous manuals.
                manuals.clear();
                manuals.addAll(loaded);
            } catch (JSONException e) {
                Log.e("cosa", "manuals: " + e);
                return;
            }
            // Besides filtering, getManuals updates shownIds before the observers are told.
            List<Manual> toShow = getManuals();
            if (!toShow.isEmpty()) {
                // Observers are called on the main thread, and only when at least one manual is to
                // be shown. The list they get is a new list built by getManuals.
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (InformationListener observer : observers) observer.onManualsChanged(toShow);
                });
            }
        });
    }

    /**
     * The reply ({"link": ...}) reaches the listener on the main thread; null without a URL.
     */
    public void fetchManualLink(ResultListener listener) {
        String url = getUrl();
        Handler main = new Handler(Looper.getMainLooper());
        if (url == null) {
            // The missing-URL case is also answered through the main handler, with a null response
            // and header.
            main.post(() -> listener.publishResult(null, null));
            return;
        }
        send(url + "/link", NetworkTask.HttpMethod.GET, null, (response, header) -> main.post(() -> listener.publishResult(response, header)));
    }

    public void markManualRead(Manual manual, int userId) {
        // The read flag and shownIds are set locally before any request is made. The manual
        // therefore leaves getManuals even when there is no URL or service and nothing is sent.
        manual.setRead(true);
        shownIds.add(manual.getId());
        String url = getUrl();
        if (url == null) return;
        JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
        } catch (JSONException e) {
            return;
        }
        // The JSON body travels as the request tag, and the reply is not listened to.
        send(url + "/" + manual.getId() + "/read", NetworkTask.HttpMethod.POST, body.toString(), null);
    }

    /**
     * The loading advices of the vehicles of the given tour orders, each advice once.
     */
    public List<LoadingAdvice> getAdvicesForOrders(List orders) {
        List<LoadingAdvice> result = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        // orders is a raw list; entries of other types and orders without vehicles are skipped.
        for (Object order : orders) {
            if (!(order instanceof TourOrderModel) || ((TourOrderModel) order).getPkwModels() == null) continue;
            for (PKWModel pkw : ((TourOrderModel) order).getPkwModels()) {
                if (pkw == null || pkw.getLoadingAdvices() == null) continue;
                for (LoadingAdvice advice : pkw.getLoadingAdvices()) {
                    // HashSet.add returns false for an id already seen. An advice shared by
                    // several vehicles is therefore listed once, at its first position.
                    if (advice != null && ids.add(advice.getId())) result.add(advice);
                }
            }
        }
        return result;
    }

    public boolean isAdviceShown(String tourNumber, int adviceId) {
        SharedPreferences preferences = getPreferences();
        // Without a service there are no preferences, so every advice counts as not yet shown.
        return preferences != null && preferences.getStringSet(ADVICES_SHOWN, new HashSet<>()).contains(tourNumber + ";" + adviceId);
    }

    public void markAdviceShown(String tourNumber, int adviceId) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) return;
        // The set returned by getStringSet is copied before adding to it, because Android does not
        // allow changing the instance it returns.
        Set<String> shown = new HashSet<>(preferences.getStringSet(ADVICES_SHOWN, new HashSet<>()));
        shown.add(tourNumber + ";" + adviceId);
        preferences.edit().putStringSet(ADVICES_SHOWN, shown).apply();
    }

    public ConfirmDialog createAdviceDialog(Context context, LoadingAdvice advice) {
        ConfirmDialog dialog = new ConfirmDialog(context, context.getString(de.adac.porta.II.R.string.loading_advice));
        // A missing advice text gives an empty message; a non-empty link is placed two line breaks
        // below the text.
        StringBuilder message = new StringBuilder(advice.getAdivceText() == null ? "" : advice.getAdivceText());
        if (advice.getLink() != null && !advice.getLink().isEmpty()) {
            message.append("\n\n").append(advice.getLink());
        }
        dialog.setMessageBuilder(message);
        return dialog;
    }

    private SharedPreferences getPreferences() {
        // The background service serves as the Context for the default preferences, so there are
        // none while it is not connected.
        Context context = BackgroundServiceConnection.getInstance().getService();
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String getUrl() {
        ParameterModel params = AppSession.getInstance().getParameters();
        String url = params == null ? null : params.getUrl(ParameterModel.URL_TYPE.MANUAL);
        // Null, empty and blank URLs all become null, which every caller checks before building a
        // request.
        return url == null || url.trim().equals("") ? null : url;
    }

    private void send(String url, NetworkTask.HttpMethod method, String body, ResultListener listener) {
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        // Without a service, the request is dropped and the listener is never called.
        if (service == null) return;
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setMethod(method);
        request.setTag(body);
        request.setListener(listener);
        service.sendRequest(request);
    }
}

/*
 * Holds one mTAN model per branch SDI, fills the models from the MTAN URL and writes new mTANs
 * back. Each outcome is reported to the observers as a state code. The constructor creates
 * placeholder models and starts the first load right away. requestMtan reloads a single branch and
 * raises pendingDialog, which callers read with hasPendingDialog and reset with setPendingDialog.
 * Every reply goes through finish, which records the state and the error text before notifying.
 */
package app.forms;

import com.bosch.app.cosa.model.MTanModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import app.config2.MTanParser;
import app.model.ResponseData;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.ResultListener;
import app.session.AppSession;

/**
 * The mTANs of the connected branches (SDIs) on the server (MTAN). Loading starts at once; each
 * answer notifies the observers with the new state: STATE_LOADED after a load or request,
 * STATE_SAVED after a save, STATE_LOAD_FAILED / STATE_SAVE_FAILED with getErrorMessage().
 */
public class MtanSession extends Observable {
    /**
     * These codes are passed to notifyObservers; STATE_LOADING is only the initial value and is
     * never sent.
     */
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADED = 2;
    public static final int STATE_LOAD_FAILED = 3;
    public static final int STATE_SAVED = 4;
    public static final int STATE_SAVE_FAILED = 5;

    /**
     * sdis fixes the order of models: index i of one belongs to index i of the other.
     */
    private final String[] sdis;
    private final MTanModel[] models;
    private int state = STATE_LOADING;
    private String errorMessage = "";
    /**
     * Raised only after a successful load started by requestMtan, and cleared only through
     * setPendingDialog.
     */
    private boolean pendingDialog = false;

    /**
     * Until the server answers, each branch has an empty model named by its SDI.
     */
    public MtanSession(String[] sdis) {
        this.sdis = sdis;
        this.models = new MTanModel[sdis.length];
        for (int i = 0; i < sdis.length; i++) {
            // In the placeholder the SDI fills two of the fields, and the rest are zero, empty or
            // the epoch.
            models[i] = new MTanModel(0, "", sdis[i], sdis[i], new Date(0), "", "");
        }
        // If parameters, URL or service are missing, this load fails synchronously, before the
        // constructor returns and so before any observer can be added.
        load(sdis, false);
    }

    public int getState() {
        return state;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean hasPendingDialog() {
        return pendingDialog;
    }

    public void setPendingDialog(boolean pendingDialog) {
        this.pendingDialog = pendingDialog;
    }

    public MTanModel getModel(int index) {
        // An index out of range gives null instead of throwing.
        return index >= 0 && index < models.length ? models[index] : null;
    }

    public List<String> getBranchNames() {
        List<String> names = new ArrayList<>();
        for (MTanModel model : models) {
            names.add(model.getFilialname());
        }
        return names;
    }

    public String[] getBranchSdis() {
        // The array itself is returned, not a copy.
        return sdis;
    }

    /**
     * Fetches the current mTAN of one branch; the input dialog is then pending.
     */
    public void requestMtan(String sdi) {
        load(new String[]{sdi}, true);
    }

    public void saveMtan(String mtan, String sdi) {
        JSONObject body = new JSONObject();
        try {
            body.put("sdi", sdi);
            body.put("mtan", mtan);
        } catch (JSONException e) {
            // A JSON error ends silently: no request is sent, the state does not change and no one
            // is notified.
            return;
        }
        // The empty path posts to the bare MTAN URL.
        send("", NetworkTask.HttpMethod.POST, body.toString(), (response, header) -> {
            if (response != null && response.isSuccessful()) {
                // The local model changes only on success. An SDI that is not in this session is
                // sent to the server but updates no model.
                int index = Arrays.asList(sdis).indexOf(sdi);
                if (index >= 0) models[index].setMtan(mtan);
                finish(STATE_SAVED, null);
            } else {
                finish(STATE_SAVE_FAILED, response);
            }
        });
    }

    private void load(String[] wanted, boolean showDialog) {
        StringBuilder query = new StringBuilder();
        for (String sdi : wanted) {
            // SDIs are joined with commas; for example {"100","205"} gives "?sdi=100,205".
            if (query.length() > 0) query.append(',');
            query.append(sdi);
        }
        send("?sdi=" + query, NetworkTask.HttpMethod.GET, null, (response, header) -> {
            MTanModel[] loaded = null;
            if (response != null && response.getStatusCode() == 200 && response.getMessage() != null) {
                try {
                    // The parser gets the wanted SDIs in order, and its result is read back by the
                    // same positions.
                    loaded = new MTanParser(response.getMessage(), new ArrayList<>(Arrays.asList(wanted))).parse();
                } catch (RuntimeException e) {
                    loaded = null;
                }
            }
            if (loaded == null) {
                finish(STATE_LOAD_FAILED, response);
                return;
            }
            for (int i = 0; i < wanted.length; i++) {
                int index = Arrays.asList(sdis).indexOf(wanted[i]);
                // A null entry keeps the previous model for that branch, and SDIs that are not in
                // this session are dropped.
                if (index >= 0 && loaded[i] != null) models[index] = loaded[i];
            }
            if (showDialog) pendingDialog = true;
            finish(STATE_LOADED, null);
        });
    }

    private void finish(int newState, ResponseData failure) {
        state = newState;
        // The error text is "<code> <body>", e.g. "500 Internal error", or empty when there was no
        // response. Successful states leave the last error text as it was.
        if (failure != null || newState == STATE_LOAD_FAILED || newState == STATE_SAVE_FAILED) {
            errorMessage = failure == null ? "" : failure.getStatusCode() + " " + (failure.getMessage() == null ? "" : failure.getMessage());
        }
        // setChanged has to come first, or Observable.notifyObservers does nothing.
        setChanged();
        notifyObservers(newState);
    }

    /**
     * Without parameters, an MTAN URL or a service the request fails at once.
     */
    private void send(String path, NetworkTask.HttpMethod method, String body, ResultListener listener) {
        ParameterModel params = AppSession.getInstance().getParameters();
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        String url = params == null ? null : params.getUrl(ParameterModel.URL_TYPE.MTAN);
        if (service == null || url == null || url.trim().equals("")) {
            // The listener is called directly with null, so the failure is handled in the caller's
            // thread before send returns.
            listener.publishResult(null, null);
            return;
        }
        ApiRequest request = new ApiRequest();
        request.setUrl(url + path);
        request.setMethod(method);
        request.setTag(body);
        request.setCacheable(true);
        request.setRetryOnFailure(false);
        request.setListener(listener);
        service.sendRequest(request);
    }
}

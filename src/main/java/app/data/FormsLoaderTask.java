package app.data;

import android.util.Log;

import com.bosch.app.cosa.model.ParameterModel;

import org.json.JSONException;

import app.config2.FormJsonParser;
import app.model.ResponseData;
import app.model.SecurityHeader;

/**
 * Loads the form definitions from FORMS and notifies observers with the parsed FormModel, or with
 * null when nothing could be loaded.
 */
public class FormsLoaderTask extends JsonFormBase {

    public FormsLoaderTask() {
        this.urlType = ParameterModel.URL_TYPE.FORMS;
    }

    /**
     * Without a FORMS URL the observers are told at once, so the tour reload that follows still
     * runs.
     */
    public void execute() {
        if (getRequestUrl() == null || getRequestUrl().trim().equals("")) publishResult(null, null);
        else load();
    }

    @Override
    public void publishResult(ResponseData result, SecurityHeader header) {
        Object form = null;
        if (result != null && result.getStatusCode() == 200 && result.getMessage() != null && header != null) {
            try {
                form = new FormJsonParser(result.getMessage()).parse();
            } catch (JSONException e) {
                Log.e("cosa", e.toString());
            }
        }
        setChanged();
        notifyObservers(form);
    }
}

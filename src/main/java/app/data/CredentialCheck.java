package app.data;

import android.util.Log;

import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.ParameterModel;

import org.json.JSONException;

import app.config2.DriverParser;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.session.AppSession;

/**
 * Loads the drivers of the truck from DRIVERS into the session, then notifies observers (also on
 * failure, when the stored drivers stay).
 */
public class CredentialCheck extends JsonFormBase {

    public CredentialCheck() {
        this.urlType = ParameterModel.URL_TYPE.DRIVERS;
    }

    @Override
    public void publishResult(ResponseData result, SecurityHeader header) {
        if (result != null && result.getStatusCode() == 200 && result.getMessage() != null && header != null) {
            try {
                DriverModel[] drivers = new DriverParser(result.getMessage()).parse();
                AppSession.getInstance().updateDrivers(drivers);
            } catch (JSONException e) {
                Log.e("cosa", e.toString());
            }
        }
        setChanged();
        notifyObservers();
    }
}

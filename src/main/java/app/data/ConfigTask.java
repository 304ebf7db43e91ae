package app.data;

import com.bosch.app.cosa.model.ParameterModel;

import app.config2.DiagCodesParser;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.session.AppSession;

/**
 * Loads the diagnosis code tree from DIAGCODES into the session, where the OBD screens read it.
 */
public class ConfigTask extends JsonFormBase {

    public ConfigTask() {
        this.urlType = ParameterModel.URL_TYPE.DIAGCODES;
    }

    @Override
    public void publishResult(ResponseData result, SecurityHeader header) {
        if (result != null && result.getStatusCode() == 200 && result.getMessage() != null && header != null) {
            AppSession.getInstance().setDiagCodes(new DiagCodesParser(result.getMessage()).parse());
        }
        setChanged();
        notifyObservers();
    }
}

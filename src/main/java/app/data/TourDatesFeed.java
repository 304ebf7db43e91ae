/*
 * Fetches tour dates with the inherited request logic and stores the parsed list on the session
 * parameters. A failed or incomplete response replaces the dates with an empty list, so dates from
 * an earlier response are not kept after an error. Observers are not notified in either case.
 */
package app.data;

import com.bosch.app.cosa.model.ParameterModel;

import java.util.ArrayList;
import java.util.List;

import app.forms.ResultCallback;
import app.config2.CargoDateParser;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.session.AppSession;

public class TourDatesFeed extends JsonFormBase {

    public TourDatesFeed() {
        this.urlType = ParameterModel.URL_TYPE.TOURDATES;
    }

    @Override
    public void requestData() {
        super.requestData();
    }

    @Override
    public void publishResult(ResponseData result, SecurityHeader header) {
        if (result != null && result.getStatusCode() == 200 && result.getMessage() != null && header != null) {
            String resp = result.getMessage();
            CargoDateParser parser = new CargoDateParser(resp);
            parser.parse(new ResultCallback() {

                public void onTourDatesLoaded(List dateTimes) {
                    ParameterModel params = AppSession.getInstance().getParameters();
                    // If the parameters are not loaded yet, the parsed dates are dropped; a null
                    // list is stored as given.
                    if (params != null)
                        params.setTourDates(dateTimes);


                }

                @Override
                public void onResult(Object object) {
                    onTourDatesLoaded((List) object);
                }
            });
        } else {
            ParameterModel params = AppSession.getInstance().getParameters();
            if (params != null)
                params.setTourDates(new ArrayList());
        }
    }

}

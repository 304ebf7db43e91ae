/*
 * Requests tariff polygon data from the URL configured for its type and stores the parsed list in
 * the session. Only a successful response changes state, and observers are not notified in either
 * case.
 */
package app.data;

import com.bosch.app.cosa.model.ParameterModel;

import java.util.List;

import app.forms.ResultCallback;
import app.config2.TariffPolygonParser;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.NetworkTask;
import app.session.AppSession;

public class PolygonFeed extends JsonFormBase{
	
	private final Object lock = new Object();
	
	public PolygonFeed() {
		this.urlType = ParameterModel.URL_TYPE.TARIFPOLYGONE;
	}
	
	
	@Override
	public void requestData() {
		// Without loaded parameters no request is sent.
		if (AppSession.getInstance().getParameters() != null)
			sendRequest(AppSession.getInstance().getParameters().getUrl(urlType),
					NetworkTask.HttpMethod.GET);
	}
	
	@Override
	public void publishResult(ResponseData result, SecurityHeader header) {
		if (result != null && result.getStatusCode() == 200 && result.getMessage() != null && header != null) {
            String resp = result.getMessage();
            TariffPolygonParser parser = new TariffPolygonParser(resp);
            parser.parse(new ResultCallback() {
                // The parsed list is stored as given, including null, and replaces any earlier
                // polygons.
                public void onPolygonsLoaded(List p) {
                    AppSession.getInstance().setTariffPolygons(p);
                }

                @Override
                public void onResult(Object object) {
                   onPolygonsLoaded((List) object);
                }
            });
        }
	}
}

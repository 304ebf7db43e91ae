/*
 * Loads the status definitions, builds a status-change dialog from them, stores it in the session,
 * and informs one optional StatusListener and then the observers. Success and failure both end
 * with a listener call and an observer notification, so a listener such as OrderFeed is told
 * either way.
 */
package app.data;

import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.StatusModel;

import app.forms.ResultCallback;
import app.config2.StatusParser;
import app.forms.StatusChangeDialog;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.session.AppSession;

public class StatusFeed extends JsonFormBase {
	private StatusListener listener;

	public StatusFeed() {
		this.urlType = ParameterModel.URL_TYPE.STATES;
	}

	/**
	 * Only one listener is held; setting another replaces it, and null removes it.
	 */
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void publishResult(ResponseData result, SecurityHeader header) {
		if (result != null && result.getStatusCode() == 200 && result.getMessage() != null && header != null) {
			String data = result.getMessage();
			StatusParser parser = new StatusParser(data);
			parser.parse(new ResultCallback() {

				public void onStatusesLoaded(StatusModel[] clazz) {
					// A null result still yields a dialog, built over an empty status array.
					if (clazz == null)
						clazz = new StatusModel[] {}; 

					StatusChangeDialog dialog = StatusChangeDialog
							.getInstance(clazz);
					AppSession.getInstance().setStatusChangeDialog(dialog);
					
					if (listener != null)
						listener.onStatusLoaded(dialog);
					
					setChanged();
					notifyObservers();
					

				}

				@Override
				public void onResult(Object object) {
					onStatusesLoaded((StatusModel[]) object);
				}
			});
		} else {
			// On failure the session's dialog is cleared to null before the listener hears of it.
			AppSession.getInstance().setStatusChangeDialog(null);
			if (listener != null)
				listener.onStatusFailed();
			setChanged();
			notifyObservers();
		}
	}

}

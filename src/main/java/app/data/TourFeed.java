/*
 * Loads the tours for one date, merges them into the session's tour controller, and notifies
 * observers after every response. requestData asks for today's date; loadForDate remembers the
 * requested date so the controller's date string follows the last requested day, even when parsing
 * fails.
 */
package app.data;

import android.widget.Toast;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.controller.TourController;
import com.bosch.app.cosa.model.FormularEnvelope;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TourModel;

import de.adac.porta.II.R;

import app.config2.TourControllerParser;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.NetworkTask;
import app.session.AppSession;
import app.util.DateUtils;
import app.util.ViewUtils;

import java.util.List;

public class TourFeed extends JsonFormBase {

    /**
     * Date of the last load in yyyy-MM-dd form when it comes from requestData; empty until a load
     * starts.
     */
    private String selectedDate = "";


    public TourFeed() {
        urlType = ParameterModel.URL_TYPE.TOURS;
    }

    private static void showParseError() {
        Toast.makeText(AppSession.getInstance().getContext(), R.string.tour_not_parsed_error, Toast.LENGTH_LONG).show();

    }

    private static void submitEnvelope(TourModel t ,FormularEnvelope e) {
        MainActivity.getInstance().queueEnvelopeDelete(t.getPlainTournummer(), e);
    }

    private void onToursLoaded(TourController result) {
        TourController tcont = AppSession.getInstance().getTourController();
        // A null parse result keeps the current tours but still updates the date, and shows an
        // error toast on the UI thread.
        if (result == null) {
            if (tcont != null)
                tcont.setDateString(selectedDate);
            final Runnable launchError = () -> showParseError();
            ViewUtils.runOnUiThread(launchError);
        } else {
            // The first result becomes the session controller; later results are copied into the
            // existing controller, which is kept and updated in place.
            if (tcont == null) {
                result.setDateString(selectedDate);
                AppSession.getInstance().setTourController(result);
            } else {
                tcont.setDateString(selectedDate);
                tcont.setTourName(result.getTourName());
                tcont.setTours(result.getTours());
            }
            // When the session has no organization, every form envelope of every loaded tour is
            // queued for deletion on the UI thread, one task per envelope.
            if (AppSession.getInstance().isOrganizationEmpty() && result.getTours().size() > 0) {
                for (TourModel t : (List<TourModel>) result.getTours()) {
                    for (FormularEnvelope e : (List<FormularEnvelope>) t.getFormController().getEnvelopes()) {
                        final Runnable launchError = () -> submitEnvelope(t, e);
                        ViewUtils.runOnUiThread(launchError);
                    }
                }
            }
        }
        setChanged();
        notifyObservers();
    }

    @Override
    public void requestData() {
        String date = DateUtils.formatMillis("yyyy-MM-dd", System.currentTimeMillis());
        loadForDate(date);
    }

    public void loadForDate(String date) {
        selectedDate = date;
        // Without a request URL no request is sent, and observers are notified at once; otherwise
        // the date is passed as the "date" query parameter.
        if (getRequestUrl() == null || getRequestUrl().trim().equals("")) {
            setChanged();
            notifyObservers();
        }
        else
            sendRequest(getRequestUrl() + "?date=" + date, NetworkTask.HttpMethod.GET);
    }

    @Override
    public void publishResult(ResponseData result, SecurityHeader header) {
        if (result != null && result.getStatusCode() == 200 && result.getMessage() != null && header != null) {
            String resp = result.getMessage();
            TourControllerParser parser = new TourControllerParser(resp);
            parser.parse(tcont -> onToursLoaded((TourController)tcont));
        } else {
            // A failed response leaves the controller and its date untouched but still notifies
            // observers.
            setChanged();
            notifyObservers();
        }
    }

}

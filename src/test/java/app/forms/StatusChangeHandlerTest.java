/*
 * Tests StatusChangeHandler, which changes the status of a tour stop's orders together, along with
 * FormLauncher's handling of form actions. handler() opens the tours screen, keeps its
 * TourStopViews in stops (index 0 is used as the pickup stop, 1 as the delivery stop) and builds a
 * handler from the session's status dialog, the FormController singleton, a FormLauncher,
 * ResourceStrings and the activity. Tests call the handler, read the newest dialog through
 * ShadowDialog and press its buttons, then check what reaches the backend or the order models.
 */
package app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bosch.app.cosa.model.FormularUpload;
import com.bosch.app.cosa.model.StatusAction;
import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusActionModel;
import com.bosch.app.cosa.model.StatusModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.view.ToursFragmentTest;

import app.config2.StatusParser;
import app.login.ResourceStrings;
import app.session.AppSession;
import app.stop.TourStopView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;

@RunWith(RobolectricTestRunner.class)
public class StatusChangeHandlerTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Filled by handler(), so each test calls handler() before using it.
     */
    private List<TourStopView> stops;

    /** The handler a stop creates for its batch buttons. */
    private StatusChangeHandler handler() {
        stops = AppRule.views(ToursFragmentTest.openTours(app), TourStopView.class);
        return new StatusChangeHandler(AppSession.getInstance().getStatusChangeDialog(), FormController.getInstance(),
                new FormLauncher(FormController.getInstance()), ResourceStrings.getInstance(), app.activity());
    }

    /**
     * Reads the text of the dialog's android.R.id.message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pickupWhereNoOrderCanBePickedUpIsRefused() throws Exception {
        StatusChangeHandler handler = handler();
        TourStopView delivery = stops.get(1);
        TourModel tour = delivery.getTourModel();

        try {
            // startPickup throws InvalidObjectException whose message is error_pickup_wrong_status
            // formatted with "Abschleppen".
            handler.startPickup(delivery.getOrderModels(), tour.getTourModelsForHaltepunkt(delivery.getOrderModels()), delivery);
            fail("the delivery stop's order is already picked up");
        } catch (InvalidObjectException refused) {
            assertEquals(ResourceStrings.getInstance().format(R.string.error_pickup_wrong_status, "Abschleppen"), refused.getMessage());
        }
        // Idling 500 ms gives any request that was started time to arrive before checking that
        // status/9002 is still empty.
        app.idle(500);
        assertTrue(app.backend().received("status/9002").isEmpty());
    }

    @Test
    public void stopFormRequiredByTheNextStatusHoldsTheChangeUntilItIsUploaded() throws Exception {
        StatusChangeHandler handler = handler();
        TourStopView pickup = stops.get(0);
        ArrayList<TourOrderModel> orders = pickup.getOrderModels();
        ArrayList<TourModel> parts = pickup.getTourModel().getTourModelsForHaltepunkt(orders);
        StatusModel current = orders.get(0).getCurrentStatus();
        // Status 5 is a pickup whose pre action requires the form "haltepunktprotokoll".
        StatusModel next = new StatusParser("[{\"id\":5,\"bezeichnung\":\"Abschleppen\",\"is_pickup\":true,\"nachfolger_id_set\":[6],"
                + "\"actions\":{\"pre\":[{\"type\":\"show_form\",\"form_id\":\"haltepunktprotokoll\"}]}}]").parse()[0];

        // With no form uploaded yet, changeStatus shows a dialog naming the missing form
        // (Übergabeprotokoll) and keeps a pending transition.
        handler.changeStatus(orders, parts, pickup, current, next, "", 0);
        AlertDialog requirements = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(requirements), message(requirements).contains("Übergabeprotokoll"));
        assertNotNull(handler.getPendingTransition());
        FormSteps.press(app, requirements, DialogInterface.BUTTON_POSITIVE);

        Map<Integer, FormularUpload> uploaded = new LinkedHashMap<>();
        // The form is recorded as uploaded on the first part of the stop under key 1, with the
        // same form id that the action requires.
        uploaded.put(1, new FormularUpload(1, "Übergabeprotokoll", "haltepunktprotokoll", new Date(), parts.get(0).getIdentifier()));
        parts.get(0).setUploadedForms(uploaded);
        // The same call now passes the form check and asks for the batch loading confirmation; OK
        // then sends the status for order 9001.
        handler.changeStatus(orders, parts, pickup, current, next, "", 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.activity().getString(R.string.confirm_stapel_beladung), message(confirm));
        FormSteps.press(app, confirm, DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the pickup at the stand-in", () -> !app.backend().received("status/9001").isEmpty());
    }

    /** A delivery also moves the pickup order of the pair; that order's history keeps the status it left. */
    @Test
    public void pairedOrderRecordsTheStatusItLeaves() throws Exception {
        StatusChangeHandler handler = handler();
        TourStopView delivery = stops.get(1);
        ArrayList<TourOrderModel> orders = delivery.getOrderModels();
        // getCorrespondingOrder(true) gives the paired pickup order, and its status id is kept
        // before the change.
        TourOrderModel paired = orders.get(0).getCorrespondingOrder(true);
        int left = paired.getCurrentStatus().getId();
        StatusModel next = new StatusParser("[{\"id\":6,\"bezeichnung\":\"Am Zielort\",\"is_dropoff\":true,\"nachfolger_id_set\":[7]}]").parse()[0];

        handler.changeStatus(orders, delivery.getTourModel().getTourModelsForHaltepunkt(orders), delivery, orders.get(0).getCurrentStatus(), next, "", 0);
        // Confirming the change is what makes the paired order move, so its history is read only
        // after the press.
        FormSteps.press(app, (AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        List<Integer> history = paired.getOrderStatusHistory();
        assertEquals(left, (int) history.get(history.size() - 1));
    }

    /** A form action on a tour whose form is uploaded already completes at once, and its caller learns so. */
    @Test
    public void tourFormActionAlreadyUploadedReportsCompletion() throws Exception {
        // Called only to open the tours and fill stops; the returned handler is not used here.
        handler();
        TourStopView pickup = stops.get(0);
        TourModel part = pickup.getTourModel().getTourModelsForHaltepunkt(pickup.getOrderModels()).get(0);
        Map<Integer, FormularUpload> uploaded = new LinkedHashMap<>();
        uploaded.put(1, new FormularUpload(1, "Übergabeprotokoll", "haltepunktprotokoll", new Date(), part.getIdentifier()));
        part.setUploadedForms(uploaded);
        // An OPEN_FORM action for the same form id that is already uploaded on the part.
        StatusActionModel form = new StatusActionModel(StatusActionModel.ACTION.OPEN_FORM);
        form.setIdentifier("haltepunktprotokoll");
        boolean[] completed = new boolean[1];

        // completed[0] is asserted right after this call with no waiting, so the completion has to
        // be reported before handleStatusAction returns.
        new FormLauncher(FormController.getInstance()).handleStatusAction(new StatusAction(form, part), app.activity(), new StatusActionInterface() {
            @Override
            public void statusActionCompleted(ActionController ah, StatusActionModel am, Object value, boolean wasDefaultAction) {
                completed[0] = true;
            }

            @Override
            public void statusActionCancelled(ActionController ah, StatusActionModel am, Object value, boolean wasDefaultAction) {
            }
        });
        assertTrue(completed[0]);
    }
}

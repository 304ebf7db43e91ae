package com.bosch.app.cosa.view.axa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.view.OrderDetailsFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;
import testsupport.OrderSteps;

@RunWith(RobolectricTestRunner.class)
public class SelectRecordingTypeFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Order 4711's vehicle destination row: its capture button opens the choice of how to record it. */
    private View recordingTypes() {
        app.loginToMainMenu();
        OrderSteps.detailsPage(app, "4711").getView().findViewById(R.id.odFahrzeugbestimmungsortView)
                .findViewById(R.id.odZielortErfassenButton).performClick();
        return app.waitForScreen(SelectRecordingTypeFragment.class).getView();
    }

    /** The vehicle destination as the stand-in has it after the app's PUT. */
    private JSONObject destinationAtServer() throws JSONException {
        app.waitForScreen(OrderDetailsFragment.class);
        return OrderSteps.orderAtServer(app, "4711", order -> order.optJSONObject("axaMax").has("vehicleDestination"))
                .getJSONObject("axaMax").getJSONObject("vehicleDestination");
    }

    /** The vehicle destination row of the details shown again tells what was recorded. */
    private void rowShows(String text) {
        app.waitFor("the row shows " + text, () -> FormSteps.find(app.screen().getView().findViewById(R.id.odFahrzeugbestimmungsortView),
                TextView.class, v -> ((TextView) v).getText().toString().contains(text)) != null);
    }

    /** "Vertragswerkstatt", then the first garage of the list. */
    private void pickFirstGarage(View recordingTypes) {
        recordingTypes.findViewById(R.id.dealer_garage_button).performClick();
        RecyclerView garages = (RecyclerView) app.waitForScreen(SelectDealerFragment.class).getView();
        app.waitFor("the garage rows", () -> garages.findViewHolderForAdapterPosition(0) != null);
        garages.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /** A dealer garage of the order picked from the list becomes the vehicle destination. */
    @Test
    public void dealerGaragePickedIsTheVehicleDestination() throws JSONException {
        pickFirstGarage(recordingTypes());

        JSONObject destination = destinationAtServer();
        assertEquals("G1", destination.getString("selectedGarageId"));
        assertFalse(destination.has("unknown"));
        rowShows(app.context().getString(R.string.selected_axa_partner_garage));
    }

    /**
     * A status whose actions are a form and then the vehicle destination (and whose reminder needs the
     * app's texts): the form sent, a garage tapped; the status and the garage reach the stand-in, the app runs on.
     */
    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    public void garageTappedAsAStatusActionCompletesTheStatusChange() throws JSONException {
        app.loginToMainMenu();
        OrderSteps.changeStatusToAForm(app, "4711", "[{\"id\":3,\"bezeichnung\":\"Anfahrt\",\"nachfolger_id_set\":[4],"
                + "\"nachfolger_id_object\":{\"2\":[4]}},{\"id\":4,\"bezeichnung\":\"Am Einsatzort\",\"nachfolger_id_set\":[],\"reminder_timeout\":600,"
                + "\"actions\":{\"pre\":[{\"type\":\"show_form\",\"form_id\":\"abschleppprotokoll\",\"title\":\"Abschleppprotokoll\",\"required\":true},"
                + "{\"type\":\"capture_vehicle_destination_axa\",\"title\":\"Fahrzeugbestimmungsort\",\"required\":true}]}}]");
        FormSteps.send(app);
        pickFirstGarage(app.waitForScreen(SelectRecordingTypeFragment.class).getView());

        assertEquals("G1", destinationAtServer().getString("selectedGarageId"));
        assertEquals("4", OrderSteps.statusPut(app, "4711").get("status_id"));
        app.waitForScreen(OrderDetailsFragment.class);
    }

    /** "Unknown": saving needs a reason, and "other" needs a text; the reason then is the vehicle destination. */
    @Test
    public void unknownDestinationNeedsAReason() throws JSONException {
        recordingTypes().findViewById(R.id.unknown_button).performClick();
        View reasons = app.waitForScreen(UnknownReasonFragment.class).getView();

        reasons.findViewById(R.id.saveButton).performClick();
        assertEquals(app.context().getString(R.string.please_select_reason), ShadowToast.getTextOfLatestToast());
        reasons.findViewById(R.id.radioButtonOther).performClick();
        ((EditText) reasons.findViewById(R.id.editTextFreetext)).setText("  ");
        reasons.findViewById(R.id.saveButton).performClick();
        assertEquals(app.context().getString(R.string.pleaser_enter_explanation), ShadowToast.getTextOfLatestToast());
        app.idle(0);
        assertEquals(reasons, app.screen().getView());

        ((EditText) reasons.findViewById(R.id.editTextFreetext)).setText(" Fahrzeug ausgebrannt ");
        reasons.findViewById(R.id.saveButton).performClick();

        JSONObject unknown = destinationAtServer().getJSONObject("unknown");
        assertEquals("OTHER", unknown.getString("explanation"));
        assertEquals("Fahrzeug ausgebrannt", unknown.getString("explanationFreeText"));
        rowShows(app.context().getString(R.string.other) + " (Fahrzeug ausgebrannt)");
    }
}

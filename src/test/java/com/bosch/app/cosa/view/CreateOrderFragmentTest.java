/*
 * Fills and sends the order creation form as the PORTA app. openForm sets the static
 * AppSession.appName before logging in and opening the form from the order list's toolbar button,
 * and otherAppAgain sets it back to CARGO after each test. field finds a form element by the
 * identifier of its associated element model, while type and choose set text or a spinner
 * selection and then idle the looper so the form reacts. One test checks that a wrong club-number
 * check digit hides the send button and that the sent values arrive at the server. The other
 * leaves the form before the answer and checks that no success dialog appears.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.view.forms.elements.FormElementStateListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.session.AppSession;
import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;
import testsupport.OrderSteps;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class CreateOrderFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    private View screen;

    @After
    public void otherAppAgain() {
        // appName is static and outlives a test, so it is reset here; @After runs even when the
        // test failed.
        AppSession.appName = "CARGO";
    }

    private View field(String identifier) {
        // Views without an element model are skipped before the identifier is compared, and the
        // result is null when no view matches, which the wait in openForm relies on.
        return FormSteps.find(screen, View.class, v -> v instanceof FormElementStateListener
                && ((FormElementStateListener) v).getAssociatedElementModel() != null
                && identifier.equals(((FormElementStateListener) v).getAssociatedElementModel().getIdentifier()));
    }

    private void type(String identifier, String text) {
        ((EditText) field(identifier).findViewById(R.id.editText)).setText(text);
        // idle(0) runs pending main-looper work, so the form's validation has seen the new text
        // before the next step.
        app.idle(0);
    }

    private void choose(String identifier, String option) {
        Spinner spinner = FormSteps.find(field(identifier), Spinner.class, v -> true);
        // Options are compared by their string value. With no match the selection stays as it was,
        // and with duplicate options the last match wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (option.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
            }
        }
        app.idle(0);
    }

    /**
     * The app that creates orders (PORTA): the order list's add button, the built-in form; a wrong
     * check digit of the club number keeps it from being sent; the created order comes back in the
     * stand-in's order list.
     */
    private void openForm() {
        // Set before login so everything that follows runs as PORTA.
        AppSession.appName = "PORTA";
        app.loginToMainMenu();
        app.openTile("orders");
        app.waitForScreen(OrderListFragment.class);
        app.activity().findViewById(R.id.toolbarButton2).performClick();
        screen = app.waitForScreen(CreateOrderFragment.class).getView();
        // The form's fields appear after the fragment does, so the wait ends once
        // input_kennzeichen can be found.
        app.waitFor("the form", () -> field("input_kennzeichen") != null);
    }

    /** The listed order of this havarist, or null. */
    private static OrderModel listed(ListView orders, String havarist) {
        // Scans the adapter in order and returns the first order with this havarist.
        for (int i = 0; i < orders.getCount(); i++) {
            if (havarist.equals(((OrderModel) orders.getItemAtPosition(i)).getHavarist())) {
                return (OrderModel) orders.getItemAtPosition(i);
            }
        }
        return null;
    }

    @Test
    public void orderFilledInTheFormIsCreatedAtTheServer() throws JSONException {
        openForm();
        FloatingActionButton send = screen.findViewById(R.id.floatingActionButton);

        choose("input_auftragsart", "Abschleppen");
        choose("input_auftraggeber", "Versicherung");
        type("input_havarist", "Erika Beispiel");
        type("input_kennzeichen", "M-ZZ 42");
        // 1235 fails the check digit: the send button must stay hidden and the error text must
        // name the invalid club number. 1236 then passes.
        type("input_mitgliedsnummer", "1235");
        assertFalse(send.isOrWillBeShown());
        assertTrue(((TextView) screen.findViewById(R.id.showErrorTextView)).getText().toString()
                .contains(app.context().getString(R.string.no_valid_club_no)));

        type("input_mitgliedsnummer", "1236");
        assertTrue(send.isOrWillBeShown());
        send.performClick();
        String created = app.context().getString(R.string.order_creation_success);
        // Polled until a dialog exists whose views include the success text, which only appears
        // once the server has answered.
        app.waitFor("the stand-in's answer", () -> AppRule.dialog() != null && FormSteps.find(AppRule.dialog().getWindow().getDecorView(),
                TextView.class, v -> created.equals(((TextView) v).getText().toString())) != null);
        // Confirming the dialog returns to the order list checked next.
        FormSteps.press(app, AppRule.dialog(), DialogInterface.BUTTON_POSITIVE);

        ListView orders = app.waitForScreen(OrderListFragment.class).getView().findViewById(R.id.ordersListView);
        app.waitFor("the new order listed", () -> listed(orders, "Erika Beispiel") != null);
        // The order is fetched from the server by the ta_id of the listed entry, and its message
        // is parsed as JSON so each submitted field can be compared.
        JSONObject atServer = new JSONObject(OrderSteps.orderAtServer(app, listed(orders, "Erika Beispiel").getTa_id()).getMessage());
        assertEquals("Abschleppen", atServer.getString("auftragsart"));
        assertEquals("Versicherung", atServer.getString("auftraggeber"));
        assertEquals("M-ZZ 42", atServer.getString("kennzeichen"));
        assertEquals("1236", atServer.getString("mitgliedsnummer"));
    }

    /** Left before the stand-in answered: the order is created and listed, with no dialog of it and no crash over the list. */
    @Test
    public void answerAfterLeavingTheFormShowsNoDialog() {
        openForm();
        choose("input_auftragsart", "Abschleppen");
        choose("input_auftraggeber", "Versicherung");
        type("input_havarist", "Otto Später");
        type("input_kennzeichen", "M-ZZ 43");
        type("input_mitgliedsnummer", "1236");
        screen.findViewById(R.id.floatingActionButton).performClick();
        // Cancel follows send at once, before the server answers, so the form is left while the
        // request is still in flight.
        screen.findViewById(R.id.cancelOrderButton).performClick();

        ListView orders = app.waitForScreen(OrderListFragment.class).getView().findViewById(R.id.ordersListView);
        app.waitFor("the new order listed", () -> listed(orders, "Otto Später") != null);
        String created = app.context().getString(R.string.order_creation_success);
        // Every dialog shown during the test is searched, and none may carry the success text.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNull(FormSteps.find(shown.getWindow().getDecorView(), TextView.class, v -> created.equals(((TextView) v).getText().toString())));
        }
    }
}

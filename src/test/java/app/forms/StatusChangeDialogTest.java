/*
 * Drives status changes for order 4712 through the order page, StatusChangeDialog, OrderService
 * and the OrderSteps, FormSteps and changeStatus helpers, then checks what the test backend
 * received on status/4712. ids() reads the dialog's ListView rows as status ids, and the last row
 * is the undo state. Some tests replace the order's current status with one parsed from inline
 * JSON, so that its successors, modifiers and actions are fixed by the test itself.
 */
package app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.StatusChange.changeStatus;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.StatusModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.config2.StatusParser;
import app.session.AppSession;
import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;
import testsupport.OrderSteps;

/** Changing an order's status: the status dialog's rows (successors, modifiers, undo), its actions, the PUT and its reply. */
@RunWith(RobolectricTestRunner.class)
public class StatusChangeDialogTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Order 4712 (Anfahrt) → Storniert: confirmed, a reason typed; the stand-in has the new status and the reason. */
    @Test
    public void aStatusPickedOnTheOrderPageReachesTheServerAfterItsActions() throws Exception {
        app.loginToMainMenu();
        OrderSteps.detailsPage(app, "4712").getView().findViewById(R.id.orderDetailsChangeStatusButton).performClick();
        app.idle(0);
        ListView rows = AppRule.dialog().findViewById(R.id.listView2);
        // Successors 4 and 8 come first and the undo row (status 2) comes last, as the isUndoState
        // check on position 2 confirms.
        assertEquals(List.of(4, 8, 2), ids(rows));
        assertTrue(((StatusModel) rows.getItemAtPosition(2)).isUndoState());

        // Position 1 is status 8; the adapter view is built only so it can be passed to
        // performItemClick.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        app.idle(0);
        // The first positive press confirms the change; the following dialog's EditText then gets
        // the reason, and the second press sends it.
        FormSteps.press(app, AppRule.dialog(), DialogInterface.BUTTON_POSITIVE);
        AppRule.views(AppRule.dialog().getWindow().getDecorView(), EditText.class).get(0).setText("Kunde storniert");
        FormSteps.press(app, AppRule.dialog(), DialogInterface.BUTTON_POSITIVE);

        // orderAtServer waits until the server's copy of the order has status 8; statusPut returns
        // the PUT body, whose action_values must carry the typed reason.
        OrderSteps.orderAtServer(app, "4712", order -> order.optInt("AS_auftragsstatus_id") == 8);
        assertTrue(String.valueOf(OrderSteps.statusPut(app, "4712").get("action_values")).contains("Kunde storniert"));
    }

    /** A status whose action opens a form (Abschleppprotokoll): the change waits for the form and goes out once it is sent. */
    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    public void aStatusThatOpensAFormChangesOnceTheFormIsSent() throws Exception {
        app.loginToMainMenu();
        // Status 3 leads to 4 for order type key "1", and status 4 has a required show_form pre
        // action for "abschleppprotokoll".
        OrderSteps.changeStatusToAForm(app, "4712", "[{\"id\":3,\"bezeichnung\":\"Anfahrt\",\"nachfolger_id_set\":[4],"
                + "\"nachfolger_id_object\":{\"1\":[4]}},{\"id\":4,\"bezeichnung\":\"Am Einsatzort\",\"nachfolger_id_set\":[],"
                + "\"actions\":{\"pre\":[{\"type\":\"show_form\",\"form_id\":\"abschleppprotokoll\",\"title\":\"Abschleppprotokoll\",\"required\":true}]}}]");
        // The expected hint is the dialog_send_intermediate_state text formatted with "1/2".
        String sendNow = app.activity().getString(R.string.dialog_send_intermediate_state, "1/2");
        Dialog[] hint = new Dialog[1];
        // Scans every shown dialog rather than only the latest and keeps the last match, because
        // other dialogs can be shown alongside the hint.
        app.waitFor("the form's send hint", () -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                TextView message = shown.isShowing() ? shown.findViewById(android.R.id.message) : null;
                if (message != null && message.getText().toString().equals(sendNow)) {
                    hint[0] = shown;
                }
            }
            return hint[0] != null;
        });
        // Nothing has arrived on status/4712 yet, because the change is held until the form is
        // sent.
        assertTrue(app.backend().received("status/4712").isEmpty());
        FormSteps.press(app, hint[0], DialogInterface.BUTTON_POSITIVE);

        // status_id arrives in the PUT as the string "4".
        assertEquals("4", OrderSteps.statusPut(app, "4712").get("status_id"));
    }

    /** A togglebutton modifier, checked by default for the order's type, replaces the successors; unchecked they come back. */
    @Test
    public void aCheckedModifierReplacesTheSuccessorsOfTheOrderType() throws Exception {
        app.loginToMainMenu();
        AbstractOrderModel order = app.service().findOrderById("4712");
        // The togglebutton's own value is false, but default_is_true_for_order_types [1] makes it
        // checked for order type 1, and its nachfolger_id_object maps that type to [7] in place of
        // [4].
        order.setCurrentStatus(new StatusParser("[{\"id\":3,\"bezeichnung\":\"Anfahrt\",\"nachfolger_id_set\":[4],\"nachfolger_id_object\":{\"1\":[4]},"
                + "\"modifier_set\":[{\"type\":\"togglebutton\",\"title\":\"Nur Abschleppen\",\"value\":false,\"nachfolger_id_object\":{\"1\":[7]},"
                + "\"default_is_true_for_order_types\":[1]}]},{\"id\":4,\"bezeichnung\":\"Am Einsatzort\",\"nachfolger_id_set\":[]},{\"id\":7,\"bezeichnung\":\"Erledigt\",\"nachfolger_id_set\":[]}]").parse()[0]);

        StatusChangeDialog.showChangeStatusDialog(app.activity(), order, null);
        app.idle(0);
        ListView rows = AppRule.dialog().findViewById(R.id.listView2);
        Switch modifier = AppRule.views(AppRule.dialog().getWindow().getDecorView(), Switch.class).get(0);
        assertTrue(modifier.isChecked());
        // Checked gives successor 7 plus the undo row 2; after setChecked(false), the list shows 4
        // and 2 without any idle in between.
        assertEquals(List.of(7, 2), ids(rows));

        modifier.setChecked(false);
        assertEquals(List.of(4, 2), ids(rows));
    }

    /** The undo row (4712: Anfahrt back to Angenommen) goes out as an undo, and server and app both return to the old status. */
    @Test
    public void theUndoRowTakesTheOrderBackToItsPreviousStatus() throws Exception {
        app.loginToMainMenu();
        AbstractOrderModel order = app.service().findOrderById("4712");

        // Status 2 is the undo row's status here.
        changeStatus(app, order, 2);

        assertEquals(2, (int) order.getCurrentStatus().getId());
        OrderSteps.orderAtServer(app, "4712", server -> server.optInt("AS_auftragsstatus_id") == 2);
        assertEquals(Boolean.TRUE, OrderSteps.statusPut(app, "4712").get("isUndo"));
    }

    /** The order moved on at the server meanwhile, so it refuses the undo (412): the app reloads and shows the server's status. */
    @Test
    public void anUndoTheServerRefusesGivesWayToTheServersStatus() {
        app.loginToMainMenu();
        // Waits for the menu's single app_settings post before starting the status change, so that
        // it has already gone out.
        app.waitFor("the menu's own posts sent", () -> app.backend().received("app_settings").size() == 1);
        AbstractOrderModel order = app.service().findOrderById("4712");
        // Moves the order to status 4 directly through OrderService, which gives the first PUT on
        // status/4712 (waited for up to 20 s); the undo that follows is then refused.
        OrderService.getInstance().updateStatus(order, AppSession.getInstance().getStatusChangeDialog().getStatusById(4), System.currentTimeMillis(), null, app.activity());
        app.waitFor("the other change at the server", 20_000, () -> app.backend().received("status/4712").size() == 1);

        changeStatus(app, order, 2);

        app.waitFor("the server's status in the app", () -> app.service().findOrderById("4712").getCurrentStatus().getId() == 4);
        // Two PUTs have arrived at this point: the move to 4 and the refused undo.
        assertEquals(2, app.backend().received("status/4712").size());
    }

    /**
     * Reads each row through getItemAtPosition as a StatusModel, so the undo row is included in
     * the list.
     */
    private static List<Integer> ids(ListView rows) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            ids.add(((StatusModel) rows.getItemAtPosition(i)).getId());
        }
        return ids;
    }
}

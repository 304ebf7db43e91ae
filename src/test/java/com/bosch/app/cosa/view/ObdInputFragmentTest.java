/*
 * Tests the diagnosis code entry screen, where a code is built level by level from the session's
 * code tree, by picking list entries or by typing digits. openDetails logs in, waits for the tree
 * and opens order 4711's details. openCodeEntry then opens the screen and stores its view in
 * screen, which pick and path read, so it must run before them. The last test starts the screen
 * through an ActionController status action and counts the listener's callbacks.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.app.cosa.model.DiagCodesEntryModel;
import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusActionModel;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.forms.ActionController;
import app.session.AppSession;
import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.OrderSteps;

@RunWith(RobolectricTestRunner.class)
public class ObdInputFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Set by openCodeEntry or by the status action test; pick and path throw NullPointerException
     * before that.
     */
    private View screen;

    /** Order 4711's diagnosis row: its button opens the code entry (the code tree of the stand-in loaded). */
    private void openCodeEntry() {
        openDetails().getView().findViewById(R.id.odDiagnoseErfassenButton).performClick();
        screen = app.waitForScreen(ObdInputFragment.class).getView();
    }

    private OrderDetailsFragmentView openDetails() {
        app.loginToMainMenu();
        // Both null and an empty tree count as not loaded yet.
        app.waitFor("the diagnosis codes", () -> AppSession.getInstance().getDiagCodes() != null
                && !AppSession.getInstance().getDiagCodes().isEmpty());
        return OrderSteps.detailsPage(app, "4711");
    }

    private void pick(String name) {
        ListView list = screen.findViewById(R.id.diagCodeListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((DiagCodesEntryModel) list.getItemAtPosition(i)).getName())) {
                // The first entry on the current level whose name matches is clicked; the adapter
                // builds the row view for performItemClick.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // An unmatched name fails with that name in the message, instead of the test staying
        // silently on the level.
        throw new AssertionError("no entry " + name);
    }

    private String path() {
        return ((TextView) screen.findViewById(R.id.diagCodeFehlerTextView)).getText().toString();
    }

    /** Picked level by level down to a leaf, applied: the code is saved to the order at the stand-in. */
    @Test
    public void codePickedStepByStepIsSavedToTheOrder() throws JSONException {
        openCodeEntry();
        View apply = screen.findViewById(R.id.diagCodeApplyButton);
        pick("Motor");
        pick("Springt nicht an");
        // After two picks the path is still inside the tree, not at a leaf, so apply stays
        // disabled.
        assertFalse(apply.isEnabled());
        pick("Batterie");
        assertEquals("Motor-> Springt nicht an-> Batterie", path());
        // Each pick adds one digit: Motor 1, Springt nicht an 1, Batterie 1, giving 111.
        assertEquals("111", ((EditText) screen.findViewById(R.id.diagCodeEditText)).getText().toString());
        assertTrue(apply.isEnabled());

        apply.performClick();
        app.waitForScreen(OrderDetailsFragment.class);
        // The order is polled at the server until it has an odb2code, which must be the applied
        // 111.
        assertEquals("111", OrderSteps.orderAtServer(app, "4711", order -> order.has("odb2code")).getString("odb2code"));
    }

    /** A typed code is read along the tree: a code that stops inside the tree or is unknown cannot be applied; back drops the leaf with its level. */
    @Test
    public void typedCodeCanBeAppliedOnlyWhenItEndsAtALeaf() {
        openCodeEntry();
        EditText code = screen.findViewById(R.id.diagCodeEditText);
        View apply = screen.findViewById(R.id.diagCodeApplyButton);

        // Each text change re-reads the path: 11 stops at Springt nicht an, not a leaf; 111 ends
        // at Batterie; 9 matches no first level and shows unknown_diag.
        code.setText("11");
        assertEquals("Motor-> Springt nicht an", path());
        assertFalse(apply.isEnabled());
        code.setText("111");
        assertEquals("Motor-> Springt nicht an-> Batterie", path());
        assertTrue(apply.isEnabled());
        code.setText("9");
        assertEquals(app.context().getString(R.string.unknown_diag), path());
        assertFalse(apply.isEnabled());

        code.setText("112");
        // From 112, back leaves the code 1 and the path Motor, so two digits are removed here.
        screen.findViewById(R.id.diagCodeBackButton).performClick();
        assertEquals("1", code.getText().toString());
        assertEquals("Motor", path());
    }

    /** Opened by a status action, left for the settings and come back to: Back there does not cancel the action, applying completes it. */
    @Test
    public void statusActionSurvivesAVisitToTheSettings() {
        openDetails();
        // outcome[0] counts cancellations and outcome[1] completions; an array lets the anonymous
        // listener change them.
        int[] outcome = new int[2];
        ActionController controller = new ActionController(app.activity(), AppSession.getInstance().getCurrentOrder(), null, null);
        controller.setStatusActionListener(new StatusActionInterface() {
            @Override
            public void statusActionCompleted(ActionController ah, StatusActionModel am, Object value, boolean wasDefaultAction) {
                outcome[1]++;
            }

            @Override
            public void statusActionCancelled(ActionController ah, StatusActionModel am, Object value, boolean wasDefaultAction) {
                outcome[0]++;
            }
        });
        // Executing OPEN_OBD opens the code entry screen, which the next wait confirms.
        controller.executeAction(new StatusActionModel(StatusActionModel.ACTION.OPEN_OBD), false);
        app.waitForScreen(ObdInputFragment.class);
        shadowOf(app.activity()).clickMenuItem(1);
        app.waitForScreen(SettingsFragment.class);
        // Back from the settings must return to the code entry without ending the action, so the
        // cancel count stays 0.
        app.activity().onBackPressed();
        screen = app.waitForScreen(ObdInputFragment.class).getView();
        assertEquals(0, outcome[0]);

        ((EditText) screen.findViewById(R.id.diagCodeEditText)).setText("111");
        // Applying 111 completes the action exactly once and returns to the order details.
        screen.findViewById(R.id.diagCodeApplyButton).performClick();
        app.waitForScreen(OrderDetailsFragment.class);
        assertEquals(1, outcome[1]);
    }
}

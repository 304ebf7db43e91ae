/*
 * Drives ActionController with one required number action (minimum 100, maximum 500) and a
 * listener that records the value of each completed action. The test opens the action's dialog,
 * edits its first EditText through the Editable, and presses OK through FormSteps. After each edit
 * it checks the text, and after each press it checks which values have reached the listener.
 */
package app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;

import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusActionModel;
import com.bosch.app.cosa.model.StatusModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config2.StatusParser;
import testsupport.AppRule;
import testsupport.FormSteps;

/** The status actions that ActionController runs before a status change. */
@RunWith(RobolectricTestRunner.class)
public class ActionControllerTest {

    @Rule
    public final AppRule app = new AppRule();

    /** A number action of 100..500: prefixes below the minimum can be typed, edits past the maximum are refused, OK checks the minimum. */
    @Test
    public void theNumberFieldKeepsItsRangeWhileTypingAndOnOk() throws Exception {
        app.loginToMainMenu();
        // The parsed array holds a single status (id 9) whose only pre action is the number field,
        // so parse()[0] is that status.
        StatusModel departure = new StatusParser("[{\"id\":9,\"bezeichnung\":\"Abfahrt\",\"nachfolger_id_set\":[],\"actions\":{\"pre\":[{\"type\":\"number\",\"title\":\"Kilometerstand\","
                + "\"msg\":\"Kilometerstand bei Abfahrt\",\"action_id\":\"km\",\"required\":true,\"min\":100,\"max\":500}]}}]").parse()[0];
        List<Object> completed = new ArrayList<>();
        ActionController controller = new ActionController(app.activity(), null, null, departure);
        // The listener is set before undoLastAction so that it is in place when the dialog's OK is
        // pressed; the cancel callback is left empty because only completions are asserted.
        controller.setStatusActionListener(new StatusActionInterface() {
            @Override
            public void statusActionCompleted(ActionController handler, StatusActionModel action, Object source, boolean isUndo) {
                completed.add(action.getValue());
            }

            @Override
            public void statusActionCancelled(ActionController handler, StatusActionModel action, Object source, boolean isUndo) {
            }
        });

        // undoLastAction(false) returns true here and leaves the number dialog showing, which
        // AppRule.dialog() then picks up.
        assertTrue(controller.undoLastAction(false));
        Dialog dialog = AppRule.dialog();
        Editable km = AppRule.views(dialog.getWindow().getDecorView(), EditText.class).get(0).getText();
        // Appending "2", "5" and "0" gives "250"; appending "9" would make 2509, which is above
        // 500, so that edit is refused and the text stays "250".
        km.append("2");
        km.append("5");
        km.append("0");
        km.append("9");
        assertEquals("250", km.toString());
        // Replacing the first digit turns "250" into "450", which is still within 500, so the edit
        // is kept.
        km.replace(0, 1, "4");
        assertEquals("450", km.toString());

        // Deleting the last character leaves "45", a prefix below 100 that the field accepts while
        // typing; OK then refuses it, so nothing is completed.
        km.delete(2, 3);
        FormSteps.press(app, dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), completed);
        // "45" plus "0" is "450", which is within range, so OK completes and the listener receives
        // the value as the string "450".
        km.append("0");
        FormSteps.press(app, dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("450"), completed);
    }
}

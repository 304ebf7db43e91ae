package app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import app.session.AppSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class ManualManagerTest {

    @Rule
    public final AppRule app = new AppRule();

    /** The manual tile opens the manual whose link the MANUAL URL hands out. */
    @Test
    public void manualTileOpensTheLinkFromTheServer() {
        app.loginToMainMenu();
        clearStartedActivities();
        app.openTile("manual");
        Intent[] viewer = new Intent[1];
        app.waitFor("viewer started", () -> (viewer[0] = shadowOf(app.activity()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals(app.backend().baseUrl() + "/static/manual/1.pdf", viewer[0].getDataString());
    }

    /** Reloads the manuals as the menu's refresh does; the link fetched after it (same request thread) tells when it is done. */
    private void reload() {
        ManualManager manuals = AppSession.getInstance().getManualManager();
        manuals.requestManuals();
        boolean[] done = new boolean[1];
        manuals.fetchManualLink((response, header) -> done[0] = true);
        app.waitFor("manuals reloaded", () -> done[0]);
    }

    /** The menu's dialog for a changed manual, if one is showing. */
    private AlertDialog offered() {
        app.idle(0);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Fahrerhandbuch")) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** A changed manual to confirm is offered in the menu until put off (for the session) or opened (read at the server). */
    @Test
    public void changedManualIsOfferedUntilPutOffOrOpened() {
        app.loginToMainMenu();
        reload();
        offered().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.idle(0);
        reload();
        assertNull(offered());

        restart();
        reload();
        clearStartedActivities();
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle(0);
        assertEquals(app.backend().baseUrl() + "/static/manual/1.pdf", shadowOf(app.activity()).getNextStartedActivity().getDataString());
        app.waitFor("read mark sent", () -> AppSession.getInstance().getPendingRequestCount() == 0);
        app.idle(500);
        assertNull(offered());

        restart();
        reload();
        assertNull(offered());
    }

    /** The dialogs of the old process go with it. */
    private void restart() {
        app.restartProcess();
        ShadowDialog.reset();
        app.loginToMainMenu();
    }

    private void clearStartedActivities() {
        while (shadowOf(app.activity()).getNextStartedActivity() != null) {
            // what the start itself asked for
        }
    }
}

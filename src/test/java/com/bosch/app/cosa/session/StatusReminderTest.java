/*
 * Logs in and moves order 4712 to status 4 through the StatusChange helper. It then advances the
 * main looper's clock with idleFor, checking that no other dialog appears before 600 s and that
 * after 600 s a new latest dialog carries the fixed reminder text.
 */
package com.bosch.app.cosa.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StatusChange.changeStatus;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppRule;

/** A status with a reminder_timeout reminds the driver when the order stays in it (state 4 of the seed: 600 s). */
@RunWith(RobolectricTestRunner.class)
public class StatusReminderTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void anOrderLeftInAStatusWithAReminderIsRemindedOfAfterItsTimeout() {
        app.loginToMainMenu();
        changeStatus(app, app.service().findOrderById("4712"), 4);
        // The dialog left by the status change is the baseline, and a reminder shows up as a
        // different latest dialog.
        Dialog statusDialog = ShadowDialog.getLatestDialog();

        // 599 s is one short of the timeout, so the status dialog must still be the latest; the
        // further 2 s bring the clock to 601 s, past it.
        passSeconds(599);
        assertEquals(statusDialog, ShadowDialog.getLatestDialog());
        passSeconds(2);

        Dialog reminder = ShadowDialog.getLatestDialog();
        assertNotEquals(statusDialog, reminder);
        assertEquals("Der Status wurde seit 600 Sekunden nicht geändert.", ((TextView) reminder.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * idleFor runs the main-looper tasks that fall due within the span, advancing Robolectric's
     * clock without real waiting.
     */
    private static void passSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}

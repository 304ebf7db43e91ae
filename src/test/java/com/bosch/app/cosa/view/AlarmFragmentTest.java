package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrderModel;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.forms.OrderService;
import app.util.DateUtils;
import de.adac.porta.II.R;
import testsupport.AppRule;

/** A new order's alarm screen: accept, reject with a reason, or let the countdown run out. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Accepted on the alarm screen: the stand-in takes the order as accepted, the app reads it back so and confirms it. */
    @Test
    public void anAcceptedAlarmOrderIsAcceptedAtTheServer() {
        AlarmFragment alarm = alarmFor4711();
        alarm.getView().findViewById(R.id.alarmAcceptButton).performClick();

        app.waitForScreen(MainMenuFragment.class);
        app.waitFor("the order read back as accepted",
                () -> ((OrderModel) app.service().findOrderById("4711")).getCurrentStatus().getId() == 2);
        assertEquals("accept", confirmation().get("type"));
        assertTrue(shown(app.activity().getString(R.string.order_accepted) + " - Prio 1"));
    }

    /** Taken by another truck meanwhile: the server refuses the accept (404), the app says so and ends the alarm. */
    @Test
    public void anOrderTakenMeanwhileIsReportedAsAlreadyAccepted() {
        AlarmFragment alarm = alarmFor4711();
        Object[] dispatched = new Object[1];
        OrderService.getInstance().dispatchOrder("4711", "102", (reply, header) -> dispatched[0] = reply);
        app.waitFor("the order given to another truck", () -> dispatched[0] != null);
        alarm.getView().findViewById(R.id.alarmAcceptButton).performClick();

        app.waitForScreen(MainMenuFragment.class);
        assertTrue(shown(app.activity().getString(R.string.order_already_accepted)));
        assertEquals(0, MainActivity.alarmCount);
    }

    /** An alarm for an order the app has not read yet shows once the order feed, reloaded by the push, brings the order. */
    @Test
    public void anAlarmAheadOfItsOrderShowsWhenTheOrderFeedBringsIt() {
        app.loginToMainMenu();
        Object[] dispatched = new Object[1];
        OrderService.getInstance().dispatchOrder("4713", "101", (reply, header) -> dispatched[0] = reply);
        app.waitFor("the order given to the truck", () -> dispatched[0] != null);
        assertNull(app.service().findOrderById("4713"));

        app.push(Map.of("type", "alarm", "notify", "false", "alarmTaId", "4713", "forceReload", "[\"orders\"]",
                "alarmDeadline", DateUtils.formatIsoDateTimeMillis(System.currentTimeMillis() + 600_000)));
        app.waitForScreen(AlarmFragment.class).getView().findViewById(R.id.alarmAcceptButton).performClick();

        app.waitFor("the accept at the server", () -> !app.backend().received("confirm/4713").isEmpty());
        assertEquals("accept", ((Map<?, ?>) ((Map<?, ?>) app.backend().received("confirm/4713").get(0)).get("body")).get("type"));
    }

    /** The reasons offered are the parameters'; the one picked goes with the rejection, and the order leaves the truck. */
    @Test
    public void aRejectionCarriesThePickedReason() {
        AlarmFragment alarm = alarmFor4711();
        alarm.getView().findViewById(R.id.alarmRejectButton).performClick();

        ListView reasons = ((AlertDialog) AppRule.dialog()).getListView();
        assertEquals(2, reasons.getCount());
        assertEquals("Zu weit entfernt", reasons.getItemAtPosition(1).toString());
        reasons.performItemClick(reasons.getAdapter().getView(1, null, reasons), 1, 1);

        app.waitForScreen(MainMenuFragment.class);
        Map<?, ?> rejection = confirmation();
        assertEquals("reject", rejection.get("type"));
        assertEquals(2L, rejection.get("id"));
        OrderService.getInstance().refreshSession();
        app.waitFor("the order gone from the truck", () -> app.service().findOrderById("4711") == null);
    }

    /**
     * The countdown runs at most alarmMaxTime (120 s on the seed), then the order is rejected as "timeout" without a
     * reason; reasons left open close with it, and the alarm counts as ended once.
     */
    @Test
    public void anUnansweredAlarmIsRejectedAsTimeoutAfterTheMaximumTime() {
        AlarmFragment alarm = alarmFor4711();
        app.idle(600);
        TextView countdown = alarm.getView().findViewById(R.id.alarmSecTextView);
        int seconds = Integer.parseInt(countdown.getText().toString().replaceAll("\\D", ""));
        assertTrue("countdown " + seconds, seconds > 100 && seconds <= 120);
        alarm.getView().findViewById(R.id.alarmRejectButton).performClick();
        AlertDialog reasons = (AlertDialog) AppRule.dialog();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertTrue(app.backend().received("confirm/4711").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));

        app.waitForScreen(MainMenuFragment.class);
        Map<?, ?> rejection = confirmation();
        assertEquals("timeout", rejection.get("type"));
        assertFalse(rejection.containsKey("id"));
        assertFalse(reasons.isShowing());
        assertEquals(0, MainActivity.alarmCount);
    }

    /** Logged in, the alarm push for order 4711 with its deadline ten minutes ahead. */
    private AlarmFragment alarmFor4711() {
        app.loginToMainMenu();
        app.push(Map.of("type", "alarm", "notify", "false", "alarmTaId", "4711",
                "alarmDeadline", DateUtils.formatIsoDateTimeMillis(System.currentTimeMillis() + 600_000)));
        return app.waitForScreen(AlarmFragment.class);
    }

    /** The body of the app's one accept or reject of order 4711 at the stand-in. */
    private Map<?, ?> confirmation() {
        app.waitFor("the answer at the server", () -> !app.backend().received("confirm/4711").isEmpty());
        List<Object> answers = app.backend().received("confirm/4711");
        assertEquals(1, answers.size());
        return (Map<?, ?>) ((Map<?, ?>) answers.get(0)).get("body");
    }

    /** Whether a dialog showing now has a view with this text. */
    private static boolean shown(String text) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            for (TextView view : AppRule.views(dialog.getWindow().getDecorView(), TextView.class)) {
                if (dialog.isShowing() && text.equals(view.getText().toString())) {
                    return true;
                }
            }
        }
        return false;
    }
}

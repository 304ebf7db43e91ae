/*
 * Robolectric tests of the push log cover its whole path. A push handed to GCMListener is stored
 * through PushViewModel, listed in LogFragment (opened from the settings), sent to the backend's
 * log endpoint by the toolbar button, and then removed. offMain runs database and messaging work
 * on a separate thread and joins it, and stored reads the saved pushes that way. openLog opens the
 * log and lays out its RecyclerView so that the rows exist as child views.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.daos.remote.gcm.GCMListener;
import com.bosch.app.cosa.util.logging.PushViewModel;
import com.google.firebase.messaging.RemoteMessage;

import app.push2.PushMessage;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class LogFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Off the main thread, as Room wants and as FCM and the log screen's loader run. */
    private static void offMain(Runnable work) throws InterruptedException {
        // join blocks the test until the work has finished, so its effects can be checked right
        // after the call.
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    private List<?> stored() {
        // A one-element array carries the result out of the lambda; an interruption becomes an
        // AssertionError, so callers such as waitFor's condition need no checked exception.
        List<?>[] pushes = new List<?>[1];
        try {
            offMain(() -> pushes[0] = new PushViewModel(app.activity().getApplication()).getPushes());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return pushes[0];
    }

    private RecyclerView openLog() {
        // Menu item 1 opens the settings, where a row leads to the push log.
        shadowOf(app.activity()).clickMenuItem(1);
        SettingsFragment settings = app.waitForScreen(SettingsFragment.class);
        SettingsFragmentTest.row(settings.getPreferenceScreen(), settings.getString(R.string.show_push_notifications)).performClick();
        RecyclerView log = app.waitForScreen(LogFragment.class).getView().findViewById(R.id.logRecyclerView);
        app.waitFor("log loaded", () -> log.getAdapter() != null);
        // Robolectric does not lay out the list on its own; measuring and laying it out at a fixed
        // 1080 by 1920 creates the row views that getChildAt reads.
        log.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        log.layout(0, 0, 1080, 1920);
        return log;
    }

    /** A push received is listed in the push log and uploaded to the log URL, which empties the log. */
    @Test
    public void receivedPushIsListedAndUploaded() throws InterruptedException {
        app.loginToMainMenu();
        Bundle data = new Bundle();
        data.putString("title", "Neue Nachricht");
        data.putString("message", "Bitte Zentrale anrufen");
        data.putString("type", "message");
        data.putString("a_id", "8711");
        GCMListener messaging = Robolectric.buildService(GCMListener.class).create().get();
        // onMessageReceived runs off the main thread, as it does when FCM delivers a message.
        offMain(() -> messaging.onMessageReceived(new RemoteMessage(data)));

        RecyclerView log = openLog();
        assertEquals(1, log.getAdapter().getItemCount());
        // The first text line ends with the title followed by the "a_id" value and -1 in
        // parentheses.
        assertTrue(((TextView) log.getChildAt(0).findViewById(android.R.id.text1)).getText().toString().endsWith("Neue Nachricht (8711 / -1)"));
        assertEquals("Bitte Zentrale anrufen", ((TextView) log.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

        app.activity().findViewById(R.id.toolbarButton).performClick();
        app.waitForScreen(SettingsFragment.class);
        List<Object> uploads = app.backend().received("log");
        assertEquals(1, uploads.size());
        // Each upload's "body" is a list of pushes; its first entry's "msg" holds the message
        // text.
        Map<?, ?> push = (Map<?, ?>) ((List<?>) ((Map<?, ?>) uploads.get(0)).get("body")).get(0);
        assertEquals("Bitte Zentrale anrufen", push.get("msg"));
        assertEquals("Pushlog wurde erfolgreich übertragen.", ShadowToast.getTextOfLatestToast());
        // The log is emptied after the upload, so it is polled rather than checked at once.
        app.waitFor("log emptied", () -> stored().isEmpty());
    }

    /** Pushes older than a week go when the log opens; an empty log is not uploaded. */
    @Test
    public void oldPushesAreDroppedAndAnEmptyLogIsNotSent() throws InterruptedException {
        app.loginToMainMenu();
        PushMessage old = new PushMessage();
        old.setTitle("alt");
        // Eight days back in milliseconds, 8 × 24 × 60 × 60 × 1000 = 691,200,000, which is one day
        // past the week kept in the log.
        old.setReceivedAt(new Date(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000));
        old.setAlarmDeadline(new Date(0));
        offMain(() -> new PushViewModel(app.activity().getApplication()).insertPush(old));

        RecyclerView log = openLog();
        assertEquals(0, log.getAdapter().getItemCount());
        app.activity().findViewById(R.id.toolbarButton).performClick();
        // The app is left idle so the toast about nothing to send has appeared before it is read.
        app.idle(300);
        assertEquals("Keine Elemente zum Übertragen vorhanden.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.backend().received("log").isEmpty());
    }
}

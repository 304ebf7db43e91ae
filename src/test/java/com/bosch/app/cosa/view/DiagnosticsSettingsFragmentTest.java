/*
 * Covers two diagnostics paths. In the first, the network is removed before a chat message is
 * sent, so the send is queued. The settings menu then leads to the diagnostics screen, whose
 * element count shows 1, and after the network returns the send-now row sends the queue, confirmed
 * by the message's SUCCESS status and a pending count of 0. In the second, the app-settings report
 * posted on reaching the main menu is read from the test backend and checked field by field, and
 * returning to the menu later must not post it again.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.Preference;

import java.util.Map;

import app.session.AppSession;

import com.bosch.app.cosa.model.MessageModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsSettingsFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** What could not be sent offline waits in the queue; the diagnostics screen shows it and sends it now. */
    @Test
    public void queuedRequestIsShownAndSentNow() {
        app.loginToMainMenu();
        // The menu's report is awaited first, so it has gone out before the network is cut and
        // only the chat message is left to queue.
        app.waitFor("the menu's own posts sent", () -> app.backend().received("app_settings").size() == 1);
        ConnectivityManager connectivity = (ConnectivityManager) app.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the message sent below cannot go out and waits in the queue.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.openTile("messages");
        MessagesFragment chat = app.waitForScreen(MessagesFragment.class);
        ((EditText) chat.getView().findViewById(R.id.messageContentEditText)).setText("Funkloch");
        chat.getView().findViewById(R.id.messageSendButton).performClick();
        ListView messages = chat.getView().findViewById(R.id.messagesListView);
        // The last list entry is the message just sent; its status is watched at the end.
        MessageModel sent = (MessageModel) messages.getItemAtPosition(messages.getCount() - 1);

        shadowOf(app.activity()).clickMenuItem(1);
        SettingsFragment settings = app.waitForScreen(SettingsFragment.class);
        SettingsFragmentTest.row(settings.getPreferenceScreen(), settings.getString(R.string.main_diagnostics)).performClick();
        DiagnosticsSettingsFragment diagnostics = app.waitForScreen(DiagnosticsSettingsFragment.class);
        // A summary of 1 is the single queued chat request.
        assertEquals("1", SettingsFragmentTest.row(diagnostics.getPreferenceScreen(), diagnostics.getString(R.string.number_elements)).getSummary());
        Preference sendNow = SettingsFragmentTest.row(diagnostics.getPreferenceScreen(), diagnostics.getString(R.string.send_now));

        // The network is restored before send now, so the queued request can actually be sent.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        sendNow.performClick();
        // The row is disabled right after the click, while the sending runs.
        assertFalse(sendNow.isEnabled());
        app.waitFor("the message created at the server", () -> sent.getCurrentStatus() == MessageModel.STATUS.SUCCESS);
        assertEquals(0, AppSession.getInstance().getPendingRequestCount());
    }

    /** The menu posts the app's settings and state to APP_SETTINGS (parameter sendAppSettings), at most once an interval. */
    @Test
    public void appSettingsAreUploadedOncePerInterval() {
        app.loginToMainMenu();
        app.waitFor("the report", () -> app.backend().received("app_settings").size() == 1);
        Map<?, ?> report = (Map<?, ?>) ((Map<?, ?>) app.backend().received("app_settings").get(0)).get("body");
        assertEquals("1.13.0", report.get("app_version"));
        assertEquals("no", ((Map<?, ?>) report.get("permissions")).get("location"));
        // Numbers in the received body compare as Long, hence 0L.
        assertEquals(0L, ((Map<?, ?>) report.get("queue")).get("unsent_items"));
        assertEquals(false, ((Map<?, ?>) report.get("user_preferences")).get("ignore_mute_settings"));

        app.openTile("messages");
        app.waitForScreen(MessagesFragment.class);
        app.activity().onBackPressed();
        app.waitForScreen(MainMenuFragment.class);
        // Idling after the return to the menu gives a second upload time to happen, and the count
        // must still be 1 within the interval.
        app.idle(500);
        assertEquals(1, app.backend().received("app_settings").size());
    }
}

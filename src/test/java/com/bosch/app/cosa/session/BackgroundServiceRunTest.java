/*
 * Launches MainActivity and waits until BackgroundServiceConnection holds the same service
 * instance that AppRule reports. It then checks that the service's foreground notification uses a
 * channel registered with NotificationManager. Next it clears the active network in the shadow
 * ConnectivityManager and broadcasts CONNECTIVITY_ACTION, expecting the main status banner to show
 * the no-connection text. Restoring the saved NetworkInfo and broadcasting again must hide the
 * banner.
 */
package com.bosch.app.cosa.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.adac.porta.II.R;
import testsupport.AppRule;

/** BackgroundService as MainActivity starts it: bound, in the foreground, watching the network. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceRunTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void runsInTheForegroundAndShowsWhenTheConnectionIsLost() {
        TextView banner = app.launch().findViewById(R.id.mainStatusTextView);
        BackgroundService service = app.service();
        // Binding completes asynchronously, so the check is polled until the connection refers to
        // this very instance.
        app.waitFor("service bound", () -> BackgroundServiceConnection.getInstance().getService() == service);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager notifications = (NotificationManager) app.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later a notification posted to a channel that was never created is not
        // shown, hence the channel lookup.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));

        ConnectivityManager connectivity = (ConnectivityManager) app.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back below, and setting null makes
        // getActiveNetworkInfo report no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Changing the shadow alone tells no one; the broadcast lets receivers registered for
        // CONNECTIVITY_ACTION see the change.
        app.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.waitFor("the no-connection banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals(app.context().getString(R.string.no_internet_conn), banner.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // GONE, not INVISIBLE, is the state expected once the connection returns.
        app.waitFor("the banner gone", () -> banner.getVisibility() == View.GONE);
    }
}

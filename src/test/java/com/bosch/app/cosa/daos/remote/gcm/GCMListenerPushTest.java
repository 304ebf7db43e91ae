/*
 * Feeds data pushes through AppRule.push after login and checks their effects on
 * BackgroundService. An order push with a pushId is acknowledged to the backend's "pushreceived"
 * endpoint and patches the named order. It also shows a notification and is written to the push
 * log. A forceReload list reloads the parameters only when the push also has a type.
 */
package com.bosch.app.cosa.daos.remote.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.util.logging.PushViewModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.push2.PushMessage;
import testsupport.AppRule;

/** Pushes: Firebase hands a data message to GCMListener, which passes it on to BackgroundService. */
@RunWith(RobolectricTestRunner.class)
public class GCMListenerPushTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void anOrderUpdatePushChangesTheOrderIsAcknowledgedShownAndLogged() throws InterruptedException {
        app.loginToMainMenu();
        BackgroundService service = app.service();

        app.push(Map.of("pushId", "push-17", "type", "order", "title", "Auftrag geändert", "message", "Bitte Kunde anrufen",
                "action", "orderPartialUpdate", "order", "{\"ta_id\":\"4711\",\"bemerkung\":\"Kunde wartet am Tor\"}"));

        app.waitFor("the push receipt at the server", () -> !app.backend().received("pushreceived").isEmpty());
        // The receipt body echoes the push's pushId.
        assertEquals("push-17", ((Map<?, ?>) ((Map<?, ?>) app.backend().received("pushreceived").get(0)).get("body")).get("pushId"));
        // The partial update carries only ta_id and bemerkung; the order found by that ta_id must
        // now hold the new bemerkung.
        assertEquals("Kunde wartet am Tor", service.findOrderById("4711").getBemerkung());
        NotificationManager notifications = (NotificationManager) app.context().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = notifications.getActiveNotifications();
        // The newest notification is taken as the last entry of the active list.
        assertEquals("Auftrag geändert", shown[shown.length - 1].getNotification().extras.getString(Notification.EXTRA_TITLE));
        // The logged title is the push title followed by two values in parentheses, here "null /
        // -1"; the test fixes that form.
        assertEquals("Auftrag geändert (null / -1)", ((PushMessage) pushLog().get(0)).getTitle());
    }

    /** forceReload is read only for a push with a type; unknown names in it are skipped. */
    @Test
    public void aTypedPushReloadsThePartsItNames() {
        app.loginToMainMenu();
        BackgroundService service = app.service();
        ParameterModel first = service.getParameters();

        // This push has no type, so its forceReload is not read. After a second of idle the
        // parameters must be the very same object, checked by identity.
        app.push(Map.of("forceReload", "[\"parameters\"]", "notify", "false"));
        app.idle(1000);
        assertSame(first, service.getParameters());

        // With a type, the unknown entry is skipped, and " parameters" still triggers a reload
        // despite its leading space. The reload shows as a new ParameterModel object.
        app.push(Map.of("type", "message", "forceReload", "[\"unknown\", \" parameters\"]", "notify", "false"));
        app.waitFor("the parameters reloaded", () -> service.getParameters() != first);
    }

    /** The push log as LogFragment shows it, read off the main thread as Room requires. */
    private List<?> pushLog() throws InterruptedException {
        AtomicReference<List<?>> log = new AtomicReference<>();
        // PushViewModel is read on its own thread; join waits until the reference holds the list
        // before it is returned.
        Thread reader = new Thread(() -> log.set(new PushViewModel(app.context()).getPushes()));
        reader.start();
        reader.join();
        return log.get();
    }
}

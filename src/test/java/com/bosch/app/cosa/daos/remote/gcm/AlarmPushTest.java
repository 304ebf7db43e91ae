/*
 * Sends alarm pushes for new orders through AppRule.push and checks what BackgroundService makes
 * of them. It records a pending alarm time per order and plays the alarm sound through a shadowed
 * MediaPlayer. It shows an "Alarm" notification with a full-screen intent and an OK action.
 * Pending alarms survive a process restart, and AlarmManager fires a missed-alarm notice at the
 * deadline. Deadlines are cut to whole seconds so they compare equal after being formatted into
 * the push.
 */
package com.bosch.app.cosa.daos.remote.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.service.notification.StatusBarNotification;

import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.view.SettingsFragment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.util.DateUtils;
import de.adac.porta.II.R;
import testsupport.AppRule;

/** Alarms for new orders: the alarm push, its sound and notification, its deadline. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPushTest {
    private static final long MINUTE = 60_000;

    @Rule
    public final AppRule app = new AppRule();

    /** With "ignore mute settings" the alarm sound plays until the notification's OK is tapped. */
    @Test
    public void anAlarmSoundsUntilItsNotificationIsAnswered() throws Exception {
        // The ignore-mute preference is stored before login.
        app.prefs().edit().putBoolean(SettingsFragment.ignoreMuteSettingsKey, true).commit();
        // Robolectric's MediaPlayer shadow needs media info for any data source it is given. This
        // provider reports a 3000 ms sound with no preparation delay for every source. The create
        // listener captures the player the app builds so its playing state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(mediaPlayer));
        BackgroundService service = app.login("lkw1", "demo");
        long deadline = deadlineIn(10 * MINUTE);

        alarm(4711, deadline);

        // The pending time equals the pushed deadline exactly because deadlineIn has already
        // dropped the milliseconds.
        assertEquals(deadline, service.getPendingAlarmTime(4711));
        assertTrue(player.get().isPlaying());
        Notification notification = notification(app.context(), "Alarm");
        assertNotNull(notification.fullScreenIntent);
        // Sending the first action's PendingIntent acts as tapping OK. idle(0) runs the main
        // looper, and deliverStartedServices runs any service the intent started; after that the
        // sound must have stopped and the notification be gone.
        notification.actions[0].actionIntent.send();
        app.idle(0);
        app.deliverStartedServices();
        assertFalse(player.get().isPlaying());
        assertNull(notification(app.context(), "Alarm"));
    }

    /** Only alarms whose deadline lies ahead are kept, and they are kept through a restart of the app. */
    @Test
    public void pendingAlarmsAreKeptUntilTheirDeadlineAlsoThroughARestart() {
        app.login("lkw1", "demo");
        alarm(4711, deadlineIn(10 * MINUTE));
        // This deadline lies one minute in the past, so only 4711 is expected to remain.
        alarm(4712, deadlineIn(-MINUTE));

        // After the simulated restart, the second login must find the alarms that were persisted
        // before it.
        app.restartProcess();
        BackgroundService service = app.login("lkw1", "demo");
        Set<Object> pending = new HashSet<>();
        // getAlarmEntries yields map entries keyed by order id; only the keys are collected, so
        // the order of the entries does not matter.
        for (Object entry : service.getAlarmEntries()) pending.add(((Map.Entry<?, ?>) entry).getKey());
        assertEquals(Set.of(4711), pending);
    }

    /** An alarm still pending at its deadline leaves a "missed alarm" reminder. */
    @Test
    public void anAlarmNotTakenUpByItsDeadlineLeavesAMissedAlarmNotice() {
        app.login("lkw1", "demo");
        long deadline = deadlineIn(10 * MINUTE);
        alarm(4711, deadline);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.context().getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm must trigger at the deadline. Firing it runs its intent as if
        // that time had come, and the missed-alarm notification must follow.
        ShadowAlarmManager.ScheduledAlarm missed = alarms.peekNextScheduledAlarm();
        assertEquals(deadline, missed.getTriggerAtMs());
        alarms.fireAlarm(missed);
        app.idle(0);
        assertNotNull(notification(app.context(), app.context().getString(R.string.missed_alarm)));
    }

    private static long deadlineIn(long millis) {
        // Drops the millisecond part: a current time ending in ...123456 plus 600000 gives
        // ...723456, and / 1000 * 1000 gives ...723000.
        return (System.currentTimeMillis() + millis) / 1000 * 1000;
    }

    private static Notification notification(Context context, String title) {
        // Returns the first active notification whose title extra equals the given title, or null
        // when none matches.
        for (StatusBarNotification shown : ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (title.equals(shown.getNotification().extras.getString(Notification.EXTRA_TITLE))) return shown.getNotification();
        }
        return null;
    }

    /** The alarm push as the server sends it for a new order. */
    private void alarm(int order, long deadline) {
        // Every value is a string, as in a data message. alarmTaId carries the order id, and the
        // deadline goes in through DateUtils.formatIsoDateTimeMillis.
        app.push(Map.of("type", "alarm", "title", "Alarm", "message", "Neuer Auftrag", "sound", "1",
                "alarmTaId", String.valueOf(order), "alarmDeadline", DateUtils.formatIsoDateTimeMillis(deadline)));
    }
}

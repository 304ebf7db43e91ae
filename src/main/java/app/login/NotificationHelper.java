/*
 * Creates notification channels and posts, records and cancels this app's notifications. Channel
 * ids are a display name plus the fixed suffix "_1.13.0", and alarm channels also add the chosen
 * sound name. Creating a channel first deletes this app's other channels whose id starts with the
 * same name and an underscore, so only the current variant remains. postNotification picks the
 * channel, category, priority and sound from the NotificationType and the preference to ignore
 * mute settings. It records each tag and id in notificationsByTag before calling notify, and
 * cancel later removes them there and in the system and sends a stop action to AlarmSoundService.
 * cancel is synchronized on the class, and the id counter and map updates in postNotification use
 * the same lock.
 */
package app.login;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.session.AlarmSoundService;
import com.bosch.app.cosa.util.NotificationReceiver;
import com.bosch.app.cosa.view.SettingsFragment;

import de.adac.porta.II.R;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Creates typed notification channels and posts notifications through the compat notification builder.
 */
public abstract class NotificationHelper {
    /**
     * Maps each tag to the ids posted under it. postNotification fills it and cancel drains it, so
     * cancelAll reaches only notifications recorded here.
     */
    private static final ConcurrentHashMap<String, ConcurrentLinkedQueue<Integer>> notificationsByTag = new ConcurrentHashMap<>();
    /**
     * Source of generated ids, used when a caller passes a negative id: the first is -10000000,
     * the next -9999999, and so on.
     */
    private static int nextNotificationId = -10000000;
    /**
     * Keeps the tag and id string of each cancelled notification once. Tag "other" with id 5 gives
     * "other5", and a null tag with id 5 gives "null5".
     */
    private static final ConcurrentLinkedQueue<String> cancelledKeys = new ConcurrentLinkedQueue<>();

    public enum NotificationType {
        /**
         * Each label is a lowercase word. typeFromName matches it, and getSoundName appends it to
         * the sound preference key.
         */
        ALARMIERUNG("alarm"), NACHRICHT("message"), AUFTRAG("order"), TOUR("tour"), ERINNERUNG("reminder"), DEFAULT("default"), REROUTING("rerouting");
        private final String label;
        NotificationType(String label) { this.label = label; }
        /**
         * Every constant passes a literal, so the label is returned. The fallback to the constant
         * name applies only to a null label.
         */
        @Override public String toString() { return null == label ? super.toString() : label; }
    }

    /** Check whether notifications are enabled for this app on the system level
     * @return true if enabled
     */
    public static boolean areNotificationsEnabled(Context context) {
        // A null context reports notifications as disabled.
        if(null==context) {
            return false;
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * Cancels all notifications and removes them from OS notification bar.
     */
    public static void cancelAll(Context context) {
        // A null tag with a negative id selects the cancel-all branch of cancel.
        cancel(context,null, -1);
    }

    /**
     * Cancels notification(s) with specific id/tag
     */
    public static synchronized void cancel(Context context, String tag, int id) {
        // Only null tag with negative id cancels everything. A null tag with an id of 0 or more
        // cancels that single id under a null tag.
        if(null==tag && id<0) {
            if(!notificationsByTag.isEmpty()) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (null != manager) {
                    boolean needsToStartAlarmServiceAgain = false;
                    // ConcurrentHashMap iterators are weakly consistent, so removing entries
                    // inside this loop throws no ConcurrentModificationException.
                    for (Map.Entry<String, ConcurrentLinkedQueue<Integer>> entry : notificationsByTag.entrySet()) {
                        HashSet<Integer> toRemove = new HashSet<>();
                        for(Integer ids : entry.getValue()) {
                            manager.cancel(entry.getKey(), ids);
                            if (!cancelledKeys.contains(entry.getKey() + ids)) {
                                cancelledKeys.add(entry.getKey() + ids);
                            }
                            // Set by any cancelled id. The stop action is sent once after the
                            // loop, not once per notification.
                            needsToStartAlarmServiceAgain = true;
                            toRemove.add(ids);
                        }
                        entry.getValue().removeAll(toRemove);
                        // The whole tag is dropped, so a later post under it starts a new queue.
                        notificationsByTag.remove(entry.getKey());
                    }

                    if (needsToStartAlarmServiceAgain) {
                        // startAlarmService sends ACTION_STOP to AlarmSoundService.
                        startAlarmService(context);
                    }
                }
            }
        } else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(null!=manager) {
                manager.cancel(tag, id);
                // In the single-cancel branch the stop action is sent every time, even when the id
                // was never recorded.
                startAlarmService(context);

                if(!cancelledKeys.contains(tag+id)) {
                    cancelledKeys.add(tag + id);
                }

                // A null tag skips the lookup, because ConcurrentHashMap.get(null) throws
                // NullPointerException.
                ConcurrentLinkedQueue<Integer> oldNotifications = null == tag ? null : notificationsByTag.get(tag);

                if(null!=oldNotifications) {
                    // id is autoboxed, so this removes the first element equal to id.
                    oldNotifications.remove(id);
                }
            }
        }
    }

    /**
     * Creates two silent background channels with IMPORTANCE_NONE. Calling
     * createNotificationChannel again with an existing id does not reset settings the user has
     * changed.
     */
    public static void createBackgroundChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel serviceChannel = new NotificationChannel("lawa_fs", "Hintergrunddienst", NotificationManager.IMPORTANCE_NONE);
        serviceChannel.setDescription("Backgroundservice");
        serviceChannel.enableLights(true);
        serviceChannel.setLightColor(Color.RED);

        notificationManager.createNotificationChannel(serviceChannel);

        NotificationChannel soundServiceChannel = new NotificationChannel("bh_sound_service", "Hintergrunddienst", NotificationManager.IMPORTANCE_NONE);
        soundServiceChannel.setDescription("Soundservice");
        soundServiceChannel.enableLights(true);
        soundServiceChannel.setLightColor(Color.RED);

        notificationManager.createNotificationChannel(soundServiceChannel);
    }

    public static void createDefaultChannels(Context context) {
        // The sound name reaches createAlarmChannel with useSound false, so it plays no part in
        // these channels.
        createNotificationChannels(context, "sound_incomingordercaf");
    }

    public static void createNotificationChannels(Context context, String sound) {
        if(null!=context) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // The ids become "Normale Benachrichtigungen_1.13.0" and "Normale Benachrichtigungen
            // (ohne Sound)_1.13.0", the ids postNotification looks up.
            createChannel(notificationManager, true, "Normale Benachrichtigungen");
            createChannel(notificationManager, false, "Normale Benachrichtigungen (ohne Sound)");

            String newChannelId = "Alarm und Aufträge (ohne Sound)";
            String newChannelDesc = "Alarmierungen und neue Aufträge (ohne Sound)";
            String androidChannelVersion = "1.13.0";
            // Gives the same id as buildChannelId for this name, matching the silent alarm channel
            // that postNotification selects.
            newChannelId = newChannelId + "_" + androidChannelVersion;
            createAlarmChannel(context, notificationManager,"Alarm und Aufträge (ohne Sound)",newChannelId,
                    newChannelDesc,false, false, sound);

        }
    }

    private static void createChannel(NotificationManager notificationManager, boolean useSound, String channel_name) {
        // Deletes older variants of this name before creating the current id, and leaves the
        // current id itself in place.
        deleteOldChannels(notificationManager, channel_name, NotificationHelper.buildChannelId(channel_name));

        String newChannelId = NotificationHelper.buildChannelId(channel_name);
        String newChannelDesc = "Allgemeine Benachrichtigungen";

        NotificationChannel newChannel = new NotificationChannel(newChannelId, channel_name, NotificationManager.IMPORTANCE_HIGH);
        newChannel.setDescription(newChannelDesc);
        if(!useSound) {
            // A null sound makes the channel silent, otherwise it keeps the system's default
            // channel sound.
            newChannel.setSound(null, null);
        }

        Objects.requireNonNull(notificationManager).createNotificationChannel(newChannel);
    }

    private static void createAlarmChannel(Context context, NotificationManager notificationManager, String channel_name, String newChannelId, String newChannelDesc, boolean useSound, boolean disableSettings, String sound) {
        if(null==notificationManager) {
            // postNotification passes null here, so the manager is fetched from the context.
            notificationManager = context.getSystemService(NotificationManager.class);
        }
        // Switching the sound from A to B deletes "Alarm und Aufträge_1.13.0_A" when "..._B" is
        // created. The silent alarm channel survives because its id continues with a space, not an
        // underscore.
        deleteOldChannels(notificationManager, channel_name, newChannelId);

        NotificationChannel newChannel = new NotificationChannel(newChannelId, channel_name, NotificationManager.IMPORTANCE_HIGH);
        newChannel.setDescription(newChannelDesc);
        newChannel.setLightColor(Color.YELLOW);
        newChannel.enableVibration(true);
        newChannel.enableLights(true);
        newChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if(!useSound) {
            newChannel.setSound(null, null);
        } else {
            Uri effectiveUri;

            if(disableSettings) {
                // getIdentifier returns 0 when no raw resource has that name, which falls back to
                // the default notification sound.
                int resId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
                if(resId != 0) {
                    effectiveUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                } else {
                    effectiveUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
            } else {
                effectiveUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            AudioAttributes.Builder audioAttributeBuilder = new AudioAttributes.Builder();
            // Marks the channel sound as alarm usage instead of notification usage.
            audioAttributeBuilder.setUsage(AudioAttributes.USAGE_ALARM);
            audioAttributeBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            newChannel.setSound(effectiveUri, audioAttributeBuilder.build());
        }

        Objects.requireNonNull(notificationManager).createNotificationChannel(newChannel);
    }

    private static void deleteOldChannels(NotificationManager notificationManager, String channel_name, String newChannelId) {
        // Lists only this app's channels. A channel is deleted when its id starts with the name
        // plus "_" and differs from the new id, ignoring case.
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        for(NotificationChannel channel : channels) {
            String id = channel.getId();
            //remove all other channels with this name prefix
            if (id.startsWith(channel_name + "_") && !id.equalsIgnoreCase(newChannelId)) {
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        }
    }

    /**
     * The request code follows tag and id, so FLAG_CANCEL_CURRENT only replaces the dismiss
     * PendingIntent of the same notification.
     */
    private static PendingIntent createDismissIntent(Context mContext, String tag, int id) {
        // NotificationReceiver reads the tag and id from these extras.
        Intent intent = new Intent(mContext, NotificationReceiver.class);
        intent.putExtra("noti_tag", tag);
        intent.putExtra("noti_id", id);
        intent.addFlags(537919488);
        return PendingIntent.getBroadcast(mContext, (tag + id).hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Builds a channel id string for the given prefix */
    public static String buildChannelId(String prefix) {
        // "Normale Benachrichtigungen" gives "Normale Benachrichtigungen_1.13.0".
        return prefix + "_1.13.0";
    }

    public static String channelIdForType(Context context, String prefix, NotificationType notiType) {
        // With prefix "Alarm und Aufträge" and sound "sound_incomingordercaf" the result is "Alarm
        // und Aufträge_1.13.0_sound_incomingordercaf", the same form postNotification builds for
        // alarm channels.
        String suffix = getSoundName(context, notiType);
        return channelIdWithSuffix(prefix, suffix);
    }

    public static String channelIdWithSuffix(String prefix, String suffix) {
        return buildChannelId(prefix) + "_" + suffix;
    }

    public static Intent createContentIntent(Context context, String pTitle, String pText, String pType, String pAlarmId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("title", pTitle);
        intent.putExtra("message", pText);
        intent.putExtra("type", pType);
        intent.putExtra("a_id", pAlarmId);
        intent.addFlags(537919488);
        return intent;
    }

    /**
     * Compares against each constant's label. Any other string gives DEFAULT, and a null argument
     * throws NullPointerException because equals is called on it.
     */
    public static NotificationType typeFromName(String notiType) {
        if(notiType.equals(NotificationType.TOUR.toString())) return NotificationType.TOUR;
        if(notiType.equals(NotificationType.ALARMIERUNG.toString())) return NotificationType.ALARMIERUNG;
        if(notiType.equals(NotificationType.AUFTRAG.toString())) return NotificationType.AUFTRAG;
        if(notiType.equals(NotificationType.NACHRICHT.toString())) return NotificationType.NACHRICHT;
        if(notiType.equals(NotificationType.ERINNERUNG.toString())) return NotificationType.ERINNERUNG;
        if(notiType.equals(NotificationType.REROUTING.toString())) return NotificationType.REROUTING;
        return NotificationType.DEFAULT;
    }

    public static String getSoundName(Context context, NotificationType notiType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back in order: the per-type key (soundFilePrefix plus a label such as "alarm"),
        // then soundFilePrefix alone, then this built-in name. A missing or empty value falls
        // through to the next step.
        String sound = "sound_incomingordercaf";
        if(null!=prefs) {
            sound = prefs.getString(SettingsFragment.soundFilePrefix + notiType.toString(), "");
            if(sound.isEmpty()) {
                sound = prefs.getString(SettingsFragment.soundFilePrefix, "");
            }
            if(sound.isEmpty()) {
                sound = "sound_incomingordercaf";
            }
        }
        return sound;
    }

    public static boolean isChannelEnabled(Context context, String channelId) {
        if(null!=context) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if(null!=notificationManager) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

                if(null!=channel) {
                    // An existing channel counts as enabled unless the user blocked it. A missing
                    // channel gives false.
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }
            return false;
        }
        return true;
    }

    public static void showNotification(Context context, String title, String text) {
        // id -1 makes postNotification generate an id and use the tag "other".
        showReminder(context, title, text, -1);
    }

    public static void showReminder(Context context, String title, String text, int id) {
        // Passes no content intent, so postNotification builds one with type "unknown".
        postNotification(context, NotificationType.ERINNERUNG, title, text, null, null, id, true, true, true, false);
    }

    public static void showTypedNotification(Context c, String pTitle, String pText, String pType, String pAlarmId, boolean playSound, int pId, boolean vibrate, boolean showOkAction) {
        Intent intent = createContentIntent(c, pTitle, pText, pType, pAlarmId);
        // The type string selects the NotificationType, while the intent keeps the raw string.
        postNotification(c, typeFromName(pType), pTitle, pText, intent, null, pId, playSound, vibrate, true, showOkAction);
    }

    private static void postNotification(Context context, NotificationType pType, String title, String text, Intent intent_extern, String prefix, int id, boolean playSound, boolean vibrate, boolean lights, boolean showOkAction) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sound = getSoundName(context, pType);

        boolean ignoreMuteSettings = false;
        if(null!=prefs) {
            ignoreMuteSettings = prefs.getBoolean(SettingsFragment.ignoreMuteSettingsKey, false);
        }

        // A negative id is replaced by a generated one and forces the tag "other", discarding any
        // prefix the caller passed.
        if(id < 0) {
            synchronized (NotificationHelper.class) {
                // ++ on a static int is not atomic, so the class lock keeps two threads from
                // getting the same id.
                id = nextNotificationId++;
            }
            prefix = "other";
        }
        if(null == prefix) {
            prefix = "other";
        }
        Intent intent;
        if(null==intent_extern) {
            intent = createContentIntent(context, title, text, "unknown", "-1");
        } else {
            intent = intent_extern;
        }
        // Extras don't tell PendingIntents apart, so the notification id is the request code:
        // each notification opens MainActivity with its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Bit mask of builder defaults: vibrate and lights set both flags.
        int defaults = 0;
        if(vibrate) {
            defaults = defaults | NotificationCompat.DEFAULT_VIBRATE;
        }
        if(lights) {
            defaults = defaults | NotificationCompat.DEFAULT_LIGHTS;
        }

        String channelId = NotificationHelper.buildChannelId("Normale Benachrichtigungen");
        // With mute settings ignored, a silent channel is used, and the sound plays through
        // AlarmSoundService further down instead.
        if(ignoreMuteSettings) {
            channelId = NotificationHelper.buildChannelId("Normale Benachrichtigungen (ohne Sound)");
        }

        String normalCat = NotificationCompat.CATEGORY_SOCIAL;
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        String customSound = null;
        switch(pType) {
            case AUFTRAG:
            case ALARMIERUNG:
                if(ignoreMuteSettings) {
                    channelId = NotificationHelper.buildChannelId("Alarm und Aufträge (ohne Sound)");
                } else {
                    // The id contains the sound name because a channel's sound cannot change once
                    // it exists. A new sound gets a new channel, and createAlarmChannel deletes
                    // the old one.
                    channelId = NotificationHelper.channelIdWithSuffix("Alarm und Aufträge", sound);
                    createAlarmChannel(context, null, "Alarm und Aufträge", channelId, "Alarmierungen und neue Aufträge", true, true, sound);
                }

                // Only the two alarm types set customSound, so every other type passes null to the
                // sound service.
                normalCat = NotificationCompat.CATEGORY_CALL;
                priority = NotificationCompat.PRIORITY_MAX;
                customSound = sound;
                break;
            case NACHRICHT:
                normalCat = NotificationCompat.CATEGORY_MESSAGE;
                priority = NotificationCompat.PRIORITY_HIGH;
                break;
            case ERINNERUNG:
                normalCat = NotificationCompat.CATEGORY_REMINDER;
                priority = NotificationCompat.PRIORITY_HIGH;
                break;
            default:
                break;
        }

        String theTitle = title;
        // A null or blank title is replaced by a fixed fallback title.
        if(null==title || title.trim().equals("")) {
            theTitle = "Benachrichtigung";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.statusbar_white_icon) //Small icon
                .setContentTitle(theTitle) //title
                .setContentText(text) //text
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setColorized(true)
                .setPriority(priority)
                .setCategory(normalCat)
                .setDefaults(defaults);
        // On API 26 and later the channel sound applies, and this builder sound matters only on
        // older versions. playSound false leaves it null.
        if(!ignoreMuteSettings) {
            Uri effectiveUri = null;
            if(playSound) {
                if (customSound != null && (pType == NotificationType.ALARMIERUNG || pType == NotificationType.AUFTRAG)) {
                    int resId = context.getResources().getIdentifier(customSound, "raw", context.getPackageName());
                    // The value "1" always uses the default sound, even if a raw resource by that
                    // name exists.
                    if (0 != resId && !customSound.equals("1")) {
                        effectiveUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                    } else {
                        effectiveUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                } else {
                    effectiveUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            builder = builder.setSound(effectiveUri);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
        // Alarm types also get a full-screen intent and a red color. Both branches mark the
        // notification ongoing.
        if(pType == NotificationType.AUFTRAG || pType == NotificationType.ALARMIERUNG) {
            builder.setFullScreenIntent(pendingIntent, true); //full screen
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);
            builder.setColor(Color.RED);
        } else {
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);
            builder.setColor(context.getColor(R.color.lawa_color));
        }
        if(showOkAction) {
            // The dismiss intent carries the same tag and id that notify uses below, so the
            // receiver can address this exact notification.
            builder.addAction(R.drawable.app_icon, context.getString(R.string.ok), createDismissIntent(context, prefix, id));
        }

        Notification notification = builder.build();
        boolean needsToStartAlarmServiceAgain = false;
        if(pType == NotificationType.ALARMIERUNG || pType == NotificationType.AUFTRAG) {
            // sound_repeat 2 always repeats, 1 repeats only while MainActivity is not resumed, and
            // 0 never does.
            int repeat = prefs.getInt("sound_repeat", 0);
            if(repeat == 2 || (repeat == 1 && !MainActivity.isAppResumed())) {
                //FLAG_INSISTENT
                notification.flags = notification.flags | 0x00000004;
                // The repeat decision is also passed on to AlarmSoundService.
                needsToStartAlarmServiceAgain = true;
            }
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is recorded before notify, so cancelAll can find it as soon as it shows.
        synchronized (NotificationHelper.class) {
            ConcurrentLinkedQueue<Integer> old = notificationsByTag.get(prefix);

            if(null==old) {
                old = new ConcurrentLinkedQueue<>();
                notificationsByTag.put(prefix, old);
            }
            old.add(id);
        }

        // Only the path that ignores mute settings plays sound through the service. The channel is
        // silent there.
        if(playSound && ignoreMuteSettings) {
            startAlarmSound(context, customSound, needsToStartAlarmServiceAgain);
        }

        manager.notify(prefix, id, notification);
    }

    private static void startAlarmSound(Context context, String customSound, boolean needsRepeat) {
        Intent startIntent = new Intent(AlarmSoundService.ACTION_PLAY, null, context, AlarmSoundService.class);
        startIntent.putExtra(AlarmSoundService.EXTRA_SOUND_FILE, customSound);
        startIntent.putExtra(AlarmSoundService.EXTRA_SOUND_REPEAT, needsRepeat);
        // Starting a foreground service this way requires the service to call startForeground
        // within the platform's time limit.
        context.startForegroundService(startIntent);
    }

    public static void openNotificationSettings(Context context, String channelId) {
        // Links to this app's notification settings
        Intent intent = new Intent();
        if(null!=channelId) {
            // With a channel id the channel's own settings screen opens, otherwise the app-level
            // notification settings open.
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        }
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        context.startActivity(intent);
    }

    private static void startAlarmService(Context context) {
        // Sends ACTION_STOP to AlarmSoundService. cancel calls this after removing notifications.
        Intent stopIntent = new Intent(AlarmSoundService.ACTION_STOP, null, context, AlarmSoundService.class);
        context.startService(stopIntent);
    }
}

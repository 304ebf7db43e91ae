/*
 * Runs as a started foreground service that plays one alarm or notification sound at a time.
 * onCreate promotes it to the foreground with a notification. Every start command first stops and
 * releases any current player. A PLAY action then picks a sound, sets the music stream volume and
 * starts a new player, while any other action, such as STOP, just leaves the service silent.
 * onDestroy releases the last player.
 */
package com.bosch.app.cosa.session;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bosch.app.cosa.view.SettingsFragment;

import de.adac.porta.II.R;

import app.login.NotificationHelper;

import app.util.ViewUtils;

public class AlarmSoundService extends Service {

    public AlarmSoundService() {
    }

    /**
     * At most one player exists; it is released on each new command and on destroy.
     */
    private MediaPlayer mediaPlayer;

    public static String ACTION_PLAY = "PLAY";
    public static String ACTION_STOP = "STOP";
    public static String EXTRA_SOUND_FILE = "SOUND_FILE";
    public static String EXTRA_SOUND_REPEAT = "SOUND_REPEAT";

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PendingIntent pendingIntent = null;
        Notification.Builder builder;
        // Tapping the notification opens the content intent built by NotificationHelper;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
        pendingIntent = PendingIntent.getActivity(this,
                0,
                NotificationHelper.createContentIntent(this, this.getString(R.string.app_name)
                        , "Soundservice", "", ""),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A Notification.Builder with a channel id needs API 26 or higher and a notification
        // channel with this id.
        builder = new Notification.Builder(this, "bh_sound_service")
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Soundservice")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.statusbar_white_icon)
                .setTicker("Hintergrunddienst - Sound")
                .setAutoCancel(true);

        Notification notification = builder.build();

        // The startForeground overload with a service type exists only from Android Q; the
        // media-playback type matches what this service does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            startForeground(1, notification);
        else {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null action becomes the empty string so the equals check below cannot fail.
            String action = intent.getAction() != null ? intent.getAction() : "";
            // Runs for every command, so PLAY replaces a running sound instead of overlapping it,
            // and STOP silences it.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (action.equals(ACTION_PLAY)) {
                String soundFileName = intent.getStringExtra(EXTRA_SOUND_FILE);
                // Looping is on unless the caller passes false.
                boolean looping = intent.getBooleanExtra(EXTRA_SOUND_REPEAT, true);
                Uri alarmSound;
                if (soundFileName != null) {
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // The preference is a percentage, 50 by default, and the stream is set to that
                    // share of its maximum, truncated. Example: a maximum of 15 and a preference
                    // of 50 give 15 * 0.5 = 7.5, so the volume is 7. The volume is changed only
                    // when a sound file name was passed.
                    int systemVolume =  PreferenceManager.getDefaultSharedPreferences(this).getInt(SettingsFragment.systemVolumeSettingsKey, 50);
                    //set Systemvolume wished by user
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * (systemVolume / 100d)), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                    // getIdentifier returns 0 when no raw resource has that name.
                    int resId = getResources().getIdentifier(soundFileName, "raw", this.getPackageName());
                    // The name "1" also selects the default notification sound.
                    if (resId == 0 || soundFileName.equals("1")) {
                        //if no file found or 1 -> use default sound
                        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    } else {
                        // Builds an android.resource URI that points at the raw resource by its
                        // numeric id.
                        String path = "android.resource://" + getPackageName() + "/" + resId;
                        alarmSound = Uri.parse(path);
                    }
                } else {
                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                // getDefaultUri can return null, in which case nothing plays.
                if (alarmSound != null) {
                    // MediaPlayer.create returns null when the source cannot be prepared; the
                    // failure is then reported by a toast shown through ViewUtils.runOnUiThread.
                    mediaPlayer = MediaPlayer.create(this, alarmSound);
                    if (mediaPlayer != null) {
                        // 1f is full player volume, so loudness follows the stream volume set
                        // above.
                        mediaPlayer.setVolume(1f, 1f);
                        mediaPlayer.setLooping(looping);
                        mediaPlayer.start();
                    } else {
                        ViewUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AlarmSoundService.this, R.string.could_not_play_sound, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
        // Returns the base Service's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Receives Firebase Cloud Messaging tokens and data messages. A new token is moved into secure
 * storage, subscribed to the global topic and triggers a parameter fetch, but only when it differs
 * from the cached one. Each data message may raise a notification and is forwarded as extras to
 * the background service. It can also start the main activity and, for alarms with a deadline,
 * schedule an AlarmReceiver check. Finally it is logged through PushViewModel.
 */
package com.bosch.app.cosa.daos.remote.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.util.logging.PushViewModel;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.forms.ParameterLoader;
import app.login.NotificationHelper;
import app.push2.PushMessage;
import app.session.AppSession;
import app.util.DateUtils;
import app.util.SecureStorage;

import java.util.Date;
import java.util.Map;

public class GCMListener extends FirebaseMessagingService
{
    private static final String[] topics = { "global" };

    /**
     * Null tokens are ignored. The string "null" is the default read from both stores and stands
     * for no stored token.
     */
    public static void registerToken(String token, Context context)
    {
        if (token == null)
            return;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // move a token still kept in the plain preferences to the secure storage
        String pupToken = pref.getString("gcm_token", "null");
        // After copying, the plain preference is removed, so later calls skip this move.
        if (!pupToken.equals("null"))
        {
            SecureStorage.writeSecret(context, "gcm_token", pupToken);
            pref.edit().remove("gcm_token").apply();
        }

        String cachedToken = SecureStorage.readSecret(context, "gcm_token", "null");
        // Repeated calls with the same token do nothing more, so subscription, user update and
        // parameter fetch happen only on a change.
        if (!cachedToken.equals(token))
        {
            pref.edit().putBoolean("sentTokenToServer", true).apply();
            SecureStorage.writeSecret(context, "gcm_token", token);

            FirebaseMessaging messaging = FirebaseMessaging.getInstance();

            // subscribe to the global topic
            messaging.subscribeToTopic(topics[0]);

            AppSession.getInstance().setUser(token);
            ParameterLoader paramLoader = new ParameterLoader();
            paramLoader.fetchParameters(true);
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        handleMessageData(remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        registerToken(token, getBaseContext());
    }

    public void handleMessageData(Map data)
    {
        String message = (String) data.get("message");
        String title = (String) data.get("title");
        String sound = (String) data.get("sound");
        String vibrate = (String) data.get("vibrate");
        String type = (String) data.get("type");
        String aId = (String) data.get("a_id");
        String pushId = (String) data.get("pushId");
        String reload = (String) data.get("forceReload");
        String taId = (String) data.get("alarmTaId");
        String deadline = (String) data.get("alarmDeadline");
        String action = (String) data.get("action");
        String orderUpdateData = (String) data.get("order");

        // The deadline becomes epoch milliseconds, or 0 when absent. A value of 0 later turns off
        // alarm scheduling.
        long deadlineValue = deadline != null && !deadline.isEmpty() ? DateUtils.parseIsoMillis(deadline) : 0;

        int alarmTaId = -1;

        if (taId != null && !taId.isEmpty())
        {
            try {
                // alarmTaId stays -1 when the value is absent or cannot be parsed.
                alarmTaId = Integer.parseInt(taId);
            } catch (NumberFormatException e) {
                Log.e("cosa", "nfe");
            }
        }

        // These flags are true only for the exact string "true", whereas notify defaults to true
        // when its key is missing.
        boolean autostart = (boolean) (data.get("autostart") != null && data.get("autostart").equals("true"));
        boolean forceUserLogout = (boolean) (data.get("forceUserLogout") != null && data.get("forceUserLogout").equals("true"));
        boolean forceLkwLogout = (boolean) (data.get("forceLkwLogout") != null && data.get("forceLkwLogout").equals("true"));

        boolean notify = data.get("notify") == null || data.get("notify").equals("true");

        boolean vib = vibrate != null && vibrate.equals("1");
        // Sound rings for any present value other than "0" (for example "default" gives true),
        // while vibration needs exactly "1".
        boolean ring = sound != null && !sound.equals("0");

        if (notify)
        {
            // alarms are only notified here in the PORTA variant
            if ("PORTA".equals(AppSession.appName) || "PORTA".equals(AppSession.flavor) || !"alarm".equals(type))
            {
                NotificationHelper.showTypedNotification(GCMListener.this, title, message, type, aId, ring, alarmTaId, vib, true);
            }

            // Only types other than order, tour, alarm and message, a missing type included, are
            // also shown inside the app.
            if (!"order".equals(type) && !"tour".equals(type) && !"alarm".equals(type) && !"message".equals(type))
            {
                if(!MainActivity.showMessage(title, message, false))
                {
                    // if it could not be shown, the message is kept in the preferences
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GCMListener.this);
                    // Each kept message gets its own key from the current time, with title and
                    // message joined by ":;".
                    pref.edit().putString("push_" + System.currentTimeMillis(), title + ":;" + message).apply();
                }
            }
        }

        // All fields reach the background service whether or not a notification was shown.
        Intent msgrcv = new Intent(".session.BackgroundService");
        msgrcv.setPackage(getPackageName());
        msgrcv.putExtra("message", message);
        msgrcv.putExtra("type", type);
        msgrcv.putExtra("a_id", aId);
        msgrcv.putExtra("title", title);
        msgrcv.putExtra("pushId", pushId);
        msgrcv.putExtra("reload", reload);
        msgrcv.putExtra("deadline", deadlineValue);
        msgrcv.putExtra("ta_id", alarmTaId);
        msgrcv.putExtra("forceUserLogout", forceUserLogout);
        msgrcv.putExtra("forceLkwLogout", forceLkwLogout);
        msgrcv.putExtra("action", action);
        msgrcv.putExtra("orderUpdateData", orderUpdateData);
        startForegroundService(msgrcv);

        if(autostart && !MainActivity.isAppResumed())
        {
            Intent main = new Intent(getApplicationContext(), MainActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(main);
        }

        // A missing or unparsable id or deadline leaves -1 or 0 here, so nothing is recorded or
        // scheduled.
        if ("alarm".equals(type) && alarmTaId > 0 && deadlineValue > 0)
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GCMListener.this);
            String pendingAlarms = pref.getString("pending_alarms", "");
            // Entries accumulate in the "id,deadline;" form that AlarmReceiver parses; for
            // example, id 12 with deadline 5000 appends "12,5000;".
            pendingAlarms += alarmTaId + "," + deadlineValue + ";";
            // The broadcast below uses alarmTaId as its request code, so a later alarm with the
            // same id replaces the earlier scheduled one through FLAG_UPDATE_CURRENT.
            pref.edit().putString("pending_alarms", pendingAlarms).apply();
            // At the deadline AlarmReceiver reminds of the alarm if it is still pending then.
            Intent missed = new Intent(this, AlarmReceiver.class).putExtra("ta_id", alarmTaId);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, deadlineValue, PendingIntent.getBroadcast(this, alarmTaId, missed, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // When the app is in the foreground, the alarm is also checked right away.
            if (MainActivity.isAppResumed())
                MainActivity.getInstance().checkAlarm(alarmTaId, true);
        }

        try
        {
            PushMessage push = new PushMessage();
            // The ids are added to the logged title; for example, title "Tour", a_id "7" and no
            // alarm id give "Tour (7 / -1)".
            push.setTitle(title + " (" + aId + " / " + alarmTaId + ")");
            push.setMessage(message);
            push.setType(type);
            push.setReceivedAt(new Date());

            // An absent deadline and the unknown server send time are both stored as new Date(0).
            if (deadline != null && !deadline.isEmpty())
                push.setAlarmDeadline(DateUtils.parseIsoDate(deadline));
            else
                push.setAlarmDeadline(new Date(0));

            push.setServerSentAt(new Date(0));

            PushViewModel vm = new PushViewModel(getApplication());
            vm.insertPush(push);

        }
        catch (Exception e)
        {
            // Logging failures are only printed, so they do not undo the notification, service or
            // alarm steps already done.
            e.printStackTrace();
        }
    }
}

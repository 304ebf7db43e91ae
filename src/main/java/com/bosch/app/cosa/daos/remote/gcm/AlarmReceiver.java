/*
 * Fires at an alarm's deadline and shows a missed-alarm reminder if the alarm's id is still listed
 * as pending in the default shared preferences. GCMListener appends entries to that
 * "pending_alarms" string in the form "id,deadline;". It schedules this receiver with the id in
 * the "ta_id" extra.
 */
package com.bosch.app.cosa.daos.remote.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bosch.app.cosa.MainActivity;

import de.adac.porta.II.R;

import app.login.NotificationHelper;

public class AlarmReceiver extends BroadcastReceiver
{
    private boolean hasPendingAlarm(Context context, int taId)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String pendingAlarms = pref.getString("pending_alarms", "");

        // An empty preference splits into a single empty entry, which has one part and is skipped,
        // so no pending alarms yields false. Entries without exactly two parts, or with a
        // non-numeric id, are ignored. For example, "12,5000;" matches taId 12.
        for (String alarm : pendingAlarms.split(";"))
        {
            String[] params = alarm.split(",");
            if (params.length == 2)
            {
                try
                {
                    int id = Integer.parseInt(params[0]);
                    if (taId == id)
                    {
                        return true;
                    }
                }
                catch (NumberFormatException ignored)
                { }
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra gives -1, which matches no entry from GCMListener, since it only stores
        // ids above zero.
        int taId = intent.getIntExtra("ta_id", -1);

        if (hasPendingAlarm(context, taId))
        {
            Intent showIntent = new Intent(context, MainActivity.class);
            showIntent.putExtra("title", context.getString(R.string.missed_alarm));
            showIntent.putExtra("message", context.getString(R.string.missed_alarms));
            showIntent.putExtra("type", "missed_alarm");
            showIntent.addFlags(537919488);

            NotificationHelper.showReminder(context, context.getString(R.string.missed_alarm), context.getString(R.string.missed_alarms), 2);
        }
    }
}

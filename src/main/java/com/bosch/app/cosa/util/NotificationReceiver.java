package com.bosch.app.cosa.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.login.NotificationHelper;

/**
 * Receives the "OK" action of a notification (NotificationHelper.createDismissIntent) and
 * cancels that notification, which also stops its alarm sound.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.cancel(context, intent.getStringExtra("noti_tag"), intent.getIntExtra("noti_id", -1));
    }
}

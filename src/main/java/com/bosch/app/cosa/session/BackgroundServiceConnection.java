/*
 * Keeps one shared connection to BackgroundService. When the bind completes it stores the service
 * taken from the binder and, if an activity has been set, asks that activity to initialise its
 * services. Callers read the service through getService, which returns null until the first
 * connection.
 */
package com.bosch.app.cosa.session;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bosch.app.cosa.MainActivity;

public class BackgroundServiceConnection implements ServiceConnection {
    public static BackgroundServiceConnection getInstance() {
        if (instance == null)
            instance = new BackgroundServiceConnection();
        return instance;
    }

    private static BackgroundServiceConnection instance;

    private BackgroundService service = null;
    private MainActivity activity;

    private BackgroundServiceConnection() {

    }

    public BackgroundService getService() {
        return this.service;
    }

    public void setActivity(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        // The binder must be a BackgroundService.ServiceBinder, so this connection only fits binds
        // to that service.
        this.service = ((BackgroundService.ServiceBinder) service).getService();
        // setActivity must be called before the connection completes for initServices to run.
        if (activity != null) {
            activity.initServices();
        }
    }

    /**
     * The stored service is left in place when the connection drops.
     */
    @Override
    public void onServiceDisconnected(final ComponentName className) {
        // Das Verbinden mit einem vorzeitig beendeten Dienst wurde unerwartet unterbrochen
    }
}

/*
 * A bound service that requests periodic location updates and delivers them as broadcasts. Clients
 * bind, get the instance through LocalBinder and call startLocationUpdates. That method turns the
 * parameter model's seconds into milliseconds and passes them to requestLocationUpdates.
 * requestLocationUpdates reuses one broadcast PendingIntent aimed at
 * LocationUpdateBroadcastReceiver and registers it with the fused provider, the native GPS
 * provider, or both, as the model allows. The PendingIntent and fused client are created there and
 * shared with fetchLastLocation and onDestroy, so fetchLastLocation does nothing until fused
 * updates have been requested once.
 */
package com.bosch.app.cosa.session;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.bosch.app.cosa.LocationUpdateBroadcastReceiver;
import com.bosch.app.cosa.model.ParameterModel;
import com.google.android.gms.location.LocationRequest;

import app.login.DeviceChecker;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

public class BackgroundLocationService extends Service {

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    /**
     * member for fused location API.
     */
    private FusedLocationProviderClient fusedClient;

    /**
     * Created on the first request and kept; the same instance identifies the registration when
     * updates are removed or replaced.
     */
    private PendingIntent pendingIntent;

    /**
     * getService is package-private, so only classes in this package can reach the instance
     * through the binder.
     */
    public class LocalBinder extends Binder {
        BackgroundLocationService getService() {
            return BackgroundLocationService.this;
        }
    }

    public BackgroundLocationService() {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the native manager as well as the fused client, since
        // requestLocationUpdates may have used either.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && pendingIntent != null)
            locationManager.removeUpdates(pendingIntent);

        if (pendingIntent != null && fusedClient != null) {
            fusedClient.removeLocationUpdates(pendingIntent);
            // Cancelling stops the PendingIntent from being used again.
            pendingIntent.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Only the base behaviour; updates start through startLocationUpdates on the bound
        // instance.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * start Tasking for Location Updates.
     *
     * @param parameterModel current parameters
     */
    public void startLocationUpdates(final ParameterModel parameterModel) {
        // Without fine location permission, as reported by DeviceChecker, no request is made and
        // any earlier registration stays as it was.
        if (!DeviceChecker.getInstance().hasFineLocationPermission(this)) {
            return;
        }

        // Defaults used when no parameter model is given.
        long interval = 60000; //ms --> 60sec
        long fastestInterval = 60000; //ms --> 60sec
        if (parameterModel != null) {
            // The model gives seconds, and 1000L makes the product a long in milliseconds.
            // Example: 30 gives 30000 ms, while 0 or a negative value falls back to 60000.
            interval = parameterModel.getGeoLocatingFrequency() * 1000L;
            if (interval <= 0) {
                interval = 60000; //fallback 60sec
            }
            // The flush value becomes the maximum update delay below. Example: 300 lets the
            // provider hold locations and deliver them batched up to 300000 ms late.
            fastestInterval = parameterModel.getGeoLocationFlush() * 1000L;
            if (fastestInterval <= 0) {
                fastestInterval = 60000; //fallback 60sec
            }
        }

        requestLocationUpdates(interval, fastestInterval,parameterModel);
    }

    public void fetchLastLocation(final BackgroundService backgroundService) {
        // The fused client exists only after requestLocationUpdates has used the fused provider.
        if (fusedClient == null)
            return;

        // Either fine or coarse permission is enough for the last known location.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Both listeners run asynchronously after this method returns.
        fusedClient.getLastLocation().addOnSuccessListener(location -> forwardLocation(backgroundService, location))
                .addOnFailureListener(exception -> logLocationError(exception));
    }

    /**
     * The last known location can be null, for instance when none is cached, and it is then
     * dropped.
     */
    private static void forwardLocation(final BackgroundService backgroundService, final Location location) {
        if (location != null) {
            backgroundService.recordLocation(location);
        }
    }

    private static void logLocationError(final Exception exception) {
        Log.e("LOC", "LL not available " + exception.getMessage());
    }

    /**
     * Request location update with given parameter.
     *
     * @param interval Frequency for Updates
     * @param fastestInterval Flush intervall for Updates
     */
    protected void requestLocationUpdates(final long interval, final long fastestInterval, final ParameterModel parameterModel) {

        // setWaitForAccurateLocation(false) lets the first fixes arrive without waiting for a
        // precise one; the interval is given both to the constructor and to setIntervalMillis.
        LocationRequest locationRequest = new LocationRequest.Builder(interval)
                .setPriority(100) // high accuracy
                .setMaxUpdateDelayMillis(fastestInterval)
                .setWaitForAccurateLocation(false)
                .setIntervalMillis(interval)
                .build();

        LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder();
        locationSettingsRequestBuilder.addLocationRequest(locationRequest);
        locationSettingsRequestBuilder.build();


        // An existing registration is removed from the fused client first, so a repeated call
        // replaces the old request instead of adding a second one.
        if (pendingIntent != null) {
            if (fusedClient != null) {
                fusedClient.removeLocationUpdates(pendingIntent);
            }
        } else {
            // The receiver recognises updates by this action; request code 0 with
            // FLAG_UPDATE_CURRENT keeps a single matching PendingIntent.
            Intent intent = new Intent(getApplicationContext(), LocationUpdateBroadcastReceiver.class);
            intent.setAction("PROCESS_UPDATES");
            // From Android 12 a mutability flag is required; the intent must be mutable so the
            // location system can attach the results as extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Checked after the PendingIntent exists, so the intent is created even when no request
        // follows.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // With no parameter model the fused provider is used by default, while the native provider
        // is used only when the model enables it.
        if (parameterModel == null || parameterModel.isLocationProviderEnabled(ParameterModel.LOCATION_PROVIDER.FUSED_LOCATION_PROVIDER)) {
            if (fusedClient == null)
                fusedClient = LocationServices.getFusedLocationProviderClient(this);
            fusedClient.requestLocationUpdates(locationRequest, pendingIntent);
        }


        if (parameterModel != null && parameterModel.isLocationProviderEnabled(ParameterModel.LOCATION_PROVIDER.ANDROID_NATIVE)) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Removing first keeps the same PendingIntent from being registered twice with the
                // native manager; a minimum distance of 0 makes updates depend on time alone.
                locationManager.removeUpdates(pendingIntent);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, pendingIntent);
            }

        }

    }

}

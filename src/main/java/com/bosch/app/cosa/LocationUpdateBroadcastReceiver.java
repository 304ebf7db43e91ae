/*
 * Receives location broadcasts carrying the PROCESS_UPDATES action, takes a Location out of them
 * and hands it to the bound background service for recording. A LocationResult extracted from the
 * intent is preferred. When none can be extracted, a Location stored under the "location" extra is
 * used instead. Extraction failures are reported to Crashlytics rather than thrown.
 */
package com.bosch.app.cosa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BadParcelableException;

import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LocationUpdateBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if ("PROCESS_UPDATES".equals(action)) {

                LocationResult result = null;
                try {
                    // Any failure here leaves result null, so the code falls through to the plain
                    // "location" extra below instead of ending the broadcast.
                    result = LocationResult.extractResult(intent);
                } catch (BadParcelableException e) {
                    // parcels that only carry a LocationAvailability are not reported
                    if (e.getMessage() == null || !e.getMessage().contains("com.google.android.gms.location.LocationAvailability")) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                Location location = null;
                if (result != null) {
                    location = result.getLastLocation();
                } else if (intent.getExtras() != null && intent.getExtras().get("location") instanceof Location) {
                    location = (Location) intent.getExtras().get("location");
                }

                if (location != null) {
                    // Without a bound service the location is dropped. The drop is reported only
                    // while BackgroundService.running is false, and setting the flag to true keeps
                    // further drops unreported while it stays true.
                    if (BackgroundServiceConnection.getInstance().getService() != null) {
                        BackgroundServiceConnection.getInstance().getService().recordLocation(location);
                    } else if (!BackgroundService.running) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("No Location transferred. No BackgroundService found"));
                        BackgroundService.running = true;
                    }
                }
            }
        }
    }
}

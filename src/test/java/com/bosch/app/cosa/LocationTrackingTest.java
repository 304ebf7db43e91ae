/*
 * Checks GPS tracking after login through Robolectric's LocationManager shadow. The interval of
 * the latest GPS location request shows how often the app tracks. Simulated fixes show what
 * reaches the backend's "locations" endpoint. Fine and coarse location permissions are granted
 * before each test.
 */
package com.bosch.app.cosa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StatusChange.changeStatus;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.bosch.app.cosa.model.AbstractOrderModel;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRule;

/** Location tracking: GPS fixes of the logged-in truck go to the server in batches, at the server's pace. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * The system LocationManager, fetched in allowLocation. Its shadow records the app's location
     * requests and delivers the simulated fixes.
     */
    private LocationManager locations;

    @Before
    public void allowLocation() {
        shadowOf(app.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) app.context().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The first fix goes out at once; the next one waits for the flush interval (60 s on the seed). */
    @Test
    public void aFixOfTheGpsIsPostedToTheLocationsUrl() {
        app.loginToMainMenu();
        // Waiting for the 30 s request ensures the app has registered for GPS updates before any
        // fix is simulated.
        app.waitFor("GPS updates every 30 s", () -> gpsInterval() == 30_000);

        shadowOf(locations).simulateLocation(fix(48.137, 11.575));
        shadowOf(locations).simulateLocation(fix(48.138, 11.576));

        // Both fixes are simulated first. After the first batch arrives, two more seconds of idle
        // still leave exactly one batch, so the second fix was not posted at once. The batch's
        // first entry carries the first fix's latitude, compared within 1e-9.
        app.waitFor("the batch at the server", () -> !app.backend().received("locations").isEmpty());
        app.idle(2000);
        List<Object> batches = app.backend().received("locations");
        assertEquals(1, batches.size());
        List<?> batch = (List<?>) ((Map<?, ?>) batches.get(0)).get("body");
        assertEquals(48.137, ((Number) ((Map<?, ?>) batch.get(0)).get("lat")).doubleValue(), 1e-9);
    }

    /** The reply to a status change may start tracking at new values (the seed's state 3: every 10 s). */
    @Test
    public void aStatusReplyThatStartsTrackingSetsTheGpsInterval() {
        app.loginToMainMenu();
        AbstractOrderModel order = app.service().findOrderById("4711");

        // Order 4711 is stepped through states 2 and then 3; the status reply is expected to
        // change the GPS request to a 10 s interval.
        changeStatus(app, order, 2);
        changeStatus(app, order, 3);

        app.waitFor("GPS updates every 10 s", () -> gpsInterval() == 10_000);
    }

    private long gpsInterval() {
        List<LocationRequest> requests = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER);
        // The newest request is taken as the one in effect. -1 stands for no GPS request yet and
        // never matches an interval the tests wait for.
        return requests.isEmpty() ? -1 : requests.get(requests.size() - 1).getIntervalMillis();
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Each fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}

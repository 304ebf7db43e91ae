/*
 * Tests the static MapViewFragment.navigateToLocation, which picks an intent by what is installed,
 * using ShadowPackageManager to add apps one at a time. Each test starts with nothing installed.
 * The first adds Google Maps, then a geo map app, then a navigation app, and after each step
 * checks the next started activity. The static install is also called from MapViewFragmentTest to
 * register a geo handler there.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrtModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import de.adac.porta.II.R;
import testsupport.AppRule;

/** The navigation intents: a navigation app first, then any map app, then Google Maps, else a hint. */
@RunWith(RobolectricTestRunner.class)
public class MapViewNavigationTest {

    @Rule
    public final AppRule app = new AppRule();

    private MainActivity main;

    @Before
    public void start() {
        main = app.launch();
        // Draining the started-activity queue means later getNextStartedActivity calls see only
        // what navigateToLocation started; the empty body is enough because each call removes one
        // intent.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start itself asked for
        }
    }

    private void install(String pkg, String action, String scheme) {
        install(app, pkg, action, scheme);
    }

    /** Puts an app on the device that takes the action (and scheme). */
    static void install(AppRule app, String pkg, String action, String scheme) {
        ShadowPackageManager packages = shadowOf(app.context().getPackageManager());
        // The activity name is the package plus .Main; only the package name is checked in the
        // intents.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without it
        // would not match and the app would count as absent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme leaves the filter matching intents without data, which is how the
        // navigation app's action is registered.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    private static OrtModel place(double lat, double lon) {
        OrtModel place = new OrtModel();
        place.setLatitude(lat);
        place.setLongitude(lon);
        // The street has spaces around it; the address URL in the second test shows them trimmed.
        place.setStrasse(" Sonnenstr. 1 ");
        place.setPlz("80331");
        place.setStadt("München");
        return place;
    }

    @Test
    public void coordinatesGoToTheNavigationAppThenToAMapAppThenToGoogleMapsElseAHint() {
        MapViewFragment.navigateToLocation(place(48.137, 11.565));
        // With nothing installed, no activity starts and the no_map_app toast is shown.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.no_map_app), ShadowToast.getTextOfLatestToast());

        install("com.google.android.apps.maps", Intent.ACTION_VIEW, "https");
        MapViewFragment.navigateToLocation(place(48.137, 11.565));
        Intent maps = shadowOf(main).getNextStartedActivity();
        // Google Maps gets an https maps URL with daddr=lat,lon, and the intent is pinned to its
        // package.
        assertEquals("https://maps.google.com/maps?daddr=48.137,11.565", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        install("org.example.map", Intent.ACTION_VIEW, "geo");
        MapViewFragment.navigateToLocation(place(48.137, 11.565));
        // Once a geo-scheme app exists, it is chosen over Google Maps.
        assertEquals("geo:0,0?q=48.137,11.565", shadowOf(main).getNextStartedActivity().getDataString());

        // A navigation app with this custom action comes first of all; the coordinates go as float
        // extras, so 48.137 is compared as 48.137f.
        install("org.example.navi", "android.intent.action.navigon.START_PUBLIC", null);
        MapViewFragment.navigateToLocation(place(48.137, 11.565));
        Intent navi = shadowOf(main).getNextStartedActivity();
        assertEquals("android.intent.action.navigon.START_PUBLIC", navi.getAction());
        assertEquals(48.137f, navi.getFloatExtra("latitude", 0), 0);
        assertEquals(11.565f, navi.getFloatExtra("longitude", 0), 0);
    }

    @Test
    public void aPlaceWithoutCoordinatesIsNavigatedToByItsAddressInGoogleMaps() {
        // Latitude and longitude of 0 count as no coordinates; with no app installed, nothing is
        // started.
        MapViewFragment.navigateToLocation(place(0, 0));
        assertNull(shadowOf(main).getNextStartedActivity());

        install("com.google.android.apps.maps", Intent.ACTION_VIEW, "https");
        MapViewFragment.navigateToLocation(place(0, 0));
        Intent maps = shadowOf(main).getNextStartedActivity();
        // The address is joined as "street, plz city" with the street trimmed, and the URL string
        // keeps its spaces unescaped.
        assertEquals("https://maps.google.com/maps?daddr=Sonnenstr. 1, 80331 München", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
    }
}

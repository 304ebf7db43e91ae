/*
 * Exercises the actions of a stop row in the tours list opened by ToursFragmentTest.openTours. The
 * batch status buttons ask for confirmation; once it is given, the status change must reach the
 * backend. The stop icon opens the map screen, whose toolbar button then starts navigation through
 * a geo intent.
 */
package app.stop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRule.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.view.MapViewFragment;
import com.bosch.app.cosa.view.ToursFragmentTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;
import testsupport.OrderSteps;

@RunWith(RobolectricTestRunner.class)
public class TourStopViewTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Taps the stop's batch button, answers the confirmation with yes; returns the status change the stand-in got. */
    private Map<?, ?> changeStatusAt(TourStopView stop, int button, String taId) {
        // The 100 ms idle lets the confirmation dialog appear before its positive button is
        // pressed. The returned map is the status body received for taId, read back by
        // OrderSteps.statusPut.
        stop.findViewById(button).performClick();
        app.idle(100);
        FormSteps.press(app, AppRule.dialog(), DialogInterface.BUTTON_POSITIVE);
        return OrderSteps.statusPut(app, taId);
    }

    @Test
    public void pickupAtTheFirstStopAndDropoffAtTheSecondReachTheStandIn() {
        RecyclerView list = ToursFragmentTest.openTours(app);

        // The first stop's pickup button must send status_id 5 for order 9001, and the second
        // stop's dropoff button status_id 6 for 9002. String.valueOf lets the body hold the id as
        // either a number or a string.
        assertEquals("5", String.valueOf(changeStatusAt(views(list, TourStopView.class).get(0), R.id.tourPickupHaltepunktButton, "9001").get("status_id")));
        assertEquals("6", String.valueOf(changeStatusAt(views(list, TourStopView.class).get(1), R.id.tourDropoffBatchButton, "9002").get("status_id")));
    }

    @Test
    public void stopIconShowsTheStopOnTheMapAndNavigatesThere() {
        List<TourStopView> stops = views(ToursFragmentTest.openTours(app), TourStopView.class);
        MainActivity main = app.activity();
        // A handler is registered with Robolectric's package manager for exactly the geo URI that
        // the toolbar button is expected to fire, built from the coordinates 48.19, 11.58.
        ResolveInfo mapApp = new ResolveInfo();
        mapApp.activityInfo = new ActivityInfo();
        mapApp.activityInfo.packageName = "maps.app";
        mapApp.activityInfo.name = "maps.app.Navigate";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=48.19,11.58")), mapApp);

        stops.get(0).findViewById(R.id.tourHaltepunktIcon).performClick();
        MapViewFragment map = app.waitForScreen(MapViewFragment.class);
        // For this first stop, the map screen takes the pickup-address string as its title. Its
        // description joins the stop's name, country, postcode with city, and street.
        assertEquals(main.getString(R.string.pickup_address), main.getTitle().toString());
        assertEquals("Autohaus Nord, DE, 80807 München, Ingolstädter Str. 100",
                ((TextView) map.getView().findViewById(R.id.mapViewDescriptionTextView)).getText().toString());

        main.findViewById(R.id.toolbarButton).performClick();
        // getNextStartedActivity returns the intent the toolbar tap started; its data must be the
        // same geo URI registered above.
        assertEquals("geo:0,0?q=48.19,11.58", shadowOf(main).getNextStartedActivity().getData().toString());
    }
}

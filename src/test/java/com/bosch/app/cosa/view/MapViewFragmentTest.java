/*
 * Tests the map screen in three uses: picking a destination for an order, showing an order's
 * place, and showing a tour's stops. openOrder4711 logs in, opens the orders tile, clicks order
 * 4711 in the list and returns the details page, which page finds among OrderDetailsFragment's
 * child fragments. For the drawing tests, onMapReady is fed a MapRecorder's map. The recorder's
 * added lists then return the markers, circles, polygons and polylines the fragment created, and
 * the tests index them by position.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.model.DestinationModel;
import com.bosch.app.cosa.model.OrderModel;


import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.MapRecorder;
import testsupport.OrderSteps;

@RunWith(RobolectricTestRunner.class)
public class MapViewFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Order 4711's details page, opened from the order list. */
    private OrderDetailsFragmentView openOrder4711() {
        app.loginToMainMenu();
        app.openTile("orders");
        ListView orders = app.waitForScreen(OrderListFragment.class).getView().findViewById(R.id.ordersListView);
        app.waitFor("orders listed", () -> orders.getCount() > 0);
        // Each row's model is compared by ta_id; the row view is built through the adapter so
        // performItemClick has a view to pass.
        for (int i = 0; i < orders.getCount(); i++) {
            if ("4711".equals(((OrderModel) orders.getItemAtPosition(i)).getTa_id())) {
                orders.performItemClick(orders.getAdapter().getView(i, null, orders), i, i);
            }
        }
        OrderDetailsFragment details = app.waitForScreen(OrderDetailsFragment.class);
        // Both the child fragment and its view must exist before the page is returned, since its
        // button is clicked right after.
        app.waitFor("details page", () -> page(details) != null && page(details).getView() != null);
        return page(details);
    }

    private static OrderDetailsFragmentView page(OrderDetailsFragment details) {
        for (Fragment child : details.getChildFragmentManager().getFragments()) {
            // Returns the first OrderDetailsFragmentView among the child fragments, or null while
            // none is attached, which is why openOrder4711 polls.
            if (child instanceof OrderDetailsFragmentView) {
                return (OrderDetailsFragmentView) child;
            }
        }
        return null;
    }

    /** The embedded picker: a known destination found by typing (narrowed, then another word) is taken over into the order. */
    @Test
    public void destinationPickedOnTheMapScreenIsSavedToTheOrder() throws JSONException {
        openOrder4711().getView().findViewById(R.id.odZielortErfassenButton).performClick();
        MapViewFragment map = app.waitForScreen(MapViewFragment.class);
        AutoCompleteTextView destination = map.getView().findViewById(R.id.ezoBezEditText);
        // The field starts out with the order's current destination text.
        assertEquals("Werkstatt Schmidt", destination.getText().toString());

        // Typing schrott narrows the suggestions to one; typing hof then replaces the list, so the
        // second wait checks the first entry's name rather than the count.
        destination.setText("schrott");
        app.waitFor("one suggestion", () -> destination.getAdapter().getCount() == 1);
        destination.setText("hof");
        app.waitFor("another suggestion", () -> "Betriebshof".equals(((DestinationModel) destination.getAdapter().getItem(0)).getName()));
        destination.showDropDown();
        // The item click listener is called directly with position 0, which picks Betriebshof, the
        // first suggestion.
        destination.getOnItemClickListener().onItemClick(null, null, 0, 0);
        map.getView().findViewById(R.id.zielortUebernehmenButton).performClick();

        app.waitForScreen(OrderDetailsFragment.class);
        // The order is polled at the server until its destination text is Betriebshof; street and
        // latitude must then come from the picked destination record, with the latitude compared
        // within 1e-6.
        JSONObject order = OrderSteps.orderAtServer(app, "4711", o -> "Betriebshof".equals(o.optString("zielort_text")));
        assertEquals("Frankfurter Ring 1", order.getString("zielort_strasse"));
        assertEquals(48.187, order.getDouble("zielort_lat"), 1e-6);
    }

    /** The place of an order: its marker, the two radius circles, the tariff area of its branch; the left button navigates there. */
    @Test
    public void orderLocationMapShowsPlaceRadiiAndTariffAreaAndNavigatesThere() {
        openOrder4711().getView().findViewById(R.id.einsatzOrtMapButton).performClick();
        MapViewFragment map = app.waitForScreen(MapViewFragment.class);
        MapRecorder recorder = new MapRecorder();
        // onMapReady is called by hand with the recorder's map, so no real map is needed.
        map.onMapReady(recorder.map);

        MarkerOptions place = recorder.added(MarkerOptions.class).get(0);
        assertEquals(new LatLng(48.159, 11.586), place.getPosition());
        assertEquals("Leopoldstr. 10", place.getTitle());
        assertEquals("80802 München", place.getSnippet());
        List<CircleOptions> circles = recorder.added(CircleOptions.class);
        assertEquals(2, circles.size());
        // Circle radii are in metres, as the maps library defines them: 5000 first, then 2500, and
        // the second is centered on the place marker.
        assertEquals(5000, circles.get(0).getRadius(), 0);
        assertEquals(2500, circles.get(1).getRadius(), 0);
        assertEquals(place.getPosition(), circles.get(1).getCenter());
        PolygonOptions tariffArea = recorder.added(PolygonOptions.class).get(0);
        assertEquals(4, tariffArea.getPoints().size());
        assertEquals(new LatLng(48.22, 11.45), tariffArea.getPoints().get(0));
        // The fill is ARGB: alpha 0x33 over red 0xFF, so a translucent red area.
        assertEquals(0x33FF0000, tariffArea.getFillColor());

        // With a geo-scheme map app installed, navigating to a place with coordinates starts
        // geo:0,0?q=lat,lon, as MapViewNavigationTest covers in full.
        MapViewNavigationTest.install(app, "org.example.map", Intent.ACTION_VIEW, "geo");
        app.activity().findViewById(R.id.toolbarButton).performClick();
        assertEquals("geo:0,0?q=48.159,11.586", shadowOf(app.activity()).getNextStartedActivity().getDataString());
    }

    /** A tour's map: its stops numbered in order, joined by the route line. */
    @Test
    public void tourMapShowsTheStopsInOrder() {
        app.loginToMainMenu();
        app.openTile("tours");
        RecyclerView tours = app.waitForScreen(ToursFragment.class).getView().findViewById(R.id.toursRecyclerView);
        app.waitFor("today's tour", () -> tours.getAdapter() != null && tours.getAdapter().getItemCount() == 1);
        // The RecyclerView is measured and laid out by hand at 1080 by 1920 so its first item view
        // exists; without a layout pass getChildAt(0) would return null.
        tours.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tours.layout(0, 0, 1080, 1920);
        tours.getChildAt(0).findViewById(R.id.tourShowMapTextView).performClick();
        MapViewFragment map = app.waitForScreen(MapViewFragment.class);
        MapRecorder recorder = new MapRecorder();
        map.onMapReady(recorder.map);

        List<MarkerOptions> stops = recorder.added(MarkerOptions.class);
        assertEquals(2, stops.size());
        // Marker titles carry the stop's type, its number in brackets and a trailing space, so the
        // exact strings include that space.
        assertEquals("Beladung (1) ", stops.get(0).getTitle());
        assertEquals("Entladung (2) ", stops.get(1).getTitle());
        // The route polyline must run through exactly the two marker positions, in stop order.
        assertEquals(Arrays.asList(stops.get(0).getPosition(), stops.get(1).getPosition()),
                recorder.added(PolylineOptions.class).get(0).getPoints());
        // The screen's title is the tour's number, 1001.
        assertEquals("1001", map.getTitle(app.activity()));
    }
}

/*
 * Opens order details from the cards of the tour list, which ToursFragmentTest.openTours brings
 * up, and checks their rows. openDetails taps a card and waits until the details RecyclerView
 * holds more than three InfoLineView rows. It then maps each row's title to its value in screen
 * order, so a test reads values by their localised titles. The second test shows that the second
 * order card of the pickup row opens the delivery order.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRule.views;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.stop.InfoLineView;
import app.stop.PkwRowView;
import app.stop.TourOrderView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class TourOrderDetailsFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Two-digit day and month with dots, a four-digit year, a comma and a space, then hours,
     * minutes and seconds.
     */
    private static final String DATE_TIME = "\\d\\d\\.\\d\\d\\.\\d{4}, \\d\\d:\\d\\d:\\d\\d";

    /** Taps the order card and returns the detail rows (title to value) of the screen it opens. */
    private Map<String, String> openDetails(TourOrderView card) {
        card.performClick();
        RecyclerView details = app.waitForScreen(TourOrderDetailsFragment.class).getView().findViewById(R.id.tourDetailsRecyclerView);
        app.waitFor("the order's details", () -> views(details, InfoLineView.class).size() > 3);
        // Once the first rows are there, another 100 ms lets the rest bind. If two rows share a
        // title, the map keeps the later value.
        app.idle(100);
        Map<String, String> rows = new LinkedHashMap<>();
        for (InfoLineView row : views(details, InfoLineView.class)) {
            rows.put(((TextView) row.findViewById(R.id.coTextInfoLineTitleLabel)).getText().toString(),
                    ((TextView) row.findViewById(R.id.coTextInfoLineValueLabel)).getText().toString());
        }
        return rows;
    }

    @Test
    public void pickupCardOpensTheOrderWithItsTimesAndCars() {
        RecyclerView tours = ToursFragmentTest.openTours(app);

        Map<String, String> rows = openDetails(views(tours, TourOrderView.class).get(0));

        assertEquals("T-1001-1", rows.get(app.activity().getString(R.string.order_number)));
        assertTrue(rows.get(app.activity().getString(R.string.expected_arrival)).matches(DATE_TIME));
        assertTrue(rows.get(app.activity().getString(R.string.expected_depature)).matches(DATE_TIME));
        RecyclerView details = app.screen().getView().findViewById(R.id.tourDetailsRecyclerView);
        // The details list holds three items. Scrolling to position 1 gets the car row laid out,
        // which the wait below needs before a PkwRowView can be found.
        assertEquals(3, details.getAdapter().getItemCount());
        details.scrollToPosition(1);
        app.waitFor("the first car", () -> !views(details, PkwRowView.class).isEmpty());
        assertEquals("IN-A 1", ((TextView) views(details, PkwRowView.class).get(0).findViewById(R.id.coPkwKennzeichenLabel)).getText().toString());
    }

    @Test
    public void rightHalfOfThePickupRowOpensItsDelivery() {
        RecyclerView tours = ToursFragmentTest.openTours(app);

        Map<String, String> rows = openDetails(views(tours, TourOrderView.class).get(1));

        assertEquals("T-1001-2", rows.get(app.activity().getString(R.string.order_number)));
    }
}

/*
 * Parses a one-tour JSON through TourControllerParser and checks how TourModel groups its orders
 * into stops for the day set on the controller.
 */
package com.bosch.app.cosa.model;

import static org.junit.Assert.assertEquals;

import com.bosch.app.cosa.controller.TourController;

import app.config2.TourControllerParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TourStopGroupingTest {

    private static String order(String ta, String art, String stop, String day) {
        // Builds one order's JSON. a_id is "a" followed by the ta_id, the stop name serves as both
        // address id and city, and the time is 08:00 at +0200 on the given day.
        return "{\"a_id\":\"a" + ta + "\",\"ta_id\":\"" + ta + "\",\"auftragsart\":\"" + art + "\",\"datum\":\"" + day
                + "T08:00:00+0200\",\"address\":{\"id\":\"" + stop + "\",\"stadt\":\"" + stop + "\"}}";
    }

    /** Runs of orders of one kind at one stop form a stop; a stop met again later is a stop of its own; other days are left out. */
    @Test
    public void consecutiveOrdersOfOneKindAtOneStopFormOneStop() {
        String day = "2024-05-02";
        TourController controller = new TourControllerParser("{\"tours\":[{\"name\":\"7\",\"plainTournummer\":\"7\",\"orders\":["
                + order("1", "Beladung", "H1", day) + "," + order("2", "Beladung", "H1", day) + ","
                + order("3", "Beladung", "H1", "2024-05-03") + "," + order("4", "Entladung", "H2", day) + ","
                + order("5", "Beladung", "H1", day) + "," + order("6", "Entladung", "H1", day) + "]}]}").parse();
        // The day set here decides which orders are grouped; order 3 lies on a different day.
        controller.setDateString(day);

        List<String> stops = new ArrayList<>();
        for (ArrayList<TourOrderModel> stop : ((TourModel) controller.getTours().get(0)).getOrdersGroupedByHaltepunkt()) {
            StringBuilder ids = new StringBuilder();
            for (TourOrderModel o : stop) ids.append(o.getTa_id());
            stops.add(ids.toString());
        }
        // Trace of the grouping. Orders 1 and 2 are loadings at H1 and form "12". Order 3 is on
        // another day and left out. Order 4 is an unloading at H2. Order 5 is at H1 again but
        // comes after 4, so it starts a new stop. Order 6 is at H1 but of a different kind from 5,
        // so it is a stop of its own.
        assertEquals(List.of("12", "4", "5", "6"), stops);
    }
}

/*
 * Tests of dispatching an order from the dispatch map: to this truck directly, to another truck
 * through TruckDispoFragment, and forwarding one's own order from its details. openOnTheMap logs
 * in, opens the schedule, checks that 4713 is its only entry and opens it. The test then calls
 * onMapReady itself with a MapRecorder map, which records what the fragment adds. Each dispatch
 * ends in a dialog that confirm checks and accepts. The test then waits for a list without the
 * order and asks the server for the order: 200 while this truck may still read it, 404 once
 * another truck has it.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.TruckModel;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;
import testsupport.MapRecorder;
import testsupport.OrderSteps;

@RunWith(RobolectricTestRunner.class)
public class OrderMapFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** The dispatching tile lists the orders without a truck; returns their ta_ids once loaded. */
    private ListView schedule() {
        ListView list = app.waitForScreen(OrderListFragment.class).getView().findViewById(R.id.ordersListView);
        // Waits only for an adapter, not for rows, so an empty schedule is returned too.
        app.waitFor("the schedule", () -> list.getAdapter() != null);
        return list;
    }

    /**
     * Collects ta_id of each row in list order. An empty adapter gives an empty list.
     */
    private static List<String> taIds(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((OrderModel) list.getItemAtPosition(i)).getTa_id());
        }
        return ids;
    }

    /** Order 4713 of the schedule opened on the dispatch map, with the trucks drawn on it. */
    private OrderMapFragment openOnTheMap(MapRecorder recorder) {
        app.loginToMainMenu();
        app.openTile("dispatching");
        ListView list = schedule();
        // Exactly one order is open for dispatch in this data, so row 0 is order 4713.
        assertEquals(List.of("4713"), taIds(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        OrderMapFragment map = app.waitForScreen(OrderMapFragment.class);
        // The fragment gets the recorder's map, and every marker it adds is recorded.
        map.onMapReady(recorder.map);
        // Three markers are expected. The test below reads index 0 as the order and index 2 as a
        // truck.
        app.waitFor("the trucks on the map", () -> recorder.added(MarkerOptions.class).size() == 3);
        return map;
    }

    private void confirm(String expectedMessage) {
        // Takes the latest AlertDialog, so confirm must run right after the dialog it checks has
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null text into "null", so a missing message fails the assertion
        // instead of throwing.
        assertEquals(expectedMessage, String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()));
        FormSteps.press(app, dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The map's "self" button: the order goes to this truck and leaves the schedule. */
    @Test
    public void orderScheduledToOwnTruckFromTheMap() {
        MapRecorder recorder = new MapRecorder();
        openOnTheMap(recorder);
        assertEquals("Auftrag", recorder.added(MarkerOptions.class).get(0).getTitle());
        assertEquals("LKW: Abschlepp 2 (Z-102)", recorder.added(MarkerOptions.class).get(2).getTitle());

        // On the map, toolbarButton2 is the "self" button that gives the order to this truck.
        app.activity().findViewById(R.id.toolbarButton2).performClick();
        // The question names the order's display number and this truck.
        confirm(app.context().getString(R.string.schedule_order, "A-2024-4713", "Abschlepp 1"));

        // The screen is fetched fresh on each poll because a new OrderListFragment replaces the
        // map. Null view and adapter are ruled out before ids are read.
        app.waitFor("the schedule again, without the order", () -> app.screen() instanceof OrderListFragment
                && app.screen().getView() != null && ((ListView) app.screen().getView().findViewById(R.id.ordersListView)).getAdapter() != null
                && taIds(app.screen().getView().findViewById(R.id.ordersListView)).isEmpty());
        // 200 because this truck now holds the order and may read it.
        assertEquals(200, OrderSteps.orderAtServer(app, "4713").getStatusCode());
    }

    /** The map's truck list (TruckDispoFragment): trucks under their company; a header row does nothing, a truck row dispatches to it. */
    @Test
    public void orderDispatchedToAnotherTruckFromTheTruckList() {
        openOnTheMap(new MapRecorder());
        // toolbarButton on the map opens the truck list.
        app.activity().findViewById(R.id.toolbarButton).performClick();
        ListView trucks = app.waitForScreen(TruckDispoFragment.class).getView().findViewById(R.id.truckListview);
        // Three rows: row 0 is a company header and row 2 is a truck.
        app.waitFor("the trucks", () -> trucks.getCount() == 3);
        assertEquals("Abschlepp 2", ((TruckModel) trucks.getItemAtPosition(2)).getName());

        // Keeps the latest dialog so the header tap can be shown to open none, by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        trucks.performItemClick(trucks.getAdapter().getView(0, null, trucks), 0, 0);
        app.idle(0);
        // The same instance means the header tap raised no new dialog.
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
        trucks.performItemClick(trucks.getAdapter().getView(2, null, trucks), 2, 2);
        app.idle(0);
        confirm(app.context().getString(R.string.schedule_order, "A-2024-4713", "Abschlepp 2"));

        app.waitFor("the schedule again, without the order", () -> app.screen() instanceof OrderListFragment
                && app.screen().getView() != null && ((ListView) app.screen().getView().findViewById(R.id.ordersListView)).getAdapter() != null
                && taIds(app.screen().getView().findViewById(R.id.ordersListView)).isEmpty());
        // the order is the other truck's now: this truck may no longer read it
        assertEquals(404, OrderSteps.orderAtServer(app, "4713").getStatusCode());
    }

    /** One's own order forwarded from its details (map, then its truck list) to another truck: it leaves this truck's order list. */
    @Test
    public void ownOrderForwardedToAnotherTruckLeavesTheOrderList() {
        app.loginToMainMenu();
        // Opens order 4711's details page, from which the order is forwarded.
        OrderSteps.detailsPage(app, "4711");
        TextView forward = app.activity().findViewById(R.id.toolbarButton2);
        // Waits until toolbarButton2 both shows and carries the fa_mail_forward string. The same
        // toolbar button carries other labels on other screens, such as the "self" button on the
        // map.
        app.waitFor("the forward button", () -> forward.isShown() && app.context().getString(R.string.fa_mail_forward).equals(forward.getText().toString()));
        forward.performClick();
        // A fresh recorder is used only to make the map ready; its records are not checked.
        app.waitForScreen(OrderMapFragment.class).onMapReady(new MapRecorder().map);
        app.activity().findViewById(R.id.toolbarButton).performClick();
        ListView trucks = app.waitForScreen(TruckDispoFragment.class).getView().findViewById(R.id.truckListview);
        app.waitFor("the trucks", () -> trucks.getCount() == 3);
        trucks.performItemClick(trucks.getAdapter().getView(2, null, trucks), 2, 2);
        app.idle(0);
        confirm(app.context().getString(R.string.schedule_order, "A-2024-4711", "Abschlepp 2"));

        ListView orders = app.waitForScreen(OrderListFragment.class).getView().findViewById(R.id.ordersListView);
        // Requires a non-empty list without 4711, so the wait doesn't pass on a list still
        // loading.
        app.waitFor("the order list without the order", () -> orders.getAdapter() != null && !taIds(orders).isEmpty() && !taIds(orders).contains("4711"));
        // 404 because the order now belongs to the other truck.
        assertEquals(404, OrderSteps.orderAtServer(app, "4711").getStatusCode());
    }
}

/*
 * Tests of the order list in two uses: as the dispatch schedule from the "dispatching" tile and as
 * the driver's own orders from the "orders" tile. After login, each test opens a tile and waits
 * for OrderListFragment's list to fill. It then taps rows with performItemClick, passing the
 * adapter's own row view, and checks which screen follows. The second test sets ParameterModel
 * flags in AppSession before the list opens, so the tap is judged by those rules.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.ParameterModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.session.AppSession;
import de.adac.porta.II.R;
import testsupport.AppRule;

/** The order list with its opening rules, and the dispatch schedule. */
@RunWith(RobolectricTestRunner.class)
public class OrderListFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** The dispatching tile lists the orders no truck has, read-only; a tap opens the schedule map of that order. */
    @Test
    public void theScheduleListsTheDispatchableOrdersAndOpensOneOnTheMap() {
        app.loginToMainMenu();
        app.openTile("dispatching");
        OrderListFragment schedule = app.waitForScreen(OrderListFragment.class);
        ListView orders = schedule.getView().findViewById(R.id.ordersListView);
        // Waits for both an adapter and at least one row, since the schedule loads asynchronously.
        app.waitFor("the schedule", () -> orders.getAdapter() != null && orders.getCount() > 0);

        // isSchedule distinguishes schedule mode from the driver's own order list.
        assertTrue(schedule.isSchedule());
        List<String> listed = new ArrayList<>();
        // row keeps the index of order 4713 for the click below.
        int row = -1;
        for (int i = 0; i < orders.getCount(); i++) {
            OrderModel order = (OrderModel) orders.getItemAtPosition(i);
            assertTrue(order.isReadOnly());
            listed.add(order.getTa_id());
            row = "4713".equals(order.getTa_id()) ? i : row;
        }
        // The listing is the failure message, so a failed check shows what was listed. 4711 and
        // 4712 are the logged-in truck's own orders.
        assertTrue(listed.toString(), listed.contains("4713") && !listed.contains("4711") && !listed.contains("4712"));
        orders.performItemClick(orders.getAdapter().getView(row, null, orders), row, row);
        OrderMapFragment map = app.waitForScreen(OrderMapFragment.class);
        // The map title is the schedule string followed by a space and the order's display number.
        assertEquals(app.activity().getString(R.string.order_schedule_of) + " A-2024-4713", map.getTitle(app.activity()));
    }

    /** With a PIN required and only the first order open to the driver: another order is refused, the first opens after the PIN. */
    @Test
    public void onlyTheFirstOrderOpensAndOnlyWithThePin() {
        app.loginToMainMenu();
        ParameterModel parameters = AppSession.getInstance().getParameters();
        // The flags are set after login but before the list opens, so the taps below are judged by
        // them.
        parameters.setOrderDetailsRequiresPin(true);
        parameters.setRestrictToFirstOrder(true);
        app.openTile("orders");
        ListView orders = app.waitForScreen(OrderListFragment.class).getView().findViewById(R.id.ordersListView);
        app.waitFor("the orders", () -> orders.getCount() == 2);

        // Row 1 is not the first order, so the tap must be refused.
        orders.performItemClick(orders.getAdapter().getView(1, null, orders), 1, 1);
        // Runs pending main-looper tasks so the refusal dialog is shown before it is read.
        app.idle(0);
        assertTrue(app.screen() instanceof OrderListFragment);
        TextView refusal = AppRule.dialog().findViewById(android.R.id.message);
        assertEquals(app.activity().getString(R.string.first_order_has_to_be_finished), refusal.getText().toString());
        // Dismissed so the next tap is not left under an open dialog.
        AppRule.dialog().dismiss();

        String first = ((OrderModel) orders.getItemAtPosition(0)).getTa_id();
        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
        ((EditText) app.waitForScreen(PinFragment.class).getView().findViewById(R.id.pinEditText2)).setText("1234");
        // Typing the four digits is enough to move on; no button is pressed.
        app.waitForScreen(OrderDetailsFragment.class);
        // The session's current order is the first row's order.
        assertEquals(first, AppSession.getInstance().getCurrentOrder().getTa_id());
    }
}

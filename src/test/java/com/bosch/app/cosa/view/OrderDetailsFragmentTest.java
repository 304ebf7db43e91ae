/*
 * Robolectric tests that drive the order details screen from login onward, act on its views and
 * check both the rendered rows and what the server holds afterwards. Each test logs in through
 * AppRule and opens an order with openOrder, which goes through FormSteps.openOrder and then finds
 * the OrderDetailsFragmentView child fragment. The tests then click buttons, fill dialogs and use
 * app.waitFor to wait for asynchronous results. Server-side effects are read with
 * OrderSteps.orderAtServer and a condition on the order's JSON. OrderService.refreshSession is
 * called wherever the screen must pick up a change made at the server.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.OrtModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.forms.OrderService;
import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;
import testsupport.OrderSteps;

/** An order's details: its rows, delivery forecast, tariff info, status history, destination by garage list, closing. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** The rows show the order; a delivery forecast date goes to the server and comes back as the ETA row. */
    @Test
    public void detailsShowTheOrderAndADeliveryForecastComesBackAsEta() {
        app.loginToMainMenu();
        // openOrder returns only once the child view fragment exists and has a view, so the
        // findViewById calls below never run against a missing page.
        View page = openOrder("4711");
        assertEquals("Disponiert", text(page, R.id.orderDetailsChangeStatusButton));
        // This row holds two lines, a name and a phone number, joined by a newline.
        assertEquals("Hans Huber\n+49170111222", text(page, R.id.orderDetailsHavaristTextView));
        assertEquals("123456789", text(page, R.id.orderDetailsClubMitgliedsnummer));
        assertEquals("Abschleppen", text(page, R.id.orderDetailsTypTextView));

        // The forecast button opens a date dialog. AppRule.dialog() hands back the dialog now
        // showing.
        page.findViewById(R.id.changeAuslieferprognose).performClick();
        Dialog forecast = AppRule.dialog();
        ((DatePicker) forecast.findViewById(R.id.datePicker)).updateDate(2027, 0, 15);
        // DatePicker months are zero-based, so the month index 0 set above is January. The server
        // then stores the date as year-month-day, as the next check expects.
        forecast.findViewById(R.id.datepickOkButton).performClick();

        // Waits until the order at the server has its auslieferprognose field equal to the picked
        // date.
        OrderSteps.orderAtServer(app, "4711", o -> "2027-01-15".equals(o.optString("auslieferprognose")));
        // Makes the session fetch again so the details page can read the server's value.
        OrderService.getInstance().refreshSession();
        // The ETA has no row of its own. It is appended to the type row after a newline, in
        // day.month.year form followed by a time.
        app.waitFor("the ETA row", () -> text(page, R.id.orderDetailsTypTextView).equals("Abschleppen\nETA: 15.01.2027, 12:00"));
    }

    /** The tariff button lists each tariff of the route once, with its price. */
    @Test
    public void tariffInfoListsTheTariffsOfTheRoute() {
        app.loginToMainMenu();
        View page = openOrder("4711");
        page.findViewById(R.id.odTarifInfoButton).performClick();
        // The dialog can show before it holds the table, so the wait is on the table view itself.
        app.waitFor("the tariff dialog", () -> AppRule.dialog().findViewById(R.id.tarifinfo_table) != null);

        TableLayout table = AppRule.dialog().findViewById(R.id.tarifinfo_table);
        List<String> tariffs = new ArrayList<>();
        // Walks every TextView in the table but counts only those with the tariff-area id. For
        // each one, the price view in the same parent row must end in a euro sign.
        for (TextView name : AppRule.views(table, TextView.class)) {
            if (name.getId() == R.id.tarifinfo_row_tarifgebiet) {
                tariffs.add(name.getText().toString());
                assertTrue(((TextView) ((View) name.getParent()).findViewById(R.id.tarifinfo_row_preis)).getText().toString().endsWith("€"));
            }
        }
        // Sorting makes the check independent of row order. The two-entry result also shows that
        // each tariff appears once.
        Collections.sort(tariffs);
        assertEquals("[Autobahn, Stadtgebiet]", tariffs.toString());
    }

    /** The status history lists the order's status log, newest first, with the statuses' names. */
    @Test
    public void statusHistoryListsTheLoggedStatuses() {
        app.loginToMainMenu();
        // Order 4712 is used because its status log has three entries.
        View page = openOrder("4712");
        // Clicking the first status time opens the history dialog.
        page.findViewById(R.id.firstStatustimeTextview).performClick();

        ListView history = AppRule.dialog().findViewById(R.id.listView2);
        // Item 0 has status id 3 and item 2 has status id 1, which is how newest-first is checked.
        assertEquals(3, history.getCount());
        assertEquals(3, ((AbstractOrderModel.OrderStatusLog) history.getItemAtPosition(0)).getStatusId());
        assertEquals(1, ((AbstractOrderModel.OrderStatusLog) history.getItemAtPosition(2)).getStatusId());
        // Renders row 0 through the adapter and looks for a text that starts with a status name
        // followed by " (". This shows that names are displayed, not ids.
        assertTrue(AppRule.views(history.getAdapter().getView(0, null, history), TextView.class).stream()
                .anyMatch(v -> v.getText().toString().startsWith("Anfahrt (")));
    }

    /** The picker's garage list, nearest first from the truck's position; the garage picked becomes the destination. */
    @Test
    public void aGaragePickedFromTheListBecomesTheDestination() throws JSONException {
        app.loginToMainMenu();
        View page = openOrder("4711");
        // The permission and a simulated GPS fix are set before the picker opens, so the picker
        // can sort garages by distance from that point.
        shadowOf(app.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location garching = new Location(LocationManager.GPS_PROVIDER);
        garching.setLatitude(48.249);
        garching.setLongitude(11.651);
        // Gives the fix the current time.
        garching.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(garching);

        // The destination button opens MapViewFragment. toolbarButton2 there opens the garage list
        // dialog.
        page.findViewById(R.id.odZielortErfassenButton).performClick();
        MapViewFragment map = app.waitForScreen(MapViewFragment.class);
        app.activity().findViewById(R.id.toolbarButton2).performClick();
        // garages() returns null until a dialog with a non-empty list exists, so this wait covers
        // both the dialog and its loaded rows.
        app.waitFor("the garage list", () -> garages() != null);
        ListView garages = garages();
        assertEquals(3, garages.getCount());
        // Row 0 is the nearest garage to the simulated fix.
        assertEquals("Schleißheimer Str. 5", ((OrtModel) garages.getItemAtPosition(0)).getStrasse());
        // Selecting row 0 and then pressing the take-over button makes that garage the
        // destination.
        garages.performItemClick(garages.getAdapter().getView(0, null, garages), 0, 0);
        map.getView().findViewById(R.id.zielortUebernehmenButton).performClick();

        app.waitForScreen(OrderDetailsFragment.class);
        // The destination's street, postcode and city at the server all come from the chosen
        // garage.
        JSONObject order = OrderSteps.orderAtServer(app, "4711", o -> "Schleißheimer Str. 5".equals(o.optString("zielort_strasse")));
        assertEquals("85748", order.getString("zielort_plz"));
        assertEquals("Garching", order.getString("zielort_stadt"));
    }

    /** A door opening shows its billing address in place of the destination; the picker edits it with the names, and it goes to the server. */
    @Test
    public void theBillingAddressOfADoorOpeningIsEditedInThePicker() throws JSONException {
        // truck lkw2, whose door opening it is; its drivers log in by name
        app.launch();
        // Logs in by rescue code and driver name instead of loginToMainMenu, so a different truck
        // is logged in.
        app.waitForScreen(BarcodeRegistrationFragment.class).getView().findViewById(R.id.loginCodeButton).performClick();
        View rescue = app.waitForScreen(RescueCodeLoginFragment.class).getView();
        ((EditText) rescue.findViewById(R.id.rescueEditText)).setText("RESCUE2");
        rescue.findViewById(R.id.loginRescueButton).performClick();
        View driver = app.waitForScreen(DriverLoginFragment.class).getView();
        ((EditText) driver.findViewById(R.id.mandantEditText)).setText("demo");
        ((EditText) driver.findViewById(R.id.benutzerEditText)).setText("mmustermann");
        // The driver form takes two fields and is submitted with validateButton.
        driver.findViewById(R.id.validateButton).performClick();
        app.waitForScreen(MainMenuFragment.class);
        // Waits until the service has loaded order 4715. Opening it earlier would find nothing.
        app.waitFor("the truck's orders", () -> app.service().findOrderById("4715") != null);

        openOrder("4715").findViewById(R.id.odZielortErfassenButton).performClick();
        MapViewFragment map = app.waitForScreen(MapViewFragment.class);
        // The title is the billing-address string, which shows the picker switched to billing mode
        // for this order.
        assertEquals(app.activity().getString(R.string.edit_billing_address), map.getTitle(app.activity()));
        View picker = map.getView();
        // The last-name field is prefilled from the order's billing address.
        assertEquals("Kunz", ((EditText) picker.findViewById(R.id.ezoLastnameEditText)).getText().toString());
        ((EditText) picker.findViewById(R.id.ezoLastnameEditText)).setText("Kunz-Berger");
        ((EditText) picker.findViewById(R.id.ezoStrasseEditText)).setText("Türkenstr. 5");
        picker.findViewById(R.id.zielortUebernehmenButton).performClick();

        app.waitForScreen(OrderDetailsFragment.class);
        // Waits for the order whose tueroeffnung.billing_address.street is the new street, then
        // keeps that nested object.
        JSONObject billing = OrderSteps.orderAtServer(app, "4715", o -> "Türkenstr. 5".equals(
                o.optJSONObject("tueroeffnung").optJSONObject("billing_address").optString("street")))
                .getJSONObject("tueroeffnung").getJSONObject("billing_address");
        assertEquals("Kunz-Berger", billing.getString("last_name"));
        // The first name, left untouched in the picker, keeps its value at the server.
        assertEquals("Karl", billing.getString("first_name"));
    }

    /** An order taken from the truck at the server closes its details after a question; the list goes on without it. */
    @Test
    public void anOrderTakenAwayAtTheServerIsClosedAfterAQuestion() {
        app.loginToMainMenu();
        openOrder("4711");
        // A one-element array lets the lambda store the reply, because a lambda may only capture
        // effectively final locals.
        Object[] reply = new Object[1];
        // Dispatches order 4711 to truck 102 straight through the service, outside the screen.
        // refreshSession then lets this truck's session see the change.
        OrderService.getInstance().dispatchOrder("4711", "102", (response, header) -> reply[0] = response);
        app.waitFor("the dispatch", () -> reply[0] != null);
        OrderService.getInstance().refreshSession();

        // The details screen reacts to its open order being gone by showing an AlertDialog.
        app.waitFor("the question", () -> AppRule.dialog() instanceof AlertDialog);
        AlertDialog question = (AlertDialog) AppRule.dialog();
        // Scans the dialog's TextViews for the cancelled-order text followed by a space and the
        // order's display number.
        assertNotNull(AppRule.views(question.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> v.getText().toString().equals(app.activity().getString(R.string.order_cancelled) + " A-2024-4711"))
                .findFirst().orElse(null));
        // Confirming the question closes the details and shows the order list.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ListView orders = app.waitForScreen(OrderListFragment.class).getView().findViewById(R.id.ordersListView);
        // Of the truck's two orders, only one is left.
        app.waitFor("the list without the order", () -> orders.getCount() == 1);
    }

    /** The question before closing an order, cancelled with Back, is asked again at the next close. */
    @Test
    public void aCancelledQuestionIsAskedAgain() {
        app.loginToMainMenu();
        // Calls FormSteps.openOrder directly because this test needs the fragment itself, not the
        // page view.
        OrderDetailsFragment details = FormSteps.openOrder(app, "4711");
        details.closeOrder(app.activity(), true);
        Dialog first = AppRule.dialog();
        assertTrue(first instanceof AlertDialog);
        // cancel() is what Back does. Unlike a plain dismiss, it also fires the dialog's cancel
        // listener.
        first.cancel();
        // Runs the main looper for 100 ms so the cancel is handled before the second close.
        app.idle(100);

        details.closeOrder(app.activity(), true);
        // A new AlertDialog instance must show, not the cancelled one.
        assertTrue(AppRule.dialog() instanceof AlertDialog && AppRule.dialog() != first);
    }

    /** From the main menu: the orders tile, the order, its details page. */
    private View openOrder(String taId) {
        OrderDetailsFragment details = FormSteps.openOrder(app, taId);
        // page(details) is looked up again on every poll because the child fragment is added
        // asynchronously.
        app.waitFor("the details page", () -> page(details) != null && page(details).getView() != null);
        return page(details).getView();
    }

    /**
     * Returns the first child fragment of type OrderDetailsFragmentView, or null while none has
     * been added.
     */
    private static OrderDetailsFragmentView page(OrderDetailsFragment details) {
        for (Fragment child : details.getChildFragmentManager().getFragments()) {
            if (child instanceof OrderDetailsFragmentView) {
                return (OrderDetailsFragmentView) child;
            }
        }
        return null;
    }

    /**
     * Assumes the id exists on the page and names a TextView. Otherwise the cast or the getText
     * call throws.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first ListView in the showing dialog. It returns null when there is no dialog,
     * no list, or an empty list, so callers can treat non-null as "loaded".
     */
    private static ListView garages() {
        Dialog dialog = AppRule.dialog();
        List<ListView> lists = dialog == null ? Collections.emptyList() : AppRule.views(dialog.getWindow().getDecorView(), ListView.class);
        return lists.isEmpty() || lists.get(0).getCount() == 0 ? null : lists.get(0);
    }
}

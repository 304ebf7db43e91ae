/*
 * Checks the tour list. openTours logs in, waits until the session holds tours, opens the tours
 * tile and waits until the tour's two stops are laid out; TourOrderDetailsFragmentTest reuses it.
 * One test checks today's single tour with its stops and order cards. The other picks tomorrow in
 * the toolbar's date dialog and checks that the day's tour and its loading advice appear. After
 * the advice is acknowledged, picking the same day again shows no new advice.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRule.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.model.CargoDateModel;

import app.session.AppSession;
import app.stop.TourOrderView;
import app.stop.TourStopView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.List;

import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;

@RunWith(RobolectricTestRunner.class)
public class ToursFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Logged in on the seed (truck lkw1), the main menu's tours tile opened: today's tour with its two stops shown. */
    public static RecyclerView openTours(AppRule app) {
        app.loginToMainMenu();
        // The tile is opened only once the tour controller holds tours, so the list is built from
        // loaded data.
        app.waitFor("today's tours", () -> !AppSession.getInstance().getTourController().getTours().isEmpty());
        app.openTile("tours");
        RecyclerView list = app.waitForScreen(ToursFragment.class).getView().findViewById(R.id.toursRecyclerView);
        // Both stop views must exist and the second must have its address text, so both rows are
        // bound. Then 100 ms more lets pending layout run.
        app.waitFor("the stops of the tour", () -> views(list, TourStopView.class).size() == 2
                && views(list, TourStopView.class).get(1).findViewById(R.id.toursHaltepunktTextView) != null);
        app.idle(100);
        return list;
    }

    /** Picks the day in the date dialog of the toolbar's right button. */
    private void pickDate(String day) {
        app.activity().findViewById(R.id.toolbarButton2).performClick();
        ListView dates = AppRule.dialog().findViewById(R.id.tourdateSelectionListView);
        for (int i = 0; i < dates.getCount(); i++) {
            // Each entry's raw date is compared with the day string. Every match is clicked, with
            // no early exit, and no match clicks nothing, which makes the caller's next wait time
            // out.
            if (((CargoDateModel) dates.getItemAtPosition(i)).getRawDate().equals(day)) {
                // The adapter builds a fresh row for the click instead of relying on the dialog's
                // list having laid out its children.
                dates.performItemClick(dates.getAdapter().getView(i, null, dates), i, i);
            }
        }
    }

    @Test
    public void todaysTourShowsItsStopsWithPickupAndDeliveryInOneRow() {
        RecyclerView list = openTours(app);

        // Today has exactly one tour item, whose title shows the tour number 1001.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1001", ((TextView) list.getChildAt(0).findViewById(R.id.toursTitleTextView)).getText().toString());
        List<TourStopView> stops = views(list, TourStopView.class);
        assertEquals("Autohaus Nord, DE, 80807 München, Ingolstädter Str. 100",
                ((TextView) stops.get(0).findViewById(R.id.toursHaltepunktTextView)).getText().toString());
        assertEquals(View.VISIBLE, stops.get(0).findViewById(R.id.tourPickupHaltepunktButton).getVisibility());
        assertEquals(View.VISIBLE, stops.get(1).findViewById(R.id.tourDropoffBatchButton).getVisibility());
        // the pickup row holds the pickup and its delivery, the delivery's row the delivery alone
        assertEquals(3, views(list, TourOrderView.class).size());
    }

    @Test
    public void pickedDateShowsThatDaysTourAndItsHighPriorityLoadingAdviceOnce() {
        openTours(app);
        // Waiting for two tour dates makes sure tomorrow is in the dialog's list before it opens.
        app.waitFor("the tour dates", () -> AppSession.getInstance().getParameters().getTourDates().size() == 2);
        // LocalDate.toString gives the ISO form year-month-day, which is what pickDate compares
        // with getRawDate.
        String tomorrow = LocalDate.now().plusDays(1).toString();

        pickDate(tomorrow);

        RecyclerView list = app.waitForScreen(ToursFragment.class).getView().findViewById(R.id.toursRecyclerView);
        app.waitFor("tomorrow's tour", () -> list.getChildCount() == 1
                && "1002".equals(((TextView) list.getChildAt(0).findViewById(R.id.toursTitleTextView)).getText().toString()));
        app.waitFor("the loading advice", () -> AppRule.dialog() instanceof AlertDialog
                && shadowOf((AlertDialog) AppRule.dialog()).getMessage() != null);
        AlertDialog advice = (AlertDialog) AppRule.dialog();
        assertEquals("Fahrzeug nur mit Radstoppern sichern.", shadowOf(advice).getMessage().toString());
        FormSteps.press(app, advice, DialogInterface.BUTTON_POSITIVE);

        pickDate(tomorrow);
        // A full second lets a second advice dialog appear if the app were to show one.
        app.idle(1000);
        // no advice dialog again: the acknowledged one is the last, and it is closed
        assertSame(advice, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(advice.isShowing());
    }
}

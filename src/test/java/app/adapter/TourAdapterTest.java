/*
 * Robolectric tests of the tour list, each starting from ToursFragmentTest.openTours through the
 * AppRule. One test follows the first card's form button to the form overview and checks its title
 * and its single row. The other binds the first card again and counts the stop and order views.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static testsupport.AppRule.views;

import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.view.FormOverviewFragment;
import com.bosch.app.cosa.view.ToursFragmentTest;

import app.stop.TourOrderView;
import app.stop.TourStopView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class TourAdapterTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void tourFormButtonListsTheStopFormOfItsPartTour() {
        RecyclerView list = ToursFragmentTest.openTours(app);

        // Opens the forms of the first card's tour, which the toolbar then names as tour 1001.
        list.getChildAt(0).findViewById(R.id.tourCreateFormTextView).performClick();

        ListView forms = app.waitForScreen(FormOverviewFragment.class).getView().findViewById(R.id.formListView);
        assertEquals(app.activity().getString(R.string.tour_forms) + ": 1001",
                ((TextView) app.activity().findViewById(R.id.toolbarTitleTextView)).getText().toString());
        // The list gets its adapter after the screen appears, so the test waits for exactly one
        // row before reading it.
        app.waitFor("the tour's forms", () -> forms.getAdapter() != null && forms.getCount() == 1);
        assertEquals("Übergabeprotokoll München -> München", ((ActionRowItem) forms.getItemAtPosition(0)).getSubtitle());
    }

    @Test
    public void reboundCardShowsItsStopsOnce() {
        RecyclerView list = ToursFragmentTest.openTours(app);

        // the list binds a card again when it comes back into view
        ((TourAdapter) list.getAdapter()).onBindViewHolder((TourAdapter.TourViewHolder) list.findViewHolderForAdapterPosition(0), 0);
        app.idle(200);

        assertEquals(2, views(list, TourStopView.class).size());
        assertEquals(3, views(list, TourOrderView.class).size());
    }
}

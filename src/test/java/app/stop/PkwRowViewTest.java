/*
 * Follows a car form from the tours list to the server. The test opens the first tour order's
 * details, clicks the first PkwRowView and checks the toolbar title. It then opens the only form
 * listed, types into the "befund" field and sends it. It expects the uploaded list to show one
 * entry whose subtitle starts with "Fahrzeugcheck".
 */
package app.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRule.views;

import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.view.FormOverviewFragment;
import com.bosch.app.cosa.view.FormViewFragment;
import com.bosch.app.cosa.view.TourOrderDetailsFragment;
import com.bosch.app.cosa.view.ToursFragmentTest;

import app.adapter.ActionRowItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;

@RunWith(RobolectricTestRunner.class)
public class PkwRowViewTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void carFormSentFromTheCarRowIsListedForThatCar() {
        RecyclerView tours = ToursFragmentTest.openTours(app);
        MainActivity main = app.activity();
        views(tours, TourOrderView.class).get(0).performClick();
        // waitForScreen returns the fragment once it is shown, and its RecyclerView holds the
        // order's rows.
        RecyclerView details = app.waitForScreen(TourOrderDetailsFragment.class).getView().findViewById(R.id.tourDetailsRecyclerView);
        // scrolled again while the stop's orders are still arriving
        app.waitFor("the first car", () -> {
            // Scrolling to position 1 brings the car row into the RecyclerView so that its view
            // exists.
            details.scrollToPosition(1);
            return !views(details, PkwRowView.class).isEmpty();
        });

        views(details, PkwRowView.class).get(0).performClick();
        ListView forms = app.waitForScreen(FormOverviewFragment.class).getView().findViewById(R.id.formListView);
        assertEquals(main.getString(R.string.pkw_forms) + " für WAUZZZ8K000000001 - Beladung",
                ((TextView) main.findViewById(R.id.toolbarTitleTextView)).getText().toString());
        // The adapter can still be null until the list is loaded; exactly one form is expected for
        // this car.
        app.waitFor("the car's form", () -> forms.getAdapter() != null && forms.getCount() == 1);
        // Row 0's view is built freshly only so it can be passed to performItemClick.
        forms.performItemClick(forms.getAdapter().getView(0, null, forms), 0, 0);
        FormSteps.type(app.waitForScreen(FormViewFragment.class), "befund", "Kratzer Heckklappe");
        FormSteps.send(app);

        ListView sent = app.waitForScreen(FormOverviewFragment.class).getView().findViewById(R.id.uploadedFormListView);
        // The list of sent forms is filled from the backend, so the test waits until it holds the
        // one entry.
        app.waitFor("the sent car form listed from the stand-in", () -> sent.getAdapter() != null && sent.getCount() == 1);
        String listed = ((ActionRowItem) sent.getItemAtPosition(0)).getSubtitle();
        assertTrue(listed, listed.startsWith("Fahrzeugcheck"));
    }
}

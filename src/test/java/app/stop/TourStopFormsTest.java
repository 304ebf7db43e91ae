/*
 * Drives a tour stop's form flow through the UI. It opens the tours and taps the first stop's
 * pickup-forms button, then opens the one form listed for that stop. The form is filled, signed
 * and sent, and must then show among the sent forms. Going back to the tours, the stop's form
 * counter must read one. Each step waits on its screen or condition through AppRule, because
 * loading and sending run off the main thread.
 */
package app.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRule.views;

import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.view.FormOverviewFragment;
import com.bosch.app.cosa.view.FormViewFragment;
import com.bosch.app.cosa.view.ToursFragment;
import com.bosch.app.cosa.view.ToursFragmentTest;

import app.adapter.ActionRowItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TourStopFormsTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void stopFormSentAtThePickupIsListedAndCountedForTheStop() {
        TourStopView stop = views(ToursFragmentTest.openTours(app), TourStopView.class).get(0);

        stop.findViewById(R.id.haltepunkt_forms_pickup).performClick();
        ListView forms = app.waitForScreen(FormOverviewFragment.class).getView().findViewById(R.id.formListView);
        // The adapter is attached later, so the wait checks it for null before counting; exactly
        // one form is expected for this stop.
        app.waitFor("the stop's form", () -> forms.getAdapter() != null && forms.getCount() == 1);
        assertEquals("Übergabeprotokoll München -> München", ((ActionRowItem) forms.getItemAtPosition(0)).getSubtitle());
        // performItemClick with the adapter's own view for row 0 acts as a tap on that row, which
        // opens the form in FormViewFragment.
        forms.performItemClick(forms.getAdapter().getView(0, null, forms), 0, 0);
        FormViewFragment form = app.waitForScreen(FormViewFragment.class);
        FormSteps.type(form, "empfaenger", "Herr Süd");
        FormSteps.sign(app, form, "unterschrift_empfaenger");
        FormSteps.send(app);

        ListView sent = app.waitForScreen(FormOverviewFragment.class).getView().findViewById(R.id.uploadedFormListView);
        app.waitFor("the sent stop form listed from the stand-in", () -> sent.getAdapter() != null && sent.getCount() == 1);
        String listed = ((ActionRowItem) sent.getItemAtPosition(0)).getSubtitle();
        // Only the start of the subtitle is fixed, up to the opening parenthesis; the rest varies.
        // The message argument prints the real subtitle if the check fails.
        assertTrue(listed, listed.startsWith("Übergabeprotokoll München -> München ("));
        app.activity().onBackPressed();
        RecyclerView tours = app.waitForScreen(ToursFragment.class).getView().findViewById(R.id.toursRecyclerView);
        // The stop views are read again on each poll because the RecyclerView may rebind its rows
        // after the back navigation. The counter is looked up inside the pickup-forms button and
        // must read "1".
        app.waitFor("the stop's form count", () -> {
            List<TourStopView> stops = views(tours, TourStopView.class);
            return !stops.isEmpty() && stops.get(0).findViewById(R.id.contentCounter) != null && "1".equals(((TextView)
                    stops.get(0).findViewById(R.id.haltepunkt_forms_pickup).findViewById(R.id.contentCounter)).getText().toString());
        });
    }
}

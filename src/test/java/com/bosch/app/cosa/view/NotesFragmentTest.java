/*
 * Tests the notes of an order, opened from order 4711's details page: a blank note is refused, and
 * a written one appears in the list and at the server. OrderSteps opens the details page and polls
 * the order as the server holds it.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.OrderSteps;

@RunWith(RobolectricTestRunner.class)
public class NotesFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** The notes of order 4711, opened from its place row: a blank note is not taken, a written one is listed and reaches the stand-in. */
    @Test
    public void noteWrittenOnTheOrderIsListedAndSent() throws JSONException {
        app.loginToMainMenu();
        OrderSteps.detailsPage(app, "4711").getView().findViewById(R.id.showNotizenButton).performClick();
        NotesFragment notes = app.waitForScreen(NotesFragment.class);
        EditText text = notes.getView().findViewById(R.id.messageContentEditText);
        ListView list = notes.getView().findViewById(R.id.messagesListView);

        text.setText("   ");
        notes.getView().findViewById(R.id.messageSendButton).performClick();
        // Whitespace only counts as blank: the text stays in the field and nothing is listed.
        assertEquals("   ", text.getText().toString());
        assertEquals(0, list.getCount());

        text.setText("Kunde telefonisch erreicht");
        notes.getView().findViewById(R.id.messageSendButton).performClick();
        // A taken note clears the field and is listed at once, before the server is checked.
        assertEquals("", text.getText().toString());
        assertEquals(1, list.getCount());

        // The order is polled until it has at least one note; then exactly one is expected, with
        // the logged-in driver's name and id 11 as author.
        JSONArray atServer = OrderSteps.orderAtServer(app, "4711", order -> order.optJSONArray("notizen").length() > 0).getJSONArray("notizen");
        assertEquals(1, atServer.length());
        assertEquals("Kunde telefonisch erreicht", atServer.getJSONObject(0).getString("notiz"));
        assertEquals("Max Mustermann", atServer.getJSONObject(0).getString("ersteller"));
        assertEquals("11", atServer.getJSONObject(0).getString("ersteller_id"));
    }
}

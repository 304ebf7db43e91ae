/*
 * Robolectric tests drive the app from login to the file overview screen and check three things:
 * files are listed, they are stored under the app's files directory, and they are handed to a
 * viewer app through an ACTION_VIEW intent. Both tests log in and wait for screens through
 * AppRule. The first reaches the list from the main menu's files tile; the second reaches it from
 * an order's second document button. The viewer intent is read from the activity's shadow, which
 * hands out started activities in order, so intents started earlier must be drained or skipped
 * first.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bosch.app.cosa.view.orderdetails.DokumenteView;

import app.adapter.ActionRowItem;
import testsupport.AppRule;
import testsupport.FormSteps;
import widget.DocumentButton;

@RunWith(RobolectricTestRunner.class)
public class FileOverviewFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void tenantsFilesAreListedFetchedAndOpenedInAViewerApp() throws IOException {
        app.loginToMainMenu();
        File notes = new File(app.context().getFilesDir(), "files/Hinweise.txt");
        // The tenant's files are downloaded as part of login, so the test waits until the notes
        // file exists before opening the tile; earlier, the list or the file's content could still
        // be incomplete.
        app.waitFor("the files fetched at login", notes::exists);

        app.openTile("files");
        ListView files = (ListView) app.waitForScreen(FileOverviewFragment.class).getView();
        List<String> names = new ArrayList<>();
        int row = -1;
        // Each row's subtitle is the file name; the loop keeps the position of "Hinweise.txt" for
        // the click, because the row order is not fixed by this test.
        for (int i = 0; i < files.getCount(); i++) {
            names.add(((ActionRowItem) files.getItemAtPosition(i)).getSubtitle());
            row = "Hinweise.txt".equals(names.get(i)) ? i : row;
        }
        files.performItemClick(files.getAdapter().getView(row, null, files), row, row);

        // Sorting makes the comparison independent of the order in which the adapter lists the
        // files.
        Collections.sort(names);
        assertEquals("[Hinweise.txt, Preisliste.pdf]", names.toString());
        assertEquals("Bitte Warnweste tragen.\nBei Unfällen Polizei verständigen.", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));
        // The row click above starts the viewer, so the next started activity is its intent.
        Intent view = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The viewer gets a content URI whose path mirrors the file's place under the files
        // directory, not a plain file path.
        assertEquals(Uri.parse("content://de.adac.porta.II.provider/files/files/Hinweise.txt"), view.getData());
    }

    @Test
    public void ordersAttachmentIsFetchedWhenTappedAndOpenedInAViewerApp() throws IOException {
        app.loginToMainMenu();
        OrderDetailsFragment details = FormSteps.openOrder(app, "4711");
        // Once the order's documents are shown there are two buttons, and the second one opens the
        // order's attachments.
        app.waitFor("the attachments button", () -> buttons(details).size() == 2);
        buttons(details).get(1).performClick();
        ListView files = (ListView) app.waitForScreen(FileOverviewFragment.class).getView();
        // The list must hold the one attachment and accept clicks before the row is tapped.
        app.waitFor("the order's attachments", () -> files.getCount() == 1 && files.isClickable());
        assertEquals("Auftragsbestaetigung.pdf", ((ActionRowItem) files.getItemAtPosition(0)).getSubtitle());

        // Every activity started so far is taken from the shadow's queue, so any intent read after
        // the tap comes from the tap.
        while (shadowOf(app.activity()).getNextStartedActivity() != null) {
            // the main menu's location permission request is not this test's
        }
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        // the main menu asked for the location permission on the way: that request is passed over
        Intent[] started = new Intent[1];
        // A lambda can only capture effectively final locals, so each polled intent is kept in a
        // one-element array; polling goes on past intents that are not ACTION_VIEW.
        app.waitFor("the viewer app", () -> (started[0] = shadowOf(app.activity()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(started[0].getAction()));
        Intent view = started[0];
        assertEquals("application/pdf", view.getType());
        // The attachment is fetched into files/attachments under the URI's last path segment;
        // ISO-8859-1 maps every byte to one char, so the PDF's plain text can be searched.
        File pdf = new File(app.context().getFilesDir(), "files/attachments/" + view.getData().getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("Fahrzeug: VW Golf M-XY 1234"));
    }

    /**
     * Collects up to two distinct DocumentButtons inside the order's DokumenteView, each pass
     * skipping buttons already found. Before the DokumenteView exists, the list comes back empty,
     * which lets waitFor keep polling on its size.
     */
    private static List<DocumentButton> buttons(OrderDetailsFragment details) {
        List<DocumentButton> buttons = new ArrayList<>();
        DokumenteView documents = FormSteps.find(details.getView(), DokumenteView.class, v -> true);
        for (int i = 0; documents != null && i < 2; i++) {
            DocumentButton button = FormSteps.find(documents, DocumentButton.class, v -> !buttons.contains(v));
            if (button != null) {
                buttons.add(button);
            }
        }
        return buttons;
    }
}

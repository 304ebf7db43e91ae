/*
 * Robolectric tests fill, draw on, photograph, sign, check and send seeded forms through the form
 * screen. They assert on the form's document model, the files it writes and what the backend
 * receives. Every test begins with open, which logs in, stores the activity and the form fragment
 * in fields and returns the model; type and press act on that stored form, so open must come
 * first. Dialogs are reached through Robolectric's latest-dialog shadows, so each step answers the
 * dialog it just opened before the next one appears. The helper network swaps the shadowed
 * connectivity state to exercise the upload queue.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.FormSteps.element;
import static testsupport.FormSteps.find;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.elements.GalleryElementModel;
import com.bosch.app.cosa.model.forms.elements.MultipliableGroupElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;
import com.bosch.app.cosa.model.forms.elements.SignatureElementModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.session.AppSession;
import app.stop.ImageOverlayView;
import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;
import viewer.DocumentViewerFragment;

/**
 * The seed's "Schadensbericht" (every kind of field, a sketch, photos, a signature behind a
 * "complete" checkbox), opened from the main menu's documents, filled and sent as a driver does.
 * A tall screen shows all its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class FormViewFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Both fields are set by open, or directly by a test that opens its form another way; the
     * helpers read them, so they hold nothing useful until a form is open.
     */
    private MainActivity main;
    private FormViewFragment form;

    /**
     * The returned model is the one behind the shown views, so view actions taken later show up in
     * it.
     */
    private FormDocumentModel open(String title) {
        app.loginToMainMenu();
        main = app.activity();
        form = FormSteps.openDocument(app, title);
        return FormSteps.document(form);
    }

    private void type(String identifier, String text) {
        FormSteps.type(form, identifier, text);
    }

    private void press(android.app.Dialog dialog, int button) {
        FormSteps.press(app, dialog, button);
    }

    @Test
    public void fillsEveryKindOfField() {
        FormDocumentModel doc = open("Schadensbericht");

        assertEquals("Fahrer: Max Mustermann, Demo Abschleppdienst", ((TextView) element(form, "lbl_fahrer")).getText().toString());
        // The plate field is filled by its edit button and a scan, not by typing.
        element(form, "kennzeichen").findViewById(R.id.editButton).performClick();
        FormSteps.scan(app, "B-AB 99");
        type("km", "120000");
        // The option is picked by its shown text "defekt", and the dialog the click opens is
        // confirmed on the next line.
        find(element(form, "zustand"), TextView.class, v -> "defekt".equals(((TextView) v).getText().toString())).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Spinner position 2 ends up as the value "fahrer" in the assertion below.
        find(element(form, "unterzeichner"), Spinner.class, v -> true).setSelection(2);
        // DatePickerDialog months count from zero, so updateDate(2024, 4, 17) gives the result
        // 2024-05-17.
        element(form, "datum").performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 4, 17);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        element(form, "uhrzeit").performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(17, 30);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        element(form, "qr").performClick();
        FormSteps.scan(app, "QR-4711");
        element(form, "schaeden").findViewById(R.id.createSectionBtn).performClick();
        element(form, "datenschutz").performClick();
        // The app is left idle so the work queued by the last clicks reaches the model before it
        // is read.
        app.idle(100);

        // opt returns null instead of throwing when "value" is absent, so an unfilled element
        // shows as "null" in the joined string rather than stopping the test.
        assertEquals("kennzeichen=B-AB 99, km=120000, zustand=defekt, unterzeichner=fahrer, datum=2024-05-17, uhrzeit=17:30, qr=QR-4711",
                Stream.of("kennzeichen", "km", "zustand", "unterzeichner", "datum", "uhrzeit", "qr")
                        .map(id -> id + "=" + doc.getFormElement(id).getResultJSON().opt("value")).collect(Collectors.joining(", ")));
        assertNotNull("scan time", doc.getFormElement("qr").getLastUpdated());
        // One tap on createSectionBtn adds one section, whose views appear under the identifier
        // schaden0.
        assertEquals(1, ((MultipliableGroupElementModel) doc.getFormElement("schaeden")).getCreatedSections().size());
        assertNotNull(element(form, "schaden0"));
        // Tapping the privacy element starts a view of the backend's privacy page.
        assertEquals(Uri.parse(app.backend().baseUrl() + "/privacy"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void languagePickedInTheToolbarTranslatesTheForm() {
        app.loginToMainMenu();
        main = app.activity();
        ListView forms = FormSteps.orderForms(app, "4711");
        forms.performItemClick(forms.getAdapter().getView(0, null, forms), 0, 0);
        form = app.waitForScreen(FormViewFragment.class);
        Spinner languages = main.findViewById(R.id.toolbarLanguageSpinner);
        // Picks the entry labelled "DE / EN"; if no entry matches, the selection stays as it was
        // and the assertions below fail.
        for (int i = 0; i < languages.getCount(); i++) {
            if ("DE / EN".equals(languages.getItemAtPosition(i))) {
                languages.setSelection(i);
            }
        }
        // Idling lets the spinner's selection reach the form before its labels and the toolbar
        // title are read.
        app.idle(0);

        assertEquals("Kilometerstand / Mileage", ((TextView) element(form, "lbl_km")).getText().toString());
        assertEquals("Abschleppprotokoll / Towing report", ((TextView) main.findViewById(R.id.toolbarTitleTextView)).getText().toString());
    }

    @Test
    public void signatureIsDrawnOnItsOwnScreenAndKeptAsTheFieldsImage() {
        FormDocumentModel doc = open("Schadensbericht");

        // sign draws on a separate screen, and the form is shown again afterwards as a new
        // fragment; the field takes the returned one so later lookups find the live views.
        form = FormSteps.sign(app, form, "unterschrift");

        SignatureElementModel signature = (SignatureElementModel) doc.getFormElement("unterschrift");
        assertTrue(signature.isComplete());
        assertTrue(new File(signature.getResultFile()).length() > 0);
        assertNotNull("the form is shown again", element(form, "kennzeichen"));
    }

    @Test
    public void sketchIsDrawnOnThePictogramAndKeptAsItsResult() {
        FormDocumentModel doc = open("Schadensbericht");

        FormSteps.sketch(app, form, "skizze");

        PictogramElementModel sketch = (PictogramElementModel) doc.getFormElement("skizze");
        assertNotNull(sketch.getHash());
        assertTrue(new File(sketch.getResultFile()).length() > 0);
        assertFalse(sketch.getDrawingModel().getDrawnPaths().isEmpty());
    }

    @Test
    public void photoTakenWithTheCameraIsShownAndGoneFromDiskWhenDeleted() throws IOException {
        GalleryElementModel photos = (GalleryElementModel) open("Schadensbericht").getFormElement("fotos");

        FormSteps.photo(app, form, "fotos");
        assertEquals(1, photos.getBitmaps().size());
        File stored = photos.getBitmaps().get(0);
        // A long click on the thumbnail asks whether to delete it; confirming removes the photo
        // from the model and deletes its file.
        find(element(form, "fotos"), ImageOverlayView.class, v -> true).performLongClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, photos.getBitmaps().size());
        assertFalse(stored.exists());
    }

    @Test
    public void photoTappedOpensFullScreenAndItsDeleteButtonRemovesIt() throws IOException {
        GalleryElementModel photos = (GalleryElementModel) open("Schadensbericht").getFormElement("fotos");
        FormSteps.photo(app, form, "fotos");
        File stored = photos.getBitmaps().get(0);

        find(element(form, "fotos"), ImageOverlayView.class, v -> true).performClick();
        // The tap starts the full-screen activity for a result. The test builds that activity from
        // the same intent, presses its delete button, and passes its result back to the main
        // activity itself, since Robolectric does not deliver results between activities.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        FullscreenFotoActivity full = Robolectric.buildActivity(FullscreenFotoActivity.class, request).setup().get();
        assertNotNull(((ImageView) full.findViewById(R.id.fullscreenImageView)).getDrawable());
        full.findViewById(R.id.fullscreenDeleteButton).performClick();
        shadowOf(main).receiveResult(request, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());

        assertEquals(0, photos.getBitmaps().size());
        assertFalse(stored.exists());
    }

    @Test
    public void signedFormWithSketchAndPhotoArrivesAndItsPreviewComesBack() throws IOException {
        open("Schadensbericht");
        type("kennzeichen", "M-XY 1234");
        type("km", "120000");
        FormSteps.sketch(app, form, "skizze");
        FormSteps.photo(app, form, "fotos");
        element(form, "vollstaendig").performClick();
        form = FormSteps.sign(app, form, "unterschrift");

        // toolbarButton2 opens a PDF preview of the filled form; going back returns to the form
        // before sending.
        main.findViewById(R.id.toolbarButton2).performClick();
        String preview = text(app.waitForScreen(DocumentViewerFragment.class));
        main.onBackPressed();
        app.waitForScreen(FormViewFragment.class);
        FormSteps.send(app);
        app.waitFor("the upload's end", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(main.getString(R.string.form_uploaded_successfully), ShadowToast.getTextOfLatestToast());
        // Three images are uploaded: the sketch, the photo and the signature.
        assertEquals(3, app.backend().received("images").size());
        ListView uploaded = app.waitForScreen(FormOverviewFragment.class).getView().findViewById(R.id.uploadedFormListView);
        app.waitFor("the sent form in the list", () -> uploaded.getAdapter() != null && uploaded.getCount() == 1);
        uploaded.performItemClick(uploaded.getAdapter().getView(0, null, uploaded), 0, 0);
        String sent = text(app.waitForScreen(DocumentViewerFragment.class));
        // Each line has to appear both in the preview and in the PDF of the sent form opened from
        // the uploaded list; images show as "[Bild]" in both.
        for (String line : new String[] {"kennzeichen: M-XY 1234", "km: 120000", "skizze: [Bild]", "fotos: [Bild]", "unterschrift: [Bild]"}) {
            assertTrue(line, preview.contains(line) && sent.contains(line));
        }
    }

    @Test
    public void uploadHeldBackWithoutNetworkGoesOutWhenTheNetworkReturns() {
        open("Tagesbericht");
        type("vorkommnisse", "Reifenpanne A9");
        // With the shadowed network down, sending queues the request instead of uploading it, so
        // no toast appears yet.
        network(NetworkInfo.State.DISCONNECTED);

        FormSteps.send(app);
        app.idle(500);
        assertTrue("held back in the queue", AppSession.getInstance().getPendingRequestCount() > 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        network(NetworkInfo.State.CONNECTED);
        // The connectivity broadcast tells the app the network is back, and the queued upload then
        // goes out.
        app.context().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));

        app.waitFor("the upload's end", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.form_uploaded_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void docMasterCheckboxWaitsForTheRequiredFieldsOfTheOtherGroups() {
        open("Schadensbericht");
        CheckBox done = (CheckBox) element(form, "vollstaendig");

        // While required fields in other groups are empty, the click on the master checkbox is
        // undone, an alert gives the reason, and the signature stays disabled.
        done.performClick();
        assertFalse(done.isChecked());
        assertEquals(main.getString(R.string.checkmaster_alerttext), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(element(form, "unterschrift").isEnabled());

        type("kennzeichen", "M-XY 1234");
        type("km", "120000");
        done.performClick();
        // Idling lets the checkbox's change enable the signature element before it is checked.
        app.idle(0);
        assertTrue(done.isChecked());
        assertTrue(element(form, "unterschrift").isEnabled());
    }

    @Test
    public void sendNamesTheVerificationsFirstAndRefusesAnIncompleteForm() {
        open("Schadensbericht");
        // 1000000 is over the limit named in the verification message. The verification dialog
        // comes first, and confirming it still leaves the form refused for missing required
        // fields.
        type("km", "1000000");

        main.findViewById(R.id.toolbarButton).performClick();
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(check).getMessage().toString().contains("* Kilometerstand über 999999"));
        press(check, DialogInterface.BUTTON_POSITIVE);

        assertEquals(main.getString(R.string.input_required_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen() instanceof FormViewFragment);
    }

    /**
     * Builds a WiFi NetworkInfo whose detailed state has the same name as the given state and
     * makes it the active network; valueOf works for CONNECTED and DISCONNECTED, which both enums
     * define.
     */
    private void network(NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) app.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** The PDF shown, as the stand-in wrote it (its text stays readable in the file). */
    private static String text(DocumentViewerFragment viewer) throws IOException {
        // ISO-8859-1 maps each byte to one char, so reading the PDF never fails on invalid byte
        // sequences and its text can be searched.
        return new String(Files.readAllBytes(new File(viewer.getArguments().getString("file")).toPath()), StandardCharsets.ISO_8859_1);
    }
}

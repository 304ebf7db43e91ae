package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;
import com.bosch.app.cosa.view.FormOverviewFragment;
import com.bosch.app.cosa.view.FormViewFragment;
import com.bosch.app.cosa.view.OrderDetailsFragment;
import com.bosch.app.cosa.view.OrderListFragment;
import com.bosch.app.cosa.view.ScannerActivity;
import com.bosch.app.cosa.view.SignatureFragment;
import com.bosch.app.cosa.view.forms.PictogramActivity;
import com.bosch.app.cosa.view.forms.elements.FormElementStateListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.adapter.ActionRowItem;
import app.dialog.DamageDrawView;
import app.dialog.SignatureView;
import de.adac.porta.II.R;
import widget.DocumentButton;

/**
 * What a driver does on a form (FormViewFragment), for the job tests: find a field's view by its
 * identifier, type, scan, sign, draw the damage sketch, take a photo, answer dialogs, send. The
 * camera and the scanner are not here: their intents are answered as the system would (the
 * camera's picture is written where the FileProvider URI of the capture intent points).
 */
public final class FormSteps {

    private FormSteps() {
    }

    /** From the main menu: the documents tile, then the generic form with this title. */
    public static FormViewFragment openDocument(AppRule app, String title) {
        app.openTile("documents");
        ListView forms = app.waitForScreen(FormOverviewFragment.class).getView().findViewById(R.id.formListView);
        for (int i = 0; i < forms.getCount(); i++) {
            if (title.equals(((ActionRowItem) forms.getItemAtPosition(i)).getSubtitle())) {
                forms.performItemClick(forms.getAdapter().getView(i, null, forms), i, i);
            }
        }
        return app.waitForScreen(FormViewFragment.class);
    }

    /**
     * From the main menu: the orders tile, the order with this ta_id, its forms button; returns the
     * list of the order's forms (page 1 of the order's details).
     */
    public static ListView orderForms(AppRule app, String taId) {
        openOrder(app, taId);
        return formsOfShownOrder(app);
    }

    /** From the main menu: the orders tile, then the order with this ta_id; returns its details. */
    public static OrderDetailsFragment openOrder(AppRule app, String taId) {
        app.openTile("orders");
        ListView orders = app.waitForScreen(OrderListFragment.class).getView().findViewById(R.id.ordersListView);
        app.waitFor("orders listed", () -> orders.getCount() > 0);
        for (int i = 0; i < orders.getCount(); i++) {
            if (taId.equals(((OrderModel) orders.getItemAtPosition(i)).getTa_id())) {
                orders.performItemClick(orders.getAdapter().getView(i, null, orders), i, i);
            }
        }
        return app.waitForScreen(OrderDetailsFragment.class);
    }

    /** On the order details shown: its forms button, unless Back returned to its forms; returns the list of the order's forms. */
    public static ListView formsOfShownOrder(AppRule app) {
        OrderDetailsFragment details = app.waitForScreen(OrderDetailsFragment.class);
        app.waitFor("the forms button", () -> find(details.getView(), DocumentButton.class, View::isShown) != null
                || find(details.getView(), ListView.class, v -> v.getId() == R.id.formListView && v.isShown()) != null);
        if (find(details.getView(), DocumentButton.class, View::isShown) != null) {
            find(details.getView(), DocumentButton.class, View::isShown).performClick();
        }
        app.waitFor("the order's forms", () -> find(details.getView(), ListView.class,
                v -> v.getId() == R.id.formListView && v.isShown() && ((ListView) v).getCount() > 0) != null);
        return find(details.getView(), ListView.class, v -> v.getId() == R.id.formListView && v.isShown());
    }

    /** The view of the form element with this identifier (on any page the pager holds). */
    public static View element(FormViewFragment form, String identifier) {
        View found = find(form.getView(), View.class, v -> v instanceof FormElementStateListener
                && ((FormElementStateListener) v).getAssociatedElementModel() != null
                && identifier.equals(((FormElementStateListener) v).getAssociatedElementModel().getIdentifier()));
        assertNotNull("no view of the field " + identifier, found);
        return found;
    }

    public static FormElementModel model(FormViewFragment form, String identifier) {
        return ((FormElementStateListener) element(form, identifier)).getAssociatedElementModel();
    }

    /** The document the form shows (the copy being filled, not the loaded template). */
    public static FormDocumentModel document(FormViewFragment form) {
        return ((FormElementStateListener) find(form.getView(), View.class, v -> v instanceof FormElementStateListener
                && ((FormElementStateListener) v).getAssociatedElementModel() != null))
                .getAssociatedElementModel().getFormDocumentModel();
    }

    /** Types into a text or number field. */
    public static void type(FormViewFragment form, String identifier, String text) {
        ((EditText) element(form, identifier).findViewById(R.id.editText)).setText(text);
    }

    /** Answers the scanner the app has just started: the stand-in reads the code and returns it. */
    public static void scan(AppRule app, String code) {
        MainActivity main = app.activity();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, request).setup().get();
        ((EditText) scanner.findViewById(R.id.scannerCodeEditText)).setText(code);
        scanner.findViewById(R.id.scannerOkButton).performClick();
        shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Taps the signature field, signs with one stroke, OK; returns the form shown again. */
    public static FormViewFragment sign(AppRule app, FormViewFragment form, String identifier) {
        ((ViewGroup) element(form, identifier)).getChildAt(0).performClick();
        SignatureFragment pad = app.waitForScreen(SignatureFragment.class);
        stroke(find(pad.getView(), SignatureView.class, v -> true));
        pad.getView().findViewById(R.id.sigOKButton).performClick();
        return app.waitForScreen(FormViewFragment.class);
    }

    /** Taps the pictogram once its background is there, draws one line, OK. */
    public static void sketch(AppRule app, FormViewFragment form, String identifier) {
        MainActivity main = app.activity();
        PictogramElementModel sketch = (PictogramElementModel) model(form, identifier);
        app.waitFor("the pictogram's background", sketch::hasBitmap);
        element(form, identifier).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        PictogramActivity painter = Robolectric.buildActivity(PictogramActivity.class, request).setup().get();
        stroke(find(painter.getWindow().getDecorView(), DamageDrawView.class, v -> true));
        painter.findViewById(R.id.pictoOKButton).performClick();
        shadowOf(main).receiveResult(request, shadowOf(painter).getResultCode(), shadowOf(painter).getResultIntent());
    }

    /** Taps the gallery's camera button (camera permission granted) and takes a small red picture. */
    public static void photo(AppRule app, FormViewFragment form, String identifier) throws IOException {
        photo(app, element(form, identifier));
    }

    /** The same on a gallery view (a form's or the order's photos). */
    public static void photo(AppRule app, View gallery) throws IOException {
        MainActivity main = app.activity();
        shadowOf(app.context()).grantPermissions(Manifest.permission.CAMERA);
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // an earlier request of the app (location permission) is not the camera
        }
        find(gallery, Button.class, v -> true).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The send button in the toolbar; a confirm or verification dialog is answered with yes. */
    public static void send(AppRule app) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        app.activity().findViewById(R.id.toolbarButton).performClick();
        app.idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != before && dialog.isShowing()) {
            press(app, dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** A dialog button (framework or AppCompat dialog); its listener runs from the main looper. */
    public static void press(AppRule app, Dialog dialog, int button) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(button)).performClick();
        app.idle(0);
    }

    /** One stroke of a finger across a drawing view. */
    public static void stroke(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 140, 90, 0));
    }

    /** The first view under root (breadth first) of the type that passes the test, or null. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<View> test) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (type.isInstance(v) && test.test(v)) {
                return type.cast(v);
            }
            if (v instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
                    views.add(((ViewGroup) v).getChildAt(c));
                }
            }
        }
        return null;
    }
}

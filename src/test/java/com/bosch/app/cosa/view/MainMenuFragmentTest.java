/*
 * Tests the main menu screen: its feature tiles with titles and count badges, reloading on a swipe
 * pull, the table of tiles, the control message dialog asked after login, and the location
 * permission chain. badge and title read a tile's views through AppRule.tile. sketch reaches the
 * parsed pictogram model of the schadensbericht document through the FormController singleton.
 * dialog searches Robolectric's shown dialogs by text.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.forms.FormController;
import app.forms.OrderService;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;
import app.session.AppSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;

@RunWith(RobolectricTestRunner.class)
public class MainMenuFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    private String badge(String feature) {
        TextView badge = app.tile(feature).findViewById(R.id.mainMenuButtonBadge);
        // A hidden badge reads as "", so a feature with nothing to count compares equal to the
        // empty string rather than to whatever text the view still holds.
        return badge.isShown() ? badge.getText().toString() : "";
    }

    private String title(String feature) {
        return ((TextView) app.tile(feature).findViewById(R.id.mainMenuButtonTitle)).getText().toString();
    }

    /**
     * Tiles of the parameters' features with the counts of orders, tours and unread messages; a pull reloads them.
     * Drawn natively, the second pull reads the form pictogram from the cache and the network still works after it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheFeaturesWithTheirCountsAndReloadsOnPull() {
        MainMenuFragment menu = app.loginToMainMenu();
        // All three badges are polled together, since the counts arrive after the menu is shown;
        // orders 2, tours 1 and messages 1 come from the backend's data.
        app.waitFor("the badges", () -> badge("orders").equals("2") && badge("tours").equals("1") && badge("messages").equals("1"));
        assertEquals(menu.getString(R.string.main_orders), title("orders"));
        assertEquals(menu.getString(R.string.main_dispo), title("dispatching"));

        java.util.concurrent.atomic.AtomicBoolean dispatched = new java.util.concurrent.atomic.AtomicBoolean();
        // Dispatching order 4713 to 101 at the server is what the orders badge later counts,
        // raising it from 2 to 3 after the pull.
        OrderService.getInstance().dispatchOrder("4713", "101", (reply, header) -> dispatched.set(true));
        app.waitFor("the dispatch answered", dispatched::get);
        // The current model object is kept so the later waits can tell a re-parsed form, a new
        // object, from this one by identity.
        PictogramElementModel downloaded = sketch();
        app.waitFor("the pictogram downloaded and cached", downloaded::hasBitmap);
        SwipeRefreshLayout layout = menu.getView().findViewById(R.id.mainMenuSwipeRefreshLayout);
        app.pull(layout);
        app.waitFor("the dispatched order counted", () -> badge("orders").equals("3"));
        // Identity is compared, not equality: a different model object means the forms were parsed
        // again, and that new object must already hold a bitmap.
        app.waitFor("the forms parsed again, the pictogram from the cache", () -> sketch() != downloaded && sketch().hasBitmap());

        // The app is idled with 5100 before the second pull; fromCache is taken after that so the
        // next wait again detects a re-parse by identity.
        app.idle(5100);
        PictogramElementModel fromCache = sketch();
        app.pull(layout);
        app.waitFor("the forms of the second pull", () -> sketch() != fromCache);
        // After the second pull the pictogram is checked through the opened document's own
        // element, the model the form screen actually shows.
        FormViewFragment form = FormSteps.openDocument(app, "Schadensbericht");
        assertTrue(((PictogramElementModel) FormSteps.model(form, "skizze")).hasBitmap());
    }

    private static PictogramElementModel sketch() {
        // The chain casts without a check, so a missing form or document throws and a wrong
        // element type throws ClassCastException; either fails the calling test.
        return (PictogramElementModel) FormController.getInstance().getForm().getFormDocument("schadensbericht").getFormElement("skizze");
    }

    /** The twelve features fill six rows of two in portrait: the full last row gets no empty cells. */
    @Test
    public void aFullLastRowGetsNoEmptyCells() {
        MainMenuFragment menu = app.loginToMainMenu();
        TableLayout table = menu.getView().findViewById(R.id.mainMenuTableLayout);
        // Twelve tiles at two per row give 12 / 2 = 6 rows with no remainder, so the last row,
        // index 5, holds exactly the 2 tile cells and no padding cells.
        assertEquals(6, table.getChildCount());
        assertEquals(2, ((TableRow) table.getChildAt(5)).getChildCount());
    }

    /** The control message of the parameters is asked once; the value typed goes to the server. */
    @Test
    public void controlMessageValueIsSent() {
        app.loginToMainMenu();
        // The control message dialog is found by its text, Kilometerstand, among all shown
        // dialogs, because other dialogs can be up after login.
        androidx.appcompat.app.AlertDialog dialog = dialog("Kilometerstand");
        AppRule.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("123456");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The backend records what it received per endpoint; the wait ends at the first control
        // message, and the check looks for the typed value in that entry's string form.
        app.waitFor("the control message at the server", () -> !app.backend().received("controlmessages").isEmpty());
        assertTrue(String.valueOf(app.backend().received("controlmessages").get(0)).contains("123456"));
    }

    /** The showing dialog that has a view with this text. */
    private static androidx.appcompat.app.AlertDialog dialog(String text) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            for (TextView view : AppRule.views(dialog.getWindow().getDecorView(), TextView.class)) {
                // isShowing is checked because Robolectric's getShownDialogs also lists dialogs
                // that were shown and later dismissed.
                if (dialog.isShowing() && text.equals(view.getText().toString())) {
                    return (androidx.appcompat.app.AlertDialog) dialog;
                }
            }
        }
        // Throwing instead of returning null makes a missing dialog fail right here, with the
        // searched text in the message.
        throw new AssertionError("no dialog with " + text);
    }

    /** Fine location granted: the background location is asked for next, under its own request code. */
    @Test
    public void grantedLocationLeadsToTheBackgroundLocationRequest() {
        app.loginToMainMenu();
        ShadowActivity activity = shadowOf(app.activity());
        // The login itself asks for fine location; the shadow activity records that request
        // without answering it, so the test answers it by hand.
        ShadowActivity.PermissionsRequest fine = activity.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, fine.requestedPermissions);

        shadowOf(app.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted on the shadow context before the callback is called, so any
        // permission check the app makes in the callback agrees with the result array.
        app.activity().onRequestPermissionsResult(fine.requestCode, fine.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        app.idle(0);
        // The request_permission dialog is dismissed with its negative button, after which the
        // background location request is expected.
        dialog(app.activity().getString(R.string.request_permission)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle(0);

        ShadowActivity.PermissionsRequest second = activity.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, second.requestedPermissions);
        // The request code is compared to a literal, so changing the constant in the app needs
        // this number changed too.
        assertEquals(47110816, second.requestCode);
    }
}

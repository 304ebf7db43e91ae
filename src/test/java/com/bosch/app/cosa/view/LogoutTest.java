/*
 * Drives the app's logout flows end to end under Robolectric through the AppRule harness. It
 * covers three paths: a driver-only logout from the main menu's tile, a complete logout from that
 * tile or from the settings, and a PIN-guarded complete logout for a truck logged in by rescue
 * code. logoutFromTheMenu brings each menu test to the open logout question. assertSessionEnded is
 * the shared end check: the barcode registration screen is shown, the session is null and the
 * mandant secret reads "-".
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.SecureStorage;
import de.adac.porta.II.R;
import testsupport.AppRule;

/** Driver logout and complete logout, from the main menu and from the settings. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Truck lkw1 and driver Max Mustermann logged in, the main menu's logout tile tapped. */
    private void logoutFromTheMenu() {
        app.loginToMainMenu();
        app.openTile("logout");
        // The ProgressDialog exclusion matters because ProgressDialog extends AlertDialog, so a
        // progress spinner still up after the tile tap would otherwise pass as the logout
        // question.
        app.waitFor("logout question", () -> AppRule.dialog() instanceof AlertDialog && !(AppRule.dialog() instanceof ProgressDialog));
    }

    private void assertSessionEnded() {
        app.waitForScreen(BarcodeRegistrationFragment.class);
        assertNull(app.service().getSession());
        // Reading with the default "" means an absent key fails this check; only a stored "-"
        // passes.
        assertEquals("-", SecureStorage.readSecret(app.context(), "login_edittext_mandant", ""));
    }

    @Test
    public void driverLogoutReturnsToDriverSelection() {
        logoutFromTheMenu();

        ((AlertDialog) AppRule.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The negative button is the driver-only logout: the driver is cleared but the session
        // survives, and the driver list is shown again.
        app.waitForScreen(DriverListFragment.class);
        assertNull(app.service().getDriver());
        assertNotNull(app.service().getSession());
        // The post to the drivers endpoint is polled for rather than checked at once; its recorded
        // body must carry status=logged_out.
        app.waitFor("the driver's logout posted", () -> app.backend().received("drivers").toString().contains("status=logged_out"));
    }

    @Test
    public void completeLogoutEndsTheSession() {
        logoutFromTheMenu();

        ((AlertDialog) AppRule.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertSessionEnded();
    }

    @Test
    public void logoutInTheSettingsEndsTheSession() {
        app.loginToMainMenu();

        // Item 1 of the activity's options menu opens the settings; the PIN test and
        // ObdInputFragmentTest use the same index.
        shadowOf(app.activity()).clickMenuItem(1);
        SettingsFragment settings = app.waitForScreen(SettingsFragment.class);
        SettingsFragmentTest.find(settings.getPreferenceScreen(), app.context().getString(R.string.logout)).performClick();

        assertSessionEnded();
    }

    /** Truck lkw2 has a complete-logout PIN (4711): an empty or wrong PIN is refused, the right one logs out. */
    @Test
    public void completeLogoutTakesOnlyTheTrucksPin() {
        // launch instead of loginToMainMenu, because this truck is reached by the rescue code
        // login, so the settings are opened from the driver login screen with no driver logged in.
        app.launch();
        app.waitForScreen(BarcodeRegistrationFragment.class).getView().findViewById(R.id.loginCodeButton).performClick();
        View rescue = app.waitForScreen(RescueCodeLoginFragment.class).getView();
        ((EditText) rescue.findViewById(R.id.rescueEditText)).setText("RESCUE2");
        rescue.findViewById(R.id.loginRescueButton).performClick();
        app.waitForScreen(DriverLoginFragment.class);
        shadowOf(app.activity()).clickMenuItem(1);
        SettingsFragmentTest.find(app.waitForScreen(SettingsFragment.class).getPreferenceScreen(), app.context().getString(R.string.logout)).performClick();
        // This wait checks for the androidx AlertDialog, a different class from the platform
        // AlertDialog the menu path shows.
        app.waitFor("PIN question", () -> AppRule.dialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) AppRule.dialog();
        EditText pin = AppRule.views(dialog.getWindow().getDecorView(), EditText.class).get(0);

        // The first click comes with the field still empty and the second with 1111; both must
        // leave the dialog showing and the session in place, and only 4711 ends it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pin.setText("1111");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(app.service().getSession());

        pin.setText("4711");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSessionEnded();
    }
}

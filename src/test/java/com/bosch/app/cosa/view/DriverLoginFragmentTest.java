/*
 * Logs a driver in by tenant and user name after reaching DriverLoginFragment through the
 * rescue-code login with RESCUE2. open stores the login screen's root view, type and login fill
 * its fields and press the validate button, and waitForToast polls until the latest toast matches
 * a string resource. The tests cover a normal login and a forced password change. They also cover
 * refusals for an expired password, an unknown user and another tenant, and the button's enabling
 * rules together with a too-short new password.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.adac.porta.II.R;
import testsupport.AppRule;

/** Driver login by user name: truck lkw2 (rescue code RESCUE2) has it in its parameters. */
@RunWith(RobolectricTestRunner.class)
public class DriverLoginFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    private View screen;

    /**
     * Must run before type or button, since both read the screen field it sets.
     */
    private void open() {
        app.launch();
        app.waitForScreen(BarcodeRegistrationFragment.class).getView().findViewById(R.id.loginCodeButton).performClick();
        View rescue = app.waitForScreen(RescueCodeLoginFragment.class).getView();
        ((EditText) rescue.findViewById(R.id.rescueEditText)).setText("RESCUE2");
        rescue.findViewById(R.id.loginRescueButton).performClick();
        screen = app.waitForScreen(DriverLoginFragment.class).getView();
    }

    private void type(int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * The same button sends the login and, once the new-password fields show, the password reset.
     */
    private Button button() {
        return screen.findViewById(R.id.validateButton);
    }

    private void login(String tenant, String user) {
        type(R.id.mandantEditText, tenant);
        type(R.id.benutzerEditText, user);
        button().performClick();
    }

    private void waitForToast(int text) {
        String expected = app.context().getString(text);
        app.waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void driverLogsInWithTenantAndUser() {
        open();

        login("demo", "mmustermann");

        app.waitForScreen(MainMenuFragment.class);
        // User ids 11 and 13 are the ones the test backend gives mmustermann and nfahrer.
        assertEquals("11", app.service().getDriver().getUser_id());
        assertTrue(app.service().isLoggedIn());
    }

    @Test
    public void driverWhoMustChangeThePasswordSetsANewOne() {
        open();
        login("demo", "nfahrer");
        // nfahrer has to set a new password first: the login brings up the new-password fields and
        // the button text switches to reset.
        app.waitFor("new password fields", () -> screen.findViewById(R.id.newPasswordLinearLayout).getVisibility() == View.VISIBLE);
        assertEquals(app.context().getString(R.string.reset_password), button().getText().toString());

        type(R.id.passwortEditText, "neu123");
        type(R.id.passwortRepeatEditText, "neu123");
        // The second click on the same button sends the new password and completes the login.
        button().performClick();

        app.waitForScreen(MainMenuFragment.class);
        assertEquals("13", app.service().getDriver().getUser_id());
    }

    @Test
    public void expiredPasswordUnknownUserAndOtherTenantAreRefused() {
        open();

        login("demo", "emusterfrau");
        waitForToast(R.string.password_not_valid_anymore);
        login("demo", "niemand");
        waitForToast(R.string.invalid_credentials);
        // The third refusal shows the same text as the second; resetting keeps the wait below from
        // passing on the old toast.
        ShadowToast.reset();
        login("fremd", "mmustermann");
        waitForToast(R.string.invalid_credentials);

        // All three refusals leave the driver on the login screen and logged out.
        assertTrue(app.screen() instanceof DriverLoginFragment);
        assertFalse(app.service().isLoggedIn());
    }

    @Test
    public void emptyFieldsAndABadNewPasswordAreRefused() {
        open();
        type(R.id.mandantEditText, "demo");
        // With only the tenant filled the button stays disabled, and it enables once the user is
        // set too.
        assertFalse(button().isEnabled());
        type(R.id.benutzerEditText, "nfahrer");
        assertTrue(button().isEnabled());
        button().performClick();
        app.waitFor("new password fields", () -> screen.findViewById(R.id.newPasswordLinearLayout).getVisibility() == View.VISIBLE);

        type(R.id.passwortEditText, "neu123");
        type(R.id.passwortRepeatEditText, "neu124");
        // Repeats that differ keep the button disabled.
        assertFalse(button().isEnabled());
        type(R.id.passwortEditText, "ab");
        type(R.id.passwortRepeatEditText, "ab");
        // "ab" matches its repeat, so the click goes through and the length check answers with the
        // too-short toast instead of logging in.
        button().performClick();

        assertEquals(app.context().getString(R.string.password_to_short), ShadowToast.getTextOfLatestToast());
        assertFalse(app.service().isLoggedIn());
    }
}

/*
 * Tests of PIN entry in two forms: PinFragment after picking a driver from DriverListFragment at
 * first login, and PinFragment2 when a still-logged-in driver relaunches the app. choose logs the
 * truck in by rescue code, taps the first driver and types a PIN. comeBack logs in, closes and
 * relaunches the activity, then submits a PIN with the login button. A wrong PIN disables the
 * entry and starts a lockout in AppSession, read through getSecondsUntilLogin. The lockout test
 * adds further failures by passing registerFailedLogin's result to onPinFailed.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.session.AppSession;
import de.adac.porta.II.R;
import testsupport.AppRule;

/** Driver selection and the four-digit PIN (PinFragment, which DriverListFragment shows). */
@RunWith(RobolectricTestRunner.class)
public class PinFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Logs the truck in by rescue code, taps the first driver (Max Mustermann, PIN 1234) and types pin. */
    private PinFragment choose(String pin) {
        app.launch();
        app.waitForScreen(BarcodeRegistrationFragment.class).getView().findViewById(R.id.loginCodeButton).performClick();
        View rescue = app.waitForScreen(RescueCodeLoginFragment.class).getView();
        ((EditText) rescue.findViewById(R.id.rescueEditText)).setText("RESCUE1");
        rescue.findViewById(R.id.loginRescueButton).performClick();
        ListView drivers = app.waitForScreen(DriverListFragment.class).getView().findViewById(R.id.listView);
        // The driver list loads asynchronously; three drivers are expected.
        app.waitFor("drivers", () -> drivers.getCount() == 3);
        drivers.performItemClick(drivers.getAdapter().getView(0, null, drivers), 0, 0);
        PinFragment screen = app.waitForScreen(PinFragment.class);
        ((EditText) screen.getView().findViewById(R.id.pinEditText2)).setText(pin);
        // Typing the PIN is all it takes; PinFragment checks it without a button press.
        return screen;
    }

    @Test
    public void driverWithRightPinReachesTheMainMenu() {
        choose("1234");

        app.waitForScreen(MainMenuFragment.class);
        // User id "11" is the first driver's.
        assertEquals("11", app.service().getDriver().getUser_id());
        assertTrue(app.service().isLoggedIn());
    }

    @Test
    public void wrongPinIsRefusedAndLocksTheEntry() {
        PinFragment screen = choose("4321");
        // Gives the PIN check 100 ms to run before the screen is read.
        app.idle(100);

        // assertSame shows the same PinFragment instance is still shown and no navigation
        // happened.
        assertSame(screen, app.screen());
        assertFalse(app.service().isLoggedIn());
        assertFalse(screen.getView().findViewById(R.id.pinEditText2).isEnabled());
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.pinDonut).getVisibility());
        // A 600-second lockout with a tolerance of 2 for time passing between set and read.
        assertEquals(600, AppSession.getInstance().getSecondsUntilLogin(), 2);
    }

    /** Each failure doubles the lockout; the last allowed failure (pinMaxRetries 3) resets the limits and closes the app. */
    @Test
    public void lockoutDoublesUntilTheLastTryClosesTheApp() {
        PinFragment screen = choose("4321");
        app.idle(100);
        int first = AppSession.getInstance().getSecondsUntilLogin();

        // The second failure doubles the lockout, for example from 600 to 1200 seconds.
        screen.onPinFailed(AppSession.getInstance().registerFailedLogin());
        assertEquals(2 * first, AppSession.getInstance().getSecondsUntilLogin(), 2);
        assertFalse(app.activity().isFinishing());

        // The third failure in total (the wrong PIN, then two registered ones) reaches
        // pinMaxRetries 3, so the activity finishes and the lockout drops to zero.
        screen.onPinFailed(AppSession.getInstance().registerFailedLogin());
        assertTrue(app.activity().isFinishing());
        assertEquals(0, AppSession.getInstance().getSecondsUntilLogin());
    }

    /** The driver is still logged in when the app comes back: PinFragment2 asks for the PIN. */
    private View comeBack(String pin) {
        app.loginToMainMenu();
        // Closing and relaunching the activity keeps the driver logged in, which is why
        // PinFragment2 appears instead of the login screens.
        app.closeActivity();
        app.launch();
        View screen = app.waitForScreen(PinFragment2.class).getView();
        ((EditText) screen.findViewById(R.id.pinEditText)).setText(pin);
        // Unlike PinFragment, PinFragment2 checks the PIN only when the login button is pressed.
        screen.findViewById(R.id.loginButton).performClick();
        return screen;
    }

    @Test
    public void returningDriverUnlocksWithTheSingleFieldPin() {
        comeBack("1234");

        app.waitForScreen(MainMenuFragment.class);
    }

    @Test
    public void wrongPinLocksTheSingleFieldPin() {
        View screen = comeBack("1111");
        // Gives the check 300 ms to run before the screen's state is read.
        app.idle(300);

        assertTrue(app.screen() instanceof PinFragment2);
        assertFalse(screen.findViewById(R.id.loginButton).isEnabled());
        assertFalse(screen.findViewById(R.id.pinEditText).isEnabled());
        // The lockout is 600 seconds here too, with a tolerance of 2.
        assertEquals(600, AppSession.getInstance().getSecondsUntilLogin(), 2);
    }
}

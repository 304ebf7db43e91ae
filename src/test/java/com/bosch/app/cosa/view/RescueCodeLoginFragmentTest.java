/*
 * Drives the rescue-code login through the app's own screens. openRescueScreen launches
 * MainActivity, taps the registration screen's code button and returns the rescue screen's view,
 * which each test then fills in. A valid code leads on to the driver list with a truck session. A
 * code that is too short keeps the button disabled, and an unknown code is refused with a toast
 * while the screen stays and no session exists.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class RescueCodeLoginFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    private View openRescueScreen() {
        app.launch();
        app.waitForScreen(BarcodeRegistrationFragment.class).getView().findViewById(R.id.loginCodeButton).performClick();
        return app.waitForScreen(RescueCodeLoginFragment.class).getView();
    }

    @Test
    public void rescueCodeRegistersTheTruckAndOpensDriverSelection() {
        View screen = openRescueScreen();

        ((EditText) screen.findViewById(R.id.rescueEditText)).setText("rescue1");
        screen.findViewById(R.id.loginRescueButton).performClick();

        app.waitForScreen(DriverListFragment.class);
        assertEquals("lkw1", app.service().getSession().getUser());
    }

    @Test
    public void shortOrUnknownCodeIsRefused() {
        View screen = openRescueScreen();
        EditText code = screen.findViewById(R.id.rescueEditText);

        // A code this short leaves the login button disabled, so nothing can be sent; the
        // eight-letter code below enables it.
        code.setText("R1 ");
        assertFalse(screen.findViewById(R.id.loginRescueButton).isEnabled());

        code.setText("NORESCUE");
        assertTrue(screen.findViewById(R.id.loginRescueButton).isEnabled());
        screen.findViewById(R.id.loginRescueButton).performClick();
        app.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.context().getString(R.string.error_fetching_rescue_code), ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen() instanceof RescueCodeLoginFragment);
        // The refusal leaves the service without any session.
        assertNull(app.service().getSession());
    }
}

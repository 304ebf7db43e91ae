/*
 * Checks the two forced logouts a push can carry, each sent from the main menu with "notify" set
 * to "false". forceUserLogout returns to driver selection, clearing the driver but keeping the
 * session. forceLkwLogout ends the session and returns to device registration.
 */
package com.bosch.app.cosa.daos.remote.gcm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bosch.app.cosa.view.BarcodeRegistrationFragment;
import com.bosch.app.cosa.view.DriverListFragment;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRule;

/** The logouts a push forces: GCMListener hands them to BackgroundService. */
@RunWith(RobolectricTestRunner.class)
public class GCMListenerLogoutTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void forcedUserLogoutReturnsToDriverSelection() {
        app.loginToMainMenu();

        app.push(Map.of("forceUserLogout", "true", "notify", "false"));

        app.waitForScreen(DriverListFragment.class);
        assertNull(app.service().getDriver());
        // The session still being there is what sets a user logout apart from the truck logout in
        // the next test.
        assertNotNull(app.service().getSession());
    }

    @Test
    public void forcedTruckLogoutEndsTheSession() {
        app.loginToMainMenu();

        app.push(Map.of("forceLkwLogout", "true", "notify", "false"));

        app.waitForScreen(BarcodeRegistrationFragment.class);
        assertNull(app.service().getSession());
    }
}

/*
 * Robolectric tests of the tenant login screen: login points CONFIG_URL at the backend's tenant
 * configuration, launches the app and submits tenant, user and password. After a correct login,
 * the tests wait for the driver list and the session's data to load and check the password kept in
 * SecureStorage. They also restart the process to log in again from the kept credentials, and
 * check that a wrong password leaves no session. The last test calls AppSession.authenticate
 * directly once logged in.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.forms.FormController;
import app.forms.GarageRepository;
import app.session.AppSession;
import app.util.SecureStorage;
import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Starts the app on a configuration without registration and logs in on its login screen. */
    private void login(String tenant, String user, String password) {
        // commit writes the preference synchronously, so the launch that follows already reads the
        // new URL.
        app.prefs().edit().putString("CONFIG_URL", app.backend().tenantConfigUrl()).commit();
        app.launch();
        View screen = app.waitForScreen(LoginFragment.class).getView();
        ((EditText) screen.findViewById(R.id.mandantEditText)).setText(tenant);
        ((EditText) screen.findViewById(R.id.benutzerEditText)).setText(user);
        ((EditText) screen.findViewById(R.id.passwortEditText)).setText(password);
        screen.findViewById(R.id.validateButton).performClick();
    }

    @Test
    public void tenantLoginKeepsTheCredentialsAndLoadsTheSession() {
        login("demo", "lkw1", "demo");

        ListView drivers = app.waitForScreen(DriverListFragment.class).getView().findViewById(R.id.listView);
        AppSession session = AppSession.getInstance();
        // The pieces load asynchronously, so one condition polls them together; the counts (three
        // drivers, two orders, two diag codes, two garages, two files) are what the backend serves
        // for this tenant.
        app.waitFor("drivers, statuses, orders, forms, messages, codes, garages, files and logo", () -> drivers.getCount() == 3
                && session.getStatusChangeDialog() != null && session.getOrders().length == 2 && FormController.getInstance().getForm() != null
                && !session.getMessageStore().getMessages().isEmpty() && session.getDiagCodes() != null && session.getDiagCodes().size() == 2
                && GarageRepository.getInstance().getGarages().size() == 2 && session.getAttachmentManager().getFiles().size() == 2
                && app.activity().getLogoBitmap() != null);
        // The password is kept in SecureStorage under "login_edittext_pw"; the empty default makes
        // a missing entry fail the comparison.
        assertEquals("demo", SecureStorage.readSecret(app.context(), "login_edittext_pw", ""));
    }

    /** The kept credentials log the truck in again at each start. */
    @Test
    public void keptCredentialsLogInAgainAtEachStart() {
        login("demo", "lkw1", "demo");
        app.waitForScreen(DriverListFragment.class);

        // Two restarts show that the kept credentials log in again each time, not only right after
        // the first login.
        for (int start = 0; start < 2; start++) {
            app.restartProcess();
            app.launch();
            app.waitForScreen(DriverListFragment.class);
            // The service being ready shows that the session was rebuilt from the kept
            // credentials.
            app.waitFor("session", () -> app.service().isReady());
        }
        assertEquals("demo", SecureStorage.readSecret(app.context(), "login_edittext_pw", ""));
    }

    @Test
    public void wrongPasswordIsRefused() {
        login("demo", "lkw1", "wrong");

        app.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.context().getString(R.string.invalid_credentials), ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen() instanceof LoginFragment);
        // A refused login leaves the service without a session.
        assertNull(app.service().getSession());
    }

    /** The local re-login (AppSession.authenticate) takes the typed password, the session keeps its hash. */
    @Test
    public void localReloginTakesOnlyTheSessionsCredentials() {
        login("demo", "lkw1", "demo");
        app.waitForScreen(DriverListFragment.class);

        // authenticate accepts only the tenant, user and password of the logged-in session; a
        // wrong password or another user is refused.
        assertTrue(AppSession.getInstance().authenticate("demo", "lkw1", "demo"));
        assertFalse(AppSession.getInstance().authenticate("demo", "lkw1", "wrong"));
        assertFalse(AppSession.getInstance().authenticate("demo", "lkw2", "demo"));
    }
}

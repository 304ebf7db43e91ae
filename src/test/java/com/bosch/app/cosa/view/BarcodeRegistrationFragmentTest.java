/*
 * Registers a truck by scanning a code. scan clicks the registration button, takes the for-result
 * request MainActivity started, builds ScannerActivity from that intent, types the code, presses
 * OK and hands the scanner's result back to MainActivity. The tests use registration codes issued
 * by the test backend for lkw1 and lkw2. They check the session's user, that the registration
 * survives a process restart, and that a code with an altered token is refused.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.bosch.app.cosa.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class BarcodeRegistrationFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Scans the code in the scanner stand-in and hands its result back as the system does. */
    private void scan(MainActivity main, String code) {
        app.waitForScreen(BarcodeRegistrationFragment.class).getView().findViewById(R.id.registerFahrzeugButton).performClick();
        // The next started-for-result intent is the scanner request, and it is reused both to
        // launch the scanner and as the request the result answers.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, request).setup().get();
        ((EditText) scanner.findViewById(R.id.scannerCodeEditText)).setText(code);
        scanner.findViewById(R.id.scannerOkButton).performClick();
        // Robolectric does not pass results between activities by itself, so the scanner's result
        // code and intent are delivered to MainActivity here.
        shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void scannedCodeRegistersTheTruckAndOpensDriverSelection() {
        MainActivity main = app.launch();

        scan(main, app.backend().registrationCode("lkw1"));

        DriverListFragment drivers = app.waitForScreen(DriverListFragment.class);
        // The list fills asynchronously, and 3 is the driver count the backend gives lkw1.
        app.waitFor("drivers listed", () -> ((ListView) drivers.getView().findViewById(R.id.listView)).getCount() == 3);
        assertEquals("lkw1", app.service().getSession().getUser());
    }

    @Test
    public void registrationLogsInAgainAtTheNextStart() {
        scan(app.launch(), app.backend().registrationCode("lkw2"));
        app.waitForScreen(DriverLoginFragment.class);

        // After the restart and relaunch the session must still name lkw2, which shows the
        // registration was kept.
        app.restartProcess();
        app.launch();

        app.waitForScreen(DriverLoginFragment.class);
        app.waitFor("session", () -> app.service().isReady());
        assertEquals("lkw2", app.service().getSession().getUser());
    }

    @Test
    public void forgedCodeIsRefused() {
        MainActivity main = app.launch();

        // Replaces the first hex digit after "token":" with x, so the code keeps its shape but its
        // token no longer matches.
        scan(main, app.backend().registrationCode("lkw1").replaceAll("\"token\":\"[0-9a-f]", "\"token\":\"x"));

        // Idling lets the refusal be processed before the toast and the absent session are
        // checked.
        app.idle(300);
        assertEquals(main.getString(R.string.qr_unknown), ShadowToast.getTextOfLatestToast());
        assertNull(app.service().getSession());
    }
}

/*
 * Tests of calling from an order's details. The toolbar phone button opens a chooser of numbers,
 * and a tap on a row starts a call intent that Robolectric's shadow activity records. call(row)
 * clears earlier intents, taps the button, picks the row and returns the next started intent. The
 * first test grants CALL_PHONE and telephony, then checks both intents and the single call-log
 * post. The second test leaves CALL_PHONE ungranted, denies the request by hand and expects
 * ACTION_DIAL.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.adac.porta.II.R;
import testsupport.AppRule;
import testsupport.FormSteps;
import testsupport.OrderSteps;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallHelperTest {

    @Rule
    public final AppRule app = new AppRule();

    /** On order 4711's details: the phone button, then row i of the number chooser (dispatch's number first, then the order's). */
    private Intent call(int row) {
        // Clears earlier intents so getNextStartedActivity returns this call's intent, not an
        // older one.
        shadowOf(app.activity()).clearNextStartedActivities();
        app.activity().findViewById(R.id.toolbarButton).performClick();
        app.idle(0);
        // The predicate accepts any view, so this is the dialog's first ListView.
        ListView numbers = FormSteps.find(AppRule.dialog().getWindow().getDecorView(), ListView.class, v -> true);
        numbers.performItemClick(numbers.getAdapter().getView(row, null, numbers), row, row);
        app.idle(0);
        // Null when the tap started no activity, as in the refused-permission case.
        return shadowOf(app.activity()).getNextStartedActivity();
    }

    /** Both numbers are called; only the order's own number is logged at the order. */
    @Test
    public void callToTheOrdersNumberIsLoggedAtTheOrder() {
        shadowOf(app.context()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Declares the telephony feature so the device counts as able to place calls.
        shadowOf(app.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        app.loginToMainMenu();
        OrderSteps.detailsPage(app, "4711");
        app.waitFor("the phone button", () -> app.activity().findViewById(R.id.toolbarButton).isShown());

        Intent dispatch = call(0);
        assertEquals(Intent.ACTION_CALL, dispatch.getAction());
        assertEquals("tel:+49891234560", dispatch.getDataString());
        assertEquals("tel:+49170111222", call(1).getDataString());

        // Waits for a post under the order's calllog path.
        app.waitFor("the call log at the stand-in", () -> !app.backend().received("calllog/4711").isEmpty());
        List<Object> logs = app.backend().received("calllog/4711");
        // Exactly one entry, so the call to the dispatch number in row 0 was not logged.
        assertEquals(1, logs.size());
        // Each post's "body" map carries phone, name and timestamp.
        Map<?, ?> log = (Map<?, ?>) ((Map<?, ?>) logs.get(0)).get("body");
        assertEquals("+49170111222", log.get("phone"));
        assertEquals("Hans Huber", log.get("name"));
        assertTrue(log.containsKey("timestamp"));
    }

    /** Without the call permission: asked for, refused, the dialer opens with the number instead. */
    @Test
    public void refusedCallPermissionOpensTheDialer() {
        // the main menu asks for no location permission meanwhile (Android answers a second request at once with nothing)
        shadowOf(app.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.loginToMainMenu();
        OrderSteps.detailsPage(app, "4711");
        app.waitFor("the phone button", () -> app.activity().findViewById(R.id.toolbarButton).isShown());

        // Without the permission, the tap produces a permission request instead of a call.
        call(1);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records but never answers permission requests, so the test delivers a denial
        // itself under the recorded request code.
        app.activity().onRequestPermissionsResult(shadowOf(app.activity()).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_DENIED});

        // The denial makes the app start the dialer with the same number.
        Intent dialer = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:+49170111222", dialer.getDataString());
    }
}

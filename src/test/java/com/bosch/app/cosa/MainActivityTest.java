package com.bosch.app.cosa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bosch.app.cosa.view.BarcodeRegistrationFragment;
import com.bosch.app.cosa.view.LoadingFragment;
import com.bosch.app.cosa.view.RescueCodeLoginFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.adac.porta.II.R;
import testsupport.AppRule;

/** The start: launcher intent, configuration from the stand-in, the first screen and its back stack. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final AppRule app = new AppRule();

    /** Fresh install: the configuration has a registration URL, so device registration comes first. */
    @Test
    public void freshInstallShowsDeviceRegistrationAndBackNeverReturnsToLoading() {
        app.launch();
        BarcodeRegistrationFragment registration = app.waitForScreen(BarcodeRegistrationFragment.class);
        assertEquals(View.VISIBLE, registration.getView().findViewById(R.id.loginCodeButton).getVisibility());

        registration.getView().findViewById(R.id.loginCodeButton).performClick();
        app.waitForScreen(RescueCodeLoginFragment.class);
        app.activity().onBackPressed();
        assertSame(registration, app.waitForScreen(BarcodeRegistrationFragment.class));
        app.activity().onBackPressed();
        app.idle(0);
        assertSame(registration, app.screen());
    }

    /** No configuration to be had: the loading screen shows the error; retry loads it once it is there. */
    @Test
    public void loadingScreenOffersRetryUntilTheConfigurationLoads() {
        app.prefs().edit().putString("CONFIG_URL", app.backend().baseUrl() + "/unavailable").commit();
        app.launch();
        View loading = app.waitForScreen(LoadingFragment.class).getView();
        Button retry = loading.findViewById(R.id.loadingRetryButton);
        app.waitFor("the error", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(app.context().getString(R.string.server_not_available),
                ((TextView) loading.findViewById(R.id.loadInfoTextView)).getText().toString());

        app.prefs().edit().putString("CONFIG_URL", app.backend().configUrl()).commit();
        retry.performClick();
        app.waitForScreen(BarcodeRegistrationFragment.class);
    }
}

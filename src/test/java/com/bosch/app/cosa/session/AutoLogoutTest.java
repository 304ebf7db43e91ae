package com.bosch.app.cosa.session;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bosch.app.cosa.view.AlarmFragment;
import com.bosch.app.cosa.view.DriverListFragment;

import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.DateUtils;
import testsupport.AppRule;

/** The driver is logged out after the parameters' autoLogoutAfter (900 s on the seed). */
@RunWith(RobolectricTestRunner.class)
public class AutoLogoutTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void theDriverIsLoggedOutAfterTheConfiguredTime() {
        app.loginToMainMenu();

        // the rule's waits let the clock run on with real time, so the bounds leave a few seconds
        passSeconds(890);
        assertNotNull(app.service().getDriver());
        passSeconds(20);

        app.waitForScreen(DriverListFragment.class);
        assertNull(app.service().getDriver());
        assertTrue(app.service().isReady());
    }

    /** An alarm screen open when the time is up holds the logout back until 180 s pass without one. */
    @Test
    public void anOpenAlarmPostponesTheLogout() {
        app.loginToMainMenu();
        passSeconds(850);
        app.push(Map.of("type", "alarm", "notify", "false", "alarmTaId", "4711",
                "alarmDeadline", DateUtils.formatIsoDateTimeMillis(System.currentTimeMillis() + 600_000)));
        app.waitForScreen(AlarmFragment.class);

        passSeconds(60);
        assertNotNull(app.service().getDriver());
        passSeconds(160);
        assertNotNull(app.service().getDriver());
        passSeconds(20);

        app.waitForScreen(DriverListFragment.class);
        assertNull(app.service().getDriver());
    }

    private static void passSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}

/*
 * Checks that BackgroundService's loadConfigAsync returns a configuration whose parameter URL
 * points at the test backend. The check runs once while the backend is up and again after it is
 * stopped, so the second result has to come from what the first load kept.
 */
package app.forms;

import static org.junit.Assert.assertEquals;

import com.bosch.app.cosa.model.ConfigModel;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
    @Rule public final AppRule app = new AppRule();

    /** BackgroundService loads the configuration from CONFIG_URL, and from the cached copy once the server is gone. */
    @Test
    public void loadsFromTheConfigUrlAndFallsBackToTheCachedConfigurationWhenTheServerIsDown() {
        String parameters = app.backend().baseUrl() + "/api/parameters";
        assertEquals(parameters, load().getParmeterUrl());
        app.backend().stop();
        assertEquals(parameters, load().getParmeterUrl());
    }

    /**
     * Starts an asynchronous load whose callback stores the result in an AtomicReference, then
     * polls with waitFor until that reference is set; AtomicReference is used because the callback
     * may run on another thread.
     */
    private ConfigModel load() {
        AtomicReference<ConfigModel> loaded = new AtomicReference<>();
        app.service().loadConfigAsync(loaded::set);
        app.waitFor("configuration", () -> loaded.get() != null);
        return loaded.get();
    }
}

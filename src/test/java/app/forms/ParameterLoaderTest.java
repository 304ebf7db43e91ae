/*
 * Runs ParameterLoader against the test backend through the login helper. The helper configures
 * tenant "demo" and user "lkw1", points the loader at the parameters URL, executes it and returns
 * the first value its observers receive. STATE_DONE comes back for both an accepted and a refused
 * login; the two are told apart by isLocked and by the bound BackgroundService's isReady. An
 * unreachable server yields the server_not_available string instead. A third test parses
 * parameters directly with ParameterParser.
 */
package app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config2.ParameterParser;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class ParameterLoaderTest {
    @Rule public final AppRule app = new AppRule();

    /** The login sends the SecurityHeader to the parameters URL and starts the session with the parsed parameters. */
    @Test
    public void loginStartsTheSessionWithTheParametersOfTheServer() {
        // The service is bound before the login so that isReady, getSession and getParameters can
        // be checked on it afterwards.
        BackgroundService service = app.bindService();
        assertEquals(ParameterLoader.STATE_DONE, login(new ParameterLoader(), app.backend().baseUrl(), "demo"));
        assertTrue(service.isReady());
        assertEquals("lkw1", service.getSession().getUser());
        assertEquals(app.backend().baseUrl() + "/api/orders", service.getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS));
    }

    /** A wrong password is refused (locked, no session, no error text); an unreachable server gives the error text. */
    @Test
    public void wrongPasswordIsRefusedAndAnUnreachableServerReported() {
        BackgroundService service = app.bindService();
        ParameterLoader refused = new ParameterLoader();
        assertEquals(ParameterLoader.STATE_DONE, login(refused, app.backend().baseUrl(), "wrong"));
        assertTrue(refused.isLocked());
        assertFalse(service.isReady());

        ParameterLoader unreachable = new ParameterLoader();
        // The base URL is read before stop, so the loader still aims at the same address once the
        // backend is down.
        String base = app.backend().baseUrl();
        app.backend().stop();
        assertEquals(service.getString(de.adac.porta.II.R.string.server_not_available), login(unreachable, base, "demo"));
        assertFalse(unreachable.isLocked());
        assertFalse(service.isReady());
    }

    /** Parameters with an empty features_ext still parse, with no features. */
    @Test
    public void emptyExtendedFeaturesStillParse() throws JSONException {
        // Both objects are present but empty, and parse still succeeds.
        ParameterModel parameters = new ParameterParser("{\"urls\": {}, \"features_ext\": {}}").parse();
        assertTrue(parameters.getFeatures().isEmpty());
    }

    private Object login(ParameterLoader loader, String base, String password) {
        List<Object> results = new ArrayList<>();
        // The observer is added before execute so that the first result is not missed; only
        // results.get(0) is returned.
        loader.addObserver((o, arg) -> results.add(arg));
        loader.configure("demo", "lkw1", password, false);
        loader.setParameterUrl(base + "/api/parameters");
        loader.execute();
        app.waitFor("login result", () -> !results.isEmpty());
        return results.get(0);
    }
}

package app.forms;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRule;
import testsupport.FormSteps;

@RunWith(RobolectricTestRunner.class)
public class FormChangeLoggerTest {

    @Rule
    public final AppRule app = new AppRule();

    /** The parameters ask for a log of form changes: a form the driver starts is logged, and the log goes to the stand-in. */
    @Test
    public void aFormStartedByTheDriverIsLoggedAtTheServer() {
        app.loginToMainMenu();
        FormSteps.openDocument(app, "Tagesbericht");

        app.waitFor("the form log at the stand-in", () -> !app.backend().received("log/forms").isEmpty());
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) ((Map<?, ?>) app.backend().received("log/forms").get(0)).get("body")).get(0);
        assertEquals("tagesbericht event_form_created tagesbericht 11",
                entry.get("form_identifier") + " " + entry.get("type") + " " + entry.get("entity_id") + " " + entry.get("user_id"));
    }
}

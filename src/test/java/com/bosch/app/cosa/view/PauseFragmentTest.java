/*
 * One test of the break screen. Opening the "pause" tile reports status on_break to the server,
 * and PauseFragment's clock and AppSession's pause duration start running. The Stop button reports
 * logged_in, returns to the main menu and resets the duration to zero. lastDriverStatus reads the
 * status field from the most recent body posted under "drivers".
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.session.AppSession;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class PauseFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Returns null until anything has been posted. Each post is read as a map holding a "body"
     * map, and String.valueOf turns a missing status into "null".
     */
    private String lastDriverStatus() {
        List<Object> posts = app.backend().received("drivers");
        return posts.isEmpty() ? null : String.valueOf(((Map<?, ?>) ((Map<?, ?>) posts.get(posts.size() - 1)).get("body")).get("status"));
    }

    /** A break from the menu: the server hears of it, the clock runs, Stop ends it and returns to the menu. */
    @Test
    public void breakRunsUntilStopEndsItAtTheServer() {
        app.loginToMainMenu();
        app.openTile("pause");
        PauseFragment pause = app.waitForScreen(PauseFragment.class);
        app.waitFor("break reported", () -> "on_break".equals(lastDriverStatus()));
        TextView clock = pause.getView().findViewById(R.id.pauseTimeTextView);
        // Runs the looper for 1200 ms so more than a second of break has passed.
        app.idle(1200);
        // The pattern accepts a colon or a space between the two fields. The clock text is the
        // failure message.
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("00[: ]00"));
        // The duration is in milliseconds, so 1200 ms of idling gives at least 1000.
        assertTrue(AppSession.getInstance().getPauseDuration() >= 1000);

        pause.getView().findViewById(R.id.pauseStopButton).performClick();
        app.waitForScreen(MainMenuFragment.class);
        app.waitFor("work resumed at the server", () -> "logged_in".equals(lastDriverStatus()));
        // Stopping clears the duration back to zero.
        assertEquals(0, AppSession.getInstance().getPauseDuration());
    }
}

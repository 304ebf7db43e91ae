package app.logging;

import android.util.Log;

/**
 * The app's log, written to logcat under the tag "cosa".
 */
public class Logger {
    private static final Logger logger = new Logger();

    public static Logger getLogger() {
        return logger;
    }

    public void i(String message) {
        Log.i("cosa", message);
    }
}

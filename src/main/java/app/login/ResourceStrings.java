package app.login;

import android.content.Context;

import com.bosch.app.cosa.MainActivity;

import app.session.AppSession;

/**
 * Texts of the app's string resources for code that has no Context at hand (parsers, models).
 * Uses the application context of the main activity or of the background service.
 */
public class ResourceStrings {

    private static ResourceStrings instance;

    private Context context;

    public static synchronized ResourceStrings getInstance() {
        if (instance == null) {
            instance = new ResourceStrings();
        }
        return instance;
    }

    private Context getContext() {
        if (context == null) {
            Context found = MainActivity.getInstance();
            if (found == null) {
                found = AppSession.getInstance().getContext();
            }
            if (found != null) {
                context = found.getApplicationContext();
            }
        }
        return context;
    }

    /**
     * The text of the resource, or "" while no context exists yet.
     */
    public String getString(int resId) {
        Context ctx = getContext();
        return ctx != null ? ctx.getString(resId) : "";
    }

    public String getFormattedString(int resId, Object... args) {
        Context ctx = getContext();
        return ctx != null ? ctx.getString(resId, args) : "";
    }

    public String format(int resId, Object... args) {
        return getFormattedString(resId, args);
    }
}

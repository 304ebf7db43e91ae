package app.login;

import android.app.Activity;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.bosch.app.cosa.MainActivity;

import app.util.ViewUtils;

/**
 * Hides the soft keyboard of the main activity, and while a form is attached lets the window
 * shrink above the keyboard so the focused field stays visible.
 */
public abstract class KeyboardUtils {

    private static Integer previousSoftInputMode;

    public static void hide() {
        hide(null);
    }

    /**
     * Hides the keyboard of the focused view, or of the given window when nothing has focus.
     */
    public static void hide(IBinder windowToken) {
        final Activity activity = MainActivity.getInstance();
        if (activity != null) {
            ViewUtils.runOnUiThread(() -> ViewUtils.hideKeyboard(activity, windowToken));
        }
    }

    public static void hideKeyboard() {
        hide(null);
    }

    public static void hideKeyboard(IBinder windowToken) {
        hide(windowToken);
    }

    public static void hideForWindow(IBinder windowToken) {
        hide(windowToken);
    }

    /**
     * A touch on the view (e.g. a list) closes the keyboard; the touch itself goes on.
     */
    public static void hideOnTouch(View view) {
        if (view != null) {
            view.setOnTouchListener((v, event) -> {
                hide(v.getWindowToken());
                return false;
            });
        }
    }

    public static void attachKeyboardDismiss(View view) {
        hideOnTouch(view);
    }

    /**
     * Closes the keyboard and keeps it closed when the window gets focus again.
     */
    public static void resetKeyboardState() {
        final Activity activity = MainActivity.getInstance();
        if (activity != null) {
            ViewUtils.runOnUiThread(() -> activity.getWindow().setSoftInputMode(
                    (activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN));
        }
        hide();
    }

    /**
     * The window resizes above the keyboard until detach restores the earlier mode.
     */
    public static void attach() {
        final Activity activity = MainActivity.getInstance();
        if (activity != null && previousSoftInputMode == null) {
            previousSoftInputMode = activity.getWindow().getAttributes().softInputMode;
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public static void detach() {
        final Activity activity = MainActivity.getInstance();
        if (activity != null && previousSoftInputMode != null) {
            activity.getWindow().setSoftInputMode(previousSoftInputMode);
        }
        previousSoftInputMode = null;
    }
}

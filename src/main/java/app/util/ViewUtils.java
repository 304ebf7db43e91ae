/*
 * Android UI helpers: fonts are loaded from assets once, cached by name in a lazily created map
 * and applied to buttons or text views; the soft keyboard is hidden for the focused view or a
 * given window; runnables are sent to the main thread.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import androidx.collection.ArrayMap;

public abstract class ViewUtils {

	/**
	 * Maps an asset font name to its loaded Typeface; created on the first loadTypeface call and
	 * never cleared.
	 */
	private static Map typefaceCache;

	/**
	 * Loads the given typeface
	 *
	 * @param fontName
	 * @param context
	 * @return
	 */
	public static Typeface loadTypeface(String fontName, Context context) {
		if (typefaceCache == null) {
			typefaceCache = new ArrayMap();
		}
		Typeface typeface = (Typeface) typefaceCache.get(fontName);
		// No entry means the font is not loaded yet, so it is read from assets once and reused
		// afterwards.
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), fontName);
			typefaceCache.put(fontName, typeface);
		}
		return typeface;
	}

	/**
	 * Hides the keyboard
	 *
	 * @param activity
	 * @param windowToken
	 */
	public static void hideKeyboard(
			Activity activity,
			IBinder windowToken) {
		if (activity == null) {
			return;
		}
		Object androidService = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (androidService instanceof InputMethodManager) {
			InputMethodManager imm = (InputMethodManager) androidService;
			// The focused view's window wins; the passed token is used only when nothing has focus
			// or that view has no token.
			if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			} else {
				imm.hideSoftInputFromWindow(windowToken, 0);
			}

		}
	}

	public static void runOnUiThreadDelayed(
			final Runnable action,
			int delay) {
		if (action == null) {
			return;
		}
		// Only a zero delay on the main thread runs inline; a background call with delay 0 is
		// queued, and a negative delay is posted with no wait.
		if (Thread.currentThread() == Looper.getMainLooper().getThread() && delay == 0) {
			action.run();
		} else {
			Looper mainLooper = Looper.getMainLooper();
			if (mainLooper != null) {
				Handler handler = new Handler(mainLooper);
				if (delay > 0) {
					handler.postDelayed(action, delay);
				} else {
					handler.post(action);
				}
			}
		}
	}

	public static void runOnUiThread(
			final Runnable action) {
		runOnUiThreadDelayed(action, 0);
	}

	public static void runDelayed(
			final Runnable action,
			int delay) {
		runOnUiThreadDelayed(action, delay);
	}


	public static void applyTypeface(Context context, String fontName, View view) {
		Typeface typeface = loadTypeface(fontName, context);
		if (typeface != null) {
			// Views that are neither keep their typeface.
			if (view instanceof Button) {
				((Button) view).setTypeface(typeface);
			} else if (view instanceof TextView) {
				((TextView) view).setTypeface(typeface);
			}
		}
	}
}

package app.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import app.util.ViewUtils;

/**
 * The one modal "please wait" dialog of the app: a text with a spinner, or with a progress bar
 * when a maximum is given. May be called from any thread; the dialog work runs on the UI thread.
 */
public class LoadingIndicator {

    private static LoadingIndicator instance;

    private ProgressDialog dialog;

    public static synchronized LoadingIndicator getInstance() {
        if (instance == null) {
            instance = new LoadingIndicator();
        }
        return instance;
    }

    public void show(Activity activity, CharSequence text) {
        show(activity, text, false);
    }

    public void show(Activity activity, CharSequence text, boolean cancelable) {
        show(activity, text, cancelable, 0, null, null);
    }

    /**
     * Replaces a shown indicator. With max > 0 a progress bar (see updateProgressText) is shown,
     * with a listener a button with the given label, which closes the indicator and calls it.
     */
    public void show(final Activity activity, final CharSequence text, final boolean cancelable, final int max,
                     final View.OnClickListener listener, final String label) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ViewUtils.runOnUiThread(() -> {
            hideNow();
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(text);
            progressDialog.setCancelable(cancelable);
            progressDialog.setCanceledOnTouchOutside(false);
            if (max > 0) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(max);
                progressDialog.setProgressNumberFormat(null);
            }
            if (listener != null) {
                progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, label,
                        (d, which) -> listener.onClick(progressDialog.getButton(which)));
            }
            dialog = progressDialog;
            if (!activity.isFinishing()) {
                progressDialog.show();
            }
        });
    }

    public void showMessage(Activity activity, String text) {
        show(activity, text);
    }

    public void updateProgressText(final int progress, final String text) {
        ViewUtils.runOnUiThread(() -> {
            if (dialog != null) {
                dialog.setProgress(progress);
                dialog.setMessage(text);
            }
        });
    }

    public void hide(Activity activity) {
        ViewUtils.runOnUiThread(this::hideNow);
    }

    public void dismiss(Activity activity) {
        hide(activity);
    }

    private void hideNow() {
        if (dialog != null) {
            DialogUtils.dismiss(dialog);
            dialog = null;
        }
    }
}

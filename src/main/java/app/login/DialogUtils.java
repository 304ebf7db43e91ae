package app.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the app's alert dialogs (title, message and an optional content view) and closes them
 * without failing when the dialog is already gone or its window was detached.
 */
public abstract class DialogUtils {

    /**
     * Builder with the given title, message and content view; a null argument is left out.
     */
    public static AlertDialog.Builder createBuilder(Context context, View view, CharSequence title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (view != null) {
            builder.setView(view);
        }
        return builder;
    }

    public static AlertDialog.Builder createDialogBuilder(Context context, View view, CharSequence title, CharSequence message) {
        return createBuilder(context, view, title, message);
    }

    public static AlertDialog.Builder createAlertBuilder(Context context, View view, CharSequence title, CharSequence message) {
        return createBuilder(context, view, title, message);
    }

    public static AlertDialog.Builder buildDialog(Context context, View view, CharSequence title, CharSequence message) {
        return createBuilder(context, view, title, message);
    }

    public static AlertDialog.Builder createDialog(Context context, View view, CharSequence title, CharSequence message) {
        return createBuilder(context, view, title, message);
    }

    /**
     * Dialog with a title above the given content view, not yet shown.
     */
    public static Dialog createDialog(Context context, CharSequence title, View content) {
        return createBuilder(context, content, title, null).create();
    }

    /**
     * Closes the dialog; a null dialog, one that is not showing or whose window is gone is
     * ignored.
     */
    public static void dismiss(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }
        if (dialog instanceof Dialog && !((Dialog) dialog).isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // the activity that showed the dialog is already gone
        }
    }

    public static void dismissDialog(DialogInterface dialog) {
        dismiss(dialog);
    }
}

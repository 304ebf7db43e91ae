package com.bosch.app.cosa.view;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.bosch.app.cosa.MainActivity;

/**
 * Shows one error dialog at a time. Showing a new error replaces the open one; null only closes
 * the open one.
 */
public final class ErrorDialogs {

    private static AlertDialog current;

    private ErrorDialogs() {
    }

    public static void show(Object error) {
        if (current != null) {
            current.dismiss();
            current = null;
        }
        MainActivity activity = MainActivity.getInstance();
        if (error == null || activity == null || activity.isFinishing()) {
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(error.toString())
                .setPositiveButton(android.R.string.ok, (DialogInterface d, int which) -> d.dismiss())
                .create();
        dialog.setOnDismissListener(d -> {
            if (current == dialog) {
                current = null;
            }
        });
        current = dialog;
        dialog.show();
    }
}

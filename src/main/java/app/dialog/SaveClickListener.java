/*
 * Passes the positive button of an edit dialog to updateBubble, together with the bubble that
 * dialog was opened for.
 */
package app.dialog;

import android.content.DialogInterface;

class SaveClickListener implements DialogInterface.OnClickListener {
    final DamageDialog dialog;

    SaveClickListener(DamageDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.drawView.updateBubble(dialogInterface, dialog.bubble);
    }
}

/*
 * Passes the positive button of a new-damage dialog to saveNewBubble, which adds the bubble and
 * dismisses the dialog.
 */
package app.dialog;

import android.content.DialogInterface;

class PositiveClickListener implements android.content.DialogInterface.OnClickListener {
    final DamageDialog dialog;

    PositiveClickListener(DamageDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.drawView.saveNewBubble(dialogInterface);
    }
}

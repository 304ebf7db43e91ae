package app.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

class DialogShowListener implements DialogInterface.OnShowListener {
    final DamageDialog dialog;

    DialogShowListener(DamageDialog dialog) {
        this.dialog = dialog;
    }

    public void onShow(DialogInterface dialogInterface) {
        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. A new damage starts
        // with the positive button disabled until type and size are chosen.
        Button positive = dialog.drawView.dialog.getButton(-1);
        positive.setTextColor(Color.BLACK);
        if (dialog.bubble == null) {
            dialog.drawView.setButtonDisabled(positive);
        }
        dialog.drawView.dialog.getButton(-2).setTextColor(Color.BLACK);
    }
}

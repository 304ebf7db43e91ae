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
        // A new damage starts with the positive button disabled until type and size are chosen.
        Button positive = dialog.drawView.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setTextColor(Color.BLACK);
        if (dialog.bubble == null) {
            dialog.drawView.setButtonDisabled(positive);
        }
        dialog.drawView.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }
}

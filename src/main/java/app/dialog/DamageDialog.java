/*
 * Builds and shows the damage popup for one tap on the drawing view, and runs on the UI thread. It
 * inflates a fresh popup, stores it and the created AlertDialog on the DamageDrawView, then fills
 * the size and type controls. The view's listeners and save methods read the user's choices from
 * those stored objects. With a bubble, it preselects that bubble's values and wires the positive
 * button to update it. Without one, it starts empty and wires the positive button to add a bubble
 * at the last touch point.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.bosch.app.cosa.model.SchadenBubbleModel;

import de.adac.porta.II.R;

import app.login.DialogUtils;


class DamageDialog implements Runnable {

    final DamageDrawView drawView;
    final String title;
    final SchadenBubbleModel bubble;

    DamageDialog(DamageDrawView drawView, String title, SchadenBubbleModel bubble) {
        this.drawView = drawView;
        this.title = title;
        this.bubble = bubble;
    }

    public void run() {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(drawView.activity, null, title, "");
        LayoutInflater inflater = drawView.activity.getLayoutInflater();
        // Each run inflates a new popup, so no control from an earlier dialog is reused.
        drawView.popupView = inflater.inflate(R.layout.sd_cl_schadensart_popup, null);
        EditText schadenComment = drawView.popupView.findViewById(R.id.schadenComment);
        schadenComment.clearFocus();
        // The comment field stays hidden, but an edited bubble's comment is still loaded so
        // updateBubble writes it back unchanged.
        schadenComment.setVisibility(View.GONE);
        if (bubble != null) {
            drawView.setupSizes(drawView.popupView, bubble.getType());
            drawView.setupDamageTypes(drawView.popupView, bubble.getText());
            schadenComment.setText(bubble.getComment());
            builder.setPositiveButton(R.string.saveBtnText, new SaveClickListener(this));
        } else {
            drawView.setupSizes(drawView.popupView, null);
            drawView.setupDamageTypes(drawView.popupView, null);
            builder.setPositiveButton(R.string.schadensartPositivBtn, new PositiveClickListener(this));
        }
        builder.setView(drawView.popupView);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissDialog(dialog);
            }
        });
        drawView.dialog = builder.create();
        drawView.dialog.setOnShowListener(new DialogShowListener(this));
        drawView.dialog.show();
    }
}

/*
 * Serves as the show listener of the text input dialog: once the dialog is shown its buttons
 * exist, so it colours both black and puts an InputConfirmListener on the positive button. A
 * listener set directly on the Button replaces the dialog's own click handling, which would
 * dismiss it, so invalid input leaves the dialog open.
 */
package app.forms;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.bosch.app.cosa.model.StatusActionModel;

class DialogShowListener implements DialogInterface.OnShowListener {

    final ActionController controller;
    final AlertDialog dialog;
    final EditText input;
    final StatusActionModel model;

    DialogShowListener(ActionController controller, AlertDialog dialog, EditText input, StatusActionModel model) {
        this.controller = controller;
        this.dialog = dialog;
        this.input = input;
        this.model = model;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        Button posButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        posButton.setOnClickListener(new InputConfirmListener(this, dialog));
    }
}

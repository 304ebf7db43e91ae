package app.forms;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;

import app.login.KeyboardUtils;
import app.util.StringUtils;

/**
 * Accepts the input only when it is not blank and, in a number field, not below the smaller bound.
 * Other input turns the message red and leaves the dialog open with nothing reported, whether or
 * not the action is required.
 */
class InputConfirmListener implements View.OnClickListener {

    final DialogShowListener showListener;
    final DialogInterface dialog;

    InputConfirmListener(DialogShowListener showListener, DialogInterface dialog) {
        this.showListener = showListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String value = showListener.input.getText().toString();

        if (value.trim().isEmpty() || (showListener.input.getInputType() == InputType.TYPE_CLASS_NUMBER
                && Integer.parseInt(value.trim()) < Math.min(showListener.model.getMin(), showListener.model.getMax()))) {
            showListener.dialog.setMessage(StringUtils.colorText(showListener.model.getMessage(), Color.RED));
        } else {
            dialog.dismiss();
            KeyboardUtils.hideKeyboard();
            // The stored value is trimmed.
            showListener.model.setValue(showListener.input.getText().toString().trim());
            showListener.controller.statusActionCompleted(showListener.controller, showListener.model, this, false);
        }
    }
}

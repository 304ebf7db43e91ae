/*
 * Wraps an AlertDialog created in the constructor with a black title, a message supplied later as
 * a StringBuilder, and buttons added through setter methods. Set the buttons before show(). The
 * show listener registered in the constructor restyles the negative and positive buttons each time
 * the dialog appears, and show() copies the message in just before it displays. Tapping outside
 * the dialog does not cancel it, and dismissDialog hands it to a shared helper.
 */
package app.dialog;

import android.graphics.Color;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import app.login.DialogUtils;

import de.adac.porta.II.R;

import kotlin.jvm.internal.Intrinsics;

public class ConfirmDialog {
    private final Context context;
    private final AlertDialog dialog;
    private StringBuilder message;
    private final SpannableString titleSpan;

    public ConfirmDialog(Context context2, String title) {
        Intrinsics.checkNotNullParameter(context2, "context");
        Intrinsics.checkNotNullParameter(title, "title");
        this.context = context2;
        AlertDialog create = new AlertDialog.Builder(context2).create();
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        AlertDialog alertDialog = create;
        this.dialog = alertDialog;
        SpannableString spannableString = new SpannableString(title);
        this.titleSpan = spannableString;
        // The span covers the whole title from 0 to title.length(), so a title of "Save?" is
        // colored over characters 0 to 5.
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);
        alertDialog.setTitle(spannableString);
        // Button styling is deferred to this listener because the buttons are looked up only once
        // the dialog is being shown.
        alertDialog.setOnShowListener(dialogInterface -> onShow(this, dialogInterface));
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private static final void onShow(ConfirmDialog this$0, DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.styleButtons();
    }

    public final void dismissDialog() {
        DialogUtils.dismiss(this.dialog);
    }

    public final AlertDialog getDialog() {
        return this.dialog;
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * Both buttons share one ColorStateList, so they change color together as their state changes.
     */
    public void styleButtons() {
        // ColorStateList uses the first state set that matches, so the empty second set is the
        // fallback and gives black, while the first set gets the resource color.
        int[][] states = {new int[]{-16842910}, new int[0]};
        int[] colors = {this.context.getColor(R.color.iosDarkAnthrazit2), Color.BLACK};
        ColorStateList colorList = new ColorStateList(states, colors);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorList);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorList);

    }

    public final void setMessageBuilder(StringBuilder message2) {
        this.message = message2;
    }

    public void show() {
        // String.valueOf turns a message that was never set into the text "null" instead of
        // throwing.
        this.dialog.setMessage(String.valueOf(this.message));
        this.dialog.show();
    }

    public final void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        Intrinsics.checkNotNullParameter(text, "text");
        // Calling setButton again for the same slot replaces that slot's earlier text and
        // listener.
        this.dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
    }

    public final void setNoButton(DialogInterface.OnClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        // The label comes from a string resource, so it follows the device language, and setting
        // it goes through the same path as setNegativeButton.
        String string = this.context.getString(R.string.no);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        setNegativeButton(string, listener);
    }

    public final void setOkButton(DialogInterface.OnClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(R.string.ok), listener);
    }

    public final void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    public final void setYesButton(DialogInterface.OnClickListener listener) {
        // The positive-button counterpart of setNoButton, but the listener is not null-checked
        // here.
        String string = this.context.getString(R.string.yes);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        setPositiveButton(string, listener);
    }
}

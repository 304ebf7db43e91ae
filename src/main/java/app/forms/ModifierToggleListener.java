/*
 * Reacts to a modifier switch in the status dialog by rebuilding the shared list of next statuses
 * and rebinding it to the list view. When the switch is turned on and the modifier has
 * confirmation text, a yes/no dialog decides. Yes runs ConfirmOnClickListener, which reads this
 * listener's fields, and no turns the switch back off. Without confirmation text, the modifier's
 * successors are shown at once. Turning the switch off restores the current status's successors.
 * Every branch also stores the modifier's new value on the order and appends the undo entry when
 * one exists.
 */
package app.forms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import app.adapter.StatusListAdapter;
import app.login.DialogUtils;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.StatusModel;

import de.adac.porta.II.R;

import java.util.ArrayList;

class ModifierToggleListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * This list is the one passed in by the dialog that created the switch, so clearing and
     * refilling it changes that shared object. The fields are package-visible so that
     * ConfirmOnClickListener can read them.
     */
    final ArrayList nextStatuses;
    final StatusModel.Modifier modifier;
    final Context context;
    final Switch toggleSwitch;
    final String orderType;
    final AbstractOrderModel order;
    final StatusModel undoStatus;
    final ListView listView;
    final StatusModel currentStatus;

    ModifierToggleListener(ArrayList nextStatuses, StatusModel.Modifier m, Context context, Switch toggle, String orderType, AbstractOrderModel order, StatusModel undoStatus, ListView listView, StatusModel currentStatus) {
        this.nextStatuses = nextStatuses;
        this.modifier = m;
        this.context = context;
        this.toggleSwitch = toggle;
        this.orderType = orderType;
        this.order = order;
        this.undoStatus = undoStatus;
        this.listView = listView;
        this.currentStatus = currentStatus;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The list is cleared before every branch, so while the confirmation dialog is open it
        // stays empty until yes refills it.
        this.nextStatuses.clear();

        if (isChecked) {
            // Ask for confirmation before setting the flag.
            // Only activate if the question is confirmed.
            final String confirmation = this.modifier.getConfirmation();

            // A null or empty confirmation text skips the dialog and applies the modifier
            // directly.
            if (confirmation != null && !confirmation.equals("")) {
                AlertDialog.Builder builder = DialogUtils.buildDialog(this.context,
                        null,
                        this.modifier.getTitle(),
                        confirmation);

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Unchecking the switch fires this listener again with isChecked false,
                        // which refills the list from the current status's successors and stores
                        // false for the modifier.
                        toggleSwitch.setChecked(false);
                        DialogUtils.dismissDialog(dialogInterface);
                    }
                });

                builder.setPositiveButton(R.string.yes, new ConfirmOnClickListener(this));

                // With both cancel paths turned off, only the yes or no button can close the
                // dialog, so one of the two branches always decides the switch state.
                builder.setCancelable(false);

                final AlertDialog alertDialog = builder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog) {
                        // An AlertDialog's buttons exist only once it is shown, so their text
                        // colour is set in onShow.
                        final Button pos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        pos.setTextColor(Color.BLACK);
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                    }
                });
                alertDialog.setCanceledOnTouchOutside(false);
                Activity activity = MainActivity.getInstance();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    alertDialog.show();
                }
            } else {
                this.nextStatuses.addAll(this.modifier.getNachfolger(this.orderType));
                this.order.setModifierValue(this.modifier, true);

                if (this.undoStatus != null) {
                    this.nextStatuses.add(this.undoStatus);
                }

                final StatusListAdapter stateAdapterModifier = new
                        StatusListAdapter(this.context,
                        R.layout.sd_cl_order_details_status_popup,
                        this.nextStatuses);
                this.listView.setAdapter(stateAdapterModifier);
            }
        } else {
            // Turning the switch off falls back to the successors of the order's current status,
            // not to those of the modifier.
            this.nextStatuses.addAll(this.currentStatus.getNachfolger(this.orderType));
            this.order.setModifierValue(this.modifier, false);

            if (this.undoStatus != null) {
                this.nextStatuses.add(this.undoStatus);
            }

            final StatusListAdapter stateAdapterModifier = new
                    StatusListAdapter(this.context,
                    R.layout.sd_cl_order_details_status_popup,
                    this.nextStatuses);
            this.listView.setAdapter(stateAdapterModifier);
        }
    }
}

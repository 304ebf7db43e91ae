/*
 * Handles the yes button of the dialog that confirms a modifier switch. It stores the modifier as
 * true on the order and refills the toggle listener's shared status list with the modifier's
 * successors, plus any undo entry. It then binds that list to the list view through a new adapter
 * and closes the dialog.
 */
package app.forms;

import android.content.DialogInterface;

import app.adapter.StatusListAdapter;
import app.login.DialogUtils;

import de.adac.porta.II.R;

class ConfirmOnClickListener implements DialogInterface.OnClickListener {
    final ModifierToggleListener outer;

    ConfirmOnClickListener(ModifierToggleListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.outer.nextStatuses.addAll(this.outer.modifier.getNachfolger(this.outer.orderType));
        this.outer.order.setModifierValue(this.outer.modifier, true);

        // The undo entry goes after the successors, the same order the status dialog uses when it
        // first builds its list.
        if (this.outer.undoStatus != null) {
            this.outer.nextStatuses.add(this.outer.undoStatus);
        }

        final StatusListAdapter stateAdapterModifier = new
                StatusListAdapter(this.outer.context,
                R.layout.sd_cl_order_details_status_popup,
                this.outer.nextStatuses);
        this.outer.listView.setAdapter(stateAdapterModifier);

        DialogUtils.dismissDialog(dialogInterface);
    }
}

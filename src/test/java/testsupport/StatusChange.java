package testsupport;

import android.widget.ListView;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.StatusModel;

import org.robolectric.shadows.ShadowDialog;

import app.forms.StatusChangeDialog;
import de.adac.porta.II.R;

/** A status change as the order screen makes it: the app's status dialog, one row picked. */
public final class StatusChange {

    private StatusChange() {
    }

    /** Opens the status dialog of the order and picks the row of statusId; fails when it is not offered. */
    public static void changeStatus(AppRule app, AbstractOrderModel order, int statusId) {
        StatusChangeDialog.showChangeStatusDialog(app.activity(), order, null);
        app.idle(0);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView2);
        for (int i = 0; i < list.getCount(); i++) {
            if (((StatusModel) list.getItemAtPosition(i)).getId() == statusId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                app.idle(0);
                return;
            }
        }
        throw new AssertionError("status " + statusId + " not offered for order " + order.getTa_id());
    }
}

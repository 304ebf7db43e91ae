/*
 * Builds and shows the dialog in which an order's next status is chosen, and also shows a
 * read-only status history. The selectable list comes from the current status's successors for the
 * order type, plus an undo entry when the parameters allow it and the log permits it. Each entry
 * is enabled or disabled according to its time restriction. Modifier switches can replace the list
 * through ModifierToggleListener. Optional date and time pickers fill a Calendar, which is used
 * only while the static timestampEdited flag is set. Picking an entry hands the change to
 * ActionController. The instance itself only indexes statuses by id and remembers the pickup and
 * dropoff statuses.
 */
package app.forms;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.adapter.StatusListAdapter;
import app.login.DialogUtils;
import app.session.AppSession;
import app.util.DateUtils;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusModel;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class to manage GUI for status change.
 * Implemented as a Singleton.
 */
public class StatusChangeDialog {
    // Hold timestamp edited state (used by lambdas)
    private static boolean timestampEdited;
    /**
     * Created by getInstance with the first array it receives and kept until resetInstance clears
     * it.
     */
    private static StatusChangeDialog instance;
    /** Statuses by id. */
    private final SparseArray statusById;
    /** Pickup status. */
    private StatusModel pickupStatus;
    /** Dropoff status. */
    private StatusModel dropoffStatus;

    /**
     * Constructs Singleton instance, pre-calculating frequently used state values.
     *
     * @param statuses StatusModel[]
     */
    private StatusChangeDialog(final StatusModel[] statuses) {
        // A null array leaves the index empty and both special statuses null. For a repeated id,
        // the later status replaces the earlier one. If several statuses are marked pickup or
        // dropoff, the last one in the array wins.
        this.statusById = new SparseArray();
        if (statuses != null) {
            for (StatusModel status : statuses) {
                statusById.put(status.getId(), status);
                if (status.isPickup()) {
                    this.pickupStatus = status;
                }
                if (status.isDropoff()) {
                    this.dropoffStatus = status;
                }
            }
        }
    }

    /**
     * Getter for the edited state.
     *
     * @return boolean is timestamp edited.
     */
    static boolean isTimestampEdited() {
        return timestampEdited;
    }

    /**
     * Setter for edited state.
     *
     * @param edited new value for edited state.
     */
    static void setTimestampEdited(boolean edited) {
        timestampEdited = edited;
    }

    /**
     * Handles status change for an {@link AbstractOrderModel}.
     *
     * @param context  Android context
     * @param order    {@link AbstractOrderModel} modifying
     * @param listener receives the status action
     */
    public static void showChangeStatusDialog(final Context context, final AbstractOrderModel
            order, final StatusActionInterface listener) {
        // The order must not be null. No dialog is built when the session has no
        // StatusChangeDialog or the order has no current status.
        AlertDialog.Builder builder;
        OrderModel om = null;
        if (order instanceof OrderModel) {
            om = (OrderModel) order;
        }
        final StatusModel currentStatus = order.getCurrentStatus();
        // Orders that are not OrderModel use an empty order type and skip the time checks below.
        final String ordertype = om != null ? om.getOrderType() : "";
        final StatusChangeDialog notifications = AppSession.getInstance().getStatusChangeDialog();

        // Check status
        if ((notifications != null) && (currentStatus != null)) {

            final ParameterModel parameterModel = AppSession.getInstance().getParameters();
            ArrayList<AbstractOrderModel.OrderStatusLog> orderStatusLog = order.getOrderStatusLog();

            // Build array of status choices
            StatusModel undoState = null;
            // An undo entry needs at least two log entries, and the parameters must allow undo.
            if (orderStatusLog != null && orderStatusLog.size() > 1) {
                if (parameterModel != null && parameterModel.isOrderAllowStatusUndo()) {
                    // Entry 0 is checked for isUndoable, and entry 1 holds the status the order
                    // would return to.
                    AbstractOrderModel.OrderStatusLog previous = orderStatusLog.get(0);

                    // Allow previous status.
                    if (previous.isUndoable()) {
                        AbstractOrderModel.OrderStatusLog oldState = orderStatusLog.get(1);

                        StatusModel status = oldState.getStatusModel();
                        // When the log entry carries no model, the status is looked up by id in
                        // this dialog's index, which can also return null.
                        if (status == null) {
                            status = notifications.getStatusById(
                                    oldState.getStatusId());
                        }

                        if (status != null) {
                            undoState = status.copy();
                            undoState.setUndoState(true);
                        }
                    }
                }
            }

            // Copying into a new list means the undo entry is added here only, not to the
            // collection that getNachfolger returned.
            ArrayList nextStatuses = new ArrayList(currentStatus.getNachfolger(
                    ordertype));

            if (undoState != null) {
                nextStatuses.add(undoState);
            }


            // Null entries are skipped in this loop but remain in the list the adapter shows.
            for (StatusModel status : (ArrayList<StatusModel>) nextStatuses) {
                if (status == null) {
                    continue;
                }

                // An undo entry is always selectable and carries no extra text, regardless of any
                // time restriction.
                if (status.isUndoState()) {
                    status.setGuiEnabled(true);
                    status.setGuiAdditionalText("");
                    continue;
                }

                if (order instanceof OrderModel) {
                    orderStatusLog = order.getOrderStatusLog();

                    OrderModel orderModel = (OrderModel) order;
                    final Integer typeInt = orderModel.getOrderTypeInt();

                    // A positive result is the remaining wait, which is scaled by 1000 for display
                    // (90 becomes 90000). The entry is then shown disabled with that text; zero or
                    // less enables it.
                    long time_to_wait = status.isPredecssorTimeRestrictionFulfilled(
                            order.getOrderStatusLog(), typeInt);

                    if (time_to_wait > 0) {
                        status.setGuiAdditionalText(context.getString(
                                R.string.states_change_time_restricted,
                                DateUtils.formatDuration(time_to_wait * 1000)));
                        status.setGuiEnabled(false);
                    } else {
                        status.setGuiEnabled(true);
                        status.setGuiAdditionalText("");
                    }
                } else {
                    // Orders that are not OrderModel have no time restriction, so every entry is
                    // enabled.
                    status.setGuiEnabled(true);
                    status.setGuiAdditionalText("");
                }
            }

            final StatusListAdapter stateAdapter = new StatusListAdapter(context,
                    R.layout.sd_cl_order_details_status_popup, nextStatuses);

            // Set list view
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.sd_cl_change_status, null, false);
            ListView listView = view.findViewById(R.id.listView2);
            listView.setAdapter(stateAdapter);

            //need to get time & date picker from dialog, and button to enable them
            final TimePicker timePicker = view.findViewById(R.id.statusTimePicker);
            final DatePicker datePicker = view.findViewById(R.id.statusDatePicker);
            final Button showTimeButton = view.findViewById(R.id.showChangeTimeButton);
            LinearLayout modifierLayout = view.findViewById(R.id.modifierLinearLayout);

            // Only modifiers of type "togglebutton" that showToggle accepts for this order type
            // get a switch.
            for (StatusModel.Modifier m : currentStatus.getModifiers()) {
                if (m != null) {
                    if (m.getType().equals("togglebutton") && m.showToggle(ordertype)) {
                        Switch toggle = new Switch(context);
                        toggle.setText(m.getTitle());

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int balancePadding = context.getResources().getDimensionPixelSize(R.dimen.default_margin);
                        layoutParams.setMargins(balancePadding, balancePadding, balancePadding, balancePadding);
                        toggle.setTextColor(context.getResources().getColor(R.color.colorWhite, null));
                        toggle.setLayoutParams(layoutParams);
                        toggle.setPadding(context.getResources().getDimensionPixelSize(R.dimen.left_padding_switch), balancePadding, balancePadding, balancePadding);
                        toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_large));
                        // A stored Boolean value wins. Otherwise the switch starts on if the
                        // modifier defaults to true or the order type makes it true.
                        Object modifierValues = order.getModifierValues(m);
                        if (modifierValues instanceof Boolean) {
                            // The state is set before the listener is attached, so this initial
                            // value shows no confirmation dialog and does not write to the order.
                            toggle.setChecked((Boolean) modifierValues);
                        } else {
                            toggle.setChecked(m.isDefaultValue() || m.isOrderTypeDefaultTrue(order));
                        }

                        // A switch that starts on replaces the list with the modifier's successors
                        // plus the undo entry, so the dialog opens already showing that list.
                        if (toggle.isChecked()) {
                            nextStatuses = new ArrayList(m.getNachfolger(ordertype));

                            if (undoState != null) {
                                nextStatuses.add(undoState);
                            }

                            StatusListAdapter stateAdapterModifier = new StatusListAdapter(context,
                                    R.layout.sd_cl_order_details_status_popup, nextStatuses);
                            listView.setAdapter(stateAdapterModifier);
                        }

                        // The listener receives whatever list nextStatuses holds at this moment
                        // and later refills that same object.
                        toggle.setOnCheckedChangeListener(new ModifierToggleListener(nextStatuses, m, context,
                                toggle, ordertype, order, undoState, listView, currentStatus));

                        modifierLayout.addView(toggle);
                    }
                }
            }

            // time and date pickers to be invisble and button to enable them
            timePicker.setIs24HourView(true);
            // The pickers stay hidden until the show-time button is pressed.
            timePicker.setVisibility(View.GONE);
            datePicker.setVisibility(View.GONE);

            if (parameterModel != null && parameterModel.isAllowStatusTimestampEditing()) {
                showTimeButton.setVisibility(View.VISIBLE);

                //then if user presses button the time and date picker show themselves
                showTimeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pressing the button is the only step that sets the flag, so the picked
                        // calendar is used only after the pickers have been shown.
                        timestampEdited = true;
                        timePicker.setVisibility(View.VISIBLE);
                        datePicker.setVisibility(View.VISIBLE);
                        showTimeButton.setVisibility(View.GONE);
                    }
                });
            } else {
                showTimeButton.setVisibility(View.GONE);
            }

            // Listener to retrieve the date from the picker

            Calendar calendar = Calendar.getInstance();
            // Set "edited" state to false so we can dismiss any custom timestamp.
            timestampEdited = false;
            // The calendar starts at the current time. If only the date is changed, hour and
            // minute keep the values from when the dialog was built.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                    .get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, final int year, final int monthOfYear, final int
                        dayOfMonth) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                }
            });

            // Listener to collect the time from the time picker
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    // Seconds are zeroed so the chosen time falls on a whole minute.
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                }
            });


            builder = DialogUtils.buildDialog(context, view, context.getString(R
                    .string.status_change), context.getString(R.string.select_state));

            Activity activity = MainActivity.getInstance();
            // The dialog is shown only while the main activity exists and is neither finishing nor
            // destroyed. Otherwise no click handler is attached either.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                final AlertDialog dialog = builder.create();
                dialog.show();

                // Captures the list last assigned to nextStatuses, so that pos indexes into that
                // list.
                final ArrayList selectableStatuses = nextStatuses;
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View itemView, final
                    int pos, final long id) {
                        // The dialog closes on any pick. The status change only proceeds when
                        // isServiceReady() and isConnected() both return true.
                        DialogUtils.dismissDialog(dialog);
                        // Check current connection state and number of outstanding original
                        // documents.
                        if (AppSession.getInstance().isServiceReady()
                                && AppSession.getInstance().isConnected()) {
                            // Elaborate status as needed
                            StatusModel newState = (StatusModel) selectableStatuses.get(pos);
                            // The time restriction is checked again when the user clicks, using
                            // the log as it stands at that moment.
                            Integer typeInt = null;
                            if (order instanceof OrderModel) {
                                typeInt = ((OrderModel) order).getOrderTypeInt();
                            }

                            long time_to_wait = newState.isPredecssorTimeRestrictionFulfilled(
                                    order.getOrderStatusLog(), typeInt);

                            if (time_to_wait > 0) {
                                // Show time restriction info
                                Toast.makeText(context, context.getString(R.string
                                        .states_change_time_restricted, DateUtils.formatDuration
                                        (time_to_wait * 1000)), Toast.LENGTH_LONG).show();
                            } else {
                                // The current status is read again here, at click time, rather
                                // than taken from when the dialog was built.
                                ActionController handler = new ActionController(context, order, order.getCurrentStatus(), newState);
                                handler.setStatusActionListener(listener);

                                // Without an edit in this dialog the calendar is passed as null,
                                // even though the pickers fill it.
                                if (!isTimestampEdited()) {
                                    handler.setCalendar(null);
                                } else {
                                    handler.setCalendar(calendar);
                                }

                                // applyStatusChange runs only when undoLastAction(false) returns
                                // false.
                                if (!handler.undoLastAction(false)) {
                                    handler.applyStatusChange(context);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The next getInstance call then builds a fresh index from the array it receives.
     */
    public static void resetInstance() {
        StatusChangeDialog.instance = null;
    }

    /**
     * Changes the button only when the current status has no successors. It is then enabled or
     * disabled according to isOrderCanUndoTerminalState. In every other case, including a null
     * button or missing parameters, the button is left as it is. The order must not be null.
     */
    public static void updateUndoButton(Button undoButton, AbstractOrderModel order) {
        ParameterModel parameterModel = AppSession.getInstance().getParameters();

        if (undoButton != null && parameterModel != null) {

            StatusModel currentStatus = order.getCurrentStatus();

            if (currentStatus != null) {
                if (order instanceof OrderModel) {
                    OrderModel orderModel = (OrderModel) order;

                    // OrderModel orders look up successors for their order type, while other
                    // orders use the call without arguments.
                    if (currentStatus.getNachfolger(orderModel.getOrderType()).size() == 0) {
                        undoButton.setEnabled(parameterModel.isOrderCanUndoTerminalState());
                    }
                } else {
                    if (currentStatus.getNachfolger().size() == 0) {
                        undoButton.setEnabled(parameterModel.isOrderCanUndoTerminalState());
                    }
                }
            }
        }
    }

    /**
     * Get Singleton instance.
     *
     * @param states StatusModel[] array of states
     * @return StatusChangeDialog instance
     */
    public static StatusChangeDialog getInstance(StatusModel[] states) {
        // The states argument is used only when no instance exists yet; later calls ignore it
        // until resetInstance is called.
        if (StatusChangeDialog.instance == null) {
            StatusChangeDialog.instance = new StatusChangeDialog(states);
        }

        return StatusChangeDialog.instance;
    }

    /**
     * Reuses the status-change layout to list the order's status log entries, with no click
     * handling.
     */
    public static void showStatusHistory(final Context context, final AbstractOrderModel order) {
        // Show history.
        ArrayList<AbstractOrderModel.OrderStatusLog> current = order.getOrderStatusLog();
        final StatusListAdapter stateAdapter = new StatusListAdapter(context,
                R.layout.sd_cl_order_details_status_popup, current);

        // Set list view
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.sd_cl_change_status,
                null, false);
        ListView listView = view.findViewById(R.id.listView2);
        listView.setAdapter(stateAdapter);

        //need to get time & date picker from dialog, and button to enable them
        View timePicker = view.findViewById(R.id.statusTimePicker);
        View datePicker = view.findViewById(R.id.statusDatePicker);
        View showTimeButton = view.findViewById(R.id.showChangeTimeButton);
        View modifierLayout = view.findViewById(R.id.modifierLinearLayout);

        // Hide vars
        showTimeButton.setVisibility(View.GONE);
        datePicker.setVisibility(View.GONE);
        timePicker.setVisibility(View.GONE);
        modifierLayout.setVisibility(View.GONE);

        AlertDialog.Builder builder = DialogUtils.buildDialog(context, view, context.getString(R
                        .string.status_change),
                context.getString(R.string.show_state_change_history));

        Activity activity = MainActivity.getInstance();
        // The history is shown under the same rule as the change dialog: only while the main
        // activity exists and is neither finishing nor destroyed.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * getter for dropoff status.
     *
     * @return StatusModel
     */
    public StatusModel getDropoffStatus() {
        return dropoffStatus;
    }

    /**
     * getter for pickup status.
     *
     * @return StatusModel
     */
    public StatusModel getPickupStatus() {
        return pickupStatus;
    }

    /**
     * Returns a {@link StatusModel} for a given ID.
     *
     * @param id number of status
     * @return StatusModel {@link StatusModel}
     */
    public StatusModel getStatusById(final int id) {
        // SparseArray.get returns null for an id that is not in the index.
        return (StatusModel) statusById.get(id);
    }
}

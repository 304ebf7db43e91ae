/*
 * Runs the actions tied to a change of an order's status and applies that change. The constructor
 * puts the old status's post-actions and the new status's pre-actions in one list, and the new
 * status's after-change actions in another. undoLastAction and redoLastAction take the head of a
 * list and hand it to executeAction, which opens a form, map, fragment or dialog, or finishes at
 * once. Every action outcome comes back through statusActionCompleted or statusActionCancelled and
 * goes on to the single listener set with setStatusActionListener, so a caller moves the chain
 * forward by calling the next undo or redo from that listener. applyStatusChange writes the new
 * status to the order, its history and log, and any corresponding tour order, then installs its
 * own listener and runs the after-change actions one after another.
 */
package app.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.FormularEnvelope;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusActionModel;
import com.bosch.app.cosa.model.StatusModel;
import com.bosch.app.cosa.model.TelefonModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.model.axa.Axa;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormModel;
import com.bosch.app.cosa.view.FormOverviewFragment;
import com.bosch.app.cosa.view.FormViewFragment;
import com.bosch.app.cosa.view.MapViewFragment;
import com.bosch.app.cosa.view.ObdInputFragment;
import com.bosch.app.cosa.view.axa.SelectRecordingTypeFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.adapter.StringArrayAdapter;

import de.adac.porta.II.R;

import app.ui.map.DestinationPickerView;

import app.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import app.session.AppSession;

import app.login.DialogUtils;
import app.login.KeyboardUtils;
import app.util.StringUtils;

public class ActionController extends Observable implements StatusActionInterface {

    private final Context context;
    private final AbstractOrderModel order;
    private final StatusModel oldStatus;
    private final StatusModel newStatus;
    /**
     * Actions to run before the status is written, taken from the head: the old status's
     * post-actions first, then the new status's pre-actions. It is a raw list of StatusActionModel
     * instances, cast on pop.
     */
    private final LinkedList undoActions;
    /**
     * Actions to run after applyStatusChange has written the status, in the order
     * getAfterStatusChangeActions returns them.
     */
    private final LinkedList redoActions;
    /**
     * Time stamped on the status change; it stays null until setCalendar is called, and
     * applyStatusChange then uses the current time.
     */
    private Calendar calendar = null;
    /**
     * Receives every forwarded outcome; applyStatusChange overwrites it with its own chaining
     * listener.
     */
    private StatusActionInterface statusActionListener = null;
    /**
     * Raised once for each document of type order that sendOrderForms tries, whether or not an
     * upload follows.
     */
    private int formSendCount = 0;

    public ActionController(Context context, AbstractOrderModel order, StatusModel oldStatus, StatusModel newStatus) {
        this.context = context;
        this.order = order;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.undoActions = new LinkedList();
        this.redoActions = new LinkedList();
        // Either status may be null: a null old status adds no post-actions, and a null new status
        // adds no pre-actions and leaves the redo list empty.
        if(oldStatus!=null) {
            undoActions.addAll(oldStatus.getPostActions());
        }
        if(newStatus!=null) {
            undoActions.addAll(newStatus.getPreActions());
            redoActions.addAll(newStatus.getAfterStatusChangeActions());
        }
    }

    /**
     *
     * @return true if an undo action was found
     */
    public boolean undoLastAction(boolean checkconditionals){
        // Returns false once the list is drained, which tells a caller that the pre-change actions
        // are done; with an undo-state new status, popUndoAction yields only CLOSE_ORDER actions.
        StatusActionModel statusaction = popUndoAction();
        if(statusaction!=null) {
            executeAction(statusaction, checkconditionals);
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @return true if an redo action was found
     */
    public boolean redoLastAction(boolean checkconditionals){
        // In an undo state popRedoAction yields null every time, so no after-change action runs.
        StatusActionModel statusaction = popRedoAction();
        if(statusaction!=null) {
            executeAction(statusaction, checkconditionals);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * execute a specific Action
     */
    public void executeAction(StatusActionModel statusaction, boolean checkconditionals){
        // A failing condition skips the action but reports it as completed, not cancelled, so a
        // listener that advances on completion moves on to the next action.
        if (!statusaction.evaluateCondition(this.order))  {
            // When checkconditionals is set and the previous action opened a screen (OBD input, a
            // map or a form), that screen is closed with a back press before moving on.
            if (checkconditionals) {
                if (statusaction.getPredecessor() != null) {
                    switch (statusaction.getPredecessor().getActionType()) {
                        case OPEN_OBD:
                        case OPEN_MAP_ZIELORT:
                        case OPEN_MAP_EINSATZORT:
                        case OPEN_FORM:
                            MainActivity main = MainActivity.getInstance();
                            if (main != null) {
                                main.onBackPressed();
                            }
                    }
                }
            }
            statusActionCompleted(this, statusaction, this, false);
            return;
        }

        // parse action
        switch (statusaction.getActionType()){
            case OPEN_FORM:
                openForm(statusaction);
                break;
            case DATE:
                showDateInput(statusaction);
                break;
            case TEXT:
                showTextInputDialog(statusaction, InputType.TYPE_CLASS_TEXT);
                break;
            case TIME:
                showTimePickerDialog(statusaction);
                break;
            case NUMBER:
                showTextInputDialog(statusaction, InputType.TYPE_CLASS_NUMBER);
                break;
            case OPEN_OBD:
                openObdInput(statusaction);
                break;
            case REQUIRE_FORM:
                showRequiredFormDialog(statusaction);
                break;
            case OPEN_MAP_ZIELORT:
                // For an order that is not an OrderModel there is no break here, so control falls
                // through to the immediate completion below.
                if(this.order instanceof OrderModel) {
                    openTargetMap(statusaction, ((OrderModel) this.order).getZielOrt());
                    break;
                }
            // Both of these report completion right away, with no UI.
            case OPEN_MAP_EINSATZORT:
            case CLOSE_ORDER:
                statusActionCompleted(this, statusaction, this, false);
                break;
            case SELECTION:
                showSelectionDialog(statusaction);
                break;
            case CONFIRM_CHANGE:
                confirmChange(statusaction);
                break;
            case SEND_FORMS:
                sendOrderForms(statusaction);
                break;
            case SEND_SMS:
                sendSms(statusaction);
                break;
            case INCLUDE_TARGET:
                setTargetFromOrder(statusaction);
                break;
            case CAPTURE_VEHICLE_DESTINATION_AXA:
                if(this.order instanceof OrderModel) {
                    Axa axa = ((OrderModel) this.order).getAxa();
                    // Completes without UI when the order has no Axa data, or when a destination
                    // is already set by garage id, address or getUnknown; otherwise the picker
                    // fragment opens.
                    if (axa == null ||
                            (axa.getVehicleDestinationModel().getSelectedGarageId() != null ||
                                    axa.getVehicleDestinationModel().getAddress() != null ||
                                    axa.getVehicleDestinationModel().getUnknown() != null)) {

                        statusActionCompleted(this, statusaction, this, false);
                        break;
                    } else {
                        openAxaVehicleDestination(statusaction, (OrderModel) this.order);
                        break;
                    }
                }
            // Also reached by CAPTURE_VEHICLE_DESTINATION_AXA through fallthrough when the order
            // is not an OrderModel.
            default:
                statusActionCompleted(this, statusaction, this, false);
                break;
        }
    }

    /**
     * opens the map to pick the target location of the StatusActionModel
     */
    private void openTargetMap(final StatusActionModel statusaction, OrtModel targetPort) {
        MainActivity main = MainActivity.getInstance();
        MapViewFragment mapviewfragment;
        DestinationPickerView destinationpickerview;

        mapviewfragment = new MapViewFragment();
        destinationpickerview = new DestinationPickerView(context, true, DestinationPickerView.PlaceMode.ZIELORT);
        // The picker gets this controller both as its listener and with the action, so its result
        // comes back through statusActionCompleted or statusActionCancelled.
        destinationpickerview.setStatusActionInterface(this);
        destinationpickerview.setStatusAction(statusaction, this);
        destinationpickerview.setMapFragmentView(mapviewfragment);
        destinationpickerview.setOrtModel(targetPort);

        // add DestinationPickerView to MapViewFragment
        mapviewfragment.setContent(destinationpickerview);
        // set the Title of the MapViewFragment
        mapviewfragment.setMapTitle(statusaction.getTitle());
        // The map is centred on the existing target, and the picker also starts from the same
        // OrtModel.
        mapviewfragment.setLocation(targetPort);

        // prepareFragmentChange runs before showFragment, as in every fragment switch in this
        // class.
        main.prepareFragmentChange();
        main.showFragment(mapviewfragment, false);
    }

    /**
     * opens the form associated with the StatusActionModel
     */
    private void openForm(final StatusActionModel statusaction) {
        // Without a form controller, a form model or a matching document, control drops through to
        // the completion at the end, so a missing form does not hold up the chain.
        FormController form_controller = AppSession.getInstance().getFormController();
        if (form_controller != null) {
            FormModel model = form_controller.getForm();
            if (model != null) {
                FormDocumentModel docmodel = model.getFormDocument(statusaction.getIdentifier());

                // Stop-type documents on a tour order are opened per envelope or per tour instead
                // of per order; if no envelope or matching tour model is found, the general path
                // below still runs.
                if (docmodel != null
                        && docmodel.getType().equals("haltepunkt")
                        && (order != null && order instanceof TourOrderModel)) {
                    // When AppSession.organization is empty and the order is not an e-waybill, no
                    // stop form is shown and the action simply completes.
                    if("".equals(AppSession.organization) && !((TourOrderModel)order).isEWaybill()) {
                        statusActionCompleted(this, statusaction, this, false);
                        return;
                    }
                    FormLauncher launcher = new FormLauncher(form_controller);

                    // Only the first envelope stored for this order's ta id and the action
                    // identifier is used.
                    if (AppSession.getInstance().isOrganizationEmpty()) {
                        List<FormularEnvelope> envelopes = ((TourOrderModel) order).getTourModel().getFormController().getEnvelopesForTa(order.getTa_id(), statusaction.getIdentifier());
                        if (envelopes.size() > 0) {
                            FormularEnvelope envelope = envelopes.get(0);
                            launcher.openForm(envelope.getFormularReference(), statusaction, form_controller, this, true, envelope);
                            return;
                        }
                    } else {
                        // Finds the group of orders that share this order's stop, then the tour
                        // model for that group that holds this order; the form opens against that
                        // tour model rather than the single order.
                        List<ArrayList<TourOrderModel>> orders_per_location = ((TourOrderModel) order).getTourModel().getOrdersGroupedByHaltepunkt();
                        for (ArrayList<TourOrderModel> _orders : orders_per_location) {
                            if (_orders.contains(order)) {
                                List<TourModel> tmodels = ((TourOrderModel) (order)).getTourModel().getTourModelsForHaltepunkt(_orders);
                                for (TourModel tmodel : tmodels) {
                                    if (tmodel.getOrders().contains(order)) {
                                        launcher.openForm(tmodel, statusaction, form_controller, this, true, null);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                // A form already uploaded for this identifier and intermediate-state extension is
                // not reopened, and the action completes instead. A null order passes this check
                // but is never launched below, because the launch needs an order.
                if (order == null || !order.containsUpload(statusaction.getIdentifier(), statusaction.getInterMediateStateExtension())) {
                    String key = null;

                    if (docmodel != null) {
                        // The save key identifies the document for this order; a document already
                        // saved under it takes precedence over the template, so earlier input is
                        // kept.
                        key = docmodel.getFormSaveIdentifier(order);
                        docmodel = form_controller.getDocument(key);
                    }

                    // No document is saved under the key, so the result of copy() on the template
                    // is used rather than the template itself.
                    if (docmodel == null) {
                        docmodel = model.getFormDocument(statusaction.getIdentifier());

                        if (docmodel != null) {
                            docmodel = docmodel.copy();
                        }
                    }

                    if (docmodel != null) {
                        // key is still null only when the first lookup found no document; it is
                        // then built from the copy.
                        if (key == null) {
                            key = docmodel.getFormSaveIdentifier(order);
                        }

                        // An order already attached to the document is kept and only a missing one
                        // is filled in, while the reference object is set to this order every
                        // time.
                        if (docmodel.getAbstractOrderModel() == null && order != null) {
                            docmodel.setAbstractOrderModel(order);
                        }
                        docmodel.setReferenceObject(order);

                        // The document is registered under the key before launch, so later
                        // getDocument(key) lookups, as in the first branch above and in
                        // sendOrderForms, find it.
                        form_controller.setDocumentForTempId(key, docmodel);

                        // open form fragment
                        FormViewFragment formview = new FormViewFragment();
                        // The fragment reports its outcome back through this controller.
                        formview.setStatusActionListener(this);
                        formview.setStatusAction(statusaction, this);
                        if (order != null) {
                            formview.setOrder(order);

                            // The return skips the completion below; the action finishes only when
                            // the form fragment reports.
                            FormOverviewFragment.launchForm(MainActivity.getInstance(), formview, docmodel,
                                    key, order, new SentFileCache(MainActivity.getInstance(), order.getTa_id()), null);
                            return;
                        }
                    }
                }
            }
        }
        statusActionCompleted(this, statusaction, this, false);
    }

    private void openObdInput(final StatusActionModel statusaction) {
        // Unlike executeAction, this closes the previous screen only when the predecessor's own
        // condition holds, that is, when that action was not skipped.
        if(statusaction.getPredecessor()!= null && statusaction.getPredecessor().evaluateCondition(order)) {
            switch(statusaction.getPredecessor().getActionType()) {
                case OPEN_OBD:
                case OPEN_MAP_ZIELORT:
                case OPEN_MAP_EINSATZORT:
                case OPEN_FORM:
                    MainActivity main = MainActivity.getInstance();
                    if (main != null) {
                        main.onBackPressed();
                    }
            }
        }

        // The input screen opens only for an OrderModel whose OBD code is null or blank; any other
        // order, or an order that already has a code, completes at once.
        if (order instanceof OrderModel && (((OrderModel) order).getOdb2code() == null || ((OrderModel) order).getOdb2code().trim().equals(""))) {
            ObdInputFragment inputfragment;

            inputfragment = new ObdInputFragment();
            inputfragment.setStatusAction(this, this);
            inputfragment.setStatusActionModel(statusaction);


            // Without a MainActivity nothing is shown and no outcome is reported.
            MainActivity main = MainActivity.getInstance();
            if (main != null) {
                main.prepareFragmentChange();
                main.showFragment(inputfragment, false);
            }
        } else {
            statusActionCompleted(this, statusaction, this, false);
        }
    }

    private void showRequiredFormDialog(final StatusActionModel statusaction) {
        // Shows a notice while the required upload is missing; OK only dismisses it and reports no
        // outcome. When the upload is present the action completes.
        if (order == null || !order.containsUpload(statusaction.getIdentifier(), statusaction.getInterMediateStateExtension())) {
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            SpannableString ss1 = new SpannableString(statusaction.getTitle());
            ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss1.length(), 0);
            alertDialog.setTitle(ss1);
            String text =  statusaction.getMessage();
            SpannableString ss2=  new SpannableString(text);
            alertDialog.setMessage(ss2);

            // Button colours are set in the show listener because getButton returns the buttons
            // only once the dialog is shown.
            alertDialog.setOnShowListener((DialogInterface d) -> {
                final Button btnPA = ((AlertDialog)d).getButton(AlertDialog.BUTTON_POSITIVE);
                btnPA.setTextColor(Color.BLACK);
            });

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface d, int which) -> {
                    DialogUtils.dismissDialog(alertDialog);
            });
            alertDialog.show();
        } else {
            statusActionCompleted(this, statusaction, this, false);
        }
    }

    private void showSelectionDialog(final StatusActionModel statusaction) {
        ViewGroup linear = new LinearLayout(context);
        ListView listview = new ListView(context);
        linear.addView(listview);


        // These are read after addView, which gives the list default layout params from its
        // parent; before that getLayoutParams would return null.
        ViewGroup.LayoutParams layoutParams =  listview.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        listview.setLayoutParams(layoutParams);

        // The adapter items are the action's select options, and the tapped string becomes the
        // action's value.
        StringArrayAdapter listAdapter = new StringArrayAdapter(context, R.layout.sd_cl_text_element_listview, statusaction.getSelectOptions());
        listview.setAdapter(listAdapter);

        androidx.appcompat.app.AlertDialog.Builder dialogbuilder = DialogUtils.createDialogBuilder(context, linear,statusaction.getTitle(), statusaction.getMessage());

        final androidx.appcompat.app.AlertDialog dialog = dialogbuilder.create();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                statusaction.setValue(listAdapter.getItem(position));
                // Completion is reported before the dialog is dismissed.
                statusActionCompleted(ActionController.this, statusaction, this, false);
                DialogUtils.dismissDialog(dialog);
            }
        });

        // Back, or a touch outside the dialog (enabled below), cancels the action.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                statusActionCancelled(ActionController.this, statusaction, this, false);
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void sendOrderForms(final StatusActionModel statusaction) {
        FormController form_controller = AppSession.getInstance().getFormController();
        // When there are no parameters, images are not embedded in the JSON.
        ParameterModel parameter = AppSession.getInstance().getParameters();

        if (form_controller != null) {
            FormModel model = form_controller.getForm();
            FormDocumentModel docmodel;

            if (model != null) {
                // Only documents of type order are sent, and each is looked up under its save key,
                // so only a document stored for this order is uploaded.
                for (FormDocumentModel dmodel : model.getDocumentModels()) {
                    if (dmodel.getType().equals("order")) {
                        try {
                            formSendCount++;
                            String key = dmodel.getFormSaveIdentifier(order);
                            docmodel = form_controller.getDocument(key);
                            if (order != null && docmodel != null) {
                                form_controller.uploadForm(docmodel, order.getTa_id(), order.getPkwId(), "orderStatusAction",
                                        (parameter != null ? parameter.isEmbeddFormImagesInJson() : false));
                                if (!dmodel.getType().trim().toLowerCase().equals("generic"))
                                    form_controller.setDocumentForTempId(key, null);
                            }
                        } catch (Exception ex) {
                            // A failure on one document is recorded and the loop goes on with the
                            // next.
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }
            }
        }
        // Completes whether or not anything was uploaded.
        statusActionCompleted(this, statusaction, this, false);
    }

    private void showTextInputDialog(final StatusActionModel statusaction, int inputtype) {
        final EditText input;

        input = new EditText(context);
        // setFilters below replaces the field's filter list, so each field carries only the one
        // filter set here.
        input.setInputType(inputtype);
        if (inputtype == InputType.TYPE_CLASS_NUMBER) {
            input.setHint(R.string.enter_number);
            // Each edit is checked on the text it would produce against the larger bound (the
            // smaller one is checked on OK, so that its prefixes can be typed): returning "" drops
            // the typed characters and null keeps them. Example: min 0, max 120, field "12";
            // typing "5" gives 125, which is refused. Text that does not parse as an int,
            // including values past the int range, is also refused.
            InputFilter filter = new InputFilter() {
                int min = statusaction.getMin();
                int max = statusaction.getMax();

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    String text = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
                    try {
                        if (text.isEmpty() || Integer.parseInt(text) <= Math.max(min, max))
                            return null;
                    } catch (NumberFormatException nfe) { }
                    return "";
                }
            };
            input.setFilters(new InputFilter[]{filter});
        } else {
            input.setHint(R.string.enter_text);
            // Text is capped at the action's max in characters; for example, a max of 20 stops
            // input at 20 characters.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(statusaction.getMax())});
        }

        androidx.appcompat.app.AlertDialog.Builder dialogbuilder = DialogUtils.createDialogBuilder(context, input, statusaction.getTitle(), statusaction.getMessage());
        // No listener is set here because DialogShowListener installs its own on the button after
        // show, so a click with invalid input does not close the dialog.
        dialogbuilder.setPositiveButton(R.string.ok, null);
        dialogbuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                DialogUtils.dismissDialog(dialog);
                KeyboardUtils.hideKeyboard();
                // Cancel on a required action reports cancellation; on an optional one the value
                // becomes the empty string and the action completes.
                if(statusaction.isRequired())
                    statusActionCancelled(ActionController.this, statusaction, this, false);
                else {
                    statusaction.setValue("");
                    statusActionCompleted(ActionController.this, statusaction, this, false);
                }
            }
        });


        final androidx.appcompat.app.AlertDialog dialog = dialogbuilder.create();
        // The show listener needs the dialog, the field and the action to check the input when OK
        // is pressed.
        dialog.setOnShowListener(new DialogShowListener(this, dialog, input, statusaction));
        if(dialog.getWindow()!=null) {
            // Asks for the soft keyboard as soon as the dialog appears; getWindow is checked first
            // because it can be null.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
    }

    private void showTimePickerDialog(final StatusActionModel statusaction) {
        // The picker starts at the current hour and minute in 24-hour mode; the chosen time is
        // written into a calendar holding today's date, and that Calendar becomes the value.
        Calendar temp_cal = Calendar.getInstance();
        final Calendar calendar = temp_cal;

        TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                statusaction.setValue(calendar);
                statusActionCompleted(ActionController.this, statusaction,this, false);
            }
        }, temp_cal.get(Calendar.HOUR_OF_DAY), temp_cal.get(Calendar.MINUTE), true);

        // Back, or a touch outside the dialog, reports cancellation.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                statusActionCancelled(ActionController.this, statusaction, this, false);
            }
        });

        dialog.setTitle(StringUtils.colorText(statusaction.getTitle(), Color.BLACK));
        dialog.setMessage(StringUtils.colorText(statusaction.getMessage(), Color.BLACK));

        // The buttons exist only once the dialog is shown, so their colour is set here.
        dialog.setOnShowListener(d -> {
            final Button btnPA = ((TimePickerDialog)d).getButton(AlertDialog.BUTTON_POSITIVE);
            btnPA.setTextColor(Color.BLACK);
            final Button btnNV = ((TimePickerDialog)d).getButton(AlertDialog.BUTTON_NEGATIVE);
            btnNV.setTextColor(Color.BLACK);
        });


        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    private void sendSms(final StatusActionModel statusaction) {

        // Runs only for a non-blank String value and an available MainActivity; in every other
        // case no outcome is reported.
        if (statusaction.getValue() instanceof String) {
            String msgText = ((String) statusaction.getValue()).trim();
            if (!msgText.equals("")) {
                String phoneNumber = "";
                MainActivity main = MainActivity.getInstance();
                if(main!=null) {

                    // Uses the first phone number flagged as the order number; if none is flagged,
                    // the number stays the empty string.
                    for(TelefonModel tm : order.getTelefonModels()){
                        if(tm.isOrderNumber()) {
                            phoneNumber = tm.getPhone();
                            break;
                        }
                    }

                    // Success reports completion and failure reports cancellation, both sent
                    // straight to the listener with this controller as source.
                    if (main.sendSms(statusaction.getValue().toString(), phoneNumber)) {
                        if (statusActionListener != null)
                            statusActionListener.statusActionCompleted(this, statusaction, this, false);
                    } else {
                        if (statusActionListener != null)
                            statusActionListener.statusActionCancelled(this, statusaction, this, false);
                    }
                }
            }
        }
    }

    private void openAxaVehicleDestination(final StatusActionModel statusaction, OrderModel order) {
        MainActivity main = MainActivity.getInstance();
        // The fragment reports back through this controller, which is both its listener and its
        // callback.
        SelectRecordingTypeFragment fragment = SelectRecordingTypeFragment.newInstance(order);
        fragment.setStatusActionListener(this);
        fragment.setStatusActionModel(statusaction);
        fragment.setActionCallback(this);
        main.prepareFragmentChange();
        main.showFragment(fragment, false);
    }

    private void confirmChange(final StatusActionModel statusaction) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        SpannableString ss1 = new SpannableString(statusaction.getTitle());
        ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss1.length(), 0);
        alertDialog.setTitle(ss1);
        SpannableString ss2;
        String text = statusaction.getMessage();
        ss2 = new SpannableString(text);
        alertDialog.setMessage(ss2);

        alertDialog.setOnShowListener((DialogInterface dia) -> {
            final Button btnPA = ((AlertDialog)dia).getButton(AlertDialog.BUTTON_POSITIVE);
            btnPA.setTextColor(Color.BLACK);
            final Button btnNV = ((AlertDialog)dia).getButton(AlertDialog.BUTTON_NEGATIVE);
            btnNV.setTextColor(Color.BLACK);
        });

        // Yes stores TRUE and completes; No stores FALSE and cancels. Closing the dialog with back
        // reports nothing, because no cancel listener is set.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissDialog(alertDialog);
                statusaction.setValue(Boolean.TRUE);
                statusActionCompleted(ActionController.this, statusaction, this, false);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissDialog(alertDialog);
                statusaction.setValue(Boolean.FALSE);
                statusActionCancelled(ActionController.this, statusaction, this, false);
            }
        });

        alertDialog.show();
    }

    private void setTargetFromOrder(final StatusActionModel statusaction) {
        // Only an OrderModel supplies a target; other orders leave the value unchanged, and the
        // action completes either way.
        if(order instanceof OrderModel) {
            statusaction.setValue(((OrderModel)order).getZielOrt());
        }

        statusActionCompleted(ActionController.this, statusaction, this, false);
    }

    private void showDateInput(final StatusActionModel statusaction) {
        // The picker starts at today; the value is set only when the picker date changes, so OK
        // without a change completes with whatever value the action already had.
        Calendar temp_cal = Calendar.getInstance();
        final Calendar calendar = temp_cal;

        showDatePickerDialog(context, statusaction.getTitle(), statusaction.getMessage(),
                (view, year, monthOfYear, dayOfMonth) -> {
                    calendar.set(year, monthOfYear, dayOfMonth);
                    statusaction.setValue(calendar);
                },
                new View.OnClickListener() {
                    public void onClick(View v) {
                        statusActionCompleted(ActionController.this, statusaction, this, false);
                    }
                },
                new View.OnClickListener() {
                    public void onClick(View v) {
                        statusActionCancelled(ActionController.this, statusaction, this, false);
                    }
                }
        );
    }




    /**
     * Shows a custom date dialog that starts at today and reports date changes, OK and cancel
     * through the given listeners, any of which may be null.
     */
    public static void showDatePickerDialog(final Context context, String titel, String message,
                                            final DatePicker.OnDateChangedListener onValueChangedListener,
                                            View.OnClickListener okListener,
                                            View.OnClickListener cancelListener) {
        Calendar temp_cal = Calendar.getInstance();
        final Calendar calendar = temp_cal;

        // Create custom dialog object
        final Dialog dialog = new Dialog(context);
        // use the date picker layout
        dialog.setContentView(R.layout.sd_cl_datepicker_dialog);
        dialog.setCanceledOnTouchOutside(true);

        ((TextView)dialog.findViewById(R.id.datePickDialogTitle)).setText(titel);
        ((TextView)dialog.findViewById(R.id.datepickDialogText)).setText(message);

        DatePicker datepick = (DatePicker)dialog.findViewById(R.id.datePicker);
        // The month passed in and reported back is zero-based, as in Calendar, so March is 2.
        datepick.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                (view, year, monthOfYear, dayOfMonth) -> {
                    calendar.set(year, monthOfYear, dayOfMonth);

                    if(onValueChangedListener!=null) {
                        onValueChangedListener.onDateChanged(view, year, monthOfYear, dayOfMonth);
                    }
                });

        Button ok_btn = (Button)dialog.findViewById(R.id.datepickOkButton);
        // The listener runs before dismiss; dismiss does not fire the cancel listener below, so
        // each button reports exactly once.
        ok_btn.setOnClickListener(view -> {
            if(okListener!=null)
                okListener.onClick(view);
            dialog.dismiss();
        });

        Button cancel_btn = (Button)dialog.findViewById(R.id.datePickCancelButton);
        cancel_btn.setOnClickListener(view -> {
            if(cancelListener!=null)
                cancelListener.onClick(view);
            dialog.dismiss();
        });

        // Back, or a touch outside the dialog, cancels it, and the cancel listener then gets a
        // null view.
        dialog.setOnCancelListener(di -> {
            if(cancelListener!=null)
                cancelListener.onClick(null);
            dialog.dismiss();
        });

        dialog.show();
    }


    private StatusActionModel popUndoAction(){
        StatusActionModel action;
        if(undoActions==null || undoActions.isEmpty()) {
            return null;
        } else {
            action = (StatusActionModel)undoActions.pop();
            // In an undo state every action except CLOSE_ORDER is dropped and the next one is
            // tried. Example: for the list [DATE, CLOSE_ORDER, TEXT], the first call discards DATE
            // and returns CLOSE_ORDER, and the next call discards TEXT and returns null.
            if(newStatus!=null && newStatus.isUndoState() && action.getActionType()!= StatusActionModel.ACTION.CLOSE_ORDER)
                return popUndoAction();

            return action;
        }
    }

    private StatusActionModel popRedoAction(){
        if(redoActions==null || redoActions.isEmpty()) {
            return null;
        } else {
            // In an undo state nothing is popped, so the after-change actions stay in the list and
            // none of them run.
            if(newStatus!=null && newStatus.isUndoState())
                return null;

            return (StatusActionModel)redoActions.pop();
        }
    }

    /**
     * Sets the time used for the status change; it has an effect only if called before
     * applyStatusChange.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Replaces any earlier listener, because only one listener receives outcomes.
     */
    public void setStatusActionListener(StatusActionInterface statusactionlistener){
        this.statusActionListener = statusactionlistener;
    }

    public void applyStatusChange(Context context) {
        ParameterModel parameter = AppSession.getInstance().getParameters();
        OrderService fman = OrderService.getInstance();
        // Does nothing without an OrderService instance, an order or a new status.
        if (fman != null && order != null && newStatus != null) {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            // The same actions the constructor queued for undoLastAction (old post-actions, then
            // new pre-actions) are passed to updateStatus together with the change time.
            ArrayList<StatusActionModel> statusactions = new ArrayList<StatusActionModel>();
            if(this.oldStatus!=null) {
                statusactions.addAll(this.oldStatus.getPostActions());
            }
            statusactions.addAll(newStatus.getPreActions());
            fman.updateStatus(order, newStatus, calendar.getTimeInMillis(), statusactions, context);


            // Only the first change is stamped; an existing value is kept.
            if (order.getErsterAppStatusWechsel() == null || order.getErsterAppStatusWechsel().equals("")) {
                order.setErsterAppStatusWechsel(DateUtils.formatIsoDateTimeMillis(calendar.getTimeInMillis()));
            }

            // Log entry for the new status, marked undoable below unless the new status is itself
            // an undo state.
            AbstractOrderModel.OrderStatusLog log = new AbstractOrderModel.OrderStatusLog(newStatus,

                    false,

                    new Date(calendar.getTimeInMillis()));

            log.setStatusId(newStatus.getId());
            // Undoing drops the last history entry and the first log element instead of adding new
            // ones.
            if (newStatus.isUndoState()) {

                order.removeLastStatusHistory();

                order.removeFirstStatusLogElement();

            } else {
                log.setUndoable(true);

                if(parameter!=null) {
                    // Records the current status id before setCurrentStatus below replaces it, so
                    // the history holds the status being left, along with the configured undo step
                    // restriction.
                    order.addStatusHistory(order.getCurrentStatus().getId(), parameter.getOrderRestrictUndoSteps());
                }
                order.addStatusLogBegin(log);
            }

            if(parameter!=null) {
                order.clearAllowedUndoSteps(parameter.getOrderRestrictUndoSteps());
            }

            order.setStatus_id(newStatus.getId());
            order.setCurrentStatus(newStatus);
            if (order instanceof TourOrderModel) {
                // The corresponding tour order gets the same first-change stamp, history step and
                // status, but no log entry.
                TourOrderModel torder = ((TourOrderModel) order).getCorrespondingOrder(true);
                if(torder!=null) {
                    if (torder.getErsterAppStatusWechsel() == null || torder.getErsterAppStatusWechsel().equals("")) {
                        torder.setErsterAppStatusWechsel(DateUtils.formatIsoDateTimeMillis(calendar.getTimeInMillis()));
                    }


                    if (newStatus.isUndoState()) {

                        torder.removeLastStatusHistory();

                    } else {

                        if(parameter!=null) {
                            // Before setCurrentStatus below, as for the order itself.
                            torder.addStatusHistory(torder.getCurrentStatus().getId(), parameter.getOrderRestrictUndoSteps());
                        }
                    }
                    torder.setStatus_id(newStatus.getId());
                    torder.setCurrentStatus(newStatus);

                    AppSession.getInstance().getBackgroundService().cancelRemindersFor(newStatus.getId(), torder.getTa_id());

                }
            }

            // Reminders for the new status are cancelled for the order, as they were for the tour
            // order above, and then the background service is told the new state.
            AppSession.getInstance().getBackgroundService().cancelRemindersFor(newStatus.getId(), order.getTa_id());
            AppSession.getInstance().getBackgroundService().updateOrderState(order, newStatus.getId());

            // From here every outcome, completed or cancelled, pulls the next after-change action,
            // so the chain runs until popRedoAction returns null; any listener set earlier is
            // replaced.
            setStatusActionListener(new StatusActionInterface() {
                @Override
                public void statusActionCancelled(ActionController actioncontroller, StatusActionModel action, Object source, boolean fulltrans) {
                    actioncontroller.redoLastAction(false);
                }

                @Override
                public void statusActionCompleted(ActionController actioncontroller, StatusActionModel action, Object source, boolean fulltrans) {
                    actioncontroller.redoLastAction(false);
                }
            });

            // Starts the chain with the first after-change action.
            redoLastAction(false);
        }
    }

    /**
     * Whatever source the caller passed, the call is forwarded with this controller as source;
     * with no listener the outcome is dropped.
     */
    @Override
    public void statusActionCancelled(ActionController actioncontroller, StatusActionModel action, Object source, boolean fulltrans) {
        if(statusActionListener!=null)
            statusActionListener.statusActionCancelled(actioncontroller, action, this, fulltrans);
    }

    /**
     * Same forwarding as statusActionCancelled, for completed actions.
     */
    @Override
    public void statusActionCompleted(ActionController actioncontroller, StatusActionModel action, Object source, boolean fulltrans) {
        if(statusActionListener!=null)
            statusActionListener.statusActionCompleted(actioncontroller, action, this, fulltrans);
    }
}

/*
 * Moves a group of tour orders from one status to the next for pickup or dropoff, first checking
 * which status actions (mostly forms) must happen before the change. startPickup and startDropoff
 * pick the target status and hand off to processTourStatusChange, which groups the orders by
 * current status and calls changeStatus once per group. changeStatus asks collectStatusActions for
 * the actions that apply. With no actions it confirms and applies the change; with one order-level
 * action it launches that action and applies the change when it completes; otherwise it shows a
 * dialog listing the required forms. In that last case the pending transition is stored in
 * pendingTransition, and cancelling the dialog clears it.
 */
package app.forms;

import android.graphics.Color;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.FormularEnvelope;
import com.bosch.app.cosa.model.StatusAction;
import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusActionModel;
import com.bosch.app.cosa.model.StatusModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.login.DialogUtils;
import app.login.ResourceStrings;
import app.session.AppSession;
import app.stop.TourStopView;
import app.util.ViewUtils;

import de.adac.porta.II.R;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class StatusChangeHandler {
    private final Context context;
    private final FormController formController;
    /**
     * Set by changeStatus just before the requirements dialog is shown, and set back to null only
     * when that dialog is cancelled. A button press dismisses the dialog without cancelling it, so
     * the value stays set in that case. Other code reads it through getPendingTransition.
     */
    private StateTransition pendingTransition;
    /**
     * Launches single status actions, evaluates their conditions and filters form envelopes for
     * collectStatusActions.
     */
    private final FormLauncher statusActionController;
    /**
     * Supplies the pickup and dropoff target statuses used by startPickup and startDropoff.
     */
    private final StatusChangeDialog statusController;
    /**
     * Fills the numbered requirement lines and the wrong-status error text through its format
     * method.
     */
    private final ResourceStrings translatorUtil;

    /**
     * Holds everything needed to finish a status change that was deferred behind the requirements
     * dialog: both statuses, the orders, the tours and the count of orders that could not be
     * processed. Equality and hashing cover all five fields, so two transitions are equal only
     * when their lists are equal element by element and the counts match.
     */
    public static final class StateTransition {
        private final StatusModel currentState;
        private final StatusModel nextState;
        private final List tourModels;
        private final List tourOrderModels;
        private final int unprocessedItems;

        /**
         * The four reference arguments are checked for null and fail fast. unprocessedItems is
         * stored as given, with no range check.
         */
        public StateTransition(StatusModel currentState, StatusModel nextState, List tourOrderModels, List tourModels, int unprocessedItems) {
            Intrinsics.checkNotNullParameter(currentState, "currentState");
            Intrinsics.checkNotNullParameter(nextState, "nextState");
            Intrinsics.checkNotNullParameter(tourOrderModels, "tourOrderModels");
            Intrinsics.checkNotNullParameter(tourModels, "tourModels");
            this.currentState = currentState;
            this.nextState = nextState;
            this.tourOrderModels = tourOrderModels;
            this.tourModels = tourModels;
            this.unprocessedItems = unprocessedItems;
        }

        public final StatusModel currentState() {
            return this.currentState;
        }

        public final StatusModel nextState() {
            return this.nextState;
        }

        public final List tourModels() {
            return this.tourModels;
        }

        public final List tourOrderModels() {
            return this.tourOrderModels;
        }

        public final int unprocessedItems() {
            return this.unprocessedItems;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof StateTransition)) {
                return false;
            }
            StateTransition other = (StateTransition) o;
            if (!Intrinsics.areEqual(this.currentState, other.currentState) ||
                !Intrinsics.areEqual(this.nextState, other.nextState) ||
                !Intrinsics.areEqual(this.tourOrderModels, other.tourOrderModels) ||
                !Intrinsics.areEqual(this.tourModels, other.tourModels)) {
                return false;
            }
            return this.unprocessedItems == other.unprocessedItems;
        }

        @Override
        public int hashCode() {
            // Folds the fields in declaration order with the usual multiplier 31. For example,
            // with field hashes a, b, c, d and count n the result is (((a*31+b)*31+c)*31+d)*31+n,
            // with int overflow wrapping silently.
            return (((((this.currentState.hashCode() * 31 + this.nextState.hashCode()) * 31) +
                this.tourOrderModels.hashCode()) * 31) +
                this.tourModels.hashCode()) * 31 +
                Integer.hashCode(this.unprocessedItems);
        }

        @Override
        public String toString() {
            StatusModel current = this.currentState;
            StatusModel next = this.nextState;
            List orders = this.tourOrderModels;
            List tours = this.tourModels;
            int unprocessed = this.unprocessedItems;
            return "StateTransition(currentState=" +
                current +
                ", nextState=" +
                next +
                ", tourOrderModels=" +
                orders +
                ", tourModels=" +
                tours +
                ", unprocessedItems=" +
                unprocessed +
                ")";
        }
    }

    public StatusChangeHandler(StatusChangeDialog statusController, FormController formController, FormLauncher statusActionController, ResourceStrings translatorUtil, Context context) {
        Intrinsics.checkNotNullParameter(statusController, "statusController");
        Intrinsics.checkNotNullParameter(formController, "formController");
        Intrinsics.checkNotNullParameter(statusActionController, "statusActionController");
        Intrinsics.checkNotNullParameter(translatorUtil, "translatorUtil");
        Intrinsics.checkNotNullParameter(context, "context");
        this.statusController = statusController;
        this.formController = formController;
        this.statusActionController = statusActionController;
        this.translatorUtil = translatorUtil;
        this.context = context;
    }

    /**
     * Runs from the requirements dialog's show listener. Dialog buttons exist only once the dialog
     * is shown, so the positive button cannot be coloured earlier.
     */
    private static void styleSingleButton(final AlertDialog ad, DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(ad, "$ad");
        ad.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }

    /**
     * Negative answer of the confirmation dialog. It only closes the dialog, so no status is
     * changed.
     */
    private static void onNoClicked(DialogInterface dialogInterface, int i) {
        DialogUtils.dismiss(dialogInterface);
    }

    /**
     * Cancel listener of the requirements dialog, fired by the back key because outside taps are
     * disabled. Dropping the stored transition means the change is abandoned.
     */
    private static void onRequirementsDialogCancelled(StatusChangeHandler handler, DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(handler, "this$0");
        handler.pendingTransition = null;
    }

    /**
     * Positive button used when at least one listed form belongs to a "haltepunkt" form. After
     * closing, it opens the stop's form overview when the captured flag is true.
     */
    private static void onOpenFormsClicked(boolean openHaltpunktFormOverview, TourStopView tourStopView, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(tourStopView, "$tourView");
        DialogUtils.dismiss(dialogInterface);
        if (openHaltpunktFormOverview) {
            tourStopView.onFormsClicked();
        }
    }

    /**
     * Positive button for the plain OK case. It is only installed when the flag was false at build
     * time, but it reads the flag again when clicked.
     */
    private static void onOkClicked(boolean openHaltpunktFormOverview, TourStopView tourStopView, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(tourStopView, "$tourView");
        DialogUtils.dismiss(dialogInterface);
        if (openHaltpunktFormOverview) {
            tourStopView.onFormsClicked();
        }
    }

    /**
     * Same show-time colouring as styleSingleButton, applied to both buttons of the yes/no
     * confirmation dialog.
     */
    private static void styleBothButtons(AlertDialog ad, DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(ad, "$ad");
        ad.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        ad.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    /**
     * Builds the callback for the single-action path in changeStatus. Completion applies the
     * change straight away and then reports the result to the stop view; cancellation only shows
     * the action's cancel message.
     */
    private final StatusActionInterface createStatusActionListener(final List tourOrderModels, final StatusModel currentState, final StatusModel nextState, final TourStopView tourStopView, final int unprocessedItems) {
        return new StatusActionInterface() {
            @Override
            public void statusActionCompleted(ActionController handler, StatusActionModel model, Object reference, boolean flag) {
                // false skips the yes/no dialog, because finishing the action counts as the user's
                // confirmation.
                StatusChangeHandler.this.promptStatusChange(tourOrderModels, currentState, nextState, false);
                // Reads the tour from the first order, so the list must not be empty.
                tourStopView.onStapelResult(((TourOrderModel) tourOrderModels.get(0)).getTourModel(), unprocessedItems);
            }

            @Override
            public void statusActionCancelled(ActionController handler, StatusActionModel model, Object reference, boolean flag) {
                // The callback may arrive off the main thread, and a Toast has to be shown on the
                // UI thread. Duration 1 is Toast.LENGTH_LONG, and no toast appears when the model
                // is null.
                ViewUtils.runOnUiThread(() -> {
                    if (model != null) { Toast.makeText(context, model.getCancelMessage(), 1).show(); }
                });
            }
        };
    }

    /**
     * Runs one ActionController per order in list order. An empty list changes nothing.
     */
    private final void executeStatusChange(List tourOrderModels, StatusModel currentState, StatusModel nextState) {
        for (TourOrderModel order : (List<TourOrderModel>) tourOrderModels) {
            ActionController handler = new ActionController(this.context, order, currentState, nextState);
            handler.setStatusActionListener(null);
            handler.applyStatusChange(this.context);
        }
    }

    /**
     * With confirm false the change is applied immediately. With confirm true a yes/no dialog is
     * shown and this method returns at once; the change happens later in onYesClicked, or not at
     * all on "no".
     */
    private final void promptStatusChange(final List tourOrderModels, final StatusModel currentState, final StatusModel nextState, boolean confirm) {
        if (!confirm) {
            executeStatusChange(tourOrderModels, currentState, nextState);
            return;
        }
        // Title and message are chosen by nextState.isPickup(): the picking-up pair for a pickup
        // target, the dropoff pair otherwise.
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(this.context, null,
            this.context.getString(nextState.isPickup() ? R.string.picking_up : R.string.dropoff),
            this.context.getString(nextState.isPickup() ? R.string.confirm_stapel_beladung : R.string.confirm_stapel_entladung));
        builder.setNegativeButton(R.string.no, (dialogInterface, i) -> StatusChangeHandler.onNoClicked(dialogInterface, i));
        builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
            StatusChangeHandler.onYesClicked(StatusChangeHandler.this, tourOrderModels, currentState, nextState, dialogInterface, i);
        });
        AlertDialog created = builder.create();
        Intrinsics.checkNotNullExpressionValue(created, "create(...)");
        final AlertDialog dialog = created;
        // The buttons are coloured in the show listener because they are only created when the
        // dialog is shown.
        created.setOnShowListener(dialogInterface -> {
            StatusChangeHandler.styleBothButtons(dialog, dialogInterface);
        });
        created.show();
    }

    /**
     * Positive answer of the confirmation dialog. It applies the change to every order captured
     * when the dialog was built.
     */
    private static void onYesClicked(StatusChangeHandler handler, List tourOrderModels, StatusModel currentState, StatusModel nextState, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(handler, "this$0");
        Intrinsics.checkNotNullParameter(tourOrderModels, "$tourOrderModels");
        Intrinsics.checkNotNullParameter(currentState, "$currentState");
        Intrinsics.checkNotNullParameter(nextState, "$nextState");
        handler.executeStatusChange(tourOrderModels, currentState, nextState);
    }

    /**
     * Builds one message from the collected actions and shows it in a single dialog with one
     * button. Only OPEN_FORM and REQUIRE_FORM actions whose form document is found add text; all
     * other actions are ignored here.
     */
    private final void showRequirementsDialog(List statusActions, String actionDialogTitle, final TourStopView tourView) {
        // A one-element array so the lambdas below can read a value that the loop keeps
        // reassigning.
        final boolean[] openHaltpunktFormOverview = {false};
        // Running number for the listed lines. It is advanced only when a line is actually
        // appended, so skipped duplicates leave no gaps.
        int i = 1;
        String dialogTitle = actionDialogTitle;
        String string = this.context.getString(R.string.dialogmessage_requirements);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        Iterator it = statusActions.iterator();
        while (it.hasNext()) {
            StatusAction action = (StatusAction) it.next();
            if (action.getStatusActionModel().getActionType() == StatusActionModel.ACTION.OPEN_FORM ||
                action.getStatusActionModel().getActionType() == StatusActionModel.ACTION.REQUIRE_FORM) {
                FormDocumentModel formDocumentModel = this.formController.getForm().getFormDocument(action.getStatusActionModel().getIdentifier());
                if (formDocumentModel != null) {
                    String title = formDocumentModel.getTitle();
                    String auftragsnummer = action.getOrderModel().getAuftragsnummer();
                    // The flag collects whether any "haltepunkt" form was seen, but any
                    // REQUIRE_FORM action sets it back to false. The final value therefore depends
                    // on the order of the actions.
                    openHaltpunktFormOverview[0] = (openHaltpunktFormOverview[0] || Intrinsics.areEqual(formDocumentModel.getType(), "haltepunkt")) &&
                        action.getStatusActionModel().getActionType() != StatusActionModel.ACTION.REQUIRE_FORM;
                    // A REQUIRE_FORM action replaces the whole message and title with its own.
                    // Lines appended before it are lost, and later OPEN_FORM lines are appended to
                    // its message.
                    if (action.getStatusActionModel().getActionType() == StatusActionModel.ACTION.REQUIRE_FORM) {
                        string = action.getStatusActionModel().getMessage();
                        Intrinsics.checkNotNullExpressionValue(string, "getMessage(...)");
                        dialogTitle = action.getStatusActionModel().getTitle();
                        Intrinsics.checkNotNullExpressionValue(dialogTitle, "getTitle(...)");
                    } else {
                        // Only "haltepunkt" forms on tour orders get a more specific title, and
                        // only they are de-duplicated below. Other forms always add a line.
                        if (Intrinsics.areEqual(formDocumentModel.getType(), "haltepunkt") && 
                            (action.getOrderModel() instanceof TourOrderModel)) {
                            title = formDocumentModel.getDisplayedTitle();
                            // An attached envelope's own title takes priority over any route-based
                            // title.
                            if (action.getFormularEnvelope() != null) {
                                FormularEnvelope formularEnvelope = action.getFormularEnvelope();
                                Intrinsics.checkNotNull(formularEnvelope);
                                title = formularEnvelope.getHuelle().getTitle();
                            } else if (((TourOrderModel) action.getOrderModel()).getPeerOrderTAID() != null) {
                                String peerOrderTAID = ((TourOrderModel) action.getOrderModel()).getPeerOrderTAID();
                                Intrinsics.checkNotNullExpressionValue(peerOrderTAID, "getPeerOrderTAID(...)");
                                // A non-empty peer TAID adds a route to the title. For example,
                                // title T for an order in Stadt B whose corresponding pickup order
                                // is in Stadt A gives "T A -> B"; if the corresponding order is
                                // not a pickup, the direction is reversed.
                                if (peerOrderTAID.length() > 0) {
                                    TourOrderModel correspondingOrder = ((TourOrderModel) action.getOrderModel()).getCorrespondingOrder();
                                    if (correspondingOrder != null) {
                                        if (correspondingOrder.isPickup()) {
                                            title = title + " " + correspondingOrder.getAddress().getStadt() + " -> " + 
                                                ((TourOrderModel) action.getOrderModel()).getAddress().getStadt();
                                        } else {
                                            title = title + " " + 
                                                ((TourOrderModel) action.getOrderModel()).getAddress().getStadt() + " -> " + 
                                                correspondingOrder.getAddress().getStadt();
                                        }
                                    } else {
                                        // A peer id with no corresponding order is not treated as
                                        // fatal. A non-fatal exception is reported to Crashlytics,
                                        // tagged with the order and form ids, the custom keys are
                                        // then reset with an empty set, and the title stays
                                        // without a route.
                                        CustomKeysAndValues keys = new CustomKeysAndValues.Builder()
                                            .putString("ta_id", ((TourOrderModel) action.getOrderModel()).getTa_id())
                                            .putString("form_entity_id", formDocumentModel.getFormSaveIdentifier())
                                            .build();
                                        Intrinsics.checkNotNullExpressionValue(keys, "build(...)");
                                        FirebaseCrashlytics.getInstance().setCustomKeys(keys);
                                        FirebaseCrashlytics.getInstance().recordException(new Exception("No peer order found"));
                                        FirebaseCrashlytics.getInstance().setCustomKeys(new CustomKeysAndValues.Builder().build());
                                    }
                                }
                            }
                            Intrinsics.checkNotNull(title);
                            // If the title already appears in the message, the action is skipped.
                            // This lists a stop-level form once even when several orders point to
                            // it; note that a substring match also counts.
                            if (StringsKt.contains(string, title, false)) {
                                continue;
                            }
                        }
                        // Appends a line of the form newline, number, ". ", then the formatted
                        // text. For example, two distinct forms produce "...\n1. <text>\n2.
                        // <text>".
                        String message = string + "\n" + i + ". " + this.translatorUtil.format(
                            R.string.form_have_to_be_filled,
                            title,
                            auftragsnummer
                        );
                        i++;
                        string = message;
                    }
                }
            }
        }
        // dialogTitle is the caller's title unless a REQUIRE_FORM action replaced it.
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(this.context, null, dialogTitle, string);
        if (openHaltpunktFormOverview[0]) {
            builder.setPositiveButton(R.string.open_forms, (dialogInterface, which) -> {
                StatusChangeHandler.onOpenFormsClicked(openHaltpunktFormOverview[0], tourView, dialogInterface, which);
            });
        } else {
            builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> {
                StatusChangeHandler.onOkClicked(openHaltpunktFormOverview[0], tourView, dialogInterface, which);
            });
        }
        AlertDialog ad = builder.create();
        Intrinsics.checkNotNullExpressionValue(ad, "create(...)");
        final AlertDialog dialog = ad;
        // Outside taps cannot close the dialog. A back press still cancels it, which runs the
        // cancel listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(dialogInterface -> {
            StatusChangeHandler.onRequirementsDialogCancelled(StatusChangeHandler.this, dialogInterface);
        });
        dialog.setOnShowListener(dialogInterface -> {
            StatusChangeHandler.styleSingleButton(dialog, dialogInterface);
        });
        dialog.show();
    }

    /**
     * Decides how one status group changes. Any InvalidObjectException from collectStatusActions
     * passes through here without being declared. No actions leads to a confirmation dialog.
     * Exactly one action that is not attached to a tour is launched directly. Anything else stores
     * a pending transition and shows the requirements dialog.
     */
    public final void changeStatus(
        List tourOrderModels,
        List tourModels,
        TourStopView tourStopView,
        StatusModel currentState,
        StatusModel nextState,
        String actionDialogTitle,
        int unprocessedItems
    ) {
        Intrinsics.checkNotNullParameter(tourOrderModels, "tourOrderModels");
        Intrinsics.checkNotNullParameter(tourModels, "tourModels");
        Intrinsics.checkNotNullParameter(tourStopView, "tourView");
        Intrinsics.checkNotNullParameter(currentState, "currentState");
        Intrinsics.checkNotNullParameter(nextState, "nextState");
        Intrinsics.checkNotNullParameter(actionDialogTitle, "actionDialogTitle");
        TourFormularStore tourFormController = tourStopView.getTourModel().getFormController();
        String haltepunktId = tourStopView.getHaltepunktId();
        Intrinsics.checkNotNullExpressionValue(haltepunktId, "getHaltepunktId(...)");
        // The stop view's tour supplies the form envelopes for this stop's "haltepunkt" id.
        // collectStatusActions uses them only for "haltepunkt" forms when the organization is
        // empty.
        List<StatusAction> statusActions = collectStatusActions(tourOrderModels, tourModels, currentState, nextState, tourFormController.getEnvelopesForHaltepunkt(haltepunktId));
        if (statusActions.size() > 0) {
            // A tour-level action is never launched directly, even when it is the only one. It
            // always goes through the requirements dialog.
            if (statusActions.size() == 1 &&
                !(statusActions.get(0).getActionReference() instanceof TourModel)) {
                StatusAction action = statusActions.get(0);
                this.statusActionController.handleStatusAction(action, this.context, createStatusActionListener(tourOrderModels, currentState, nextState, tourStopView, unprocessedItems));
            } else {
                // Stored before the dialog is shown so that the transition is available while the
                // dialog is open.
                this.pendingTransition = new StateTransition(currentState, nextState, tourOrderModels, tourModels, unprocessedItems);
                showRequirementsDialog(statusActions, actionDialogTitle, tourStopView);
            }
        } else {
            promptStatusChange(tourOrderModels, currentState, nextState, true);
            // Runs right after the confirmation dialog is shown, not after the user answers. The
            // result is reported even if the user later says no. It also needs at least one order
            // in the list.
            tourStopView.onStapelResult(((TourOrderModel) tourOrderModels.get(0)).getTourModel(), unprocessedItems);
        }
    }

    /**
     * Returns the post-actions of currentState followed by the pre-actions of nextState that
     * apply, each bound to an order, a tour or an envelope. Every order must either already be in
     * currentState or have a status that accepts nextState as a valid Nachfolger; otherwise
     * InvalidObjectException is thrown, even when there are no actions.
     */
    public final List collectStatusActions(
        List tourOrderModels,
        List tourModels,
        StatusModel currentState,
        StatusModel nextState,
        List formularEnvelopes
    ) {
        try {
            Intrinsics.checkNotNullParameter(tourOrderModels, "tourOrderModels");
            Intrinsics.checkNotNullParameter(tourModels, "tourModels");
            Intrinsics.checkNotNullParameter(currentState, "currentState");
            Intrinsics.checkNotNullParameter(nextState, "nextState");
            Intrinsics.checkNotNullParameter(formularEnvelopes, "formularEnvelopes");
            ArrayList result = new ArrayList();
            // For each action model, the form document is looked up by its identifier. The shape
            // of the resulting StatusAction then depends on the action type, the document's type
            // and the session organization.
            if (currentState.getPostActions().size() > 0) {
                for (StatusActionModel actionModel : currentState.getPostActions()) {
                    FormDocumentModel findDocument = FormController.getInstance().findDocument(actionModel.getIdentifier(), true);
                    StatusActionModel.ACTION actionType = actionModel.getActionType();
                    StatusActionModel.ACTION action = StatusActionModel.ACTION.OPEN_FORM;
                    // Non-form actions, and forms that are missing or not "haltepunkt", become one
                    // action per order that passes checkCondition.
                    if ((actionType != action &&
                        actionModel.getActionType() != StatusActionModel.ACTION.REQUIRE_FORM) ||
                        findDocument == null ||
                        !Intrinsics.areEqual(findDocument.getType(), "haltepunkt")) {
                        // The status check runs inside the action loop too, so an invalid order
                        // can stop collection part way. The final loop below repeats the check for
                        // the case where there are no actions.
                        for (TourOrderModel order : (List<TourOrderModel>) tourOrderModels) {
                            if (!Intrinsics.areEqual(order.getCurrentStatus(), currentState) &&
                                !order.getCurrentStatus().isValidNachfolger(nextState)) {
                                throw new InvalidObjectException(this.context.getString(R.string.error_same_status));
                            }
                            if (this.statusActionController.checkCondition(order, order, actionModel)) {
                                result.add(new StatusAction(actionModel, order));
                            }
                        }
                    } else if (AppSession.getInstance().isOrganizationEmpty()) {
                        // With an empty organization, "haltepunkt" forms become one action per
                        // matching envelope, bound to that envelope's tour. A null filter result
                        // adds nothing.
                        List<FormularEnvelope> filterEnvelopes = this.statusActionController.filterEnvelopes(actionModel, formularEnvelopes, tourOrderModels);
                        if (filterEnvelopes != null) {
                            for (FormularEnvelope formularEnvelope : filterEnvelopes) {
                                StatusAction statusAction = new StatusAction(actionModel, formularEnvelope.getTourModel());
                                statusAction.setFormularEnvelope(formularEnvelope);
                                result.add(statusAction);
                            }
                        }
                    } else {
                        // Otherwise each tour gets at most one action. The condition is evaluated
                        // against the tour's first order, so a tour with no orders would throw
                        // here.
                        for (TourModel tour : (List<TourModel>) tourModels) {
                            FormLauncher controller = this.statusActionController;
                            Object firstOrder = tour.getOrders().get(0);
                            Intrinsics.checkNotNullExpressionValue(firstOrder, "get(...)");
                            if (controller.checkCondition((AbstractOrderModel) firstOrder, tour, actionModel)) {
                                result.add(new StatusAction(actionModel, tour));
                            }
                        }
                    }
                }
            }
            // Same three-way split as the post-actions above, applied to the target status's
            // pre-actions.
            if (nextState.getPreActions().size() > 0) {
                for (StatusActionModel actionModel : nextState.getPreActions()) {
                    FormDocumentModel findDocument = FormController.getInstance().findDocument(actionModel.getIdentifier(), true);
                    StatusActionModel.ACTION actionType = actionModel.getActionType();
                    StatusActionModel.ACTION action = StatusActionModel.ACTION.OPEN_FORM;
                    if ((actionType != action &&
                        actionModel.getActionType() != StatusActionModel.ACTION.REQUIRE_FORM) ||
                        findDocument == null ||
                        !Intrinsics.areEqual(findDocument.getType(), "haltepunkt")) {
                        for (TourOrderModel order : (List<TourOrderModel>) tourOrderModels) {
                            if (!Intrinsics.areEqual(order.getCurrentStatus(), currentState) &&
                                !order.getCurrentStatus().isValidNachfolger(nextState)) {
                                throw new InvalidObjectException(this.context.getString(R.string.error_same_status));
                            }
                            if (this.statusActionController.checkCondition(order, order, actionModel)) {
                                result.add(new StatusAction(actionModel, order));
                            }
                        }
                    } else if (AppSession.getInstance().isOrganizationEmpty()) {
                        List<FormularEnvelope> filterEnvelopes = this.statusActionController.filterEnvelopes(actionModel, formularEnvelopes, tourOrderModels);
                        if (filterEnvelopes != null) {
                            for (FormularEnvelope formularEnvelope : filterEnvelopes) {
                                StatusAction statusAction = new StatusAction(actionModel, formularEnvelope.getTourModel());
                                statusAction.setFormularEnvelope(formularEnvelope);
                                result.add(statusAction);
                            }
                        }
                    } else {
                        for (TourModel tour : (List<TourModel>) tourModels) {
                            FormLauncher controller = this.statusActionController;
                            Object firstOrder = tour.getOrders().get(0);
                            Intrinsics.checkNotNullExpressionValue(firstOrder, "get(...)");
                            if (controller.checkCondition((AbstractOrderModel) firstOrder, tour, actionModel)) {
                                result.add(new StatusAction(actionModel, tour));
                            }
                        }
                    }
                }
            }
            // Guarantees the status check also runs when neither status defines any actions.
            for (TourOrderModel order : (List<TourOrderModel>) tourOrderModels) {
                if (!Intrinsics.areEqual(order.getCurrentStatus(), currentState) &&
                    !order.getCurrentStatus().isValidNachfolger(nextState)) {
                    throw new InvalidObjectException(this.context.getString(R.string.error_same_status));
                }
            }
            return result;
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged. This lets the checked
            // InvalidObjectException escape a method that declares no exceptions, so callers must
            // catch it by type without compiler help.
            throw sneakyThrow(thrown);
        }
    }

    public final Context getContext() {
        return this.context;
    }

    public final StateTransition getPendingTransition() {
        return this.pendingTransition;
    }

    /**
     * Shared body of startPickup and startDropoff. i counts orders that cannot reach targetStatus
     * and is passed on as the unprocessed count. Grouped orders take one of two paths: "stapel"
     * groups get a confirmation dialog each, and the rest go through changeStatus per current
     * status.
     */
    private final void processTourStatusChange(
        StatusModel targetStatus,
        List tourOrderModels,
        ArrayList tourModels,
        TourStopView tourStopView,
        String actionDialogTitle
    ) throws InvalidObjectException {
        ArrayList affectedTours = new ArrayList();
        HashMap ordersByStatus = new HashMap();
        HashMap stapelOrdersByStatus = new HashMap();
        Iterator it = tourOrderModels.iterator();
        int i = 0;
        // Groups orders by their current status; orders that cannot reach the target status are counted as unprocessed.
        while (it.hasNext()) {
            TourOrderModel order = (TourOrderModel) it.next();
            if (order.getCurrentStatus() == null || !order.getCurrentStatus().isValidNachfolger(targetStatus)) {
                i++;
            } else if (Intrinsics.areEqual("", AppSession.organization) && !order.isEWaybill()) {
                List group = (List) stapelOrdersByStatus.get(order.getCurrentStatus());
                if (group == null) {
                    group = new ArrayList();
                    StatusModel currentStatus = order.getCurrentStatus();
                    Intrinsics.checkNotNullExpressionValue(currentStatus, "getCurrentStatus(...)");
                    stapelOrdersByStatus.put(currentStatus, group);
                }
                group.add(order);
            } else {
                List group = (List) ordersByStatus.get(order.getCurrentStatus());
                if (group == null) {
                    group = new ArrayList();
                    StatusModel currentStatus = order.getCurrentStatus();
                    Intrinsics.checkNotNullExpressionValue(currentStatus, "getCurrentStatus(...)");
                    ordersByStatus.put(currentStatus, group);
                }
                group.add(order);
            }
        }
        StatusModel currentState;
        List orders;
        // HashMap iteration order is unspecified, so when several groups exist their dialogs and
        // changes run in no fixed order.
        if (stapelOrdersByStatus.size() > 0) {
            for (Map.Entry entry : (Set<Map.Entry>) stapelOrdersByStatus.entrySet()) {
                currentState = (StatusModel) entry.getKey();
                orders = (List) entry.getValue();
                // Each stapel group opens its own confirmation dialog immediately. Several groups
                // mean several dialogs shown at once.
                promptStatusChange(orders, currentState, targetStatus, true);
            }
            // If only stapel orders were found, the result is reported with no tour and the method
            // stops. This happens before the wrong-status check below.
            if (ordersByStatus.size() == 0) {
                tourStopView.onStapelResult(null, i);
                return;
            }
        }
        // Reached with no normal groups only when there were no stapel groups either, meaning no
        // order could reach the target. Example: three orders with null or incompatible status
        // give i=3 and this error.
        if (ordersByStatus.size() == 0) {
            throw new InvalidObjectException(this.translatorUtil.format(R.string.error_pickup_wrong_status, targetStatus.getBezeichnung()));
        }
        // Gathers every tour that contains any grouped order, matched by A_id. A tour is added
        // once for each matching order it contains.
        for (Map.Entry entry : (Set<Map.Entry>) ordersByStatus.entrySet()) {
            Iterator orderIterator = ((List) entry.getValue()).iterator();
            while (orderIterator.hasNext()) {
                AbstractOrderModel order = (TourOrderModel) orderIterator.next();
                Iterator tourIterator = tourModels.iterator();
                while (tourIterator.hasNext()) {
                    Object next = tourIterator.next();
                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    TourModel tour = (TourModel) next;
                    Iterator tourOrderIterator = tour.getOrders().iterator();
                    while (tourOrderIterator.hasNext()) {
                        Object nextOrder = tourOrderIterator.next();
                        Intrinsics.checkNotNullExpressionValue(nextOrder, "next(...)");
                        TourOrderModel tourOrder = (TourOrderModel) nextOrder;
                        // break stops scanning this tour's orders once a match is found.
                        if (Intrinsics.areEqual(tourOrder.getA_id(), order.getA_id())) {
                            affectedTours.add(tour);
                            break;
                        }
                    }
                }
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) ordersByStatus.entrySet()) {
            currentState = (StatusModel) entry.getKey();
            orders = (List) entry.getValue();
            // Every group receives the same combined tour list and the same unprocessed count i,
            // not values limited to its own orders.
            changeStatus(orders, affectedTours, tourStopView, currentState, targetStatus, actionDialogTitle, i);
        }
    }

    public final void setPendingTransition(StateTransition pendingTransition) {
        this.pendingTransition = pendingTransition;
    }

    /**
     * Rejects an empty order list up front. Each group handed on by processTourStatusChange is
     * built from these orders and so holds at least one, which changeStatus relies on when it
     * reads the first order.
     */
    public final void startDropoff(List tourOrderModels, ArrayList tourModels, TourStopView tourStopView) throws InvalidObjectException {
        Intrinsics.checkNotNullParameter(tourOrderModels, "tourOrderModels");
        Intrinsics.checkNotNullParameter(tourModels, "tourModels");
        Intrinsics.checkNotNullParameter(tourStopView, "tourView");
        if (tourOrderModels.isEmpty()) {
            throw new InvalidObjectException(this.context.getString(R.string.error_no_order_in_tour));
        }
        // The dropoff target comes from the status dialog controller. The dropoff_failed text is
        // passed on as the requirements dialog's default title.
        StatusModel dropoffStatus = this.statusController.getDropoffStatus();
        Intrinsics.checkNotNullExpressionValue(dropoffStatus, "getDropoffStatus(...)");
        String string = this.context.getString(R.string.dropoff_failed);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        processTourStatusChange(dropoffStatus, tourOrderModels, tourModels, tourStopView, string);
    }

    /**
     * Mirror of startDropoff using the pickup target status and the pickup_failed title.
     */
    public final void startPickup(List tourOrderModels, ArrayList tourModels, TourStopView tourStopView) throws InvalidObjectException {
        Intrinsics.checkNotNullParameter(tourOrderModels, "tourOrderModels");
        Intrinsics.checkNotNullParameter(tourModels, "tourModels");
        Intrinsics.checkNotNullParameter(tourStopView, "tourView");
        if (tourOrderModels.isEmpty()) {
            throw new InvalidObjectException(this.context.getString(R.string.error_no_order_in_tour));
        }
        StatusModel pickupStatus = this.statusController.getPickupStatus();
        Intrinsics.checkNotNullExpressionValue(pickupStatus, "getPickupStatus(...)");
        String string = this.context.getString(R.string.pickup_failed);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        processTourStatusChange(pickupStatus, tourOrderModels, tourModels, tourStopView, string);
    }

    // Rethrows any throwable, including checked exceptions, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic type parameters are erased at run time, so this cast checks nothing and any
        // throwable passes through. The RuntimeException return type is never produced; it only
        // lets callers write "throw sneakyThrow(x)".
        throw (T) thrown;
    }
}

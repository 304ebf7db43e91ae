/*
 * Decides whether form-related status actions apply to an order or tour, and carries them out.
 * filterEnvelopes and checkCondition answer which envelopes or actions are due. handleStatusAction
 * sends an action to openForm, to a confirmation dialog, or to the ActionController. openForm
 * loads or creates the form document through the FormController, fills in its tour, order and
 * reference data, registers it and pushes a FormViewFragment onto MainActivity. When openForm or
 * the dialog path finds an upload already present for the action's identifier and intermediate
 * extension, the action is reported as completed instead.
 */
package app.forms

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import app.login.DialogUtils
import app.session.AppSession
import com.bosch.app.cosa.MainActivity
import com.bosch.app.cosa.model.AbstractOrderModel
import com.bosch.app.cosa.model.FormularEnvelope
import com.bosch.app.cosa.model.FormularReference
import com.bosch.app.cosa.model.OrderModel
import com.bosch.app.cosa.model.StatusAction
import com.bosch.app.cosa.model.StatusActionInterface
import com.bosch.app.cosa.model.StatusActionModel
import com.bosch.app.cosa.model.StatusActionModel.ACTION
import com.bosch.app.cosa.model.TourModel
import com.bosch.app.cosa.model.TourOrderModel
import com.bosch.app.cosa.model.forms.FormDocumentModel
import com.bosch.app.cosa.view.FormViewFragment
import de.adac.porta.II.R

class FormLauncher(private val formController: FormController) {
    /**
     * Returns the envelope only when it is for the action's form, shares at least one ta_id with
     * the tour orders, and has no upload for the action's intermediate extension; otherwise it
     * returns null.
     */
    private fun findMatchingEnvelope(
        envelope: FormularEnvelope,
        formularStatusAction: StatusActionModel,
        tourOrderModels: List<TourOrderModel>,
    ): FormularEnvelope? {
        if (!(envelope.formIdentifier == formularStatusAction.identifier)) {
            return null
        }

        /*
         * Das Formular wird nur geöffnet, wenn es mindestens eine Bestellung
         * referenziert, die zur Tour gehört.
         */
        var matchTourOrder = false
        // The labelled break ends both loops at the first shared ta_id. For example, envelope
        // orders [7, 9] checked against tour orders [9] stop on 9.
        outer@ for (envelopeOrderModel in envelope.orderModels) {
            for (tom in tourOrderModels) {
                if (envelopeOrderModel.getTa_id() == tom.getTa_id()) {
                    matchTourOrder = true
                    break@outer
                }
            }
        }

        // wenn das Formular zu einer Bestellung gehört, die nicht im Touren-Stopp enthalten ist,
        // dann ignorieren wir das Formular.
        if (!matchTourOrder) return null

        val intermediateStateExtension = formularStatusAction.interMediateStateExtension
        if (envelope.isUploaded(intermediateStateExtension)) {
            /*
             * if the form has already been uploaded for the given key,
             * then we won't open it.
             * no upload has ever been done, or all uploads were deleted:
             * Handle Form
             */
            return null
        }
        return envelope
    }

    /**
     * True when the reference already holds an upload for this action's identifier and
     * intermediate extension.
     */
    private fun hasUpload(
        formularReference: FormularReference,
        formularStatusAction: StatusActionModel,
    ): Boolean {
        return formularReference.containsUpload(
            formularStatusAction.identifier,
            formularStatusAction.interMediateStateExtension
        )
    }

    /**
     * Trimming removes every char up to ' ', which covers spaces and control characters, so " \t "
     * counts as blank. A non-String value, including null, also counts as blank.
     */
    private fun hasNonBlankValue(formularStatusAction: StatusActionModel): Boolean {
        val value = formularStatusAction.value
        return value is String && value.trim { it <= ' ' } != ""
    }

    /**
     * Only an OrderModel can count as blank; any other AbstractOrderModel subtype returns false,
     * even without a code.
     */
    private fun isOdb2codeBlank(tourOrderModel: AbstractOrderModel): Boolean {
        return tourOrderModel is OrderModel
                && (tourOrderModel.odb2code == null || tourOrderModel.odb2code.trim { it <= ' ' } == "")
    }

    /**
     * Precondition: tourOrderModels must be non-empty, since the action's condition is evaluated
     * against its first entry only. Returns null, never an empty list, when the condition fails,
     * when the action is neither REQUIRE_FORM nor OPEN_FORM, or when no envelope matches.
     */
    fun filterEnvelopes(
        formularStatusAction: StatusActionModel,
        formularEnvelopes: List<FormularEnvelope>,
        tourOrderModels: List<TourOrderModel>
    ): List<FormularEnvelope>? {
        if (!formularStatusAction.evaluateCondition(tourOrderModels[0] as AbstractOrderModel)) return null
        if (formularStatusAction.actionType != ACTION.REQUIRE_FORM &&
            formularStatusAction.actionType != ACTION.OPEN_FORM
        ) {
            return null
        }
        val matching = ArrayList<FormularEnvelope>()
        for (envelope in formularEnvelopes) {
            val match =
                findMatchingEnvelope(envelope, formularStatusAction, tourOrderModels)
            if (match != null) {
                matching.add(match)
            }
        }
        if (matching.size == 0) return null
        return matching
    }

    /**
     * Tells whether the action is due for this order. Form actions are due when nothing is
     * uploaded yet, OPEN_OBD when the order's code is blank, and SEND_SMS when the action has a
     * non-blank value. Any other action type, or a failed condition, gives false.
     */
    fun checkCondition(
        orderModel : AbstractOrderModel,
        formularReference: FormularReference,
        statusAction: StatusActionModel,
    ): Boolean {
        if (!statusAction.evaluateCondition(orderModel)) return false
        val result = false
        return when (statusAction.actionType) {
            ACTION.OPEN_FORM -> !hasUpload(formularReference, statusAction)
            ACTION.REQUIRE_FORM -> !hasUpload(formularReference, statusAction)
            ACTION.OPEN_OBD -> isOdb2codeBlank(orderModel)
            ACTION.SEND_SMS -> hasNonBlankValue(statusAction)
            else -> result
        }
    }

    /**
     * Form actions take a special path only when their reference is a TourModel. Every other case,
     * including a form action on a non-tour reference, falls through to executeAction.
     */
    fun handleStatusAction(
        statusAction: StatusAction,
        context: Context,
        statusActionInterface: StatusActionInterface,
    ) {
        // prepare action controller
        val innerController = ActionController(context, statusAction.orderModel, null, null)
        // The listener is attached before any branch runs, so it is in place on whichever path
        // follows.
        innerController.setStatusActionListener(statusActionInterface)
        if (statusAction.statusActionModel.actionType.equals(ACTION.OPEN_FORM)) {
            val actionReference = statusAction.actionReference
            if (actionReference is TourModel) {
                openForm(
                    reference = actionReference,
                    sam = statusAction.statusActionModel,
                    formController = formController,
                    actionController = innerController,
                    intermediateSendable = false,
                    envelope = null
                )
                return
            }
        } else if (statusAction.statusActionModel.actionType.equals(ACTION.REQUIRE_FORM)) {
            val actionReference = statusAction.actionReference
            if (actionReference is TourModel) {
                // On this path REQUIRE_FORM only shows a message; the form itself is not opened.
                showConfirmDialog(statusAction.actionReference, statusAction.statusActionModel, innerController)
                return
            }
        }
        innerController.executeAction(statusAction.statusActionModel, false)
    }

    private fun showConfirmDialog(
        tourModel: FormularReference,
        statusAction: StatusActionModel,
        controller: ActionController
    ) {
        /*
         * If the form has already been uploaded for the given key,
         * then we won't open it.
         * We pretend that no form needs to be uploaded:
         * Perform the status action
         */
        if (tourModel.containsUpload(
                statusAction.identifier,
                statusAction.interMediateStateExtension
            )
        ) {
            controller.statusActionCompleted(controller, statusAction, this, false)
            return
        }

        // Without a current activity nothing is shown and the controller is not told of
        // completion.
        if (MainActivity.getInstance() == null) {
            return
        }
        val dialog = AlertDialog.Builder(MainActivity.getInstance()).create()
        val span = SpannableString(statusAction.title)
        span.setSpan(ForegroundColorSpan(android.graphics.Color.BLACK), 0, span.length, 0)
        dialog.setTitle(span)
        val message = statusAction.message
        dialog.setMessage(SpannableString(message))
        // The positive button exists only once the dialog is shown, so its colour is set in the
        // show listener.
        dialog.setOnShowListener { di -> styleButton(dialog, di) }
        // The OK button only dismisses the dialog; nothing here reports back to the controller.
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            MainActivity.getInstance().getString(R.string.ok)
        ) { di, i -> dismissDialog(dialog, di, i) }
        dialog.show()
    }

    private fun styleButton(dialog: AlertDialog, di: DialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
    }

    private fun dismissDialog(dialog: AlertDialog, di: DialogInterface, i: Int) {
        DialogUtils.dismiss(dialog)
    }

    /**
     * Reuses a document already saved under the template's save identifier for this reference, or
     * else copies the template. The document then gets the envelope, missing order, reference and
     * device-agent data, is registered with formController and is shown in a FormViewFragment.
     */
    fun openForm(
        reference: FormularReference,
        sam: StatusActionModel,
        formController: FormController,
        actionController: ActionController,
        intermediateSendable: Boolean,
        envelope: FormularEnvelope?
    ) {
        /*
     * If the form has already been uploaded for the given key,
     * then we won't open it.
     * No upload has ever been done, or all uploads were deleted: Handle Form
     */
        if (reference.containsUpload(
                sam.identifier,
                sam.interMediateStateExtension
            )
        ) {
            actionController.statusActionCompleted(actionController, sam, this, false)
            return
        }

        /*
     * Load the form and finally open the form
     */
        val baseForm = formController.form
        var formDocument: FormDocumentModel? = null
        var formDocumentIdentifier: String? = null
        // A missing base form, or no template for sam.identifier, leaves formDocument null and
        // ends the action below.
        if (baseForm != null) {
            val documentTemplate = baseForm.getFormDocument(sam.identifier)
            if (documentTemplate != null) {
                formDocumentIdentifier =
                    documentTemplate.getFormSaveIdentifier(reference)
                if (formController.getDocument(formDocumentIdentifier) != null) {
                    formDocument = formController.getDocument(
                        formDocumentIdentifier
                    )
                } else {
                    // create a new form..
                    formDocument = documentTemplate.copy()
                    // Only a fresh copy gets tour numbering and the sub-tour suffix on its title;
                    // a reused document keeps its title. For example, title "Check" with
                    // description "B" becomes "Check B".
                    if (reference is TourModel) {
                        val tourModel = reference as TourModel
                        formDocument.tourmodel = tourModel
                        formDocument.sumForms = tourModel.sumTourNumber
                        formDocument.formNumber = tourModel.partTourNumber
                        formDocument.title =
                            formDocument.title + " " + formDocument.subTourDescription
                    }
                }
            }
        }
        if (formDocument == null) {
            //form could not be loaded...
            actionController.statusActionCompleted(actionController, sam, this, false)
            return
        }
        // This is set on every open, so an earlier envelope is replaced, even by null when none is
        // given.
        formDocument.formularEnvelope = envelope
        if (formDocument.abstractOrderModel == null && reference.relatedOrderModel != null) {
            formDocument.abstractOrderModel = reference.relatedOrderModel
        }
        // A TourModel is referenced through its orders list, and any other reference is stored as
        // itself. Values already present are kept in both cases.
        if (reference is TourModel) {
            if (formDocument.referenceObject == null) {
                formDocument.referenceObject =
                    (reference as TourModel).orders
            }
            if (formDocument.tourmodel == null) {
                formDocument.tourmodel = reference as TourModel
            }
        } else {
            if (formDocument.referenceObject == null) {
                formDocument.referenceObject = reference
            }
        }
        // The device agent is filled only when it is null or empty, so a reused document keeps the
        // agent it was created with.
        if (formDocument.createdWithDeviceAgent == null || formDocument.createdWithDeviceAgent == "") {
            formDocument.createdWithDeviceAgent = AppSession.getInstance().userAgent
        }
        // The document is registered under the same identifier used for the lookup above.
        formController.setDocumentForTempId(formDocumentIdentifier, formDocument)
        val fragment = FormViewFragment()
        fragment.setStatusActionListener(actionController)
        fragment.setStatusAction(sam, actionController)
        fragment.setForm(formDocument)
        fragment.setIntermediateSendable(intermediateSendable)
        if (reference.relatedOrderModel != null) {
            fragment.setOrder(reference.relatedOrderModel)
        }
        // With no current activity the document stays registered, but no fragment is shown and the
        // action is not completed here.
        val activity = MainActivity.getInstance()
        if (activity != null) {
            activity.pushCurrentFragment()
            activity.showFragmentWithStack(fragment, false)
        }
    }
}

/*
 * Displays one checkbox element of a form and keeps it in step with its CheckboxElementModel:
 * checked state, visibility, required tint and enabled state. bindModel runs once from the
 * constructor. It registers the view as required, hidden and order-model observer and applies the
 * stored selection plus the current group and document activation. Model callbacks switch to the
 * UI thread through ViewUtils.runOnUiThread. A change passes through the overridden setChecked
 * (optional confirmation), the check listener (writes the model) and showToggleDialog
 * (verification, linked form or direct toggle action), while the shared initializing flag silences
 * toggle actions.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.FormularReference;
import com.bosch.app.cosa.model.Condition;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.CheckboxElementModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.view.orderdetails.DokumenteView;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.forms.FormController;

import app.session.AppSession;

import app.login.DialogUtils;

/**
 * As a disabling element it reports a category and comma-separated value names that the form
 * document uses when this box changes; the two listener lists are filled by callers through the
 * add methods.
 */
public class CheckboxStateChanger extends AppCompatCheckBox
        implements
        FormElementStateListener,
        ObservedValueReceiver,
        FormElementStatusListener,
        CompoundButton.OnCheckedChangeListener,
        DisablingFormElement {

    /**
     * Assigned only in bindModel; setChecked and getDisablingCategory test it for null because
     * they can run before that assignment.
     */
    private CheckboxElementModel checkboxModel;
    /**
     * While true, runToggleAction does nothing and handleUserCheck passes false as the second
     * setSelected argument. It starts true when the model has a lastUpdated value, ends bindModel
     * equal to the model's selection, is forced true during refreshFromUpdate and is cleared by
     * the first accepted change in handleUserCheck.
     */
    private boolean initializing = false;
    private boolean groupActive;
    private boolean documentActive;

    /**
     * Binding happens here, so observers and the initial state are in place as soon as the view
     * exists.
     */
    public CheckboxStateChanger(final Context context,
                                final CheckboxElementModel checkboxElementModel) {
        super(context);
        this.bindModel(checkboxElementModel);
    }

    @Override
    public void setObservedValue(final String value) {
        // purposely empty
    }

    @Override
    public void setObservedValue(final String value,
                                 final FormElementModel elementModel) {
        // purposely empty
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
                                 final boolean isChecked) {
        // Intentionally left empty as replaced in bindModel
    }

    /**
     * Read-only models are never re-enabled here. For the four listed identifiers, enabling also
     * replays the toggle action stored for the current selection, for example clearing the
     * elements it names, unless initializing holds it back.
     */
    @Override
    public void enable() {
        if (!checkboxModel.isReadOnly()) {
            ViewUtils.runOnUiThread(this::enableView);
        }
        if (checkboxModel.getIdentifier().equals("mitarbeiter_nicht_anwesend_value")
                || checkboxModel.getIdentifier().equals("mitarbeiter2_nicht_anwesend_value")
                || checkboxModel.getIdentifier().equals("mitarbeiter3_nicht_anwesend_value")
                || checkboxModel.getIdentifier().equals("mitarbeiter4_nicht_anwesend_value")) {
            final String toggleAction = checkboxModel.getToggleAction(checkboxModel.isSelected());
            final String toggleValue = checkboxModel.getToggleValue(checkboxModel.isSelected());
            runToggleAction(toggleAction, toggleValue);
        }
    }

    /**
     * Fires for any model this view observes; applyHiddenState acts only when the source is this
     * checkbox's own model.
     */
    @Override
    public void hiddenStatusChanged(final FormElementModel source,
                                    final boolean hidden) {
        ViewUtils.runOnUiThread(() -> applyHiddenState(source, hidden));
    }

    @Override
    public void disable() {
        ViewUtils.runOnUiThread(this::disableView);
    }

    /**
     * The group model argument is not used; only the active flag reaches applyGroupActivatorState.
     */
    @Override
    public void onGroupStatusChanged(final boolean isActive,
                                     final FormGroupModel groupModel) {
        ViewUtils.runOnUiThread(() -> applyGroupActivatorState(isActive));
    }

    /**
     * Re-reads a placeholder value after the order model (registered under "formviews") or another
     * observed object changes; refreshFromUpdate keeps toggle actions quiet during that.
     */
    @Override
    public void update(final Observable observable, final Object data) {
        ViewUtils.runOnUiThread(this::refreshFromUpdate);
    }

    /**
     * True only when the view is currently enabled and its model is not hidden.
     */
    @Override
    public boolean isDisabledIfActive() {
        if (!isEnabled()) {
            return false;
        }
        return !checkboxModel.isHidden();
    }

    @Override
    public void addDisabledIfNotActiveListener(final FormElementStateListener disabledElement) {
        disabledIfNotActive.add(disabledElement);
    }

    @Override
    public void addDisabledIfActiveListener(final FormElementStateListener disabledElement) {
        disabledIfActive.add(disabledElement);
    }

    /**
     * The model's selection decides this directly, so a checked box reports true.
     */
    @Override
    public boolean isDisabledIfNotActive() {
        return checkboxModel.isSelected();
    }

    /**
     * Called by bindModel for boxes that are not document masters; the work runs on the UI thread.
     */
    public void onDocumentActiveChanged(final boolean isActive, final FormGroupModel groupModel) {
        ViewUtils.runOnUiThread(() -> this.applyGroupActivation(isActive));
    }

    @Override
    public FormElementModel getAssociatedElementModel() {
        return this.checkboxModel;
    }

    /**
     * Returns the live list, so entries added through addDisabledIfActiveListener show up here.
     */
    @Override
    public List<FormElementStateListener> getDisabledElementsIfActive() {
        return this.disabledIfActive;
    }

    @Override
    public List<FormElementStateListener> getDisabledElementsIfNotActive() {
        return this.disabledIfNotActive;
    }

    /**
     * The toggle value for the checked state is split on commas: "a,b" gives ["a", "b"], and an
     * empty value gives a single empty name.
     */
    @Override
    public String[] getDisabledValueNamesIfActiv() {
        String[] result = checkboxModel.getToggleValue(true).split(",");
        return result;
    }

    @Override
    public String[] getDisabledValueNamesIfNotActiv() {
        String[] result = checkboxModel.getToggleValue(false).split(",");
        return result;
    }

    /**
     * Checks run in order, so a document master gets 3 even if it is also a group activator. A
     * group activator gets 2, and either state's toggle action being element_activation or
     * clear_elements gives 1. Anything else, or an unbound view, gets 0. handleUserCheck informs
     * the document only for a non-zero category.
     */
    @Override
    public int getDisablingCategory() {
        if (this.checkboxModel == null) {
            return 0;
        } else if (this.checkboxModel.isDoc_master()) {
            return 3;
        } else if (this.checkboxModel.isGroup_activator()) {
            return 2;
        } else if (this.checkboxModel.hasToggleAction()
                && (checkboxModel.getToggleAction(true).equals("element_activation") || checkboxModel.getToggleAction(false).equals("element_activation"))) {
            return 1;
        } else if (this.checkboxModel.hasToggleAction()
                && (checkboxModel.getToggleAction(true).equals("clear_elements") || checkboxModel.getToggleAction(false).equals("clear_elements"))) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Copy-on-write lists let callers iterate while listeners are being added without a
     * ConcurrentModificationException.
     */
    private final List disabledIfActive = new CopyOnWriteArrayList<>();
    private final List disabledIfNotActive = new CopyOnWriteArrayList<>();

    /**
     * Order matters. The model is stored before setText and setChecked because the overridden
     * setChecked reads it. The check listener is registered before the initial setChecked, so that
     * call is handled like any other change once the box actually flips.
     */
    private void bindModel(final CheckboxElementModel checkboxElementModel) {
        this.checkboxModel = checkboxElementModel;
        // A model that already has a lastUpdated value starts in initializing mode, so replaying
        // its stored state runs no toggle action.
        this.initializing = checkboxElementModel.getLastUpdated() != null;
        checkboxElementModel.addRequiredObserver(this);
        checkboxElementModel.addHiddenObserver(this);
        this.setText(checkboxElementModel.getOptions());
        // The model width becomes the LinearLayout weight through
        // DimensionUtils.createLayoutParams.
        final LinearLayout.LayoutParams params = DimensionUtils
                .createLayoutParams(checkboxElementModel.getWidth(),
                        this.getResources());
        params.gravity = Gravity.CENTER;
        this.setLayoutParams(params);

        // Order-model changes reach update through this registration; a document without an order
        // model skips it.
        if (checkboxElementModel.getFormDocumentModel().getAbstractOrderModel() != null) {
            checkboxElementModel
                    .getFormDocumentModel()
                    .getAbstractOrderModel()
                    .addObserver(this, "formviews");
        }
        // A box that is not required keeps its default tint until requiredStatusChanged calls
        // setRequired.
        if (checkboxElementModel.isRequired()) {
            setRequired(true);
        }
        this.setMinHeight(DimensionUtils.defaultMinHeight(this.getResources()));

        this.setOnCheckedChangeListener(this::onUserCheckChanged);

        // The argument equals the model's selection, so the confirm-dialog condition in setChecked
        // fails and the value goes straight to applyCheckedWithToggle.
        this.setChecked(this.checkboxModel.isSelected());
        // For a "$" key on a never-updated model, the document's replacement value may override
        // the state just set.
        this.refreshReplacement();

        this.groupActive = this.checkboxModel.getFormGroupModel().isGroupActive();
        this.documentActive = this.checkboxModel.getFormDocumentModel().isActive();

        // A group activator controls its group, so it takes no enabled state from it; likewise a
        // document master ignores the document flag below.
        if (!checkboxElementModel.isGroup_activator()) {
            this.onGroupStatusChanged(checkboxElementModel
                    .getFormGroupModel().isGroupActive(), checkboxElementModel
                    .getFormGroupModel());
        }
        if (!checkboxElementModel.isDoc_master()) {
            this.onDocumentActiveChanged(checkboxElementModel
                    .getFormDocumentModel().isActive(), checkboxElementModel
                    .getFormGroupModel());
        }
        // Re-stores the current selection with false as the second argument, the same value used
        // by the other non-user writes here.
        checkboxModel.setSelected(checkboxModel.isSelected(), false);
        // From here a selected box keeps toggle actions silent until the first accepted change in
        // handleUserCheck clears the flag.
        this.initializing = checkboxModel.isSelected();
        // enable already skips read-only models; this also turns off any enabled state the earlier
        // steps left behind.
        if (this.checkboxModel.isReadOnly()) {
            this.disable();
        }
    }

    private void enableView() {
        this.setEnabled(true);
    }

    private void disableView() {
        this.setEnabled(false);
    }

    private void applyHiddenState(final FormElementModel source, final boolean hidden) {
        if (source == checkboxModel) {
            this.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Group activators are skipped because their own state drives the group.
     */
    private void applyGroupActivatorState(final boolean isActive) {
        if (!checkboxModel.isGroup_activator()) {
            this.groupActive = isActive;
            // Enablement comes from the model's combined group and document-master flag.
            if (checkboxModel.isFormElementEnabledByDocMasterOrGroupFlag()) {
                this.enable();
            } else {
                this.disable();
            }
        }
    }

    /**
     * Stores the document flag, then recomputes enablement from the model, as
     * applyGroupActivatorState does.
     */
    private void applyGroupActivation(final boolean documentActive) {
        this.documentActive = documentActive;
        if (checkboxModel.isFormElementEnabledByDocMasterOrGroupFlag()) {
            this.enable();
        } else {
            this.disable();
        }
    }

    /**
     * Sets initializing only around refreshReplacement and then clears it, even if it was set
     * before.
     */
    private void refreshFromUpdate() {
        this.initializing = true;
        this.refreshReplacement();
        this.initializing = false;
    }

    /**
     * Null, empty, "0", "false", and "nein" or "n" in any case count as unchecked and also call
     * enable. Anything else, such as "1" or "FALSE", checks the box.
     */
    private void applyValue(final String value) {
        if (value == null || value.equals("") || value.equals("0") || value.equals("false") || value.equalsIgnoreCase("nein") || value.equalsIgnoreCase("n")) {
            this.setChecked(false);
            this.enable();
            checkboxModel.setSelected(false, false);
        } else {
            this.setChecked(true);
            checkboxModel.setSelected(true, false);
        }
    }

    /**
     * Fires on every real state change of the button, including super.setChecked calls made by
     * this class, not only on taps.
     */
    private void onUserCheckChanged(final CompoundButton buttonView,
                                    final boolean isChecked) {
        this.handleUserCheck(isChecked);
    }

    /**
     * Yes in the confirm dialog: super.setChecked applies the state without asking again, then
     * showToggleDialog handles the toggle action.
     */
    private void confirmCheckedChange(final boolean isChecked, final AlertDialog dialog,
                                      final DialogInterface dialogInterface, final int which) {
        super.setChecked(isChecked);
        this.showToggleDialog();
        DialogUtils.dismiss(dialog);
    }

    /**
     * Called with newChecked, so !isChecked is the state the box had when the dialog was built.
     * The action and value configured for that state run, and the box ends checked.
     */
    private void confirmFormOpen(final boolean isChecked, final AlertDialog dialog,
                                 final DialogInterface dialogInterface, final int which) {
        final String toggleAction = checkboxModel.getToggleAction(!isChecked);
        final String toggleValue = checkboxModel.getToggleValue(!isChecked);
        this.runToggleAction(toggleAction, toggleValue);
        super.setChecked(true);
        DialogUtils.dismiss(dialog);
    }

    /**
     * Used by the non-confirm path of setChecked: the state is applied first because
     * showToggleDialog reads it.
     */
    private void applyCheckedWithToggle(final boolean checked) {
        super.setChecked(checked);
        this.showToggleDialog();
    }

    /**
     * Cancel in the verification dialog passes newChecked, the opposite of the state the dialog
     * saw, flipping the box back.
     */
    private void restoreCheckedAndDismiss(final boolean checked, final AlertDialog dialog,
                                          final DialogInterface dialogInterface, final int which) {
        super.setChecked(checked);
        DialogUtils.dismiss(dialog);
    }

    /**
     * No in the form dialog: the form is not opened, but the box stays checked.
     */
    private void declineFormOpen(final AlertDialog dialog,
                                 final DialogInterface dialogInterface, final int which) {
        super.setChecked(true);
        DialogUtils.dismiss(dialog);
    }

    /**
     * Button colors are set in a show listener because AlertDialog.getButton returns null before
     * the dialog is shown.
     */
    private static void styleConfirmButton(final AlertDialog dialog,
                                           final DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(Color.BLACK);
    }

    private static void styleDialogButtonColors(final AlertDialog dialog,
                                                final DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                Color.BLACK);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                Color.BLACK);
    }

    private static void styleOpenDialogButtons(final AlertDialog dialog,
                                               final DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(Color.BLACK);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(Color.BLACK);
    }

    private static void dismissDialog(final AlertDialog dialog,
                                      final DialogInterface dialogInterface, final int which) {
        DialogUtils.dismiss(dialog);
    }

    private static void dismissQuietly(final AlertDialog dialog,
                                       final DialogInterface dialogInterface, final int which) {
        DialogUtils.dismiss(dialog);
    }

    private static void cancelDialog(final DialogInterface dialogInterface,
                                     final int which) {
        dialogInterface.cancel();
    }

    /**
     * Runs only for a key containing "$" on a model with no lastUpdated value, so stored values
     * win over replacements. The value is applied on the UI thread through applyValue.
     */
    private void refreshReplacement() {
        if (checkboxModel.getKey() != null
                && checkboxModel.getKey().contains("$")
                && checkboxModel.getLastUpdated() == null) {
            final String replacement = checkboxModel.getFormDocumentModel()
                    .getReplacement(this.checkboxModel, this);
            ViewUtils.runOnUiThread(() -> applyValue(replacement));
        }
    }

    /**
     * Runs after the box has its new state: checked is that state and newChecked its opposite.
     * With no toggle action, or element_activation for newChecked, the method returns without a
     * dialog or an action.
     */
    private void showToggleDialog() {
        if (this.checkboxModel == null || !this.checkboxModel.hasToggleAction()) {
            return;
        }
        final boolean checked = super.isChecked();
        final boolean newChecked = !checked;
        if (Objects.equals(this.checkboxModel.getToggleAction(newChecked), "element_activation")) {
            return;
        }
        // The dialog is built up front but shown only if a branch below fills both title and
        // message.
        final AlertDialog alert = new AlertDialog.Builder(this.getContext()).create();
        SpannableString ss;
        StringBuilder message = new StringBuilder();
        // Verification example: hint "H" with condition hints "A" and "B" gives the message "H\n*
        // A\n* B\n". OK only closes; Cancel restores newChecked.
        if (this.checkboxModel.getToggleAction(checked).equals("verify")
                && !this.checkboxModel.getValidVerifications().isEmpty()) {
            // Prüfungsdialog
            ss = new SpannableString(getContext().getString(R.string.form));
            ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), 0);
            StringBuilder verificationMessages = new StringBuilder();
            final List<Condition> verifications = this.checkboxModel.getValidVerifications();
            message = new StringBuilder(this.checkboxModel.getVerificationHint() + "\n");
            for (final Condition verification : verifications) {
                verificationMessages.append("*").append(" ").append(verification.getHint()).append("\n");
            }
            message.append(verificationMessages.toString());
            alert.setButton(AlertDialog.BUTTON_POSITIVE, this.getContext().getString(R.string.ok), (dialog, which) -> dismissDialog(alert, dialog, which));
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, this.getContext().getString(R.string.cancel), (dialog, which) -> restoreCheckedAndDismiss(newChecked, alert, dialog, which));
        } else if (!this.checkboxModel.getDialogText(checked).equals("")
                && this.checkboxModel.getToggleAction(Boolean.TRUE).equals("show_form")) {
            // Exists form and not already added
            ss = new SpannableString(getContext().getString(R.string.form));
            ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), 0);
            // This branch needs non-empty dialog text for the current state and show_form as the
            // checked-state action; the linked form is looked up by the checked-state toggle
            // value.
            FormDocumentModel linkedForm = AppSession.getInstance().getFormController()
                    .findDocument(this.checkboxModel.getToggleValue(Boolean.TRUE), true);
            Object reference = this.checkboxModel.getFormDocumentModel().getReferenceObject();
            // The question is offered only when the linked form exists and the reference object
            // has no upload recorded for it; otherwise the message stays empty.
            if (linkedForm != null && !(reference instanceof FormularReference
                    && ((FormularReference) reference).containsUpload(linkedForm.getIdentifier(), ""))) {
                message = new StringBuilder("M\u00f6chten Sie jetzt in der App die Daten des Dokumentes " + linkedForm.getTitle() + " erfassen?");
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.yes), (dialog, which) -> confirmFormOpen(newChecked, alert, dialog, which));
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(R.string.no), (dialog, which) -> declineFormOpen(alert, dialog, which));
                alert.setCanceledOnTouchOutside(false);
            }
        } else {
            // No dialog here: the toggle action for the current state, such as clear_elements,
            // runs at once.
            this.runToggleAction(this.checkboxModel.getToggleAction(checked), this.checkboxModel.getToggleValue(checked));
            ss = null;
        }
        // An empty message, as when the linked form is missing or already uploaded, keeps the
        // created dialog from showing.
        if (ss != null && !message.toString().equals("")) {
            alert.setOnShowListener(dialog -> CheckboxStateChanger.styleOpenDialogButtons(alert, dialog));
            alert.setTitle(ss);
            alert.setMessage(message.toString());
            alert.show();
        }
    }

    /**
     * For clear_elements, formName is a comma list of element identifiers; for show_form, it is a
     * form identifier. Unknown elements and unknown actions are skipped. Without a
     * FormController, no form opens.
     */
    private void runToggleAction(final String action, final String formName) {
        // Suppressed while initializing, so binding and refreshes never clear elements or open
        // forms.
        if (!this.initializing) {
            switch (action) {
                case "clear_elements":
                    final FormDocumentModel form = checkboxModel.getFormDocumentModel();
                    // For example, "a,b" clears elements a and b in this checkbox's own document.
                    for (final String actionFormElement : formName.split(",")) {
                        final FormElementModel formElementModel = form.getFormElement(actionFormElement);
                        if (formElementModel != null) {
                            formElementModel.clear();
                        }
                    }
                    break;
                case "show_form":
                    final FormController manager = AppSession.getInstance().getFormController();
                    if (manager != null) {
                        FormDocumentModel linkedForm = manager.getForm().getFormDocument(formName);
                        DokumenteView.openForm(linkedForm, null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void handleUserCheck(final boolean isChecked) {
        // If the document reports unfilled required fields for this checkbox, the box is set back
        // to unchecked and an alert is shown; the model is not written.
        if (!checkboxModel.getFormDocumentModel().allRequiredFieldsFilled(checkboxModel)) {
            this.setChecked(false);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setMessage(R.string.checkmaster_alerttext);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok,
                    (dialog, which) -> CheckboxStateChanger.cancelDialog(dialog, which));
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(dialog -> CheckboxStateChanger.styleConfirmButton(alertDialog, dialog));
            alertDialog.show();
        } else {
            // The second argument is true only once initialization has ended; clearing the flag
            // afterwards makes every later change count.
            checkboxModel.setSelected(isChecked, !this.initializing);
            this.initializing = false;
            // Only boxes with a non-zero disabling category notify the document, passing
            // !isChecked.
            if (this.getDisablingCategory() != 0) {
                checkboxModel.getFormDocumentModel()
                        .disablingStateChanged(this, !isChecked);
            }
            this.setBackgroundResource(0);
        }
    }

    private void setRequired(final boolean isRequired) {
        // ColorStateList uses the first matching state, and the empty set matches everything, so
        // the checked entry must come first.
        final int[][] states = new int[][]{new int[]{android.R.attr.state_checked},
                new int[]{} // The default state;
        };
        // A checked box always gets the accent color; an unchecked box turns red only while
        // required.
        final int[] colors = !isRequired ? new int[]{
                getResources().getColor(R.color.iosAccent),
                getResources().getColor(R.color.iosAccent)}
                : new int[]{getResources().getColor(R.color.iosAccent),
                getResources().getColor(R.color.colorRed)};
        final ColorStateList myList = new ColorStateList(states, colors);
        this.setButtonTintList(myList);
    }

    @Override
    public void requiredStatusChanged(final FormElementModel formElementModel,
                                      final boolean isRequired) {
        this.setRequired(isRequired);
    }

    /**
     * A tap reaches this through CompoundButton.toggle. The dialog appears only when the model is
     * bound, the new value differs from the model, a confirm dialog is configured and
     * isConfirmDialogOn equals the new value. With it on for true, checking asks first and
     * unchecking goes straight through; on No the box keeps its state.
     */
    @Override
    public void setChecked(final boolean checked) {
        if (this.checkboxModel != null
                && this.checkboxModel.isSelected() != checked
                && this.checkboxModel.isConfirmDialog()
                && this.checkboxModel.isConfirmDialogOn() == checked) {
            final AlertDialog checkDialog = new AlertDialog.Builder(getContext()).create();
            final SpannableString title = new SpannableString(this.checkboxModel.getConfirmDialogTitle());
            title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);
            final StringBuilder message = new StringBuilder(this.checkboxModel.getConfirmDialogMessage());
            checkDialog.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.yes), (dialog, which) -> confirmCheckedChange(checked, checkDialog, dialog, which));
            checkDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(R.string.no), (dialog, which) -> dismissQuietly(checkDialog, dialog, which));
            checkDialog.setOnShowListener(dialog -> CheckboxStateChanger.styleDialogButtonColors(checkDialog, dialog));
            checkDialog.setCanceledOnTouchOutside(false);
            checkDialog.setTitle(title);
            checkDialog.setMessage(message.toString());
            checkDialog.show();
        } else {
            // Without confirmation the state is applied on the UI thread and the toggle dialog
            // follows.
            ViewUtils.runOnUiThread(() -> applyCheckedWithToggle(checked));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
}

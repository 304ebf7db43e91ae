/*
 * Models a checkbox form element: a selected flag plus optional actions and values for each toggle
 * direction, verification conditions, and form groups to disable when checked. setSelected is the
 * user-facing path: when setMetadata is true it logs the change, updates the timestamp and
 * location, and it notifies observers on every call. setSelectedFromPersistanceRead restores state
 * silently. Verification checks hand the condition list and the combining operator to Condition's
 * static helpers together with the owning document. getResultJSON extends the base result with the
 * location and the selected flag.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.Condition;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.bosch.app.cosa.model.forms.VerificationInterface;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import app.forms.FormChangeLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckboxElementModel extends FormElementModel<Boolean> implements VerificationInterface {

    /**
     * This single flag drives getValue, toString, isComplete and the fallback of
     * getCurrentInputValue.
     */
    private boolean selected = false;

    private String onToggleTrueAction = "";
    private String onToggleFalseAction = "";

    private String onToggleTrueValue = "";
    private String onToggleFalseValue = "";

    /**
     * Only the true direction has dialog text, and setOnToggleAction fills it for non-verify
     * actions.
     */
    private String onToggleTrueDialogText = "";

    /**
     * This operator is passed to Condition's helpers to combine the conditions in verifications.
     * It defaults to "OR".
     */
    private String verificationOperator = "OR";
    private String verificationHint = "";

    /**
     * addVerificationCondition appends without any check, so duplicates are kept.
     */
    private final ArrayList<Condition> verifications = new ArrayList<>();
    private final ArrayList<FormGroupModel> disableGroupsOnActivation = new ArrayList<>();
    /**
     * value of the checkbox
     *
     * @return value of checkbox
     */
    @Override
    public Boolean getValue() {
        return isSelected();
    }

    public CheckboxElementModel(FormDocumentModel formDocument, FormPageModel formPage, FormGroupModel formGroup) {
        super(formDocument, formPage, formGroup);
        setType(ITEM_TYPE.checkbox);
        // A NaN location marks that no position has been recorded yet.
        setLocation(Double.NaN, Double.NaN);
    }

    /**
     * add FormGroup to list of form groups which should be disabled if this checkbox element is set to active
     *
     * @param formGroupModel FormGroup to disable if this item is activated
     */
    public void addDisableGroupOnActivation(FormGroupModel formGroupModel) {
        // Null and already-contained groups, compared by equals, are ignored, so each group
        // appears once in insertion order.
        if (formGroupModel != null && !disableGroupsOnActivation.contains(formGroupModel)) {
            disableGroupsOnActivation.add(formGroupModel);
        }
    }

    @Override
    public void addVerificationCondition(Condition condition) {
        verifications.add(condition);
    }

    @Override
    public ArrayList<Condition> getVerifications() {
        return verifications;
    }

    @Override
    public List<String> checkVerifications() {
        return Condition.getValidConditionStrings(getFormDocumentModel(), verifications, verificationOperator);
    }

    @Override
    public void clear() {
        super.clear();
        setLocation(Double.NaN, Double.NaN);
        // Passing false as setMetadata skips change logging, the timestamp and the location
        // update, but observers are still notified of the unselected state.
        setSelected(false, false);
    }

    @Override
    public FormElementModel copy(FormDocumentModel formDocumentModel, FormPageModel formPageModel, FormGroupModel formGroupModel) {
        CheckboxElementModel checkboxElementModel = new CheckboxElementModel(formDocumentModel, formPageModel, formGroupModel);

        fillFormElementValues(checkboxElementModel);

        // setOnToggleAction reapplies its own rules. A "verify" action is kept only for the true
        // direction, and the dialog text is rebuilt from the value.
        checkboxElementModel.setOnToggleAction(onToggleTrueAction, onToggleTrueValue, true);
        checkboxElementModel.setOnToggleAction(onToggleFalseAction, onToggleFalseValue, false);

        // Passing false avoids logging the copy as a user change and leaves its timestamp and
        // location as they were filled.
        checkboxElementModel.setSelected(isSelected(), false);
        checkboxElementModel.setVerificationGlobalHint(getVerificationHint());
        checkboxElementModel.setVerificationOperator(getVerificationOperator());

        // The same Condition objects are added to the copy, so the original and the copy share
        // them.
        for (Condition condition : verifications) {
            checkboxElementModel.addVerificationCondition(condition);
        }

        return checkboxElementModel;
    }

    @Override
    public String getCurrentInputValue(String inputIdentifier) {
        // Falls back to the selected flag unless a non-empty identifier is found in inputValues.
        // For example, "" on an unselected box gives "false", and a known key mapped to null gives
        // "".
        if (!inputIdentifier.equals("") && inputValues.containsKey(inputIdentifier)) {
            if (inputValues.get(inputIdentifier) != null) {
                return inputValues.get(inputIdentifier).toString();
            }
            return "";
        }
        return String.valueOf(selected);
    }

    public String getDialogText(boolean value) {
        if (value) {
            return onToggleTrueDialogText;
        }

        // Unchecking never produces dialog text.
        return "";
    }

    /**
     * get list of form groups to disable if checkbox item is set to active
     *
     * @return list of FormGroup to disable
     */
    public ArrayList<FormGroupModel> getDisableGroupsOnActivation() {
        return disableGroupsOnActivation;
    }

    @Override
    public JSONObject getResultJSON() {
        JSONObject json = super.getResultJSON();

        // Location and value are added only when the element has a JSON object. A JSONException is
        // reported to Crashlytics and the partly filled json is still returned.
        if (getJsonObject() != null) {
            try {
                addLatLonToJson(json);
                json.put("value", isSelected());
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return json;
    }

    public String getToggleAction(boolean value) {
        if (value) {
            return onToggleTrueAction;
        }

        return onToggleFalseAction;
    }

    public String getToggleValue(boolean value) {
        if (value) {
            return onToggleTrueValue;
        }

        return onToggleFalseValue;
    }

    @Override
    public List<Condition> getValidVerifications() {
        return Condition.getValidConditions(getFormDocumentModel(), verifications, verificationOperator);
    }

    @Override
    public String getVerificationHint() {
        return verificationHint;
    }

    @Override
    public String getVerificationOperator() {
        return verificationOperator;
    }

    /**
     * check if this checkbox has a toggle action
     *
     * @return true if some toggle action exists
     */
    public boolean hasToggleAction() {
        return !onToggleTrueAction.equals("") || !onToggleFalseAction.equals("");
    }

    @Override
    public boolean isComplete() {
        // An element that is not required is always complete. A required one is complete only when
        // checked.
        return !isRequired() || isSelected();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setOnToggleAction(String action, String value, boolean toggleValue) {
        // An empty action is ignored and leaves earlier settings intact. "verify" is applied only
        // to the true direction: it clears the value and leaves the old dialog text. For example,
        // ("open", "X", true) stores action "open", value "X" and a dialog text containing "X".
        if (!action.equals("")) {
            if (action.equals("verify")) {
                if (toggleValue) {
                    onToggleTrueAction = action;
                    onToggleTrueValue = "";
                }
            } else {
                if (toggleValue) {
                    onToggleTrueAction = action;
                    onToggleTrueValue = value;
                    onToggleTrueDialogText = "Wollen Sie jetzt in der App die Daten des Dokuments " + value + " erfassen?";
                } else {
                    onToggleFalseAction = action;
                    onToggleFalseValue = value;
                }
            }
        }
    }

    public void setSelected(boolean selected, boolean setMetadata) {
        if (isLogChanges() && setMetadata) {
            // Logging happens before the assignment, because the old value is still needed for the
            // log entry.
            FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, this.selected ? "true" : "false", selected ? "true" : "false");
        }

        this.selected = selected;

        if (setMetadata) {
            updateLastUpdated();
            updateLocation();
        }

        // Notification happens on every call, even when the value is unchanged or setMetadata is
        // false.
        setChanged();
        notifyObservers(this.selected);
        notifyReferenceObserver();
    }

    public void setSelectedFromPersistanceRead(boolean selected, double lat, double lon) {
        // Restores saved state with no logging, no timestamp update and no observer notification.
        this.selected = selected;
        setLocation(lat, lon);
    }

    @Override
    public void setVerificationGlobalHint(String verificationGlobalHint) {
        this.verificationHint = verificationGlobalHint;
    }

    @Override
    public void setVerificationOperator(String verificationOperator) {
        this.verificationOperator = verificationOperator;
    }

    @Override
    public String toString() {
        return selected ? "true" : "false";
    }

    @Override
    protected void updateLastUpdated() {
        super.updateLastUpdated();
    }
}

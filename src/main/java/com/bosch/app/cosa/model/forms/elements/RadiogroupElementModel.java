/*
 * Models a single-choice form element as parallel lists of keys and option labels plus an index
 * into them. The key at the selected index is the element's value and the value in its result
 * JSON, while translated labels, rebuilt by translate from the raw labels, supply the displayed
 * value. setPosition is where selection changes are logged, stamped and passed to observers.
 * Change actions tie a type, action and value to an option key and are looked up by that key.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.FormDictionary;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import app.forms.FormChangeLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class RadiogroupElementModel extends FormElementModel<String> {

    protected String selectedValue = "";

    /**
     * The list is created on first use, here or in getChangeActions().
     */
    public void addChangeAction(ChangeAction changeAction ) {
        if (changeActions == null) {
            changeActions = new ArrayList<ChangeAction>();
        }
        changeActions.add(changeAction);
    }

    /**
     * Adds a key and its label together, keeping the two lists aligned by index; the one-argument
     * addOption and addKey each add to one list only.
     */
    public void addOption(String key, String option) {
        radioKey.add(key);
        radioOption.add(option);
    }

    public List<ChangeAction> getChangeActions() {
        if (changeActions == null) {
            changeActions = new ArrayList<ChangeAction>();
        }
        return changeActions;
    }

    /**
     * Selects the first option whose key equals the given one; an unknown key gives -1, which
     * clears the selection through setPosition.
     */
    public void setPosition(String key, boolean really) {
        int pos = -1;
        int cou = -1;
        for (String k : getKeys()) {
            cou++;
            if (k.equals(key)) {
                pos = cou;
                break;
            }
        }
        setPosition(pos, really);
    }

    public static class ChangeAction {
        private String type = "";
        private String action = "";
        private String value = "";
        private String key = "";

        public String getAction() {
            return action;
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Returns the actions whose key equals the given one as a new list, in the order they were
     * added.
     */
    public List<ChangeAction> getChangeActions(String key) {
        List<ChangeAction> result = new ArrayList<ChangeAction>();
        for (ChangeAction changeAction : getChangeActions()) {
            if (changeAction.getKey().equals(key)) {
                result.add(changeAction);
            }
        }
        return result;
    }

    @Override
    public String getValue() {
        List<String> opts = getKeys();

        // "" stands for no selection, including a position beyond the key list.
        if (opts == null || getPosition() >= opts.size() || getPosition() < 0) {
            return "";
        } else {
            return opts.get(getPosition());
        }
    }

    protected List<ChangeAction> changeActions;

    public void addChangeAction(String type, String action, String value, String key) {
        ChangeAction aChangeAction = new ChangeAction();
        aChangeAction.setType(type);
        aChangeAction.setAction(action);
        aChangeAction.setValue(value);
        aChangeAction.setKey(key);
        addChangeAction(aChangeAction);
    }

    /**
     * radioKey and radioOption are matched by index; displayedRadioOption holds translated labels
     * in the same order and stays empty until translate runs.
     */
    protected final ArrayList<String> radioKey;
    protected final ArrayList<String> radioOption;
    protected final ArrayList<String> displayedRadioOption;
    /**
     * -1 means nothing selected.
     */
    protected int position = -1;

    public void addOption(String option) {
        radioOption.add(option);
    }

    public void setPosition(int position, boolean really) {
        // The old label is read before the position changes so the log gets both values. The
        // position is stored without a range check, and only an index within the translated labels
        // updates the displayed value. Logging and stamping need really to be true, while
        // observers are notified either way, with the position.
        String oldR = getCurrentSelectedDisplayValue();

        this.position = position;
        if (position >= 0 && position < displayedRadioOption.size()) {
            setDisplayedValue(displayedRadioOption.get(position));
        }

        if (isLogChanges() && really) {
            FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, oldR, getCurrentSelectedDisplayValue());
        }

        if (really) {
            updateLastUpdated();
        }

        setChanged();
        notifyObservers(position);
        notifyReferenceObserver();
    }

    public RadiogroupElementModel(FormDocumentModel model, FormPageModel page, FormGroupModel group) {
        super(model, page, group);
        setType(ITEM_TYPE.radiogroup);

        radioKey = new ArrayList<>();
        radioOption = new ArrayList<>();
        displayedRadioOption = new ArrayList<>();
    }

    /**
     * Reads the raw, untranslated labels, so change logs record label text rather than keys or
     * translations.
     */
    private String getCurrentSelectedDisplayValue() {
        List<String> opts = getOpts();

        if (opts == null || getPosition() >= opts.size() || getPosition() < 0) {
            return "";
        } else {
            return opts.get(getPosition());
        }
    }

    public void addKey(String key) {
        radioKey.add(key);
    }

    @Override
    public FormElementModel copy(FormDocumentModel model, FormPageModel page, FormGroupModel group) {
        RadiogroupElementModel copy = new RadiogroupElementModel(model, page, group);

        fillFormElementValues(copy);

        // Keys, labels and change actions are copied, the actions as shared objects; translated
        // labels are not, so the copy's setPosition sets no displayed value until the copy is
        // translated.
        for (String radioKey : this.radioKey) {
            copy.addKey(radioKey);
        }
        for (String radioOption : this.radioOption) {
            copy.addOption(radioOption);
        }
        for (ChangeAction changeAction : this.getChangeActions()) {
            copy.addChangeAction(changeAction);
        }
        // false keeps the copy from logging or stamping the selection.
        copy.setPosition(getPosition(), false);
        copy.setSelectedValue(getSelectedValue());
        return copy;
    }

    @Override
    public String getCurrentInputValue(String inputItem) {

        return getValue();
    }

    public ArrayList<String> getDisplayedOpts() {
        // Translated labels once translate has filled them, else raw labels; either way the
        // internal list itself is returned.
        if (displayedRadioOption.size() > 0) {
            return displayedRadioOption;
        } else  {
            return radioOption;
        }
    }

    public int getKeyPostion(String key) {
        // Index of the first equal key, or -1.
        if (radioKey.contains(key)) {
            return radioKey.indexOf(key);
        } else {
            return -1;
        }
    }

    public ArrayList<String> getKeys() {
        return radioKey;
    }

    public ArrayList<String> getOpts() {
        return radioOption;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public JSONObject getResultJSON() {
        JSONObject result = super.getResultJSON();

        if (getJsonObject() != null) {
            try {
                // The key, not the label, is written; with no selection the value field is left as
                // the parent built it.
                if (position < radioKey.size() && position >= 0) {
                    result.put("value", radioKey.get(position));
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    @Override
    public boolean isComplete() {
        boolean hasValue = true;
        if (isRequired()) {
            // A required group is complete once any option is selected, index 0 included.
            hasValue = getPosition() >= 0;
        }
        return hasValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue == null ? "" : selectedValue;
    }

    @Override
    public String toString() {
        return position + "";
    }

    @Override
    public void translate(FormDictionary dictionary, String type, String pattern, String dataModelName) {
        if (type == null) {
            type = "";
        }
        if (pattern == null) {
            pattern = "";
        }
        // If type or pattern is null or empty, each label is translated by type alone; otherwise
        // type, pattern and dataModelName are used. The list is rebuilt from the raw labels each
        // time, so its indexes still match position.
        if (pattern.equals("") || type.equals("")) {
            displayedRadioOption.clear();
            for (String option : radioOption) {
                displayedRadioOption.add(dictionary.translate(option, type));
            }
        } else {
            displayedRadioOption.clear();
            for (String option : radioOption) {
                displayedRadioOption.add(dictionary.translateIntoPattern(option, dataModelName, type, pattern));
            }
        }
    }
}

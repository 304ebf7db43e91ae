/*
 * Single-choice element built on the radio group, adding bulk key and label setters and a
 * completeness rule that can refuse the first option as an answer.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;

import java.util.List;

public class SelectElementModel extends RadiogroupElementModel {
    public SelectElementModel(FormDocumentModel model, FormPageModel page, FormGroupModel group) {
        super(model, page, group);
        setType(FormElementModel.ITEM_TYPE.radiogroup);
    }

    public void addKey(List<String> keys) {
        radioKey.addAll(keys);
    }

    public void addOption(List<String> options) {
        radioOption.addAll(options);
    }

    @Override
    public FormElementModel copy(FormDocumentModel model, FormPageModel page, FormGroupModel group) {
        // Change actions and hasDefaultValue are not copied, so the copy starts with no actions
        // and hasDefaultValue true.
        RadiogroupElementModel copy = new SelectElementModel(model, page, group);

        fillFormElementValues(copy);

        for (String radioKey : this.radioKey) {
            copy.addKey(radioKey);
        }

        for (String radioOption : this.radioOption) {
            copy.addOption(radioOption);
        }

        copy.setPosition(getPosition(), false);
        copy.setSelectedValue(getSelectedValue());
        return copy;
    }

    private boolean hasDefaultValue = true;

    @Override
    public boolean isComplete() {
        // With hasDefaultValue the option at index 0 does not count: position 0 leaves a required
        // select incomplete, position 1 completes it; without it any selection counts.
        if (isRequired()) {
            if (hasDefaultValue) {
                return getPosition() > 0;
            }
            return getPosition() >= 0;
        }
        return true;
    }

    public void setHasDefaultValue(boolean hasDefaultValue) {
        this.hasDefaultValue = hasDefaultValue;
    }
}

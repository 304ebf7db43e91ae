/*
 * A read-only text element. Its text is both the input value and the value, it always counts as
 * complete, and its result JSON carries the text. setText(text) logs and timestamps the change,
 * while the two-argument form can skip both.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.forms.FormChangeLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelElementModel extends FormElementModel<String> {
    private String text = "";

    public LabelElementModel(FormDocumentModel document, FormPageModel parentPage, FormGroupModel parentForm) {
        super(document, parentPage, parentForm);
        setType(ITEM_TYPE.label);
    }

    @Override
    public FormElementModel copy(FormDocumentModel document, FormPageModel page, FormGroupModel formgroup) {
        // Only the inherited values are filled in; text is not set explicitly here.
        LabelElementModel copy = new LabelElementModel(document, page, formgroup);
        fillFormElementValues(copy);
        return copy;
    }

    @Override
    public String getCurrentInputValue(String elementKey) {
        return text;
    }

    /**
     * displayedValue falls back to the text only when it is the empty string; any other value that
     * has been set wins.
     */
    @Override
    public String getDisplayedValue() {
        if (displayedValue.equals("")) {
            return getText();
        }

        return displayedValue;
    }

    /**
     * text is added only when the element has a JSON object; a JSONException is recorded and the
     * result is returned without it.
     */
    @Override
    public JSONObject getResultJSON() {
        JSONObject res = super.getResultJSON();
        if (getJsonObject() != null) {
            try {
                res.put("text", getText());
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return res;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getValue() {
        return getText();
    }

    @Override
    public boolean isComplete() {
        // Nothing is entered here, so this element never blocks completion.
        return true;
    }

    @Override
    public void setText(String text) {
        setText(text, true);
    }

    /**
     * With updateLastUpdated false the text changes silently, with no log entry and no timestamp.
     * The log receives the old and new text, so it runs before the assignment.
     */
    public void setText(String text, boolean updateLastUpdated) {
        if (isLogChanges() && updateLastUpdated) {
            FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, this.text, text);
        }
        this.text = text;
        if (updateLastUpdated) {
            updateLastUpdated();
        }
    }

    @Override
    public String toString() {
        return text;
    }


}

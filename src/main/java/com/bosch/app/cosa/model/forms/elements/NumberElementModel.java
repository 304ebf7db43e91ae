/*
 * Holds a form field whose value is a whole number, keeping the parsed Integer as the single
 * source of truth. Text entered through setInput is parsed into that Integer, and getInput,
 * isValid, toString and the result JSON are all rebuilt from it. The separate set flag records
 * whether a value was ever assigned, even one that failed to parse.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.forms.FormChangeLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberElementModel extends TextElementModel {

    /**
     * Null when nothing was entered or the last input did not parse as an int.
     */
    private Integer number = null;

    /**
     * Raised by setInput and setNumber, cleared by the constructor.
     */
    private boolean set;

    public NumberElementModel(FormDocumentModel _doc, FormPageModel _page, FormGroupModel _group) {
        super(_doc, _page, _group);

        setSet(false);
        setType(ITEM_TYPE.number);
    }

    @Override
    public FormElementModel copy(FormDocumentModel _doc, FormPageModel _page, FormGroupModel _group) {
        NumberElementModel e = new NumberElementModel(_doc, _page, _group);
        fillFormElementValues(e);
        // With no number, getInput gives "", so setInput records a NumberFormatException and
        // forces set to true; the flag is copied from the source afterwards for that reason.
        e.setInput(getInput(), false);

        e.setMaxLength(getMaxLength());
        e.setSet(isSet());

        return e;
    }

    @Override
    public String getInput() {
        return (getNumber() != null) ? "" + getNumber() : "";
    }

    public Integer getNumber() {
        return number;
    }

    @Override
    public JSONObject getResultJSON() {
        JSONObject o = super.getResultJSON();
        if (getJsonObject() != null) {
            try {
                o.put("value", number);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return o;
    }

    @Override
    public boolean isComplete() {
        // A required field with input "12a" is stored as null, so getInput is "" and the field is
        // incomplete; "12" gives "12", which parses, so it is complete.
        return !isRequired() || ( (getInput() != null && getInput().trim().length()> 0) && isValid() );
    }

    public boolean isSet() {
        return set;
    }

    @Override
    public boolean isValid() {
        try {
            // Since getInput comes from the parsed number, this fails exactly when number is null.
            Integer.parseInt(getInput());
        } catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    @Override
    public void setInput(String _input, boolean log) {
        setSet(true);

        try {
            number = Integer.parseInt(_input);
        }
        catch(NumberFormatException e)
        {
            number = null;

            // write in crashlytics
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The parent receives the raw text, but the getInput override still reports only the
        // parsed value.
        super.setInput(_input, log);

        if(log) {
            updateLastUpdated();
        }
    }

    /**
     * Notifies observers with the new value but, unlike setInput, passes nothing to the parent and
     * does not call updateLastUpdated.
     */
    public void setNumber(int _number) {
        number = _number;
        this.setSet(true);
        this.setChanged();
        this.notifyObservers(_number);
    }

    public void setSet(boolean _set) {
        set = _set;
    }

    @Override
    public String toString() {
        return ("" + ((number != null) ? number : ""));
    }

}

/*
 * Models a date form element whose value is a Calendar that stays null until a date is set.
 * setDate stores the Calendar, optionally updates the timestamp, and notifies observers. copy
 * clones the Calendar so the two elements never share one. Text output uses DateUtils' ISO
 * date-time formatter with milliseconds. getResultJSON uses formatIsoDateMillis instead, and adds
 * the value only when a date exists.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.DateUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DateElementModel extends FormElementModel<Calendar> {

    /**
     * A null date means no date has been entered. isComplete, getCurrentInputValue, toString and
     * getResultJSON each check for it.
     */
    private Calendar date = null;

    /**
     * value of a date input element is always the date itself
     *
     * @return the date or <tt>null</tt> if not set from user input
     */
    @Override
    public Calendar getValue() {
        return getDate();
    }

    public DateElementModel(FormDocumentModel formDocument, FormPageModel formPage, FormGroupModel formGroup) {
        super(formDocument, formPage, formGroup);
        setType(ITEM_TYPE.date);
    }

    @Override
    public FormElementModel copy(FormDocumentModel formDocumentModel, FormPageModel formPageModel, FormGroupModel formGroupModel) {
        DateElementModel dateElementModel = new DateElementModel(formDocumentModel, formPageModel, formGroupModel);
        fillFormElementValues(dateElementModel);

        if (date != null) {
            // Cloning keeps later changes to either Calendar from reaching the other element.
            // Passing false leaves the copied timestamp untouched.
            dateElementModel.setDate((Calendar) date.clone(), false);
        }

        return dateElementModel;
    }

    @Override
    public String getCurrentInputValue(String inputIdentifier) {
        // An unset date yields "", and a set date yields the same text as toString.
        if (date == null) {
            return "";
        }
        return toString();
    }

    /**
     * get the date as calendar object
     *
     * @return date of element
     */
    public Calendar getDate() {
        return date;
    }

    @Override
    public JSONObject getResultJSON() {
        JSONObject json = super.getResultJSON();

        if (getJsonObject() != null) {
            try {
                // Without a date, no "value" key is written at all.
                if (date != null) {
                    json.put("value", DateUtils.formatIsoDateMillis(date.getTimeInMillis()));
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return json;
    }

    @Override
    public boolean isComplete() {
        // A required element is incomplete until a non-null date is set.
        return !isRequired() || getDate() != null;
    }

    public void setDate(Calendar date, boolean setMetadata) {
        // The Calendar is stored by reference, so later changes made by the caller show through.
        // Passing null clears the date.
        this.date = date;

        if (setMetadata) {
            updateLastUpdated();
        }

        // Observers are notified on every call, including for null or unchanged dates and when
        // setMetadata is false.
        setChanged();
        notifyObservers(this.date);
        notifyReferenceObserver();
    }

    @Override
    public String toString() {
        if (date == null) {
            return "";
        }
        return DateUtils.formatIsoDateTimeMillis(date.getTimeInMillis());
    }
}

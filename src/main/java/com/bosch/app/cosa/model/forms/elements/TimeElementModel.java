/*
 * Holds an optional time of day as a Calendar. setTime logs user changes as ISO strings, updates
 * the timestamp only for user actions and notifies observers. toString formats the time with
 * DateUtils.formatHourMinuteMillis, and that text is used both for the JSON "value" and for
 * getCurrentInputValue; a null time gives "" and no JSON value.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.DateUtils;

import java.util.Calendar;

import app.forms.FormChangeLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeElementModel extends FormElementModel<Calendar> {

	private Calendar time = null;

	public TimeElementModel(FormDocumentModel formDocumentModel, FormPageModel formPage, FormGroupModel group) {
		super(formDocumentModel, formPage, group);
		setType(ITEM_TYPE.time);
	}

	@Override
	public FormElementModel copy(FormDocumentModel formDocumentModel, FormPageModel formPage, FormGroupModel group) {
		TimeElementModel r = new TimeElementModel(formDocumentModel, formPage, group);
		fillFormElementValues(r);
		if (time != null) {
			// The Calendar is cloned because it is mutable, so the copy and the original never
			// share one instance.
			r.setTime((Calendar)time.clone(), false);
		}
		return r;
	}

	@Override
	public String getCurrentInputValue(String field) {
		if (time == null) {
			return "";
		} else {
			return this.toString();
		}
	}

	@Override
	public JSONObject getResultJSON() {

		JSONObject jsonResult = super.getResultJSON();

		if (getJsonObject() != null) {
			try {
				if (time != null) {
					jsonResult.put("value", this.toString());
				}
			} catch (JSONException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		return jsonResult;
	}

	@Override
	public Calendar getValue() {
		return getTime();
	}
	
	public Calendar getTime() {
		return time;
	}

	@Override
	public boolean isComplete() {
		if (isRequired()) {
			// A required time element is complete once any non-null time is set.
			if (getTime() == null) {
				return false;
			}
		}
		return true;
	}

	public void setTime(Calendar s, boolean userAction) {
		// only log value changes made by the user, not by a process
		if (isLogChanges() && userAction) {
			// Old and new values are logged as ISO strings, with null kept as null on either side.
			FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this,
					this.time == null ? null : DateUtils.formatIsoCalendar(this.time), s != null ? DateUtils.formatIsoCalendar(s) : null);
		}
		this.time = s;
		// only user changes update the timestamp
		if (userAction) {
			updateLastUpdated();
		}
		setChanged();
		notifyObservers(this.time);
		notifyReferenceObserver();
	}

	@Override
	public String toString() {
		if (time == null) {
			return "";
		} else {
			// Only the epoch millis reach the formatter; the Calendar's own time zone is not
			// passed along.
			return DateUtils.formatHourMinuteMillis(time.getTimeInMillis());
		}
	}

}

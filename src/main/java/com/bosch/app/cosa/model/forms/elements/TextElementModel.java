/*
 * Holds a single text input together with an optional regex pattern and display settings such as
 * upper case, max length, keyboard and scanner. setInput is the path for changing the value: it
 * logs user edits, updates the timestamp on user action and notifies observers. isValid requires
 * non-empty input and, when a pattern is set, a full regex match. Both isComplete variants rely on
 * it, and the Map variant also adds or removes a format error keyed by the element's identifier.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.adac.porta.II.R;

import java.util.Map;
import java.util.regex.Pattern;

import app.forms.FormChangeLogger;

import org.json.JSONException;
import org.json.JSONObject;

import app.login.ResourceStrings;

public class TextElementModel extends FormElementModel<String> {

	protected String matchPattern = null;
	private String input = "";
	private boolean upperCase = false;
	private int maxLength;
	private String keyboard = "";
	private String scanner = "";

	@Override
	public boolean isComplete() {
		if (isRequired()) {
			if (matchPattern == null || matchPattern.trim().equals("")) {
				// Without a pattern, a required element fails only when the input is blank and
				// isValid is false. For example "" gives isValid false and is incomplete, while
				// "abc" is complete.
				if ((getInput() == null || getInput().trim().length() <= 0) && !isValid()) {
					return false;
				}
			} else {
				if (!isValid()) {
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public String getValue() {
		return getInput();
	}
	
	@Override
	public boolean isComplete(Map<String, String> errorMessages) {
		if (errorMessages == null) {
			return isComplete();
		}

		boolean isValid = isValid();
		// A format message is added only for non-empty, invalid input on a titled element, so
		// empty input never shows it; in every other case any earlier entry for this identifier is
		// removed.
		if (!isValid && !getTitle().equals("") && !input.equals("")) {
			errorMessages.put(getIdentifier(), getTitle() + " " + ResourceStrings.getInstance().getString(R.string.wrong_format));
		} else {
			if (errorMessages.containsKey(getIdentifier())) {
				errorMessages.remove(getIdentifier());
			}
		}

		if (isRequired()) {
			if (matchPattern == null || matchPattern.trim().equals("")) {
				if ((getInput() == null || getInput().trim().length() <= 0) && !isValid) {
					return false;
				}
			} else {
				if (!isValid) {
					return false;
				}
			}
		}
		return true;
	}

	public TextElementModel(FormDocumentModel formDocumentModel, FormPageModel formPage, FormGroupModel group) {
		super(formDocumentModel, formPage, group);
		setType(ITEM_TYPE.text);
		// maxLength defaults to 0 until setMaxLength is called.
		maxLength = 0;
	}

	@Override
	public FormElementModel copy(FormDocumentModel formDocumentModel, FormPageModel formPage, FormGroupModel group) {
		TextElementModel r = new TextElementModel(formDocumentModel, formPage, group);
		fillFormElementValues(r);
		// userAction false keeps the copy's value out of the change log and leaves its timestamp
		// alone.
		r.setInput(getInput(), false);
		r.setMaxLength(getMaxLength());

		r.setScanner(getScanner());
		r.setKeyboard(getKeyboard());

		return r;
	}

	@Override
	public String getCurrentInputValue(String field) {
		return this.input;
	}

	public String getInput() {
		return input;
	}

	public String getKeyboard() {
		return keyboard;
	}

	public String getMatchPattern() {
		return matchPattern;
	}

	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public JSONObject getResultJSON() {
		JSONObject jsonResult = super.getResultJSON();

		if (getJsonObject() != null) {
			try {
				// The raw input is written as "value"; with a null input org.json's put removes
				// the key instead.
				jsonResult.put("value", input);
			} catch (JSONException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		return jsonResult;
	}

	public String getScanner() {
		return scanner;
	}

	public boolean isUpperCase() {
		return this.upperCase;
	}

	public boolean isValid() {
		if (input == null || input.equals("")) {
			return false;
		}

		if (matchPattern != null && matchPattern.length() > 0) {
			// matches() needs the whole input to match, so a pattern "[0-9]{3}" accepts "123" but
			// rejects "1234". The pattern is compiled again on every call.
			return Pattern.compile(matchPattern).matcher(getInput()).matches();
		}

		return true;
	}

	public void setInput(String s, boolean userAction) {
		// only log value changes made by the user, not by a process
		if (isLogChanges() && userAction) {
			// The old value is read before the assignment below so the log gets the before and
			// after pair.
			FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, this.input, s);
		}
		this.input = s;

		// only user changes update the timestamp
		if (userAction) {
			updateLastUpdated();
		}
		
		setChanged();
		// Observers receive the new string, which may be null.
		notifyObservers(s);
		notifyReferenceObserver();
	}

	public void setKeyboard(String inputType) {
		this.keyboard = inputType;
	}

	public void setMatchPattern(String matchPattern) {
		this.matchPattern = matchPattern;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setScanner(String scanner) {
		this.scanner = scanner;
	}

	public void setUpperCase(boolean upperCase) {
		this.upperCase = upperCase;
	}

	@Override
	public String toString() {
		return input;
	}

}

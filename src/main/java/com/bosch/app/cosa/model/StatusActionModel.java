/*
 * Describes one action tied to a status change: its ACTION type, the conditions under which it
 * applies, prompt texts, selection options, bounds and the value the user supplies.
 * evaluateCondition decides whether the action applies to an order. getJSONValue and
 * getJSONValueId turn the collected value into strings for storage. Actions can be chained through
 * predecessor and successor links, which only code in this package can set.
 */
package com.bosch.app.cosa.model;

import de.adac.porta.II.R;

import app.login.ResourceStrings;
import app.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class StatusActionModel {

	public enum ACTION {
		TEXT, DATE, TIME, NUMBER, CONFIRM_CHANGE, OPEN_MAP_EINSATZORT, OPEN_MAP_ZIELORT, OPEN_FORM, REQUIRE_FORM, OPEN_OBD, SEND_FORMS, SEND_SMS, CLOSE_ORDER, SELECTION, INCLUDE_TARGET, CAPTURE_VEHICLE_DESTINATION_AXA
	}

	private ACTION actionType;
	private ArrayList<Condition> conditions;
	private String actionId = "";
	/**
	 * Passed as is to Condition.conditionsValid to combine the conditions.
	 */
	private String conditionOperator = "OR";
	private String message = "";
	private String title = "";
	private boolean required = false;
	private Object value;
	/**
	 * Parallel lists: the entry at an index of selectValues is the id for the option at the same
	 * index of selectOptions.
	 */
	private List<String> selectOptions = new ArrayList<String>();
	private List<String> selectValues = new ArrayList<String>();
	private String intermediateStateExtension = "";
	private int min = 0;
	private int max = Integer.MAX_VALUE;
	private String identifier;
	private String identifierType;
	private String cancelMessage;
	private StatusActionModel predecessor;
	private StatusActionModel successor;

	public StatusActionModel(ACTION actionType) {
		this.conditions = new ArrayList<Condition>();
		this.actionType = actionType;
	}
	
	public void addCondition(Condition c) {
		// Null and conditions already present by equals are ignored, so each condition is kept
		// once.
		if(c != null && !conditions.contains(c))
			conditions.add(c);
	}
	
	public void addOption(String option) {
		selectOptions.add(option);
	}
	
	public void addSelectValue(String value) {
		selectValues.add(value);
	}
/**
 * evaluiert true oder false, je nachdem ob alle conditions und/oder erfuellt sind
 */
	public boolean evaluateCondition(AbstractOrderModel order) {
		// An action without conditions always applies.
		if(conditions == null || conditions.size() == 0) {
			return true;
		} else {
			return Condition.conditionsValid(order, conditions, conditionOperator);
		}
	}
	
	public String getActionId() {
		return actionId;
	}

	public ACTION getActionType() {
		return actionType;
	}
	public String getCancelMessage() {
		// A null, empty or blank cancel message falls back to a generic resource text; setTitle
		// may already have filled it.
		if(cancelMessage == null || cancelMessage.trim().equals("")) {
			return ResourceStrings.getInstance().getString(R.string.finish_action_requirement);
		} else {
			return cancelMessage;
		}
	}

	public ArrayList<Condition> getConditions() {
		// Returns the list itself, so a caller that adds to it changes this action's conditions.
		if(conditions == null) {
			return new ArrayList<Condition>();
		} else {
			return conditions;
		}
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getIdentifierType() {
		return identifierType;
	}

	public String getInterMediateStateExtension() {
		// An OPEN_FORM action without an explicit extension reports "COMPLETE"; other types return
		// the stored value, even when it is empty.
		if(getActionType().equals(ACTION.OPEN_FORM) && intermediateStateExtension.equals("")) {
			return "COMPLETE";
		}
		return intermediateStateExtension;
	}

	/**
	 * gibt so zurueck als soll der wert in den zwischenspeicher geschrieben werden
	 */
	public String getJSONValue() {
		// Stays null when no value is set, when a DATE or TIME value is not a Calendar, when an
		// INCLUDE_TARGET value is not an OrtModel or gives no JSON, and for every type not listed.
		String result = null;
		if(value != null) {
			switch (actionType) {
			case TEXT:
				result = value.toString();
				break;
			case CONFIRM_CHANGE:
				result = value.toString();
				break;
			case NUMBER:
				result = value.toString();
				break;
			case SELECTION:
				result = value.toString();
				break;
			case DATE:
				if(value instanceof Calendar) {
					result = DateUtils.formatIsoDateMillis(((Calendar) value).getTimeInMillis());	
				}
				break;
			case TIME:
				if(value instanceof Calendar) {
					result = DateUtils.formatHourMinuteMillis(((Calendar) value).getTimeInMillis());
				}
				break;
			// The target is written as a JSON object built with the "zielort_" prefix passed to
			// OrtModel.
			case INCLUDE_TARGET:
				if(value instanceof OrtModel) {
					JSONObject o = ((OrtModel) value).getJSONRepresentation("zielort_");
					if(o != null)
						result = o.toString();
				}
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * gibt die ID des values zurueck, welches in als selectOption verfuegbar ist
	 */
	public String getJSONValueId() {
		String result = "";
		if(value != null) {
			String searchFor = value + "";
			// Matches the value's string form against the options. For example, options
			// ["Ja","Nein"] with values ["1","0"] and value "Nein" give "0". No match, or no value
			// at that index, gives "".
			int index = selectOptions.indexOf(searchFor);
			if(index >= 0 && index < selectValues.size())
				result = selectValues.get(selectOptions.indexOf(searchFor));
		}
		return result;
	}

	public int getMax() {
		return max;
	}

	public String getMessage() {
		return message;
	}

	public int getMin() {
		return min;
	}

	public StatusActionModel getPredecessor() {
		return predecessor;
	}

	public List<String> getSelectOptions() {
		if(selectOptions == null) {
			return new ArrayList<String>();
		} else {
			return selectOptions;
		}
	}

	public StatusActionModel getSuccessor() {
		return successor;
	}

	public String getTitle() {
		return title;
	}

	public Object getValue() {
		return value;
	}

	public boolean isRequired() {
		return required;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public void setActionType(ACTION actionType) {
		this.actionType = actionType;
	}
	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}

	public void setConditionsOperator(String operator) {
		this.conditionOperator = operator;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setIdentifierType(String identifierType) {
		this.identifierType = identifierType;
	}

	public void setIntermediateStateExtension(
			String intermediateStateExtension) {
		this.intermediateStateExtension = intermediateStateExtension;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setMin(int min) {
		this.min = min;
	}

	/**
	 * Package-private, so only code in this package links actions together.
	 */
	void setPredecessor(StatusActionModel predecessor) {
		this.predecessor = predecessor;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	void setSuccessor(StatusActionModel successor) {
		this.successor = successor;
	}

	public void setTitle(String title) {
		this.title = title;
		// Fills only an unset cancel message, so one set earlier through setCancelMessage is kept,
		// and a second setTitle does not replace the first one's text.
		if(cancelMessage == null || cancelMessage.equals("")) {
			cancelMessage = ResourceStrings.getInstance().getFormattedString(R.string.change_state_requirement, title);
		}
	}

	public void setValue(Object value) {
		this.value = value;
	}
}

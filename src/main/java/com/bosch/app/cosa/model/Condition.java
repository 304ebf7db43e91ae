/*
 * Checks conditions, each comparing a value against an expected value using an operator string.
 * The value for each condition is fetched from a ConditionValueSource by the condition's
 * identifier. The static helpers combine the per-condition results under a mode string: "OR",
 * "AND", and for the two list helpers also "ALL". conditionsValid yields one boolean, while the
 * list helpers return the passing conditions or their hints. isValid handles the individual
 * comparison, including boolean-to-number rewriting and tolerant numeric comparison.
 */
package com.bosch.app.cosa.model;

import app.model.ConditionValueSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Modell zum Verwalten von Bedingungen
 */
public class Condition {


	private String identifier;
	private String condition;
	private String expectedValue;
	private String hint;

	/**
	 * Every field starts as "" rather than null, so with a non-null value a fresh instance hits
	 * the default branch of isValid and returns false.
	 */
	public Condition(){
		identifier = "";
		condition = "";
		expectedValue = "";
		hint = "";
	}
	/**
	 * A null or empty mode means OR. OR returns true at the first passing condition, and AND
	 * returns false at the first failing one. After the loop the result is true for every mode
	 * except OR, so an empty list gives false under OR and true under AND, and any other mode such
	 * as "ALL" always gives true.
	 */
	public static boolean conditionsValid(ConditionValueSource source, List<Condition> conditions, String combine){
		if(combine == null || combine.isEmpty()){
			combine = "OR";
		}

		for (Condition condition: conditions) {

			boolean conditional = condition.isValid(source.getConditionValue(condition.getIdentifier()));
			if(conditional && combine.equals("OR")) {
				return true;
			}
			if(!conditional && combine.equals("AND")) {
				return false;
			}
		}

		return !combine.equals("OR");
	}

	/**
	 * Under "ALL" it collects the hint of every passing condition. OR stops after the first
	 * passing hint. AND collects hints until the first failure, so for pass, fail, pass only the
	 * first hint is returned. Any other mode returns an empty list, and unlike conditionsValid,
	 * combine is not defaulted and must be non-null.
	 */
	public static List<String> getValidConditionStrings(ConditionValueSource source, List<Condition> conditions, String combine) {

		boolean valid;

		ArrayList<String> validMessages = new ArrayList<>();

		for (Condition condition: conditions) {

			valid = condition.isValid(source.getConditionValue(condition.getIdentifier()));

			if(combine.equals("ALL")){

				if(valid){
					validMessages.add(condition.getHint());
				}

			}else {
				if (valid && combine.equals("OR")) {
					validMessages.add(condition.getHint());
					break;
				} else if (valid && combine.equals("AND")) {
					validMessages.add(condition.getHint());
				} else if (!valid && combine.equals("AND")) {
					break;
				}
			}
		}
		return validMessages;

	}

	/**
	 * Same selection rules as getValidConditionStrings, but returns the Condition objects instead
	 * of their hints.
	 */
	public static List<Condition> getValidConditions(ConditionValueSource source, List<Condition> conditions, String combine) {

		boolean valid;

		ArrayList<Condition> validConditions = new ArrayList<>();

		for (Condition condition: conditions) {

			valid = condition.isValid(source.getConditionValue(condition.getIdentifier()));

			if(combine.equals("ALL")){

				if(valid){
					validConditions.add(condition);
				}

			}else {
				if (valid && combine.equals("OR")) {
					validConditions.add(condition);
					break;
				} else if (valid && combine.equals("AND")) {
					validConditions.add(condition);
				} else if (!valid && combine.equals("AND")) {
					break;
				}
			}
		}
		return validConditions;

	}

	public String getCondition() {
		return condition;
	}

	public String getExpectedValue() {
		return expectedValue;
	}

	public String getHint() {
		return hint;
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Unless the expected value is literally "true" or "false", a value of "true" or "false"
	 * becomes "1" or "0"; e.g. condition ">" with expected "0" and value "true" compares 1 > 0 and
	 * passes.
	 */
	public boolean isValid(String value) {

		if(expectedValue.equals("true") || expectedValue.equals("false")){
			//reached only when expectedValue is either true false and not string
		} else if (value.equals("true")){
			value = "1";
		} else if (value.equals("false")){
			value = "0";
		}

		switch (condition) {
			case ">":
			case "<":
			case ">=":
			case "<=":
				// If either side fails to parse as a number, the catch returns false instead of
				// throwing.
				boolean insert = false;
				try {
					double first = Double.parseDouble(value);
					double expected = Double.parseDouble(expectedValue);
					if(condition.equals(">")){
						if(first > expected){
							insert = true;
						}
					} else if(condition.equals("<")){
						if(first < expected){
							insert = true;
						}
					} else if(condition.equals("<=")){
						// For <= and >=, values within 0.0000001 of the expected value count as
						// equal; e.g. first 2.00000005 with expected 2.0 passes <= because it lies
						// between 1.9999999 and 2.0000001.
						if((first < expected) || (expected - 0.0000001 < first && expected + 0.0000001 > first)){
							insert = true;
						}
					} else if(condition.equals(">=")){
						if((first > expected) || (expected - 0.0000001 < first && expected + 0.0000001 > first)){
							insert = true;
						}
					}
				return insert;
				} catch (NumberFormatException e) {
					return false;
				}
			// == and != compare text exactly, so "1.0" is not equal to "1".
			case "==": return value.equals(expectedValue);
			case "!=": return !value.equals(expectedValue);
			default: return false;
		}
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setExpectedValue(String expectedValue) {
		this.expectedValue = expectedValue;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}

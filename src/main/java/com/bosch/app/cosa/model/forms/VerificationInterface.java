package com.bosch.app.cosa.model.forms;

import com.bosch.app.cosa.model.Condition;

import java.util.List;

/**
 * general interface for verify interface
 */
public interface VerificationInterface {

	/**
	 * method to check verifications
	 * @return list of strings
	 */
	List<String> checkVerifications();

	/**
	 * getter for verification-hint
	 * @return verification hint
	 */
  String getVerificationHint();

	/**
	 * getter for list of verifications
	 * @return list of conditions
	 */
  List<Condition> getVerifications();

	/**
	 * getter for valid-verificatons
	 * @return valid verfications
	 */
  List<Condition> getValidVerifications();
	/**
	 * setter for verificationOperator
	 * @param verificationOperator sets the operator for the verifications
	 */
	void setVerificationOperator(String verificationOperator);

	/**
	 * global setter for verificationHint
	 * @param verificationGlobalHint new global hint
	 */
	void setVerificationGlobalHint(String verificationGlobalHint);

	/**
	 * getter for verificationOperator
	 * @return verificationOperator
	 */
	String getVerificationOperator();

	/**
	 * adds a verification-condition
	 * @param condition condition to add
	 */
	void addVerificationCondition(Condition condition);
}

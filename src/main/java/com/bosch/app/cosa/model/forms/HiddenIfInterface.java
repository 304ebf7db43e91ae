package com.bosch.app.cosa.model.forms;

import com.bosch.app.cosa.model.Condition;

/**
 * Interface for handling hidden-conditions that are used to hide elements
 */
public interface HiddenIfInterface {

  /**
   * adds a hidden-condition
   * @param condition condition
   */
  void addHiddenCondition(Condition condition);

  /**
   * sets the operator for the conditions
   * @param operator name (AND, OR) or something else ;)
   */
  void setHiddenIfOperator(String operator);

}

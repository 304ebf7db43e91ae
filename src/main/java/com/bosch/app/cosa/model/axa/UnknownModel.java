package com.bosch.app.cosa.model.axa;

/**
 * Model to hold unknown-html-model
 */
public class UnknownModel {

  /**
   * CONST to show no garage matched selected
   */

  public static final String TYPE_NOT_ABLE_TO_DETERMINE_VEHICLE_DESTINATION = "NOT_ABLE_TO_DETERMINE_VEHICLE_DESTINATION";
  /**
   * CONST to know that the vehicle has total loss
   */

  public static final String TYPE_PROBABLY_TOTAL_LOSS = "PROBABLY_TOTAL_LOSS";
  /**
   * CONST for known-issues
   */
  public static final String TYPE_OTHER = "OTHER";
  /**
   * reason of problem
   */

  private String explanation;
  /**
   * reason of problem as a free-text
   */

  private String explanationFreeText;

  /**
   * getter for explanation
   * @return explanation
   */
  public String getExplanation() {
    return explanation;
  }
  /**
   * getter for explanationFreeText
   * @return explanationFreeText
   */
  public String getExplanationFreeText() {
    return explanationFreeText;
  }

  /**
   * setter for explanation
   * @param explanation new-value
   */
  public void setExplanation(String explanation) {
    // The value is not checked against the TYPE_ constants; any string, including null, is stored
    // as is.
    this.explanation = explanation;
  }

  /**
   * setter explanationFreeText
   * @param explanationFreeText new-value
   */
  public void setExplanationFreeText(String explanationFreeText) {
    // Kept separately from explanation; setting one never changes the other.
    this.explanationFreeText = explanationFreeText;
  }


}

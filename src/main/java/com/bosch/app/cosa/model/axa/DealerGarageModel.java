package com.bosch.app.cosa.model.axa;

import com.bosch.app.cosa.model.OrtModel;

/**
 * model holds dealer or garage
 */
public class DealerGarageModel {

  /**
   * id
   */
  private String id = "";

  /**
   * address as ort-model
   */
  private OrtModel address;


  /**
   * getter for address
   * @return address
   */
  public OrtModel getAddress() {
    return address;
  }

  /**
   * getter for id
   * @return id
   */
  public String getId() {
    return id;
  }

  /**
  * setter for address
  * @param address new-value
  */
  public void setAddress(OrtModel address) {
    this.address = address;
  }

  /**
   * setter for id
   * @param id new-value
   */
  public void setId(String id) {
    // id starts as an empty string, but this setter stores whatever is passed, including null.
    this.id = id;
  }
}

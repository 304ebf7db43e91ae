package com.bosch.app.cosa.model.axa;

import com.bosch.app.cosa.model.OrtModel;

/**
 * model to hold data of garage to go
 */
public class VehicleDestinationModel {

  /**
   * address if unkown data
   */

  private OrtModel address = null;
  /**
   * id of selected garage
   */

  private String selectedGarageId = null;
  /**
   * unknown if object of weired data
   */
  private UnknownModel unknown = null;


  /**
   * getter for address
   * @return address
   */

  public OrtModel getAddress() {
    // address, selectedGarageId and unknown all start null and are set independently, so readers
    // must null-check each one.
    return address;
  }
  /**
   * getter for selectedGarageId
   * @return selectedGarageId
   */
  public String getSelectedGarageId() {
    return selectedGarageId;
  }

  /**
   * getter for unknown
   * @return unknown
   */
  public UnknownModel getUnknown() {
    return unknown;
  }

  /**
   * setter for address
   * @param address new-value
   */
  public void setAddress(OrtModel address) {
    this.address = address;
  }

  /**
   * setter for selectedGarageId
   * @param selectedGarageId
   */
  public void setSelectedGarageId(String selectedGarageId) {
    this.selectedGarageId = selectedGarageId;
  }

  /**
   * setter for unknown
   * @param unknown
   */
  public void setUnknown(UnknownModel unknown) {
    // Setting unknown leaves address and selectedGarageId as they were; nothing here keeps only
    // one of them filled.
    this.unknown = unknown;
  }
}

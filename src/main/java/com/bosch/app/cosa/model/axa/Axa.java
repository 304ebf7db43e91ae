package com.bosch.app.cosa.model.axa;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds vehicle-destinations and list of dealer-garages
 */
public class Axa {

  /**
   * all dealers and garages
   */

  private List<DealerGarageModel> dealerGarageModels;

  /**
   * destinationmodel
   */
  private VehicleDestinationModel vehicleDestinationModel;

  /**
   * list to add item-model
   * @param model model to add
   */
  public void addDealerModel(DealerGarageModel model){

    // The list is created on the first add, so getDealerGarageModels returns null until a model is
    // added or a list is set.
    if(dealerGarageModels==null){
      dealerGarageModels = new ArrayList<>();
    }

    // Null models and duplicates are appended as given; nothing is filtered.
    dealerGarageModels.add(model);
  }


  /**
   * getter for dealerGarageModels
   * @return dealerGarageModels
   */
  public List<DealerGarageModel> getDealerGarageModels() {
    return dealerGarageModels;
  }

  /**
   * getter for vehicleDestinationModel
   * @return vehicleDestinationModel
   */
  public VehicleDestinationModel getVehicleDestinationModel() {
    return vehicleDestinationModel;
  }


/**
 * setter for dealerGarageModels
 * @param dealerGarageModels new-value
 */
  public void setDealerGarageModels(List<DealerGarageModel> dealerGarageModels) {
    // Stores the given list itself, so later addDealerModel calls append to the caller's list.
    this.dealerGarageModels = dealerGarageModels;
  }

  /**
   * setter for vehicleDestinationModel
   * @param vehicleDestinationModel new-value
   */
  public void setVehicleDestinationModel(
      VehicleDestinationModel vehicleDestinationModel) {
    this.vehicleDestinationModel = vehicleDestinationModel;
  }
}

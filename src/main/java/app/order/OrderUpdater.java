package app.order;

import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.axa.UnknownModel;
import com.bosch.app.cosa.model.axa.VehicleDestinationModel;

import app.forms.OrderService;

/**
 * Records where the vehicle of an order goes (a dealer garage, an address, or why it is unknown)
 * on the order and sends it to the server. Each call replaces the previous choice.
 */
public class OrderUpdater {

    public void setDealerGarage(OrderModel order, String garageId) {
        VehicleDestinationModel destination = new VehicleDestinationModel();
        destination.setSelectedGarageId(garageId);
        update(order, destination);
    }

    public void setDestination(OrderModel order, OrtModel address) {
        VehicleDestinationModel destination = new VehicleDestinationModel();
        destination.setAddress(address);
        update(order, destination);
    }

    public void setUnknownReason(OrderModel order, String explanation, String explanationFreeText) {
        UnknownModel unknown = new UnknownModel();
        unknown.setExplanation(explanation);
        unknown.setExplanationFreeText(explanationFreeText);
        VehicleDestinationModel destination = new VehicleDestinationModel();
        destination.setUnknown(unknown);
        update(order, destination);
    }

    private void update(OrderModel order, VehicleDestinationModel destination) {
        if (order.getAxa() != null) {
            order.getAxa().setVehicleDestinationModel(destination);
        }
        OrderService.getInstance().updateVehicleDestination(destination, order.getTa_id());
    }
}

package app.tour;

import com.bosch.app.cosa.model.TourOrderModel;

/**
 * Told when the user selects the pickup or drop-off half of a tour order header.
 */
public interface TourHeaderSelectionListener {
    void refreshAdapter(TourOrderModel orderModel);
}

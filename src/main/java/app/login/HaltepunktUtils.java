package app.login;

import com.bosch.app.cosa.model.TourOrderModel;

import java.util.ArrayList;

/**
 * Rules for the orders that share one stop (Haltepunkt) of a tour.
 */
public abstract class HaltepunktUtils {

    /**
     * A stop is finished when no order of it, stopovers aside, has a successor status left
     * (the rule of TourModel.isFinished for one stop).
     */
    public static boolean isFinished(ArrayList<TourOrderModel> orders) {
        if (orders == null) {
            return true;
        }
        for (TourOrderModel order : orders) {
            if (!"Zwischenhalt".equals(order.getAuftragsart())
                    && order.getCurrentStatus() != null
                    && order.getCurrentStatus().getNachfolger() != null
                    && order.getCurrentStatus().getNachfolger().size() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A stop served by several orders is marked as a stop group on the map.
     */
    public static boolean isHighlighted(ArrayList<TourOrderModel> orders) {
        return orders != null && orders.size() > 1;
    }
}

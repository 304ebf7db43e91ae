package app.callback;

import com.bosch.app.cosa.model.TourModel;

/**
 * Told when a batch status change (pickup or dropoff of all orders of a stop) has run.
 */
public interface StapelResultListener {
    /**
     * @param caller the stop view that ran it
     * @param tour   the tour of the stop
     * @param result the number of orders whose change failed (0 = all done)
     */
    void onTourStatusResult(Object caller, TourModel tour, int result);
}

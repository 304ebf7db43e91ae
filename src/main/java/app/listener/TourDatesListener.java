package app.listener;

import com.bosch.app.cosa.model.CargoDateModel;

import java.util.List;

/**
 * Told when the tour dates have been loaded into the parameters.
 */
public interface TourDatesListener {
    void dismissDialogIfShown();

    void onTourDatesLoaded(List<CargoDateModel> tourDates);
}

package app.forms;

import com.bosch.app.cosa.model.DriverModel;

/**
 * Receives the driver list after AppSession.updateDrivers stored it.
 */
public interface DriverListListener {
    void onDriversLoaded(DriverModel[] drivers);
}

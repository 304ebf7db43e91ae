package app.forms;

import com.bosch.app.cosa.model.DriverModel;

/**
 * Result of a driver login with user name (DriverService.login / loginSimple).
 */
public interface LoginListener {
    void onLoginSuccess(DriverModel driver);

    void onPasswordExpired();

    void onResetPasswordRequired();

    void onInvalidCredentials();
}

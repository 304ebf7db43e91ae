package callback;

/**
 * Result of a PIN entry (PinFragment.setPinCallback): onSuccess when the PIN was accepted,
 * onFailure when it was rejected.
 */
public interface DriverSelectionCallback {
    void onSuccess();

    void onFailure();
}

package app.forms;

/**
 * Told when the statuses (or the orders they apply to) have changed; source is the sender.
 */
public interface StatusCallback {
    void onDataChanged(Object source);
}

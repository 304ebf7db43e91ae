package app.forms;

/**
 * A ResultCallback that is also told when the orders changed (onDataChanged, source the sender).
 */
public interface FormEventListener extends ResultCallback {
    void onDataChanged(Object source);
}

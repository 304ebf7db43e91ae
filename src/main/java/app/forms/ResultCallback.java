package app.forms;

/**
 * Callback for an asynchronous result
 */
public interface ResultCallback {
    /**
     * data is untyped, so the receiver has to know what the caller passes.
     */
    void onResult(Object data);
}

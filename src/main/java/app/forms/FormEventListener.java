package app.forms;

/**
 * Adds nothing to ResultCallback, so it only narrows the type.
 */
public interface FormEventListener extends ResultCallback {
}

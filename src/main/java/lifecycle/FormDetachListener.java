package lifecycle;

/**
 * Told when a form view is detached, so the screen that opened it can reload its list.
 */
public interface FormDetachListener {
    void onDetach();
}

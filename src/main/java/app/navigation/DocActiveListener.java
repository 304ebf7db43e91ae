package app.navigation;

/**
 * Back handler registered with MainActivity.setBackHandler; asked first when back is pressed.
 * Returns true to let the default back navigation run, false when it handled back itself.
 */
public interface DocActiveListener {
    boolean onBackPressed();
}

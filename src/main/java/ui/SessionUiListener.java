package ui;

/**
 * Told by BackgroundService when the driver logs out or the whole session is reset.
 */
public interface SessionUiListener {
    void onSessionReset();

    void onLogout(boolean forced);
}

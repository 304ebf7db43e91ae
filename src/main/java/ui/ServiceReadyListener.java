package ui;

/**
 * Told by BackgroundService.initialize once it holds a session and parameters.
 */
public interface ServiceReadyListener {
    void onServiceReady();
}

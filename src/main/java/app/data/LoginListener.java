package app.data;

import com.bosch.app.cosa.model.ConfigModel;

/**
 * Receives the configuration once BackgroundService has loaded it; config may be null.
 */
public interface LoginListener {
    void onConfigLoaded(ConfigModel config);
}

package app.login;

import android.util.Log;

import app.util.ErrorCallback;

/**
 * Error callback of the file and network helpers (FileUtils, HttpClient): logs what failed.
 */
public class Base64Options implements ErrorCallback {

    @Override
    public void onError(Exception exception) {
        Log.w("Base64Options", "read or transfer failed", exception);
    }
}

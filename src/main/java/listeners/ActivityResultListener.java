package listeners;

import com.bosch.app.cosa.model.FormImageModel;

/**
 * Receives the form image that the user chose in an ImageReplacementDialog.
 */
public interface ActivityResultListener {
    void onReplacementImageReady(FormImageModel image);
}

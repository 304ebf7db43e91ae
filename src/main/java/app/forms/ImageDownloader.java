/*
 * Fetches one form image by its hash from the IMAGES URL of the session parameters and saves the
 * reply straight into the target file. When a dialog is given, it shows the image on the UI thread
 * once the download succeeded and the file exists.
 */
package app.forms;

import com.bosch.app.cosa.model.FormImageModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import java.io.File;

import app.dialog.ImageReplacementDialog;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.session.AppSession;
import app.util.ViewUtils;

/**
 * Downloads form images (IMAGES/<image hash>) into the given file; once it is there, the dialog
 * (if any) shows the image.
 */
public class ImageDownloader {

    public void requestImage(FormImageModel image, ImageReplacementDialog dialog, File target) {
        ParameterModel params = AppSession.getInstance().getParameters();
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        String url = params == null ? null : params.getUrl(ParameterModel.URL_TYPE.IMAGES);
        // Without a service, a non-blank IMAGES URL or a hash, nothing is sent and the dialog is
        // never told.
        if (service == null || url == null || url.trim().equals("") || image.getImageHash() == null) return;
        File parent = target.getParentFile();
        // Creates any missing folders so that the reply can be written to the target path.
        if (parent != null) parent.mkdirs();
        ApiRequest request = new ApiRequest();
        request.setUrl(url + "/" + image.getImageHash());
        request.setMethod(NetworkTask.HttpMethod.GET);
        request.setSaveToFile(true);
        request.setFilePath(target.getAbsolutePath());
        request.setListener((response, header) -> {
            // The file is checked as well as the reply, because the reply is saved to disk and not
            // kept in memory.
            if (dialog != null && response != null && response.isSuccessful() && target.exists()) {
                ViewUtils.runOnUiThread(() -> dialog.showImage(image));
            }
        });
        service.sendRequest(request);
    }
}

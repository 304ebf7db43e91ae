/*
 * Shows a form's gallery element as an image grid and keeps its GalleryElementModel in step with
 * what the user does. Previews come from the model, scaled to the layout's element size. A new
 * image file is added to the model, the model is passed to setObservedValue and the form is sent
 * through FormController. Clicking an image opens FullscreenFotoActivity, and a result that asks
 * for deletion comes back through onFullscreenResult into removeImage, which updates the model,
 * sends the form and refreshes the grid.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.widget.Toast;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.forms.elements.GalleryElementModel;

import de.adac.porta.II.R;

import app.forms.FormController;

import java.io.File;
import java.util.Map;

/**
 * Custom view for gallery elements of a form.
 *
 */
public final class GalleryElementView extends ImageGalleryLayout {
    /**
     * The source of previews, files and the required flag; setGalleryElementModel replaces it
     * without reloading any images.
     */
    private GalleryElementModel galleryElementModel;

    /**
     * The image limit is copied from the model only here; setGalleryElementModel does not update
     * it.
     */
    public GalleryElementView(Context context, GalleryElementModel galleryElementModel) {
        super(context);
        this.galleryElementModel = galleryElementModel;
        setMaxImages(galleryElementModel.getMaxImages());
    }

    /**
     * Static callback target, bound to the view in onImageClicked. A resultCode of -1 is
     * Activity.RESULT_OK, and only an OK result whose intent carries delete=true removes the
     * image; any other result, a null intent or a missing extra leaves the image in place.
     * requestCode is not checked.
     */
    private static final void onFullscreenResult(GalleryElementView galleryView, String imgHash, int requestCode, int resultCode, Intent data) {
        if (resultCode == -1 && data != null && data.getBooleanExtra("delete", false)) {
            galleryView.removeImage(imgHash);
        }
    }

    /**
     * Hands the model's form document to FormController.sendUnsentForm, and skips it silently when
     * there is no controller instance or the view has no context.
     */
    private final void saveFormDocument() {
        final FormController controller = FormController.getInstance();
        if(controller != null && getContext() != null) {
            controller.sendUnsentForm(galleryElementModel.getFormDocumentModel(), getContext());
        }
    }

    public final GalleryElementModel getGalleryElementModel() {
        return galleryElementModel;
    }

    @Override
    public Map<String, Bitmap> getImages() {
        // ELEMENTSIZE is in dp and is converted to pixels; for example, 100 dp at a density of 2.0
        // gives 200 px, and the model is then asked for square previews of that size.
        int elementSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getELEMENTSIZE(), getResources().getDisplayMetrics());
        Map<String, Bitmap> previewBitmaps = galleryElementModel.getPreviewBitmaps(elementSize, elementSize);
        return previewBitmaps;
    }

    @Override
    public boolean isImageDisabled(String imgHash) {
        // No image in a form gallery is ever shown as disabled.
        return false;
    }

    @Override
    public void onImageFileReady(File image) {
        // A null result from addBitmap means the file could not be handled: a toast is shown, and
        // neither the observed value nor the form is touched.
        if(this.galleryElementModel.addBitmap(image, getContext(), true, null) == null) {
            Toast.makeText(getContext(), R.string.failure_on_handling_image_file, Toast.LENGTH_LONG).show();
            return;
        }
        galleryElementModel.setObservedValue("", galleryElementModel);
        // The form is sent only after the image has been added and the observed value has been
        // set.
        saveFormDocument();
    }

    @Override
    public void onImageClicked(String imgHash) {
        final MainActivity mainActivity = MainActivity.getInstance();
        if(mainActivity != null) {
            Intent intent = new Intent(this.getContext(), FullscreenFotoActivity.class);
            // The hash must map to a file, because the result of getBitmapFile is dereferenced
            // here; the fullscreen screen receives the absolute path.
            intent.putExtra("filename", this.galleryElementModel.getBitmapFile(imgHash).getAbsolutePath());
            // The delete button is offered only while this view is enabled.
            intent.putExtra("showDeleteButton", isEnabled());
            GalleryElementView galleryElementView = this;
            // The lambda keeps this view and the clicked hash, so that a later delete result
            // removes the right image; 1234 is the request code passed to
            // startActivityWithCallback.
            mainActivity.startActivityWithCallback(null, 1234, (requestCode, resultCode, data) -> onFullscreenResult(galleryElementView, imgHash, requestCode, resultCode, data), intent);
        }
    }

    @Override
    public void removeImage(String imgHash) {
        galleryElementModel.removeBitmap(imgHash);
        saveFormDocument();
        // setObservedValue is called again only for a required element that has just lost its last
        // image.
        if(galleryElementModel.getBitmaps().size() == 0 && galleryElementModel.isRequired()) {
            galleryElementModel.setObservedValue("", galleryElementModel);
        }
        // Redraws the grid from getImages after the model has changed.
        refresh();
    }

    public final void setGalleryElementModel(GalleryElementModel galleryElementModel) {
        this.galleryElementModel = galleryElementModel;
    }
}

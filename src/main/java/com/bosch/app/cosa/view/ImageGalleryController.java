/*
 * Runs an image gallery backed by a SentFileCache. getImages clears both maps and reloads them
 * from the cache's two file listings, decoding a bitmap per file. It marks the files from
 * listSentFiles as new, and only those rows are enabled. A newly taken image is scaled and
 * compressed, named after a timestamp and its hash, and placed first. The first time new images
 * exist, a dialog is shown. Images are removed by a direct call or by a delete request from the
 * fullscreen viewer. Cache change notifications refresh the gallery on the UI thread.
 */
package com.bosch.app.cosa.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import com.bosch.app.cosa.MainActivity;

import de.adac.porta.II.R;

import app.forms.FormController;
import app.forms.SentFileCache;
import app.login.DialogUtils;
import app.util.BitmapUtils;
import app.util.DateUtils;
import app.util.HashUtils;
import app.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public final class ImageGalleryController extends ImageGalleryLayout {

    public ImageGalleryController(Context context) {
        super(context);
    }

    /**
     * Bitmaps keyed by file name, in display order. imageFiles uses the same keys, so a click can
     * find the file behind a bitmap.
     */
    private LinkedHashMap<String, Bitmap> images = new LinkedHashMap<String, Bitmap>();
    private LinkedHashMap<String, File> imageFiles = new LinkedHashMap<String, File>();
    /**
     * Holds the names of files listed by listSentFiles. It is added to on every getImages call and
     * never cleared there, so a name can appear more than once.
     */
    private final ArrayList<String> newImageNames = new ArrayList<String>();
    /**
     * Set after the first dialog and never reset, so the dialog appears at most once per
     * controller.
     */
    private boolean dialogShown;
    /**
     * Pixel limit for scaling new images and for the fullscreen viewer.
     */
    private final int maxPixels = 20000;

    private SentFileCache imageSerializer;

    public final SentFileCache getImageSerializer() {
        return imageSerializer;
    }

    /**
     * A serializer must be set before this is called. Otherwise requireNonNull throws
     * NullPointerException.
     */
    @Override
    public Map<String, Bitmap> getImages() {
        images.clear();
        imageFiles.clear();

        File[] imageFilesArr = null;
        if (imageSerializer != null) {
            imageFilesArr = imageSerializer.listFiles2();
        }
        Objects.requireNonNull(imageFilesArr);
        for (File f : imageFilesArr) {
            if (f.isFile()) {
                // Each file is decoded with the element width used for both bounds. Files that
                // fail to decode are left out of both maps.
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(f, getDevicePixelElementWidth(), getDevicePixelElementWidth());
                if (bitmap != null) {
                    String name = f.getName();
                    images.put(name, bitmap);
                    String name2 = f.getName();
                    imageFiles.put(name2, f);
                }
            }
        }
        File[] imageSentFilesArr = null;
        if (imageSerializer != null) {
            imageSentFilesArr = imageSerializer.listSentFiles();
        }
        Objects.requireNonNull(imageSentFilesArr);
        // Images from this listing are also recorded in newImageNames, which enables them in
        // isImageDisabled.
        for (File f : imageSentFilesArr) {
            if (f.isFile()) {
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(f, getDevicePixelElementWidth(), getDevicePixelElementWidth());
                if (bitmap != null) {
                    String name = f.getName();
                    images.put(name, bitmap);
                    newImageNames.add(f.getName());
                    String name2 = f.getName();
                    imageFiles.put(name2, f);
                }
            }
        }
        return images;
    }

    @Override
    public void onImageFileReady(File image) {

        if (imageSerializer != null) {
            // The temporary name is the current time in the yyyyMMddHHmmss pattern, an underscore,
            // and the SHA-256 of the source image.
            String ext = DateUtils.formatDateWith(new Date(), "yyyyMMddHHmmss") + "_" + HashUtils.sha256File(image);
            String resizeFileName = imageSerializer.resolvePath(ext);
            File resizeFile = new File(resizeFileName);

            Bitmap bitmap = null;
            if (imageSerializer != null) {
                bitmap = imageSerializer.scaleAndCompress(maxPixels, image, resizeFile, FormController.compressFormat, FormController.compressQuality);

                // The final name uses the hash of the compressed output, so the stored name
                // matches the stored bytes. The resized file is then renamed to it.
                ext = DateUtils.formatDateWith(new Date(), "yyyyMMddHHmmss") + "_" + HashUtils.sha256File(resizeFile);
                File secureFile = new File(imageSerializer.resolvePath(ext));

                resizeFile.renameTo(secureFile);

                imageFiles.put(ext, new File(imageSerializer.resolvePath(ext)));

                // Builds a new ordered map with the new image first, then the old entries. For
                // example, existing {a, b} becomes {new, a, b}.
                LinkedHashMap<String, Bitmap> newImages = new LinkedHashMap<String, Bitmap>();
                // A null result from scaleAndCompress throws NullPointerException here, before the
                // maps are changed.
                Objects.requireNonNull(bitmap);
                newImages.put(ext, bitmap);

                for (Map.Entry<String, Bitmap> entry : images.entrySet()) {
                    String key = entry.getKey();
                    Bitmap value = entry.getValue();
                    newImages.put(key, value);
                }
                images = newImages;

                // The dialog is only offered once getImages has seen at least one sent file.
                if (this.newImageNames.size() > 0) {
                    showNewImagesDialog();
                }
            }
        }
    }

    private void showNewImagesDialog() {
        if (!dialogShown) {
            final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            final SpannableString sString = new SpannableString(getContext().getString(R.string.new_images));
            sString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sString.length(), 0);
            alertDialog.setTitle(sString);
            alertDialog.setMessage(getContext().getString(R.string.new_images_msg));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    DialogUtils.dismiss(alertDialog);
                }
            });
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public final void onShow(DialogInterface dialog) {
                    // Both button texts are set to black when the dialog is shown.
                    Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setTextColor(Color.BLACK);

                    Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(Color.BLACK);
                }
            });
            alertDialog.show();
            dialogShown = true;
        }
    }

    @Override
    public void removeImage(String imgHash) {
        if (imageSerializer != null) {
            // The file is deleted from the cache first, then dropped from both maps and
            // newImageNames before the refresh.
            imageSerializer.deleteFile(imgHash);
        }
        images.remove(imgHash);
        imageFiles.remove(imgHash);
        // Removing a singleton collection drops every copy of the name, which matters because
        // getImages can add it more than once.
        newImageNames.removeAll(Collections.singleton(imgHash));
        refresh();
    }

    @Override
    public boolean isImageDisabled(String imgHash) {
        // Only images listed in newImageNames are enabled. All others count as disabled.
        return !newImageNames.contains(imgHash);
    }

    public final void setImageSerializer(SentFileCache value) {
        if (value != null) {
            // Each call adds another observer to the given cache, and observers are never removed
            // here.
            value.addObserver(new Observer() {
                @Override
                public final void update(Observable observable, Object arg) {
                    onSerializerChanged(ImageGalleryController.this, observable, arg);
                }
            });
        }
        imageSerializer = value;
    }

    private final void onSerializerChanged(ImageGalleryController controller, Observable observable, Object arg) {
        // Cache notifications can come from any thread, and refresh touches views, so it is posted
        // to the UI thread.
        ViewUtils.runOnUiThread(new Runnable() {
            public void run() {
                refreshImages(controller);
            }
        });
    }

    private final void refreshImages(ImageGalleryController controller) {
        controller.refresh();
    }

    @Override
    public void onImageClicked(String imgHash) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            Intent intent = new Intent(getContext(), FullscreenFotoActivity.class);
            // The clicked hash must be a key in imageFiles. Otherwise requireNonNull throws
            // NullPointerException.
            File ff = imageFiles.get(imgHash);
            Objects.requireNonNull(ff);
            intent.putExtra("filename", ff.getAbsolutePath());
            intent.putExtra("max_pixels", maxPixels);
            // The activity result is passed to onFullscreenResult with the clicked hash.
            mainActivity.startActivityWithCallback(null, 1234,
                    (requestCode, resultCode, data) -> onFullscreenResult(this, imgHash, requestCode, resultCode, data),
                    intent);
        }
    }

    private static final void onFullscreenResult(ImageGalleryController controller, String imgHash, int requestCode, int resultCode, Intent data) {
        // The image is removed only when the viewer returns RESULT_OK with the boolean extra
        // "delete" set to true.
        if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("delete", false)) {
            controller.removeImage(imgHash);
        }
    }

}

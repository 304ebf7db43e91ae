/*
 * Builds a non-cancelable AlertDialog in code with a message, a "use image" button, a hidden hint
 * and a horizontal strip of thumbnails. The select button only reveals the hint and calls the
 * caller's select listener. Images arrive through showImage, possibly from other threads, and are
 * posted to the main thread before they are added to the strip. Set the listeners before
 * showDialog, because the positive listener is read when the dialog is built.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.forms.FormImageCache;

import com.bosch.app.cosa.model.FormImageModel;

import de.adac.porta.II.R;

import java.util.HashSet;
import java.util.Set;

import listeners.ActivityResultListener;

/**
 * Offers an image that the order already holds for a form element instead of the blank pictogram.
 * The "use image" button loads the images (through FormImageCache, which calls showImage for each
 * image on disk or after its download); tapping a shown image hands it to the image listener and
 * closes the dialog. The positive button keeps the original pictogram.
 */
public class ImageReplacementDialog {
    private final Context context;
    /**
     * Bound to the main looper, so the view changes requested through showImage run on the UI
     * thread whatever thread calls it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * File paths already added in the current dialog; each showDialog clears it.
     */
    private final Set<String> shownImages = new HashSet<>();
    private ActivityResultListener imageListener;
    private View.OnClickListener selectClickListener;
    private DialogInterface.OnClickListener positiveClickListener;
    private AlertDialog dialog;
    private LinearLayout imageContainer;
    private TextView hintView;

    public ImageReplacementDialog(Context context) {
        this.context = context;
    }

    public void setImageListener(ActivityResultListener listener) {
        this.imageListener = listener;
    }

    /**
     * setImageCallback, setOnReplaceListener and setOnKeepOriginalListener forward to the matching
     * setter, so either name sets the same field.
     */
    public void setImageCallback(ActivityResultListener listener) {
        setImageListener(listener);
    }

    public void setOnSelectClickListener(View.OnClickListener listener) {
        this.selectClickListener = listener;
    }

    public void setOnReplaceListener(View.OnClickListener listener) {
        setOnSelectClickListener(listener);
    }

    public void setOnPositiveClickListener(DialogInterface.OnClickListener listener) {
        this.positiveClickListener = listener;
    }

    public void setOnKeepOriginalListener(DialogInterface.OnClickListener listener) {
        setOnPositiveClickListener(listener);
    }

    public void showDialog() {
        // A second call while the dialog is showing does nothing, so the strip and its images are
        // kept.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // Sixteen density-independent pixels, so the padding is 32 px at density 2.0; the bottom
        // padding stays 0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, 0);

        TextView messageView = new TextView(context);
        messageView.setText(R.string.image_replacement_message);
        content.addView(messageView);

        Button selectButton = new Button(context);
        selectButton.setText(R.string.image_replacement_use);
        selectButton.setOnClickListener(view -> {
            hintView.setVisibility(View.VISIBLE);
            if (selectClickListener != null) {
                selectClickListener.onClick(view);
            }
        });
        content.addView(selectButton);

        hintView = new TextView(context);
        hintView.setText(R.string.image_replacement_hint);
        hintView.setVisibility(View.GONE);
        content.addView(hintView);

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        imageContainer = new LinearLayout(context);
        imageContainer.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(imageContainer);
        content.addView(scrollView);
        // Each new dialog starts with no recorded paths, so images shown in an earlier dialog can
        // be added again.
        shownImages.clear();

        // Because the dialog is not cancelable, it closes only through the positive button or a
        // tap on an image.
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.image_replacement_title)
                .setView(content)
                .setCancelable(false)
                .setPositiveButton(R.string.image_replacement_keep, positiveClickListener)
                .create();
        dialog.show();
    }

    /**
     * Called by FormImageCache and the image download, possibly off the main thread, once the
     * image's file exists. Each image is shown once.
     */
    public void showImage(final FormImageModel image) {
        mainHandler.post(() -> addImage(image));
    }

    private void addImage(final FormImageModel image) {
        // Ignored before showDialog has built the strip, for a null image, or for a path already
        // recorded. A null path counts as the single key "null".
        if (imageContainer == null || image == null || !shownImages.add(String.valueOf(image.getFilePath()))) {
            return;
        }
        Bitmap bitmap = new FormImageCache(context).loadImage(image.getFilePath());
        // A path whose bitmap cannot be loaded stays recorded, so later calls for that path are
        // ignored in this dialog.
        if (bitmap == null) {
            return;
        }
        // Thumbnails are 120 dp square, which is 240 px at density 2.0. The 8 px margins are not
        // scaled.
        int size = (int) (120 * context.getResources().getDisplayMetrics().density);
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(8, 8, 8, 8);
        imageView.setLayoutParams(params);
        imageView.setOnClickListener(view -> {
            if (imageListener != null) {
                imageListener.onReplacementImageReady(image);
            }
            dialog.dismiss();
        });
        imageContainer.addView(imageView);
    }
}

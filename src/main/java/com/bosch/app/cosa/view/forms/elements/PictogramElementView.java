/*
 * Shows a form element's pictogram image and opens PictogramActivity to edit it when clicked. The
 * model is held only through a WeakReference, and the view observes it for required, hidden and
 * general changes; general updates redraw from the result bitmap or the background image. At init
 * the display prefers the result bitmap. Failing that, it offers an existing replacement image
 * through ImageReplacementDialog, and otherwise it falls back to the background bitmap. A chosen
 * replacement is loaded through FormImageCache and comes back through onReplacementImageReady,
 * which stores it as the result. Observer callbacks are posted to the UI thread.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.dialog.ImageReplacementDialog;

import listeners.ActivityResultListener;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.FormImageModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;
import com.bosch.app.cosa.view.forms.PictogramActivity;

import callback.FormGroupListener;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import app.forms.FormImageCache;

import app.session.AppSession;

import app.login.KeyboardUtils;

public class PictogramElementView extends LinearLayout implements FormElementStateListener, Observer, FormGroupListener, FormElementStatusListener, ActivityResultListener {
    /**
     * The hidden and required handlers compare event targets against this reference's current
     * referent.
     */
    private WeakReference modelRef;
    private ImageView imageView;
    /**
     * Comes from the second constructor, or is created in initView only when a replacement image
     * exists.
     */
    private ImageReplacementDialog imageReplacementDialog;
    private boolean groupActive;
    private boolean documentActive;

    public PictogramElementView(Context context, PictogramElementModel model) {
        super(context);
        this.initView(model);
    }

    public PictogramElementView(Context context, PictogramElementModel model, ImageReplacementDialog imageReplacementDialog) {
        super(context);
        this.imageReplacementDialog = imageReplacementDialog;
        this.initView(model);
    }

    private void initView(PictogramElementModel pictogramModel) {
        this.modelRef = new WeakReference(pictogramModel);
        this.removeAllViews();
        this.imageView = new ImageView(this.getContext());
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.imageView.setAdjustViewBounds(true);
        this.imageView.setAdjustViewBounds(true);
        pictogramModel.addRequiredObserver(this);
        pictogramModel.addHiddenObserver(this);
        pictogramModel.addObserver(this);
        LayoutParams dimensionParams = DimensionUtils.createLayoutParams(pictogramModel.getWidth(), this.getResources());
        this.setLayoutParams(dimensionParams);
        // Priority order: result bitmap, then the replacement dialog, then the background bitmap.
        // With none of these the image stays empty.
        Bitmap result = pictogramModel.getResult();
        if (result != null) {
            this.imageView.setImageBitmap(result);
            this.setBackgroundResource(0);
        } else if (pictogramModel.hasImageReplacement() && pictogramModel.getExistingReplacementImage(pictogramModel.getFormDocumentModel().getAbstractOrderModel()) != null) {
            // A dialog passed to the constructor is used as it is; only a dialog created here gets
            // the image callback and both listeners wired up.
            if (this.imageReplacementDialog == null) {
                this.imageReplacementDialog = new ImageReplacementDialog(this.getContext());
                this.imageReplacementDialog.setImageCallback(this);
                this.imageReplacementDialog.setOnReplaceListener((view) -> {
                    this.replaceImage(pictogramModel, view);
                });
                this.imageReplacementDialog.setOnKeepOriginalListener((dialog, which) -> {
                    this.onReplacementDialogResult(pictogramModel, dialog, which);
                });
            }

            this.imageReplacementDialog.showDialog();
        } else if (pictogramModel.hasBitmap()) {
            this.imageView.setImageBitmap(pictogramModel.getBackgroundImage());
            if (pictogramModel.isRequired()) {
                this.setBackgroundResource(R.drawable.sd_cc_border_background_required);
            }
        }

        // onAttachedToWindow replaces this listener, so it applies only until the view is first
        // attached.
        this.setOnClickListener((view) -> {
            this.openPictogram(pictogramModel, view);
        });
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 5dp at density 2.0 gives a 10px margin.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, this.getResources().getDisplayMetrics());
        imageParams.setMargins(margin, margin, margin, margin);
        this.imageView.setLayoutParams(imageParams);
        this.addView(this.imageView);
        // The enabled state requires both the group flag and the document flag.
        this.groupActive = pictogramModel.getFormGroupModel().isActive();
        this.setEnabled(this.groupActive);
        this.documentActive = pictogramModel.getFormDocumentModel().isActive();
        this.setEnabled(this.groupActive && this.documentActive);
    }

    private void disableInput() {
        this.setEnabled(false);
    }

    private void enableInput() {
        this.setEnabled(true);
    }

    private void updateHiddenStatus(FormElementModel target, boolean newState) {
        if (this.modelRef != null && target == this.modelRef.get()) {
            this.setVisibility(newState ? 8 : 0);
        }

    }

    private void replaceImage(PictogramElementModel pictogramElementModel, View v) {
        FormImageCache cache = new FormImageCache(this.getContext());
        // Builds the replacement image model, gives it a cache path under the order's ta_id, and
        // loads it with the dialog as the load target.
        FormImageModel replacementModel = pictogramElementModel.createReplacementImage(pictogramElementModel.getImageReplacement());
        String fileName = cache.buildImagePath(pictogramElementModel.getFormDocumentModel().getAbstractOrderModel().getTa_id(), replacementModel);
        replacementModel.setFilePath(fileName);
        cache.loadImage(replacementModel, this.imageReplacementDialog);
    }

    /**
     * Handles "keep original": shows the background bitmap and the required border, as the plain
     * init path does. The dialog and which arguments are not used.
     */
    private void onReplacementDialogResult(PictogramElementModel pictogramElementModel, DialogInterface dialog, int which) {
        if (pictogramElementModel.hasBitmap()) {
            this.imageView.setImageBitmap(pictogramElementModel.getBackgroundImage());
            if (pictogramElementModel.isRequired()) {
                this.setBackgroundResource(R.drawable.sd_cc_border_background_required);
            }
        }

    }

    /**
     * Runs only when MainActivity exists and the model has a bitmap. It hides the keyboard, hands
     * the model over through AppSession and starts PictogramActivity with request code 715 and
     * this view as the callback.
     */
    private void openPictogram(PictogramElementModel pictogramElementModel, View v) {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null && pictogramElementModel.hasBitmap()) {
            KeyboardUtils.hideKeyboard(this.getWindowToken());
            AppSession.getInstance().setPictogramElement(pictogramElementModel);
            activity.startActivityWithCallback(PictogramActivity.class, 715, this, new Intent());
        }

    }

    /**
     * Same launch as openPictogram, but reads the model from the weak reference and does nothing
     * once that reference is cleared.
     */
    private void onPictogramClicked(View v) {
        MainActivity activity = MainActivity.getInstance();
        PictogramElementModel pictogramElementModel = (PictogramElementModel)this.modelRef.get();
        if (pictogramElementModel != null && activity != null && pictogramElementModel.hasBitmap()) {
            KeyboardUtils.hideKeyboard(this.getWindowToken());
            AppSession.getInstance().setPictogramElement(pictogramElementModel);
            activity.startActivityWithCallback(PictogramActivity.class, 715, this, new Intent());
        }

    }

    private void updateRequiredBackground(FormElementModel target, boolean newState) {
        if (this.modelRef != null && target == this.modelRef.get()) {
            if (newState) {
                this.setBackgroundResource(R.drawable.sd_cc_border_background_required);
            } else {
                this.setBackgroundResource(0);
            }
        }

    }

    /**
     * groupActive is stored, but the enabled state comes from the model's
     * isFormElementEnabledByDocMasterOrGroupFlag and not from the argument.
     */
    private void applyGroupEnabled(boolean enabled) {
        PictogramElementModel pictogramModel = (PictogramElementModel)this.modelRef.get();
        this.groupActive = enabled;
        this.setEnabled(pictogramModel.isFormElementEnabledByDocMasterOrGroupFlag());
    }

    private void showBitmap(Bitmap bitmap) {
        this.imageView.setImageBitmap(bitmap);
    }

    private void onModelUpdated(Observable observable) {
        PictogramElementModel pictogramModel = (PictogramElementModel)this.modelRef.get();
        // Ignores notifications from any observable other than its own model.
        if (observable == pictogramModel) {
            Bitmap result = pictogramModel.getResult();
            if (result != null) {
                this.imageView.setImageBitmap(result);
            } else {
                Bitmap background = pictogramModel.getBackgroundImage();
                this.imageView.setImageBitmap(background);
            }

            // Required border rule: the border shows only when the element is required and
            // incomplete, so a required, completed pictogram loses it. This goes through the
            // public method, which posts again to the UI thread.
            this.requiredStatusChanged(pictogramModel, pictogramModel.isRequired() && !pictogramModel.isComplete());
            // Pushes an empty observed value back to the model, with the model itself as sender.
            pictogramModel.setObservedValue("", pictogramModel);
        }

    }

    @Override
    public void onReplacementImageReady(FormImageModel model) {
        PictogramElementModel pictogramModel = (PictogramElementModel)this.modelRef.get();
        // The loaded file path is stored as the prefilled URL before the background image is read
        // and saved as the result, with the flag true.
        pictogramModel.setPrefilledImageUrl(model.getFilePath());
        this.imageView.setImageBitmap(pictogramModel.getBackgroundImage());
        pictogramModel.setResult(pictogramModel.getBackgroundImage(), true);
    }

    @Override
    public void onActivityResult(int activityRequestCode, int resultCode, Intent data) {
    }

    @Override
    public FormElementModel getAssociatedElementModel() {
        return (FormElementModel)this.modelRef.get();
    }

    @Override
    public void disable() {
        ViewUtils.runOnUiThread(() -> {
            this.disableInput();
        });
    }

    @Override
    public void onGroupStatusChanged(boolean enabled, FormGroupModel groupModel) {
        ViewUtils.runOnUiThread(() -> {
            this.applyGroupEnabled(enabled);
        });
    }

    @Override
    public void hiddenStatusChanged(FormElementModel target, boolean newState) {
        ViewUtils.runOnUiThread(() -> {
            this.updateHiddenStatus(target, newState);
        });
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        super.setOnLongClickListener(onLongClickListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so from then on clicks go through onPictogramClicked, which reads
        // the model from the weak reference.
        this.setOnClickListener((view) -> {
            this.onPictogramClicked(view);
        });
    }

    @Override
    public void requiredStatusChanged(FormElementModel target, boolean newState) {
        ViewUtils.runOnUiThread(() -> {
            this.updateRequiredBackground(target, newState);
        });
    }

    public void setImageBitmap(Bitmap bitmap) {
        ViewUtils.runOnUiThread(() -> {
            this.showBitmap(bitmap);
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        ViewUtils.runOnUiThread(() -> {
            this.onModelUpdated(observable);
        });
    }

    @Override
    public void enable() {
        ViewUtils.runOnUiThread(() -> {
            this.enableInput();
        });
    }
}

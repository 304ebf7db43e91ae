/*
 * Shows a pictogram form element whose background image can be changed in three ways: the swipe
 * buttons, a popup of thumbnails opened from the title, and an image replacement dialog wired into
 * the embedded PictogramElementView. Each path changes the background on the
 * PictogramGroupElementModel first and then pushes the model's image to the pictogram view and the
 * model's name to the title. The view registers itself with the model for required and hidden
 * changes. Enable, disable, hidden and group-status callbacks are posted to the UI thread, because
 * they can arrive from elsewhere. When the element is enabled, the model decides whether the child
 * controls become usable.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import listeners.ActivityResultListener;
import app.dialog.ImageReplacementDialog;
import app.forms.FormImageCache;
import app.login.DialogUtils;
import app.util.ViewUtils;

import com.bosch.app.cosa.model.DrawingModel;
import com.bosch.app.cosa.model.FormImageModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramGroupElementModel;

import de.adac.porta.II.R;

import java.util.ArrayList;

public class PictogramGroupView extends LinearLayout
    implements View.OnClickListener, FormElementStateListener, FormElementStatusListener, ActivityResultListener {
  /**
   * Single source of truth for the background list, the current index, the result bitmap and the
   * drawing; every UI path reads the image back from here after changing it.
   */
  private PictogramGroupElementModel model;
  private TextView backgroundTitleView;
  private PictogramElementView pictogramView;
  private Button swipeLeftButton;
  private Button swipeRightButton;
  private boolean activeFlag;
  private boolean enabledFlag;
  /**
   * Thumbnails of the most recently opened background popup, held so that a click can clear every
   * other highlight; the list is raw and cast to AppCompatImageView where it is read.
   */
  private ArrayList backgroundViews;
  private int selectedIndex = -1;

  /**
   * Builds the dialog passed to the pictogram view. Registering this view as image listener routes
   * a chosen image to onReplacementImageReady. The select button loads candidate images into the
   * dialog, and the positive button redraws the current background.
   */
  private ImageReplacementDialog createImagePicker() {
    final ImageReplacementDialog imageDialog = new ImageReplacementDialog(this.getContext());
    imageDialog.setImageListener(this);
    imageDialog.setOnSelectClickListener(view -> showImageSelection(imageDialog, view));
    imageDialog.setOnPositiveClickListener((dialog, which) -> applyBackgroundImage(dialog, which));
    return imageDialog;
  }

  public PictogramGroupView(Context context, PictogramGroupElementModel view) {
    super(context);
    this.model = view;
    initView();
  }

  private void initView() {
    // Inflation must come first, because every findViewById below depends on the inflated layout.
    inflate(getContext(), R.layout.sd_cl_pictogram_group_view, this);
    model.addRequiredObserver(this);
    model.addHiddenObserver(this);
    backgroundViews = new ArrayList();
    enabledFlag = true;
    activeFlag = true;

    this.setLayoutParams(DimensionUtils.createLayoutParams(model.getWidth(), getResources()));
    this.setMinimumHeight(DimensionUtils.defaultMinHeight(getResources()));

    this.swipeLeftButton = (Button) findViewById(R.id.swipeLeftButton);
    this.swipeRightButton = (Button) findViewById(R.id.swipeRightButton);
    this.backgroundTitleView = (TextView) findViewById(R.id.backgroundTitleTextView);
    ConstraintLayout constraintLayout = findViewById(R.id.pictoContainer);

    // apply label text to button
    this.swipeLeftButton.setText(R.string.fa_caret_left);
    this.swipeLeftButton.setOnClickListener(this);
    this.swipeRightButton.setText(R.string.fa_caret_right);
    this.swipeRightButton.setOnClickListener(this);
    this.backgroundTitleView.setOnClickListener(this);

    this.backgroundTitleView.setText(model.getBackgroundName());
    // set font to font-awesome
    ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", this.swipeLeftButton);
    ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", this.swipeRightButton);

    // The pictogram view shares this model, so drawings and results land on the same object that
    // the swipe and popup paths change.
    pictogramView = new PictogramElementView(this.getContext(), model, createImagePicker());
    //Generate an id for pictogramView
    pictogramView.setId(View.generateViewId());
    constraintLayout.addView(pictogramView);
    // pin the pictogram view to the start, end and top of its container
    ConstraintSet constraintSet = new ConstraintSet();
    // Cloning after addView makes the set include the new child; applyTo then writes the three
    // connections back onto the container.
    constraintSet.clone(constraintLayout);
    constraintSet.connect(pictogramView.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START);
    constraintSet.connect(pictogramView.getId(), ConstraintSet.END, constraintLayout.getId(), ConstraintSet.END);
    constraintSet.connect(pictogramView.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP);
    constraintSet.applyTo(constraintLayout);
  }

  @Override
  public void requiredStatusChanged(FormElementModel elem, boolean flag) {
    // Delegated unchanged, since the required border is drawn by the pictogram view.
    this.pictogramView.requiredStatusChanged(elem, flag);
  }

  @Override
  public void onReplacementImageReady(FormImageModel image) {
    // Order matters here: the model must switch to the new identifier before getBackgroundImage is
    // read. The result is stored with flag true, and a fresh DrawingModel discards any strokes
    // drawn on the previous background.
    this.model.changeBackgroundImage(image.getIdentifier());
    this.pictogramView.setImageBitmap(this.model.getBackgroundImage());
    this.model.setResult(this.model.getBackgroundImage(), true);
    this.model.setDrawingModel(new DrawingModel(getResources()));
    this.setBackgroundTitle(this.model.getBackgroundName());
  }

  @Override public void enable() {
    // Posted to the UI thread because the callback may come from a background thread.
    ViewUtils.runOnUiThread(this::enableView);
  }

  @Override public void disable() {
    ViewUtils.runOnUiThread(this::disableView);
  }

  private void disableView() {
    // Disabling is unconditional for the container and all four children, unlike enableView, which
    // asks the model about the children.
    setEnabled(false);
    swipeLeftButton.setEnabled(false);
    swipeRightButton.setEnabled(false);
    backgroundTitleView.setEnabled(false);
    pictogramView.setEnabled(false);
  }

  private void enableView() {
    setEnabled(true);
    // The container is always enabled again, but the buttons, title and pictogram only become
    // usable if the document master or group flag allows it.
    boolean childrenEnabled = model.isFormElementEnabledByDocMasterOrGroupFlag();
    swipeLeftButton.setEnabled(childrenEnabled);
    swipeRightButton.setEnabled(childrenEnabled);
    backgroundTitleView.setEnabled(childrenEnabled);
    pictogramView.setEnabled(childrenEnabled);
  }

  private void applyBackgroundImage(final DialogInterface dialog, final int index) {
    // Does nothing when the model has no bitmap; otherwise it redraws the current background and
    // restores the required border if the element is required.
    if (model.hasBitmap()) {
      this.pictogramView.setImageBitmap(model.getBackgroundImage());
      if (model.isRequired()) {
        setBackgroundResource(R.drawable.sd_cc_border_background_required);
      }
    }
  }

  private void showImageSelection(ImageReplacementDialog dialog, View view) {
    // A new cache is created on each press; it resolves the model's image paths and loads them
    // into the given dialog.
    FormImageCache formImageCache = new FormImageCache(this.getContext());
    formImageCache.loadImages(model.loadImagePaths(formImageCache), dialog);
  }

  @Override public void hiddenStatusChanged(FormElementModel element, boolean flag) {
    ViewUtils.runOnUiThread(new Runnable() {
      @Override public void run() {
        // Compares by identity, so a hidden change for any other element is ignored; GONE also
        // removes the view from layout, whereas INVISIBLE would keep its space.
        if(element == PictogramGroupView.this.model) {
          PictogramGroupView.this.setVisibility(flag ? GONE : VISIBLE);
        }
      }
    });
  }

  @Override public FormElementModel getAssociatedElementModel() {
    return this.model;
  }

  @Override public void onGroupStatusChanged(final boolean flag, final FormGroupModel model) {
    ViewUtils.runOnUiThread(new Runnable() {
      @Override public void run() {
        enabledFlag = flag;
        // The controls follow the model's combined enablement rather than the raw flag; the raw
        // flag is only stored and forwarded to the pictogram view.
        swipeLeftButton.setEnabled(PictogramGroupView.this.model.isFormElementEnabledByDocMasterOrGroupFlag());
        swipeRightButton.setEnabled(PictogramGroupView.this.model.isFormElementEnabledByDocMasterOrGroupFlag());
        backgroundTitleView.setEnabled(PictogramGroupView.this.model.isFormElementEnabledByDocMasterOrGroupFlag());
        pictogramView.onGroupStatusChanged(flag, model);
      }
    });
  }

  public void setBackgroundTitle(String title) {
    // Looks the title view up again if the field is still unset, so the method works even when
    // called before the field is assigned.
    if (this.backgroundTitleView == null) {
      this.backgroundTitleView = (TextView) findViewById(R.id.backgroundTitleTextView);
    }

    this.backgroundTitleView.setText(title);
  }

  private void showBackgroundPopup() {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // If no inflater service is available, the popup is silently not shown.
    if (inflater != null) {
      View popUp = inflater.inflate(R.layout.sd_cl_pictogram_group_popup, null);
      alertDialog.setView(popUp);
      LinearLayout container = (LinearLayout) popUp.findViewById(R.id.backgroundSelectionContainer);
      ArrayList<Bitmap> backgrounds = model.getBackgroundsAsBitmap();
      // Cleared on each opening so the highlight loop touches only the thumbnails of this dialog.
      backgroundViews.clear();
      for (Bitmap bitmap : backgrounds) {
        final int index = backgrounds.indexOf(bitmap);
        // setting layout params to ImageView
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(8, 0, 8, 0);

        AppCompatImageView imageView = new AppCompatImageView(getContext());
        imageView.setImageBitmap(bitmap);
        imageView.setPadding(4, 4, 4, 4);
        imageView.setLayoutParams(layoutParams);
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(350);
        imageView.setMinimumHeight(DimensionUtils.defaultMinHeight(getResources()));
        // mark selected background
        if (index == this.model.getIndexPointer()) {
          imageView.setBackgroundColor(getResources().getColor(R.color.bg_pictogram_group_view));
        }

        imageView.setOnClickListener(new OnClickListener() {
          @Override public void onClick(View view) {
            // clear all highlights and highlight the selected one
            for (AppCompatImageView imageView : (ArrayList<AppCompatImageView>) backgroundViews) {
              imageView.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
            }
            view.setBackgroundColor(getResources().getColor(R.color.bg_pictogram_group_view));

            // change model and view
            model.setIndexPointer(index);
            model.changeBackgroundImageToIndex();
            setBackgroundTitle(model.getBackgroundName());
            model.reset(getResources());
            pictogramView.setImageBitmap(model.getBackgroundImage());
          }
        });
        // add image view to ui
        backgroundViews.add(imageView);
        container.addView(imageView);
      }

      final AlertDialog dialog = alertDialog.create();
      popUp.findViewById(R.id.closePictoGroupModalButton).setOnClickListener(new OnClickListener() {
        @Override public void onClick(View view) {
          // Closing simulates a click on the pictogram view before dismissing, so the pictogram
          // view's own click handling runs with the newly chosen background.
          pictogramView.callOnClick();
          DialogUtils.dismiss(dialog);
        }
      });
      dialog.show();
    }
  }

  @Override public void onClick(View button) {
    switch (button.getId()) {
      case R.id.swipeLeftButton:
        // The swipe returns the new background's name, which becomes the title; reset then clears
        // the drawing state for the new background.
        this.setBackgroundTitle(model.swipeToNextBackgroundLeft());
        model.reset(getResources());
        Bitmap backgroundImage = model.getPrefilledBackgroundImage();
        // Without a prefilled image, the model's plain bitmap is shown and no result is recorded.
        // With one, it becomes the result (flag false) on a fresh drawing model.
        if (backgroundImage == null) {
          backgroundImage = model.getBitmap();
        } else {
          model.setResult(backgroundImage, false);
          model.setDrawingModel(new DrawingModel(this.getResources()));
        }
        this.pictogramView.setImageBitmap(backgroundImage);
        break;
      // Same steps as the left swipe, only in the other direction.
      case R.id.swipeRightButton:
        this.setBackgroundTitle(model.swipeToNextBackgroundRight());
        model.reset(getResources());
        backgroundImage = model.getPrefilledBackgroundImage();
        if (backgroundImage == null) {
          backgroundImage = model.getBitmap();
        } else {
          model.setResult(backgroundImage, false);
          model.setDrawingModel(new DrawingModel(this.getResources()));
        }
        this.pictogramView.setImageBitmap(backgroundImage);
        break;
      case R.id.backgroundTitleTextView:
        // Tapping the title opens the thumbnail popup for direct selection.
        showBackgroundPopup();
    }
  }

  @Override public void setOnLongClickListener(OnLongClickListener listener) {
    super.setOnLongClickListener(listener);
    // Forwarded because the pictogram view covers most of this layout and would otherwise consume
    // long presses.
    this.pictogramView.setOnLongClickListener(listener);
  }
}

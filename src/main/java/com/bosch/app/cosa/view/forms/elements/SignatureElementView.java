/*
 * Shows a form signature as a tappable image inside a white, padded LinearLayout and keeps it in
 * step with its SignatureElementModel. The constructor binds the model: it registers this view as
 * observer, required-status listener and hidden-status listener, then draws once through update.
 * update picks the bitmap to show: the captured result, else the stored placeholder, else a
 * freshly drawn text placeholder. A tap goes through confirmAndSave, which may ask for
 * confirmation before pushing a SignatureFragment. Enable, group, hidden and required callbacks
 * are each applied on the UI thread.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.SignatureElementModel;
import com.bosch.app.cosa.view.SignatureFragment;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import app.login.BitmapCache;
import app.login.DialogUtils;
import app.login.KeyboardUtils;
import app.session.AppSession;

import java.util.Observable;
import java.util.Observer;

public class SignatureElementView extends LinearLayout implements FormElementStateListener, Observer,
        FormElementStatusListener {
    private SignatureElementModel signatureModel;
    private ImageView imageView;
    /**
     * Last group state seen, set in bind and in onGroupStatusChanged; after bind, the enabled
     * state comes from the model's combined flag rather than from this field.
     */
    private boolean groupActive;

    /**
     * Diplays and manages a signature. If no signature is available a placeholder is shown
     */
    public SignatureElementView(Context context, SignatureElementModel signatureModel) {
        super(context);
        bind(signatureModel);
    }

    /**
     * Wires the view to its model and builds its only child; imageView must exist before the
     * closing update call, which draws into it.
     */
    private void bind(SignatureElementModel signatureModel) {
        this.signatureModel = signatureModel;
        // Removing before adding keeps this view registered once, even if bind runs again for the
        // same model.
        signatureModel.deleteObserver(this);
        signatureModel.addObserver(this);
        signatureModel.addRequiredObserver(this);
        signatureModel.addHiddenObserver(this);
        // Clears any earlier child so a repeated bind does not stack image views.
        removeAllViews();
        setLayoutParams(DimensionUtils.createLayoutParams(signatureModel.getWidth(), getResources()));
        imageView = new ImageView(getContext());
        // FIT_START with adjusted view bounds keeps the bitmap's aspect ratio and lets the view
        // height follow the image.
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        imageView.setAdjustViewBounds(true);

        // With neither a stored hash nor a bitmap, an 800x400 text bitmap of the document's
        // replacement for the element key is drawn and cached on the model as the placeholder.
        if (signatureModel.getHash() == null && signatureModel.getSignatureBitmap() == null) {
            String fileName = signatureModel.getKey();
            Bitmap bitmap = BitmapCache.createTextBitmap(800, 400,
                    signatureModel.getFormDocumentModel().getReplacement(fileName, null));
            signatureModel.setSignatureBitmap(bitmap);
        }
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAndSave();
            }
        });

        setBackgroundColor(Color.WHITE);
        //Margins
        LayoutParams imageLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT

                );
        // Margins are 5 dp on the left, top and right and 7 dp at the bottom, converted to pixels;
        // at density 2.0 that gives 10 px and 14 px.
        int left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        int right = left;
        int top = left;
        int bottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        imageLayoutParams.setMargins(left, top, right, bottom);
        imageView.setLayoutParams(imageLayoutParams);

        addView(imageView);

        // Only the first enabled state comes straight from the group.
        groupActive = signatureModel.getFormGroupModel().isActive();
        setEnabled(groupActive);

        // First draw; update posts its work to the UI thread, so the image appears once that
        // runnable runs.
        update(null, null);
    }

    private void disableView() {
        setEnabled(false);
    }

    private void enableView() {
        setEnabled(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Replaces the click listener set in bind with an equivalent one, since both end in
        // confirmAndSave; the null check covers a view without its image child.
        if (imageView != null) {
            imageView.setOnClickListener(view -> onImageClicked(view));
        }
        // Pairs with the removal on detach, so only attached views are notified; the following
        // update catches changes missed while detached.
        signatureModel.addObserver(this);
        update(null, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        signatureModel.deleteObserver(this);
        super.onDetachedFromWindow();
    }

    private void onImageClicked(View view) {
        confirmAndSave();
    }

    private void confirmAndSave() {

        // Without the confirm flag, or while no signature hash exists, the signature screen opens
        // directly; otherwise a yes/no dialog asks first.
        if (!signatureModel.isConfirmDialog() || signatureModel.getHash() == null) {
            showSignatureFragment();
        } else {
            AlertDialog dialog=new AlertDialog.Builder(getContext()).create();
            SpannableString s = new SpannableString(signatureModel.getConfirmDialogTitle());
            // The span makes the title black whatever the dialog theme is.
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);

            StringBuilder message= new StringBuilder(signatureModel.getConfirmDialogMessage());

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showSignatureFragment();
                            DialogUtils.dismiss(dialog);
                        }
                    });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            DialogUtils.dismiss(dialog);
                        }
                    });

            // AlertDialog buttons exist only once the dialog is shown, so their colour is set in
            // the show listener rather than before show.
            dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {

                @Override
                public void onShow(DialogInterface dialogInterface)
                {

                    dialog.getButton( AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(Color.BLACK);
                    dialog.getButton( AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(Color.BLACK);
                }
            });
            // Touching outside does not dismiss the dialog; the yes and no buttons do.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(s);
            dialog.setMessage(message.toString());
            dialog.show();
        }
    }

    private void showSignatureFragment() {
        MainActivity activity = MainActivity.getInstance();
        // Nothing happens when no MainActivity instance is available.
        if (activity != null) {
            KeyboardUtils.hideKeyboard(getWindowToken());
            // The keyboard is hidden and the model is handed both to the fragment and to the
            // session before the fragment is shown.
            activity.pushCurrentFragment();
            SignatureFragment fragment = new SignatureFragment();
            fragment.setElement(signatureModel);
            AppSession.getInstance().setSignatureElement(signatureModel);
            activity.showFragmentWithStack(fragment, false);
            activity.showSnackbarAsync(false);
        }
    }

    /**
     * Get notified if any instance of the model has changed (eg. new image). The view is refreshed on the UI-thread.
     */
    @Override
    public void update(Observable o, final Object arg) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Bitmap bitmap;
                // Order of preference: a captured result clears the border; the stored placeholder
                // gets the required border only when the element is required; otherwise a new
                // placeholder is drawn and stored, so the next update takes the second branch.
                if (signatureModel.getResult() != null) {
                    bitmap = signatureModel.getResult();
                    setBackgroundResource(0);
                } else if (signatureModel.getSignatureBitmap() != null) {
                    bitmap = signatureModel.getSignatureBitmap();
                    if (signatureModel.isRequired()) {
                        setBackgroundResource(R.drawable.sd_cc_border_background_required);
                    }
                } else {
                    String fileName = signatureModel.getKey();
                    bitmap = BitmapCache.createTextBitmap(800, 400, signatureModel.getFormDocumentModel().getReplacement(fileName, null));
                    signatureModel.setSignatureBitmap(bitmap);
                }
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        super.setOnLongClickListener(onLongClickListener);
        // Long clicks are forwarded to the image as well, since it fills most of the view and
        // would otherwise receive them itself.
        imageView.setOnLongClickListener(onLongClickListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // imageView is null until bind has created it.
        if (imageView != null) {
            imageView.setEnabled(enabled);
        }
    }

    @Override
    public void onGroupStatusChanged(final boolean b, FormGroupModel groupModel) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                groupActive = b;
                // The passed flag is only stored; the enabled state comes from the model, which
                // combines the document-master and group flags.
                setEnabled(signatureModel.isFormElementEnabledByDocMasterOrGroupFlag());
            }
        });
    }

    @Override
    public void enable() {
        ViewUtils.runOnUiThread(() -> enableView());
    }

    @Override
    public FormElementModel getAssociatedElementModel() {
        return signatureModel;
    }

    @Override
    public void disable() {
        ViewUtils.runOnUiThread(() -> disableView());
    }

    @Override
    public void hiddenStatusChanged(FormElementModel element, final boolean hidden) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Notifications may concern other elements; only this view's own model changes
                // visibility, and GONE also frees its layout space.
                if (element == signatureModel) {
                    setVisibility(hidden ? GONE : VISIBLE);
                }
            }
        });
    }

    @Override
    public void requiredStatusChanged(FormElementModel formElementModel, final boolean isRequired) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only this view's model counts: required shows the required border drawable,
                // otherwise the background is cleared.
                if (formElementModel == signatureModel) {
                    if (isRequired) {
                        setBackgroundResource(R.drawable.sd_cc_border_background_required);
                    } else {
                        setBackgroundResource(0);
                    }
                }
            }
        });
    }
}

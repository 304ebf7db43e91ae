/*
 * A ScrollView that wraps the inner com.bosch.app.cosa.view.GalleryElementView for a gallery
 * model. Binding registers this view for required and hidden changes and adds and refreshes the
 * inner view. It chooses the required border unless bitmaps already exist, and takes the enabled
 * state from the model's combined doc master or group flag. The setEnabled override passes the
 * state on to the children through runOnUiThread, and long-click listeners are forwarded to the
 * inner view. Status callbacks act only for this view's own model.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.GalleryElementModel;
import app.util.ViewUtils;

import de.adac.porta.II.R;

public class GalleryElementView extends ScrollView implements FormElementStateListener, FormElementStatusListener {
    private com.bosch.app.cosa.view.GalleryElementView galleryView;
    private boolean groupActive;
    private GalleryElementModel model;
    private boolean documentActive;

    public GalleryElementView(Context context, GalleryElementModel galleryElementModel) {
        super(context);
        bindModel(galleryElementModel);
    }

    /**
     * galleryView is created before the first setEnabled call below. The overridden setEnabled
     * posts setChildrenEnabled, which dereferences it.
     */
    private void bindModel(GalleryElementModel galleryElementModel) {
        this.model = galleryElementModel;
        galleryElementModel.addRequiredObserver(this);
        this.model.addHiddenObserver(this);
        setLayoutParams(DimensionUtils.createLayoutParams(galleryElementModel.getWidth(), getResources()));
        com.bosch.app.cosa.view.GalleryElementView galleryElementView = new com.bosch.app.cosa.view.GalleryElementView(getContext(), this.model);
        this.galleryView = galleryElementView;
        // The inner view wraps its content horizontally, so the scroll view can scroll it, and
        // fills the height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        galleryElementView.setLayoutParams(layoutParams);
        addView(this.galleryView);
        this.galleryView.refresh();
        if (this.model.isRequired()) {
            setBackgroundResource(R.drawable.sd_cc_border_background_required);
        }
        // A non-empty bitmap list clears the border set just above. A required gallery that
        // already holds images therefore shows no required border.
        if (!this.model.getBitmaps().isEmpty()) {
            setBackgroundResource(0);
        }
        boolean isActive = this.model.getFormGroupModel().isActive();
        this.groupActive = isActive;
        setEnabled(isActive);
        // The combined document and group check is applied last, so it decides the enabled state.
        boolean isActive2 = this.model.getFormDocumentModel().isActive();
        this.documentActive = isActive2;
        setEnabled(this.model.isFormElementEnabledByDocMasterOrGroupFlag());
    }

    private void applyDisabled() {
        setEnabled(false);
    }

    private void applyEnabled() {
        setEnabled(true);
    }

    /**
     * The values 8 and 0 are View.GONE and View.VISIBLE. Calls for other models are ignored.
     */
    private void updateHiddenState(FormElementModel formElementModel, boolean hidden) {
        if (formElementModel == this.model) {
            setVisibility(hidden ? 8 : 0);
        }
    }

    private void updateRequiredState(FormElementModel formElementModel, boolean required) {
        if (formElementModel == this.model) {
            if (required) {
                setBackgroundResource(R.drawable.sd_cc_border_background_required);
            } else {
                setBackgroundResource(0);
            }
        }
    }

    /**
     * The loop runs once per child, so the inner gallery view is updated whenever at least one
     * child is attached. After bindModel it is itself a child.
     */
    private void setChildrenEnabled(boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
            this.galleryView.setEnabled(enabled);
        }
    }

    /**
     * The passed flag is stored, but enabling follows the model's combined doc master or group
     * flag.
     */
    private void setGroupActive(boolean groupActive) {
        this.groupActive = groupActive;
        setEnabled(this.model.isFormElementEnabledByDocMasterOrGroupFlag());
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public void disable() {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                GalleryElementView.this.applyDisabled();
            }
        });
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public void enable() {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                GalleryElementView.this.applyEnabled();
            }
        });
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public void onGroupStatusChanged(final boolean groupActive, FormGroupModel formGroupModel) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                GalleryElementView.this.setGroupActive(groupActive);
            }
        });
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public FormElementModel getAssociatedElementModel() {
        return this.model;
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStatusListener
    public void hiddenStatusChanged(final FormElementModel formElementModel, final boolean hidden) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                GalleryElementView.this.updateHiddenState(formElementModel, hidden);
            }
        });
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStatusListener
    public void requiredStatusChanged(final FormElementModel formElementModel, final boolean required) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                GalleryElementView.this.updateRequiredState(formElementModel, required);
            }
        });
    }

    @Override // android.view.View
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                GalleryElementView.this.setChildrenEnabled(enabled);
            }
        });
    }

    @Override // android.view.View
    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        super.setOnLongClickListener(onLongClickListener);
        this.galleryView.setOnLongClickListener(onLongClickListener);
    }
}

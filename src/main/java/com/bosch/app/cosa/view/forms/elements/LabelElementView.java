/*
 * Displays a label or link element as text, taken either from the model's displayed value or from
 * the document's replacement for the element's key. Binding registers the view as hidden observer
 * and on the order model, and update refreshes the text while the group is active. Enablement
 * follows group and document activation, and setEnabled recolors the text to match. Link models
 * get an external-link glyph and open their link when clicked.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.LabelElementModel;
import com.bosch.app.cosa.model.forms.elements.LinkElementModel;
import com.bosch.app.cosa.view.FontHelper;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import java.util.Observable;

public class LabelElementView extends AppCompatTextView
        implements FormElementStateListener, ObservedValueReceiver,
        FormElementStatusListener {

    private LabelElementModel elementModel;
    private FormDocumentModel formDocumentModel;
    private String observedValue = "";
    /**
     * Set from the group model at binding and by group status changes; update refreshes text only
     * while it is true.
     */
    private boolean groupActive;
    private boolean documentActive;

    @Override
    public void setObservedValue(String value, FormElementModel observedFormElement) {
        observedValue = value;
    }

    /**
     * Uses the FormLabelViewStyle theme attribute as the default style.
     */
    public LabelElementView(Context context, LabelElementModel elementModel) {
        this(context, null, R.attr.FormLabelViewStyle, elementModel);
    }

    public LabelElementView(Context context, AttributeSet attrs, int defStyleAttr, LabelElementModel elementModel) {
        super(context, attrs, defStyleAttr);
        this.bindModel(elementModel);
    }

    /**
     * Delegates with no source element.
     */
    @Override
    public void setObservedValue(String value) {
        setObservedValue(value, null);
    }

    @Override
    public void disable() {
        ViewUtils.runOnUiThread(this::disableView);
    }

    /**
     * The lambda captures the parameter, which shadows the field of the same name.
     */
    @Override
    public void onGroupStatusChanged(boolean groupActive, FormGroupModel formGroupModel) {
        ViewUtils.runOnUiThread(() -> applyGroupState(groupActive));
    }

    @Override
    public FormElementModel getAssociatedElementModel() {
        return this.elementModel;
    }

    public FormDocumentModel getFormDocumentModel() {
        return this.formDocumentModel;
    }

    public LabelElementModel getLabelElementModel() {
        return this.elementModel;
    }

    @Override
    public void hiddenStatusChanged(FormElementModel formElementModel, boolean hidden) {
        ViewUtils.runOnUiThread(() -> applyHiddenState(formElementModel, hidden));
    }

    @Override
    public void requiredStatusChanged(FormElementModel formElementModel, boolean isRequired) {

    }

    /**
     * Every enable or disable path passes here, so the text color follows: link color or black
     * when enabled, disabled link color or gray otherwise.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            if (elementModel instanceof LinkElementModel) {
                this.setTextColor(getContext().getColor(R.color.colorLink));
            } else {
                this.setTextColor(Color.BLACK);
            }
        } else {
            if (elementModel instanceof LinkElementModel) {
                this.setTextColor(getContext().getColor(R.color.colorLinkDisabled));
            } else {
                this.setTextColor(Color.GRAY);
            }
        }
    }

    public void setFormDocumentModel(FormDocumentModel formDocumentModel) {
        this.formDocumentModel = formDocumentModel;
    }

    /**
     * The whole refresh runs on the UI thread. A FormElementModel change stores the fresh
     * replacement in the model and shows it as is. An order-model change does so only for a
     * non-empty key and shows the model's displayed value instead.
     */
    @Override
    public void update(Observable o, Object arg) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                if (groupActive) {
                    if (o instanceof FormElementModel) {
                        String value = elementModel
                                .getFormDocumentModel()
                                .getReplacement(elementModel,
                                        LabelElementView.this);
                        elementModel
                                .setText(value);
                        ViewUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LabelElementView.this.setText(value);
                            }
                        });
                    } else if (o instanceof AbstractOrderModel) {
                        if (elementModel.getKey() != null
                                && !elementModel.getKey().isEmpty()) {
                            elementModel.setText(elementModel
                                    .getFormDocumentModel()
                                    .getReplacement(elementModel,
                                            LabelElementView.this));
                            LabelElementView.this.setText(elementModel
                                    .getDisplayedValue());
                        }
                    }
                }
            }
        };

        ViewUtils.runOnUiThread(work);
    }

    @Override
    public void enable() {
        ViewUtils.runOnUiThread(this::enableView);
    }

    private void disableView() {
        this.setEnabled(false);
    }

    private void enableView() {
        this.setEnabled(true);
    }

    private void applyHiddenState(FormElementModel source, boolean hidden) {
        if (source == this.elementModel) {
            this.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Enablement comes from the model's combined flag, not from the active argument.
     */
    private void applyGroupState(boolean active) {
        this.groupActive = active;
        this.setEnabled(elementModel.isFormElementEnabledByDocMasterOrGroupFlag());
    }

    private void bindModel(LabelElementModel elementModel) {
        this.elementModel = elementModel;
        elementModel.addHiddenObserver(this);
        // Without an order model only the hidden observer is registered.
        if (elementModel.getFormDocumentModel().getAbstractOrderModel() != null) {
            elementModel.getFormDocumentModel().getAbstractOrderModel()
                    .addObserver(this, "formviews");
        }
        // Fixed 16sp black text, which the enabled state below recolors.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        this.setTextColor(Color.BLACK);

        groupActive = this.elementModel.getFormGroupModel().isGroupActive();
        // With a non-empty key and an active group, the replacement becomes both the shown text
        // and the model text. Otherwise the model's displayed value is shown, though
        // getReplacement is still called for keyed models.
        if (elementModel.getKey() != null
                && !elementModel.getKey().isEmpty()
                && groupActive) {
            String replacement = elementModel
                    .getFormDocumentModel()
                    .getReplacement(elementModel, this);
            this.setText(replacement);
            this.elementModel.setText(replacement);
        } else {
            if (elementModel.getKey() != null
                    && !elementModel.getKey().isEmpty()) {
                elementModel
                        .getFormDocumentModel()
                        .getReplacement(elementModel, this);
            }
            this.setText(elementModel.getDisplayedValue());
        }

        this.setLayoutParams(DimensionUtils.createLayoutParams(elementModel.getWidth(), this.getResources()));
        // The initial enabled state and color require both the group flag and the document flag.
        this.setEnabled(this.groupActive);
        this.documentActive = this.elementModel.getFormDocumentModel().isActive();
        this.setEnabled(this.groupActive && this.documentActive);

        // For links, the icon font applies to the whole view and the external-link glyph is
        // appended. A click opens the link with an ACTION_VIEW intent from the main activity, but
        // only while the view is enabled.
        if (this.elementModel instanceof LinkElementModel) {
            FontHelper.applyIconFont(this.getContext(), this);
            this.setText(this.getText() + " " + this.getContext().getString(R.string.fa_external_link));
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LabelElementView.this.isEnabled()) {
                        final Context context = MainActivity.getInstance();
                        if (context != null) {
                            try {
                                context.startActivity(
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(((LinkElementModel) elementModel).getLink())));
                            } catch (Exception e) {
                                // Any failure to start the activity, such as no app able to handle
                                // the link, shows a toast instead.
                                Toast.makeText(LabelElementView.this.getContext(), R.string.cannot_open_link, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
        }
        this.setFocusable(true);
    }
}

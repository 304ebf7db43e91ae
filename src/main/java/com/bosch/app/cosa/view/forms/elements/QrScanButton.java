/*
 * A form button that starts a scan through the session's scanner launcher and handles the result
 * in onActivityResult. It stores the content, refreshes the label, and tells the document that the
 * disabling state changed when the button has disabling names. Its DisablingFormElement methods
 * report whether it disables others, based on being enabled and visible, or on having scanned
 * content. They also expose the name arrays from the model and the two listener lists. Required
 * and hidden callbacks act only for its own model, and group changes re-evaluate the enabled state
 * from the model flag.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.QrScanModel;
import app.session.AppSession;
import app.util.ViewUtils;

import callback.FormGroupListener;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Button that starts a QR scan and keeps the first scanned string in its model. It also acts as a
 * disabling source, and its two listener lists are filled through addDisabledIfNotActiveListener and
 * addDisabledIfActiveListener.
 */
public class QrScanButton extends AppCompatButton implements FormGroupListener, FormElementStateListener, FormElementStatusListener, DisablingFormElement {
    /**
     * CopyOnWriteArrayList lets these lists be iterated while listeners are added. The getters
     * return the lists themselves, so callers share and can change them.
     */
    private final List<FormElementStateListener> activeDisabledElements = new CopyOnWriteArrayList();
    private final List<FormElementStateListener> inactiveDisabledElements = new CopyOnWriteArrayList();
    private QrScanModel qrScanModel;

    public QrScanButton(Context context, QrScanModel model) {
        super(context);
        bindModel(model);
    }

    private void bindModel(QrScanModel model) {
        this.qrScanModel = model;
        LinearLayout.LayoutParams createLayoutParams = DimensionUtils.createLayoutParams(model.getWidth(), getResources());
        // 17 is Gravity.CENTER.
        createLayoutParams.gravity = 17;
        setLayoutParams(createLayoutParams);
        // setPadding takes raw pixels, so this padding does not scale with screen density.
        setPadding(0, 8, 0, 8);
        ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", this);
        setTextSize(16.0f);
        updateLabel();
        // The required look is applied while the model is incomplete, before the required observer
        // is registered.
        setViewRequired(!model.isComplete());
        model.addRequiredObserver(this);
        model.addHiddenObserver(this);
        setMinHeight(DimensionUtils.defaultMinHeight(getResources()));
        setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                QrScanButton.this.onButtonClick(view);
            }
        });
    }

    private void updateHiddenState(FormElementModel formElementModel, boolean hidden) {
        if (formElementModel == this.qrScanModel) {
            setVisibility(hidden ? 8 : 0);
        }
    }

    private void onButtonClick(View view) {
        // Passes this button to the launcher together with request code 815. onActivityResult here
        // does not check the request code.
        AppSession.getInstance().createScannerLauncher().dispatchScanResult(815, this);
    }

    private void updateRequiredState(FormElementModel formElementModel, boolean required) {
        if (formElementModel == this.qrScanModel) {
            setViewRequired(required);
        }
    }

    /**
     * Ignores the group flag passed to onGroupStatusChanged and asks the model's combined doc
     * master or group flag.
     */
    private void updateEnabledState() {
        setEnabled(this.qrScanModel.isFormElementEnabledByDocMasterOrGroupFlag());
    }

    /**
     * For example, button text "Scan" gives "Scan " followed by the check glyph once the model is
     * complete, or by the QR glyph otherwise.
     */
    private void updateLabel() {
        String label = this.qrScanModel.getButtonText() + " ";
        if (this.qrScanModel.isComplete()) {
            setText(label + getResources().getString(R.string.fa_check));
            return;
        }
        setText(label + getResources().getString(R.string.fa_qr_code));
    }

    private void setViewRequired(boolean required) {
        int background;
        if (required) {
            background = R.drawable.sd_cc_button_background_required;
        } else {
            background = R.drawable.sd_cc_button_background;
        }
        setBackgroundResource(background);
    }

    /**
     * Unlike the other element views, enable and disable act directly without runOnUiThread.
     * Android requires them to be called on the UI thread.
     */
    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public void disable() {
        setEnabled(false);
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public void enable() {
        setEnabled(true);
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public void onGroupStatusChanged(boolean groupActive, FormGroupModel formGroupModel) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                QrScanButton.this.updateEnabledState();
            }
        });
    }

    /**
     * True only when the button is enabled and the model is not hidden. A hidden but enabled
     * button returns false.
     */
    @Override
    public boolean isDisabledIfActive() {
        if (!isEnabled() || this.qrScanModel.isHidden()) {
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. A cancelled result, missing data, a missing extra or an empty
        // list all leave the model unchanged.
        if (resultCode == -1 && data != null) {
            ArrayList<String> stringArrayListExtra = data.getStringArrayListExtra("qr_code_results");
            if (stringArrayListExtra != null && stringArrayListExtra.size() > 0) {
                // Only the first entry is stored, and any further scan results are dropped.
                this.qrScanModel.setScannedContent(stringArrayListExtra.get(0), true);
                updateLabel();
                // The document is told only when getDisablingCategory is non-zero, that is, when
                // either name array is non-empty.
                if (getDisablingCategory() != 0) {
                    this.qrScanModel.getFormDocumentModel().disablingStateChanged(this, false);
                }
            }
        }
    }

    @Override
    public void addDisabledIfNotActiveListener(FormElementStateListener formElementStateListener) {
        this.inactiveDisabledElements.add(formElementStateListener);
    }

    @Override
    public void addDisabledIfActiveListener(FormElementStateListener formElementStateListener) {
        this.activeDisabledElements.add(formElementStateListener);
    }

    @Override
    public boolean isDisabledIfNotActive() {
        // Counts as active once any content has been scanned, that is, when getScannedContent is
        // not null.
        if (this.qrScanModel.getScannedContent() != null) {
            return true;
        }
        return false;
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public FormElementModel getAssociatedElementModel() {
        return this.qrScanModel;
    }

    @Override
    public List<FormElementStateListener> getDisabledElementsIfActive() {
        return this.activeDisabledElements;
    }

    @Override
    public List<FormElementStateListener> getDisabledElementsIfNotActive() {
        return this.inactiveDisabledElements;
    }

    @Override
    public String[] getDisabledValueNamesIfActiv() {
        return this.qrScanModel.getDisablesElementNamesIfActive();
    }

    @Override
    public String[] getDisabledValueNamesIfNotActiv() {
        return this.qrScanModel.getDisablesElementNamesIfNotActive();
    }

    /**
     * Returns 0 for a null model or when both name arrays are null or empty, and 1 otherwise. For
     * example, a null active array with the not-active array ["a"] gives 0 | 1 = 1.
     */
    @Override
    public int getDisablingCategory() {
        int category;
        QrScanModel currentModel = this.qrScanModel;
        if (currentModel == null) {
            return 0;
        }
        if (currentModel.getDisablesElementNamesIfActive() == null || this.qrScanModel.getDisablesElementNamesIfActive().length <= 0) {
            category = 0;
        } else {
            category = 1;
        }
        return (this.qrScanModel.getDisablesElementNamesIfNotActive() == null || this.qrScanModel.getDisablesElementNamesIfNotActive().length <= 0) ? category : category | 1;
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStatusListener
    public void hiddenStatusChanged(final FormElementModel formElementModel, final boolean hidden) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                QrScanButton.this.updateHiddenState(formElementModel, hidden);
            }
        });
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStatusListener
    public void requiredStatusChanged(final FormElementModel formElementModel, final boolean required) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                QrScanButton.this.updateRequiredState(formElementModel, required);
            }
        });
    }
}

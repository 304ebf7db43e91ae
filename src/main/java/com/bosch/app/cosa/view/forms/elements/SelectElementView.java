/*
 * Shows a select element as a spinner and keeps it and the element model in step. bindModel
 * inflates the layout, registers this view for the model's required and hidden changes and the
 * order model's updates, fills the spinner from the displayed options and restores the stored
 * selection. Observer and status callbacks are forwarded through ViewUtils.runOnUiThread to
 * private apply methods. The position field bridges start-up: bindModel stores the restored index,
 * the next selection event re-applies it instead of writing to the model, and onDraw clears it.
 * When an observed radiogroup changes while the group is active, the matching option is selected
 * in the model.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.RadiogroupElementModel;
import com.bosch.app.cosa.model.forms.elements.SelectElementModel;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SelectElementView extends ConstraintLayout implements FormElementStateListener, ObservedValueReceiver, FormElementStatusListener, Observer {
    private SelectElementModel elementModel;
    private FormDocumentModel formDocumentModel;

    private Spinner spinner;
    private ArrayList options = new ArrayList();
    /**
     * Key handed to the radiogroup model to read its current input; empty until set.
     */
    private String observedValue = "";
    private boolean documentActive;
    private boolean groupActive;
    private String checkedKey;
    private String checkedOption;
    /**
     * Restored spinner index still waiting to be re-applied, or -1 when selection events should be
     * written to the model.
     */
    private int position;

    @Override
    public void setObservedValue(String observedValue, FormElementModel associatedElement) {
         // Only the value is kept; the associated element is not used.
         this.observedValue = observedValue;
    }

    @Override
    public void setObservedValue(final String observedValue) {
        this.setObservedValue(observedValue, null);
    }


    public SelectElementView(final Context context, final SelectElementModel model) {
            super(context);
            this.bindModel(model);
    }

    private void disableView() {
        this.setEnabled(false);
    }

    private void enableView() {
        this.setEnabled(true);
    }

    private void applyHidden(final FormElementModel model, boolean hidden) {
        // Listeners receive the changed model, so updates for any other element are ignored.
        if (model == this.elementModel) {
            this.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    private void applyRequired(final FormElementModel model, boolean required) {
        if (model == this.elementModel) {
            if (required) {
                this.setBackgroundResource(R.drawable.sd_cc_border_background_required);
            } else {
                // Resource 0 removes the background.
                this.setBackgroundResource(0);
            }
        }
    }

    private void applyGroupActive(boolean active) {
        this.groupActive = active;
        // The enabled state comes from the model's flag, not from the passed value; the value is
        // kept for syncWithRadiogroup.
        this.setEnabled(this.elementModel.isFormElementEnabledByDocMasterOrGroupFlag());
    }

    private void syncWithRadiogroup(final Observable observable) {
        // Only radiogroup changes while the group is active count, and a value missing from the
        // options is ignored; e.g. options ["", "A", "B"] and input "B" set position 2.
        if ((observable instanceof RadiogroupElementModel) && this.groupActive) {
            final RadiogroupElementModel radioElement = (RadiogroupElementModel) observable;
            String currentInputValue = radioElement.getCurrentInputValue(this.observedValue);
            if (this.elementModel.getOpts().contains(currentInputValue)) {
                int position = this.elementModel.getOpts().indexOf(currentInputValue);
                this.elementModel.setPosition(position, true);
            }
        }
    }

    @Override
    public void disable() {
        final SelectElementView view = this;
        ViewUtils.runOnUiThread(view::disableView);
    }

    @Override
    public FormElementModel getAssociatedElementModel() {
        return this.elementModel;
    }

    @Override
    public void onGroupStatusChanged(boolean active, FormGroupModel formGroupModel) {
        final SelectElementView view = this;
        ViewUtils.runOnUiThread(() -> view.applyGroupActive(active));
    }

    /**
     * Construct GUI elements of this element.
     *
     * @param model The Model for this Element
     */
    @SuppressWarnings("unchecked")
    public void bindModel(SelectElementModel model) {
        // Inflates into this view, so the spinner lookup below must come after it.
        inflate(this.getContext(), R.layout.sd_cl_form_selectview, this);
        this.checkedOption = this.checkedKey = null;
        this.elementModel = model;
        this.elementModel.addRequiredObserver(this);
        this.elementModel.addHiddenObserver(this);
        this.spinner = this.findViewById(R.id.spinner);

        ArrayAdapter adapter = new ArrayAdapter<>(this.getContext(),
                R.layout.spinner_item, this.elementModel.getDisplayedOpts());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // The order model may be absent, in which case no order updates reach this view.
        if (model.getFormDocumentModel().getAbstractOrderModel() != null) {
            model.getFormDocumentModel().getAbstractOrderModel().addObserver(this, "formviews");
        }

        this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // While a restored index is pending, the event re-selects it and clears the flag,
                // so the spinner's start-up selection does not overwrite the stored choice; later
                // events store the picked index.
                if (SelectElementView.this.position != -1) {
                    SelectElementView.this.spinner.setSelection(SelectElementView.this.position);
                    SelectElementView.this.position = -1;
                } else {
                    SelectElementView.this.elementModel.setPosition(position, true);
                }

                // Index 0 counts as no choice: a required element with position 0 keeps the
                // required border.
                if (SelectElementView.this.elementModel.isRequired() && position < 1) {
                    SelectElementView.this.setBackgroundResource(R.drawable.sd_cc_border_background_required);
                } else {
                    SelectElementView.this.setBackgroundResource(0);
                }
                // After every selection the element's observed value is reset to empty, naming the
                // element itself.
                SelectElementView.this.elementModel.setObservedValue("", SelectElementView.this.elementModel);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                int position = SelectElementView.this.position;
            }
        });

        this.setLayoutParams(DimensionUtils.createLayoutParams(this.elementModel.getWidth(),
                this.getResources()));
        this.spinner.setAdapter(adapter);
        this.spinner.setGravity(Gravity.CENTER);

        // Required but incomplete elements start with the required border.
        if (this.elementModel.isRequired() && !this.elementModel.isComplete()) {
            this.setBackgroundResource(R.drawable.sd_cc_border_background_required);
        }

        this.groupActive = this.elementModel.getFormGroupModel().isGroupActive();
        this.documentActive = this.elementModel.getFormDocumentModel().isActive();

        // setEnabled below also lets read-only override this.
        this.setEnabled(this.groupActive);
        int position = this.elementModel.getPosition();
        // With no stored index but a stored value, the index is looked up by value; the value
        // first goes through the document's replacement when the element is enabled by the doc
        // master or group flag, or its group is the doc activator.
        if (position < 0 && !this.elementModel.getSelectedValue().equals("")) {
            String selectedValue = this.elementModel.getSelectedValue();
            if (this.elementModel.isFormElementEnabledByDocMasterOrGroupFlag() ||
                    this.elementModel.getFormGroupModel().isDocActivatorGroup()) {
                selectedValue = this.elementModel.getFormDocumentModel().getReplacement(selectedValue, null);
            }
            this.elementModel.setPosition(selectedValue, false);
            position = this.elementModel.getPosition();
        }
        // Only in-range indexes are applied; e.g. 3 items and index 5 selects nothing and leaves
        // position at -1.
        if (position >= 0 && position < adapter.getCount()) {
            this.spinner.setSelection(position);
        }
        this.position = (position >= 0 && position < adapter.getCount()) ? position : -1; // -1 --> means: prohibit reset the selection when finish view inflation
    }

    public String getCheckedKey() {
        return this.checkedKey;
    }

    public String getCheckedOption() {
        return this.checkedOption;
    }

    public FormDocumentModel getFormDocumentModel() {
        return this.formDocumentModel;
    }

    @Override
    public void hiddenStatusChanged(final FormElementModel model, boolean hidden) {
        final SelectElementView view = this;
        ViewUtils.runOnUiThread(() -> view.applyHidden(model, hidden));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each draw ends the pending restore, so later selections go to the model.
        this.position = -1;
    }

    @Override
    public void requiredStatusChanged(final FormElementModel model, final boolean required) {
        final SelectElementView view = this;
        ViewUtils.runOnUiThread(() -> view.applyRequired(model, required));
    }

    @Override
    public void enable() {
        final SelectElementView view = this;
        ViewUtils.runOnUiThread(view::enableView);
    }

    /**
     * Set this view and its spinner enabled, unless the element is read-only.
     *
     * @param enabled Whether view is enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Read-only always wins over the requested state.
        super.setEnabled(enabled && !this.elementModel.isReadOnly());
        // The spinner exists only after bindModel has inflated the layout.
        if (this.spinner != null) {
            this.spinner.setEnabled(enabled && !this.elementModel.isReadOnly());
        }
    }

    public void setFormDocumentModel(FormDocumentModel formDocumentModel) {
        this.formDocumentModel = formDocumentModel;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        // Uses the spinner directly, so this works only after bindModel has run, as the
        // constructor ensures.
        this.spinner.setOnLongClickListener(listener);
    }

    @Override
    public void update(final Observable observable, final Object o) {
        final SelectElementView view = this;
        ViewUtils.runOnUiThread(() -> view.syncWithRadiogroup(observable));
    }


}

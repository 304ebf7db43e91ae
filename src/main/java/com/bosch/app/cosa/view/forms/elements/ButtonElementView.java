/*
 * Renders a form button that can open a form overview for a vehicle, and shows that vehicle's
 * damage documentation state as its description. At construction the model's handover key is
 * resolved through the form document. If the result is a PKWModel, the view keeps it, shows its
 * state and registers itself as a state observer, which later calls setDescription. Enable,
 * disable and hidden-status callbacks are posted to the UI thread before they touch views. The
 * remaining listener callbacks are empty.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.PKWModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.ButtonElementModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.view.FormOverviewFragment;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Observable;

public class ButtonElementView extends ConstraintLayout implements FormElementStateListener, ObservedValueReceiver, FormElementStatusListener {
    private ButtonElementModel buttonModel;
    private PKWModel vehicle;
    private TextView descriptionView;

    public ButtonElementView(Context context, ButtonElementModel buttonModel) {
        super(context);
        this.initView(buttonModel);
    }

    /**
     * Called only from the constructor, and the steps must run in this order. The layout must be
     * inflated before findViewById can find the button and description, and buttonModel must be
     * stored before the handover lookup reads it. The width comes from the model through
     * DimensionUtils, and the view is centered inside a LinearLayout parent.
     */
    private void initView(ButtonElementModel buttonModel) {
        this.buttonModel = buttonModel;
        inflate(this.getContext(), R.layout.sd_cl_form_button_view, this);
        AppCompatButton button = (AppCompatButton)this.findViewById(R.id.action_button);
        this.descriptionView = (TextView)this.findViewById(R.id.button_description);
        LinearLayout.LayoutParams layoutParams = DimensionUtils.createLayoutParams(buttonModel.getWidth(), this.getResources());
        layoutParams.gravity = Gravity.CENTER;
        this.setLayoutParams(layoutParams);
        this.setMinHeight(DimensionUtils.defaultMinHeight(this.getResources()));
        ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", button);
        // The element index is passed along with the handover key; MultipliableGroupView sets this
        // index per section, so the same key template can resolve to a different object in each
        // section.
        Object target = this.buttonModel.getFormDocumentModel().getObjectFromKey(this.buttonModel.getHandoverObject(), this.buttonModel.getElementIdx());
        // Only a PKWModel target gets a description and an observer. Any other type, or null,
        // leaves vehicle null, and onActionClicked then does nothing.
        if (target instanceof PKWModel) {
            this.vehicle = (PKWModel)target;
            this.descriptionView.setText(this.vehicle.getDamageDocumentationState().toString());
            // The observer is registered as a WeakReference to this view rather than as the view
            // itself.
            this.vehicle.addDamageDocumentationStateObserver(new WeakReference(this));
        }

        button.setOnClickListener((view) -> {
            this.onActionClicked(view);
        });
        this.setEnabled(true);
    }

    /**
     * Both the container and the inner button are disabled, because setEnabled on a ViewGroup does
     * not pass down to its children.
     */
    private void disableInput() {
        this.setEnabled(false);
        this.findViewById(R.id.action_button).setEnabled(false);
    }

    private void enableInput() {
        this.setEnabled(true);
        this.findViewById(R.id.action_button).setEnabled(true);
    }

    /**
     * Listeners also receive events for other elements, so only events whose target is this view's
     * own model take effect. True hides the view with GONE (8) and false shows it with VISIBLE
     * (0).
     */
    private void updateHiddenStatus(FormElementModel target, boolean newState) {
        if (target == this.buttonModel) {
            this.setVisibility(newState ? 8 : 0);
        }

    }

    /**
     * Acts only when the action is "show_form_overview", the entity is "pkw" and a vehicle was
     * resolved; every other combination is ignored.
     */
    private void onActionClicked(View view) {
        String action = this.buttonModel.getAction();
        if (action.equals("show_form_overview") && this.buttonModel.getEntity().equals("pkw") && this.vehicle != null) {
            FormOverviewFragment<?> formOverviewFragment = new FormOverviewFragment();
            formOverviewFragment.setReferenceObject(this.vehicle);
            formOverviewFragment.setFormType("car");
            String title = this.getContext().getString(R.string.pkw_forms);
            // The chassis number is appended only when it is non-null and not blank after
            // trimming, so a value such as "  " leaves the plain pkw_forms title.
            if (this.vehicle.getFahrgestellnummer() != null && !this.vehicle.getFahrgestellnummer().trim().equals("")) {
                title = title + " f\u00fcr " + this.vehicle.getFahrgestellnummer();
            }

            formOverviewFragment.setTitle(title);
            MainActivity activity = MainActivity.getInstance();
            // Without a MainActivity instance the fragment is built but never shown. Otherwise the
            // current fragment is pushed before the overview is shown.
            if (activity != null) {
                activity.pushCurrentFragment();
                activity.showFragmentWithStack(formOverviewFragment, false);
            }
        }

    }

    private void updateDescription(PKWModel vehicle) {
        this.descriptionView.setText(vehicle.getDamageDocumentationState().toString());
        this.invalidate();
    }

    @Override
    public void disable() {
        ViewUtils.runOnUiThread(() -> {
            this.disableInput();
        });
    }

    @Override
    public void onGroupStatusChanged(boolean enabled, FormGroupModel groupModel) {
    }

    @Override
    public void setObservedValue(String value, FormElementModel sender) {
    }

    @Override
    public void setObservedValue(String key) {
    }

    /**
     * Called by the vehicle's state observer. The text change is posted through
     * ViewUtils.runOnUiThread, so it happens on the UI thread whichever thread calls this.
     */
    public void setDescription(PKWModel vehicle) {
        ViewUtils.runOnUiThread(() -> {
            this.updateDescription(vehicle);
        });
    }

    @Override
    public FormElementModel getAssociatedElementModel() {
        return this.buttonModel;
    }

    @Override
    public void hiddenStatusChanged(FormElementModel target, boolean newState) {
        ViewUtils.runOnUiThread(() -> {
            this.updateHiddenStatus(target, newState);
        });
    }

    @Override
    public void requiredStatusChanged(FormElementModel target, boolean newState) {
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void enable() {
        ViewUtils.runOnUiThread(() -> {
            this.enableInput();
        });
    }
}

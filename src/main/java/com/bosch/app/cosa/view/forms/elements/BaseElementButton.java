/*
 * An abstract form button whose value is a Calendar. Subclasses supply how that value is read from
 * and written to the model, how it is formatted, which icon glyph follows it, and which picker
 * opens. The constructor binds the model: it registers for required and hidden changes and seeds
 * the calendar from the model, or else from the document's replacement for the element's key. It
 * also sets the text and background and connects clicks to openPicker. Status callbacks and
 * enable/disable calls are handed to ViewUtils.runOnUiThread before they touch the view. As an
 * Observer, update() reads the replacement again and, when it parses, stores it and refreshes the
 * text.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.graphics.Color;
import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.view.FontHelper;
import app.util.DateUtils;
import app.util.ViewUtils;

import de.adac.porta.II.R;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public abstract class BaseElementButton extends AppCompatButton implements FormElementStateListener, Observer, FormElementStatusListener, ObservedValueReceiver {
    /**
     * The working value that subclasses format and show in their picker. bindModel falls back to
     * Calendar.getInstance() on every path where no value is found, and update() only replaces it
     * with a non-null parse result, so it is never null once construction ends.
     */
    protected Calendar calendar;
    /**
     * Only setFormDocumentModel fills this field. The logic in this class reads the document
     * through model.getFormDocumentModel() instead.
     */
    private FormDocumentModel documentModel;
    private boolean documentActive;
    private boolean groupActive;
    protected FormElementModel model;

    /**
     * Returns the model's stored value. A null result makes bindModel try the document replacement
     * instead.
     */
    protected abstract Calendar getFormElementCalendar();

    /**
     * Reads the calendar field. The result is put before the icon glyph, separated by a space.
     */
    protected abstract String getFormattedInput();

    /**
     * A string resource id. It is passed to setText(int) for the bare icon and to getString when
     * it is appended after the formatted value.
     */
    protected abstract int getIcon();

    public abstract void openPicker();

    /**
     * Writes a value back into the model. It is called when a replacement parses in bindModel and
     * again in update().
     */
    protected abstract void setFormElementCalendar(Calendar calendar);

    @Override // com.bosch.app.cosa.view.forms.elements.ObservedValueReceiver
    public void setObservedValue(String str) {
        setObservedValue(str, null);
    }

    /**
     * bindModel calls the abstract methods while this superclass constructor runs, before any
     * subclass field initialisers or constructor body. Overrides may therefore rely only on state
     * set here, such as this.model.
     */
    public BaseElementButton(Context context, FormElementModel formElementModel) {
        super(context);
        bindModel(formElementModel);
    }

    private void bindModel(FormElementModel formElementModel) {
        this.model = formElementModel;
        formElementModel.addRequiredObserver(this);
        this.model.addHiddenObserver(this);
        setTextColor(Color.BLACK);
        setLayoutParams(DimensionUtils.createLayoutParams(this.model.getWidth(), getResources()));
        FontHelper.applyIconFont(getContext(), this);
        setText(getIcon());
        // The replacement path runs only when the model holds no value. It is also skipped when
        // the model key is null or empty, and then the calendar stays at the current time.
        this.calendar = getFormElementCalendar();
        if (this.calendar == null) {
            this.calendar = Calendar.getInstance();
            if (!(this.model.getKey() == null || this.model.getKey().isEmpty())) {
                String replacement = this.model.getFormDocumentModel().getReplacement(this.model.getKey(), this);
                // The replacement is applied only when the element is enabled by the doc master or
                // group flag, or when its group is a document activator group. Otherwise it is
                // fetched but ignored.
                if (this.model.isFormElementEnabledByDocMasterOrGroupFlag() || this.model.getFormGroupModel().isDocActivatorGroup()) {
                    // A null parse result, for an absent or unparseable replacement, resets the
                    // calendar to the current time and leaves the model untouched.
                    this.calendar = DateUtils.parseCalendar(replacement);
                    Calendar parsedCalendar = this.calendar;
                    if (parsedCalendar == null) {
                        this.calendar = Calendar.getInstance();
                    } else {
                        setFormElementCalendar(parsedCalendar);
                        setText(getFormattedInput() + " " + getContext().getString(getIcon()));
                        setBackgroundResource(0);
                    }
                }
            }
            // The required border is considered only on the path where the model had no value of
            // its own.
            if (this.model.isRequired()) {
                setBackgroundResource(R.drawable.sd_cc_border_background_required);
            }
        } else {
            setText(getFormattedInput() + " " + getContext().getString(getIcon()));
            setBackgroundResource(0);
        }
        // Read-only elements never get a click listener, so their picker cannot be opened.
        if (!this.model.isReadOnly()) {
            setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    BaseElementButton.this.onClick(view);
                }
            });
        }
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                BaseElementButton.this.updateGroupState();
            }
        });
        // This is set last, so it replaces every background chosen above. The final look after
        // construction depends only on isComplete.
        if (!formElementModel.isComplete()) {
            setBackgroundResource(R.drawable.sd_cc_border_editview_selector_required);
        } else {
            setBackgroundResource(R.drawable.sd_cc_border_editview_selector);
        }
    }

    private void updateHiddenState(FormElementModel formElementModel, boolean hidden) {
        // The identity check ignores notifications meant for other models. The values 8 and 0 are
        // View.GONE and View.VISIBLE.
        if (formElementModel == this.model) {
            setVisibility(hidden ? 8 : 0);
        }
    }

    private void onClick(View view) {
        openPicker();
    }

    /**
     * The button ends enabled only if both flags are true. For example, an active group in an
     * inactive document leaves it disabled.
     */
    private void updateGroupState() {
        boolean isGroupActive = this.model.getFormGroupModel().isGroupActive();
        this.groupActive = isGroupActive;
        setEnabled(isGroupActive);
        // The final enabled state requires both the group flag and the document flag.
        boolean isActive = this.model.getFormDocumentModel().isActive();
        this.documentActive = isActive;
        setEnabled(isGroupActive && isActive);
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
     * The passed flag is stored, but the enabled state comes from the model's combined doc master
     * or group flag.
     */
    private void setGroupActive(boolean groupActive) {
        this.groupActive = groupActive;
        setEnabled(this.model.isFormElementEnabledByDocMasterOrGroupFlag());
    }

    private void updateText() {
        setText(getFormattedInput() + " " + getContext().getString(getIcon()));
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public void disable() {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                BaseElementButton.this.applyDisabled();
            }
        });
    }

    private void applyDisabled() {
        setEnabled(false);
    }

    private void applyEnabled() {
        setEnabled(true);
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public void enable() {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                BaseElementButton.this.applyEnabled();
            }
        });
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public void onGroupStatusChanged(final boolean groupActive, FormGroupModel formGroupModel) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                BaseElementButton.this.setGroupActive(groupActive);
            }
        });
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStateListener
    public FormElementModel getAssociatedElementModel() {
        return this.model;
    }

    public FormDocumentModel getFormDocumentModel() {
        return this.documentModel;
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStatusListener
    public void hiddenStatusChanged(final FormElementModel formElementModel, final boolean hidden) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                BaseElementButton.this.updateHiddenState(formElementModel, hidden);
            }
        });
    }

    @Override // com.bosch.app.cosa.view.forms.elements.FormElementStatusListener
    public void requiredStatusChanged(final FormElementModel formElementModel, final boolean required) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                BaseElementButton.this.updateRequiredState(formElementModel, required);
            }
        });
    }

    /**
     * Every enabled change also recolours the text, so any caller keeps colour and state in step:
     * black when enabled, a fixed ARGB literal when disabled.
     */
    @Override // android.widget.TextView
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setTextColor(Color.BLACK);
        } else {
            setTextColor(-3355444);
        }
    }

    public void setFormDocumentModel(FormDocumentModel formDocumentModel) {
        this.documentModel = formDocumentModel;
    }

    @Override // com.bosch.app.cosa.view.forms.elements.ObservedValueReceiver
    public void setObservedValue(String str, FormElementModel formElementModel) {
    }

    /**
     * This runs only while the button is enabled. The replacement is looked up by the model object
     * here, not by the key as in bindModel. A null result or any parse exception keeps the current
     * value. The model is written on the calling thread, and only the text refresh goes through
     * runOnUiThread.
     */
    @Override // java.util.Observer
    public void update(Observable observable, Object obj) {
        if (isEnabled()) {
            String replacement = this.model.getFormDocumentModel().getReplacement(this.model, this);
            try {
                Calendar parsedCalendar = DateUtils.parseCalendar(replacement);
                if (parsedCalendar != null) {
                    this.calendar = parsedCalendar;
                    setFormElementCalendar(parsedCalendar);
                    ViewUtils.runOnUiThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            BaseElementButton.this.updateText();
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }
    }
}

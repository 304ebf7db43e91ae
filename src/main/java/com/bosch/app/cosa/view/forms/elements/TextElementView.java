/*
 * Renders a text or number form element as an inflated EditText with an optional action button and
 * keeps the field and the model input in sync. initView takes the initial text from the document
 * replacement, the stored input or the placeholder. It then sets up lines, filters and read-only
 * state, and attaches a TextWatcher that writes every later edit back into the model. The model's
 * keyboard value decides the button's role: QR or barcode scan, current position, garage map or
 * fault-code screen. Required, hidden, group and document changes and order-model updates arrive
 * through listener methods and are applied on the UI thread.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.dialog.FormGroupView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.NumberElementModel;
import com.bosch.app.cosa.model.forms.elements.TextElementModel;
import com.bosch.app.cosa.view.ObdInputFragment;
import com.bosch.app.cosa.view.OrderDetailsFragmentView;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import app.session.AppSession;

import app.ui.map.DestinationPickerView;

import callback.FormGroupListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Editable text view with an optional action button (QR scan, barcode scan, location, ...)
 */
public class TextElementView extends ConstraintLayout implements FormElementStateListener, FormGroupListener,
        ObservedValueReceiver, FormElementStatusListener {
    private TextElementModel model;
    private EditText editText;
    /**
     * Set from outside; onActivityResult needs it when one QR scan yields several codes to spread
     * over the group.
     */
    private FormGroupView groupRenderer = null;
    /**
     * Read by update to decide whether notifications rewrite the text.
     */
    private boolean groupActive;
    private Button actionButton;
    /**
     * Stored by applyDocActive only; enabling is still decided by the model.
     */
    private boolean docActive ;
    private TextWatcher textWatcher;


    @Override
    public void setObservedValue(String key, FormElementModel formElementModel) {
        // intentionally empty
    }

    @Override
    public void setObservedValue(String observedValue) {
        setObservedValue(observedValue, null);
    }

    public TextElementView(Context context, TextElementModel textModel) {
        super(context);
        initView(textModel);
    }

    /**
     * The model field is assigned partway through, so the code before that point works on the
     * parameter.
     */
    private void initView(final TextElementModel model) {
        View.inflate(getContext(), R.layout.sd_cl_form_editview, this);

        //Get notified if the required status changes! The repaint must be done on the UI-thread
        model.addRequiredObserver(this);
        model.addHiddenObserver(this);

        if (model.getFormDocumentModel().getAbstractOrderModel() != null) {
            // The order model notifies this view under the key formviews, which reaches update
            // with an AbstractOrderModel as the source.
            model.getFormDocumentModel().getAbstractOrderModel().addObserver(this, "formviews");
        }
        editText = findViewById(R.id.editText);
        actionButton = findViewById(R.id.editButton);
        ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", actionButton);
        // The QR icon is the default; the switch on the keyboard value below replaces it for the
        // other button types.
        actionButton.setText(R.string.fa_qr_code);

        if (model.isRequired()) {
            setBackgroundResource(R.drawable.sd_cc_border_editview_selector_required);
        } else {
            setBackgroundResource(R.drawable.sd_cc_border_editview_selector);
        }

        this.model = model;

        //Get the actual replacement
        groupActive = model.getFormGroupModel().isGroupActive();
        // The replacement is shown for a keyed element when its group is active or is the document
        // activator, and the element either has no input yet or is read-only. Example: key set,
        // group active, input "" gives the replacement text.
        if (model.getKey() != null && !model.getKey().isEmpty()
                && (groupActive || this.model.getFormGroupModel().isDocActivatorGroup())
                && (model.getInput().isEmpty() || model.isReadOnly())) {
            setText(model.getFormDocumentModel().getReplacement(model, this));
        }else{
            // For a keyed element the replacement is still requested with this view passed, though
            // its result is not shown here.
            if (model.getKey() != null && !model.getKey().isEmpty() ) {
                model.getFormDocumentModel().getReplacement(model, this);
            }
            // The placeholder is shown only when the input is empty, the placeholder is non-empty
            // and the group is active; input "" with placeholder "N/A" shows "N/A", otherwise the
            // stored input is shown.
            if (model.getInput().equals("") && !model.getInput().equals(model.getPlaceholder()) && groupActive) {
                setText(model.getPlaceholder());
            } else {
                setText(model.getInput());
            }
        }

        // The watcher is attached only later, so the setText calls above did not reach the model;
        // non-empty initial text is copied in here with false as the second argument, and the
        // normal border replaces the required one.
        if (getText().length() > 0) {
            setBackgroundResource(R.drawable.sd_cc_border_editview_selector);
            this.model.setInput(getText().toString(), false);
        }

        setLayoutParams(DimensionUtils.createLayoutParams(model.getWidth(), getResources()));

        // Number elements get a numeric keyboard and accept digits 0 to 9 only.
        if (model instanceof NumberElementModel) {
            editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        }
        editText.setLines(model.getLines());
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // With more than one line, Enter inserts a newline instead of acting as Done, and the
        // field scrolls inside its fixed height.
        if (model.getLines() > 1) {
            //Multiline support.
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setLines(model.getLines());
            editText.setMaxLines(model.getLines());
            editText.setVerticalScrollBarEnabled(true);
            editText.setOverScrollMode(OVER_SCROLL_ALWAYS);
            editText.setVerticalFadingEdgeEnabled(true);
            editText.setMovementMethod(ScrollingMovementMethod.getInstance());
            editText.setScrollBarStyle(SCROLLBARS_INSIDE_INSET);

            // Asks the parent not to intercept touches while a finger is down so the field itself
            // can scroll, and releases that on ACTION_UP; returning false leaves the normal
            // EditText touch handling in place.
            editText.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    return false;
                }
            });
        }

        // when the user types -> Read the input field into the form element model
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Edits are written with true as the second argument, unlike the initial copy,
                // which passes false.
                model.setInput(editable.toString(), true);

                model.setObservedValue("", model);

                // The normal border appears only for a required element that is non-blank and
                // valid; a required element that is blank or invalid gets the required border;
                // non-required elements keep their background.
                if(editable.toString().trim().isEmpty() == false && model.isRequired() && model.isValid()) {
                    setBackgroundResource(R.drawable.sd_cc_border_editview_selector);
                }else if (model.isRequired()) {
                    setBackgroundResource(R.drawable.sd_cc_border_editview_selector_required);
                }
            }
        };
        // Only text changes after this point reach the model, including those from scans, the
        // position button and update.
        editText.addTextChangedListener(textWatcher);
        // set the placeholder hint text
        editText.setHint(this.model.getHint());


        // set the input filters (upper case, size limitation)
        List<InputFilter> filterList = new ArrayList<>();
        // Filters are built from the model: upper case, and a length cap when maxLength is above
        // 0; a maxLength of 10 truncates input after 10 characters.
        if (this.model.isUpperCase()) {
            filterList.add(new InputFilter.AllCaps());
        }
        if (this.model.getMaxLength() > 0) {
            filterList.add(new InputFilter.LengthFilter(this.model.getMaxLength()));
        }
        // With no filter needed, the EditText keeps its existing filters.
        if (!filterList.isEmpty()) {
            InputFilter[] arr = filterList.toArray(new InputFilter[filterList.size()]);
            editText.setFilters(arr);
        }

        // A read-only field stays disabled, since setEnabled below also keeps it disabled.
        if (this.model.isReadOnly()) {
            editText.setEnabled(false);
        } else {
            editText.setEnabled(true);
        }

        // Both calls post to the UI thread and both set the enabled state from the model's
        // combined doc/group flag.
        onGroupStatusChanged(groupActive, this.model.getFormGroupModel());

        docActive = this.model.getFormDocumentModel().isActive();
         applyDocActive(docActive, this.model.getFormGroupModel());


        // The keyboard value must not be null, since a switch on a null String throws a
        // NullPointerException.
        switch (this.model.getKeyboard()) {
            case "scan":
                // Plain scan keeps the QR icon and starts a scan with request code 815.
                actionButton.setOnClickListener(b -> launchQrScanner(b));
                actionButton.setVisibility(VISIBLE);
                break;
            case "mo_scanner":
                actionButton.setText(R.string.fa_barcode);
                actionButton.setOnClickListener(b -> launchBarcodeScanner(b));
                actionButton.setVisibility(VISIBLE);
                break;
            case "position":
                actionButton.setText(R.string.fa_location);
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Location loc = AppSession.getInstance().getLocation();
                        if (loc != null) {
                            // Writes latitude and longitude, for example "48.1 / 11.5"; the
                            // watcher then copies the text into the model.
                            editText.setText(loc.getLatitude() + " / " + loc.getLongitude());
                        } else {
                            // Without a known location only a toast appears and the text is left
                            // unchanged.
                            Toast.makeText(getContext(), R.string.no_location, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                actionButton.setVisibility(VISIBLE);
                break;
            case "action:show_garages":
                actionButton.setText(R.string.fa_map);
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AbstractOrderModel order = AppSession.getInstance().getCurrentOrder();
                        // The picker is opened only when the current order is an OrderModel; this
                        // view is registered again on the order model first, so later order
                        // changes reach update.
                        if (order instanceof OrderModel) {
                            if (model.getFormDocumentModel().getAbstractOrderModel() != null) {
                                model.getFormDocumentModel().getAbstractOrderModel().addObserver(TextElementView.this, "formviews");
                            }
                            OrderDetailsFragmentView.openLocationPicker(((OrderModel) order).getZielOrt(), false, order, DestinationPickerView.PlaceMode.ZIELORT, false, null);
                        }
                    }
                });
                actionButton.setVisibility(VISIBLE);
                break;
            case "action:show_bauteil_fehlercodes":
                actionButton.setText(R.string.fa_medkit);
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity activity = MainActivity.getInstance();
                        // Needs a MainActivity instance; it registers this view on the order model
                        // and pushes the current fragment before showing the fault-code fragment.
                        if (activity != null) {
                            if (model.getFormDocumentModel().getAbstractOrderModel() != null) {
                                model.getFormDocumentModel().getAbstractOrderModel().addObserver(TextElementView.this, "formviews");
                            }
                            ObdInputFragment obdFragment = new ObdInputFragment();
                            activity.pushCurrentFragment();
                            activity.showFragmentWithStack(obdFragment, false);
                        }
                    }
                });
                actionButton.setVisibility(VISIBLE);
                break;
            default:
                // Any other keyboard value, including the empty string, hides the button.
                actionButton.setVisibility(GONE);
                break;
        }

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
    }

    @Override
    public void disable() {
        ViewUtils.runOnUiThread(() -> disableView());
    }

    private void disableView() {
        setEnabled(false);
    }

    @Override
    public void enable() {
        ViewUtils.runOnUiThread(() -> enableView());
    }

    private void enableView() {
        setEnabled(true);

    }

    @Override
    public void onGroupStatusChanged(final boolean groupActive, FormGroupModel formGroupModel) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextElementView.this.groupActive = groupActive;
                setEnabled(model.isFormElementEnabledByDocMasterOrGroupFlag());
            }
        });
    }


    /**
     * Not a listener override; initView calls it once with the document's active state.
     */
    public void applyDocActive(final boolean docActive, FormGroupModel formGroupModel) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                TextElementView.this.docActive = docActive;
                setEnabled(model.isFormElementEnabledByDocMasterOrGroupFlag());
            }
        });
    }

    @Override
    public FormElementModel getAssociatedElementModel() {
        return model;
    }

    @Override
    public void hiddenStatusChanged(FormElementModel element, final boolean hidden) {
        ViewUtils.runOnUiThread(() -> applyHiddenStatus(element, hidden));
    }

    private void applyHiddenStatus(FormElementModel element, boolean hidden) {
        // Only this view's own model changes visibility.
        if (element == model) {
            setVisibility(hidden ? GONE : VISIBLE);
        }
    }

    @Override
    public void requiredStatusChanged(FormElementModel formElementModel, final boolean isRequired) {

        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Required shows the required border selector; otherwise the normal selector is
                // set.
                if (formElementModel == model) {
                    if (isRequired) {
                        setBackgroundResource(R.drawable.sd_cc_border_editview_selector_required);
                    } else {
                        setBackgroundResource(R.drawable.sd_cc_border_editview_selector);
                    }
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data are handled.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Request code 815 matches launchQrScanner; any other code, such as 548 from the
            // barcode button, is read as a scanned vin extra.
            if (requestCode == 815) {
                // QR codes have been scanned
                ArrayList<String> qrCode = data.getStringArrayListExtra("qr_code_results");
                if (qrCode != null) {

                    // One code fills this field; several are handed to groupRenderer to fill the
                    // group's scan fields, so setGroupRenderer must have been called first; an
                    // empty list does nothing.
                    if (qrCode.size() == 1) {
                        // QR Code is used to fill current element
                        setText(qrCode.get(0));
                    } else if (qrCode.size() > 1) {
                        // several QR codes are mapped to the form elements of the group
                        groupRenderer.fillScanFields(qrCode, this);
                    }
                }
            } else {
                //vin has been scanned
                setText(data.getStringExtra("vin"));
            }
        }
    }

    private void launchQrScanner(View v) {
        // 815 is the code that onActivityResult treats as a QR result list.
        AppSession.getInstance().createScannerLauncher().dispatchScanResult(815, this);
    }

    private void launchBarcodeScanner(View v) {
        AppSession.getInstance().createScannerLauncher().dispatchScanResult(548, this);
    }

    public FormGroupView getGroupRenderer() {
        return groupRenderer;
    }

    public void setGroupRenderer(FormGroupView groupRenderer) {
        this.groupRenderer = groupRenderer;
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        super.setOnLongClickListener(onLongClickListener);
        editText.setOnLongClickListener(onLongClickListener);
        actionButton.setOnLongClickListener(onLongClickListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The container, field and button follow the flag, but a read-only field is disabled again
        // at once; model is checked for null before it is used.
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        actionButton.setEnabled(enabled);
        if (model != null && model.isReadOnly()) {
            editText.setEnabled(false);
        }
    }

    private void refreshReplacement() {
        // Setting the text fires the watcher, so the replacement is also written into the model
        // input.
        editText.setText(model.getFormDocumentModel().getReplacement(this.model, this));
    }

    private void showText(String replacement) {
        editText.setText(replacement);
    }

    /**
     * Get notified if the model has changed. The view is refreshed on the UI-thread.
     */
    @Override
    public void update(Observable o, Object arg) {
        // An order-model change refreshes only read-only keyed elements of an active group; any
        // other source, while the group is active, rewrites the input and the shown text.
        if (o instanceof AbstractOrderModel) {
            // Read only elements are refreshed with the replacement of the order
            if (model != null && model.isReadOnly() && groupActive && model.getKey() != null && !model.getKey().isEmpty()) {
                ViewUtils.runOnUiThread(() -> refreshReplacement());
            }
        } else if (groupActive) { // active group instead of active document
            // The replacement is fetched and stored on the calling thread; only showing it is
            // posted to the UI thread, where the watcher writes it into the model once more.
            String replacement = model.getFormDocumentModel().getReplacement(model, this);
            model.setInput(replacement, true);
            ViewUtils.runOnUiThread(() -> showText(replacement));
        }
    }
}

/*
 * Asks why an order's vehicle destination is unknown, offering three reasons as radio buttons and
 * showing a free-text field only while the other reason is checked. When an existing UnknownModel
 * is given, its explanation code preselects the matching reason. Saving checks the choice and
 * passes an explanation code plus the trimmed free text to the UnknownReasonListener supplied at
 * construction. The listener is required; the model may be null.
 */
package com.bosch.app.cosa.view.axa;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.dealer.UnknownReasonListener;

import com.bosch.app.cosa.model.axa.UnknownModel;
import com.bosch.app.cosa.view.RequestCodes;
import com.bosch.app.cosa.view.TabPage;

import de.adac.porta.II.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class UnknownReasonFragment extends Fragment implements TabPage {

    public static final Factory factory = new Factory(null);
    /**
     * The widget fields are assigned in onCreateView; submitReason and the change listener rely on
     * them.
     */
    private EditText freeTextEditText;
    private RadioButton otherRadioButton;
    private UnknownReasonListener listener;
    private RadioButton totalLossRadioButton;
    private RadioButton unableRadioButton;
    private UnknownModel unknownModel;

    /**
     * The listener must be non-null. The unknown model may be null, in which case nothing is
     * preselected.
     */
    public UnknownReasonFragment(UnknownReasonListener selectUnknownReasonInterface, UnknownModel unknownModel) {
        Intrinsics.checkNotNullParameter(selectUnknownReasonInterface, "selectUnknownReasonInterface");
        this.listener = selectUnknownReasonInterface;
        this.unknownModel = unknownModel;
    }

    /**
     * Visibility follows otherRadioButton.isChecked() rather than the passed flag. Hiding the
     * field does not clear its text.
     */
    private static final void onOtherRadioChanged(UnknownReasonFragment it, CompoundButton model, boolean enabled) {
        Intrinsics.checkNotNullParameter(model, "compoundButton");

        if (it.otherRadioButton.isChecked()) {
            it.freeTextEditText.setVisibility(View.VISIBLE);
        } else {
            it.freeTextEditText.setVisibility(View.GONE);
        }
    }

    private static final void onSaveClicked(UnknownReasonFragment model, View it) {
        model.submitReason();
    }

    /**
     * The buttons are checked in a fixed order: unable, total loss, other. The free text is
     * trimmed before any check and passed with every code, even when its field is hidden; for
     * example, typing " flood " and then picking total loss yields (PROBABLY_TOTAL_LOSS, flood).
     * Choosing other with only whitespace, or choosing no reason at all, shows a toast and skips
     * the callback.
     */
    private void submitReason() {
        String explanationCode = null ;
        String freeText = StringsKt.trim(this.freeTextEditText.getText()).toString();

        if (unableRadioButton.isChecked()) {
            explanationCode = "NOT_ABLE_TO_DETERMINE_VEHICLE_DESTINATION";
        } else if (totalLossRadioButton.isChecked()) {
            explanationCode = "PROBABLY_TOTAL_LOSS";
        } else if (otherRadioButton.isChecked()) {
            if (freeText.length() == 0) {
                Toast.makeText(
                        getContext(),
                        R.string.pleaser_enter_explanation,
                        Toast.LENGTH_LONG
                ).show();
                return;
            } else {
                explanationCode = "OTHER";
            }
        } else {
            Toast.makeText(
                    getContext(),
                    R.string.please_select_reason,
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        this.listener.onReasonSelected(explanationCode, freeText);
    }

    @Override
    public String getTitle(Context context) {
        String string = context != null ? context.getString(R.string.select_unknown_reason) : null;
        // Falls back to a fixed English title when no context or no string is available.
        return string == null ? "Select unknown reason" : string;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_select_unknown, container, false);

        // Each lookup is checked for null, so a layout missing one of these ids fails here with an
        // exception.
        View unableRadioButton = view.findViewById(R.id.radioButtonUnknownDestination);
        Intrinsics.checkNotNullExpressionValue(unableRadioButton, "findViewById(...)");
        this.unableRadioButton = (RadioButton) unableRadioButton;


        View totalLossRadioButton = view.findViewById(R.id.radioButtonTotalLoss);
        Intrinsics.checkNotNullExpressionValue(totalLossRadioButton, "findViewById(...)");
        this.totalLossRadioButton = (RadioButton) totalLossRadioButton;


        View otherRadioButton = view.findViewById(R.id.radioButtonOther);
        Intrinsics.checkNotNullExpressionValue(otherRadioButton, "findViewById(...)");
        this.otherRadioButton = (RadioButton) otherRadioButton;

        View freeTextEditText = view.findViewById(R.id.editTextFreetext);
        Intrinsics.checkNotNullExpressionValue(freeTextEditText, "findViewById(...)");
        this.freeTextEditText = (EditText) freeTextEditText;

        // The field starts hidden and is revealed below only for a preselected OTHER.
        this.freeTextEditText.setVisibility(View.GONE);

        UnknownModel item = this.unknownModel;

        if (item != null) {
            Intrinsics.checkNotNull(item);
            String explanation = item.getExplanation();

            if (explanation != null) {
                // An unrecognised code leaves every button unchecked.
                switch (explanation) {
                    case "NOT_ABLE_TO_DETERMINE_VEHICLE_DESTINATION":
                        this.unableRadioButton.setChecked(true);
                        break;
                    case "PROBABLY_TOTAL_LOSS":
                        this.totalLossRadioButton.setChecked(true);
                        break;
                    case "OTHER":
                        this.otherRadioButton.setChecked(true);
                        // Needed because the change listener is attached only after preselection,
                        // so setChecked here does not reach onOtherRadioChanged.
                        this.freeTextEditText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

            }
        }

        UnknownReasonFragment fragment = this;

        this.otherRadioButton.setOnCheckedChangeListener((button, isChecked) -> onOtherRadioChanged(fragment, button, isChecked));

        ((Button) view.findViewById(R.id.saveButton)).setOnClickListener(it -> onSaveClicked(fragment, it));

        return view;
    }

    @Override
    public int getTabId() {
        return RequestCodes.REQUEST_CODE_THIRD;
    }

    public static final class Factory {
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        private Factory() {
        }

        /**
         * Only the listener is checked; a null unknown model is allowed.
         */
        public final UnknownReasonFragment create(UnknownReasonListener selectUnknownReasonInterface, UnknownModel unknownModel) {
            Intrinsics.checkNotNullParameter(selectUnknownReasonInterface, "selectUnknownReasonInterface");
            return new UnknownReasonFragment(selectUnknownReasonInterface, unknownModel);
        }

    }
}

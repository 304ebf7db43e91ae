/*
 * A clickable button made of a text label and a counter badge. The constructor inflates the layout
 * and styles the label from XML attributes; the setText overloads also switch it to the font in
 * fonts/font_fa.ttf. Each counter setter stores its count and redraws the badge from both stored
 * counts. Taps on the label or badge reach the listener set on the layout.
 */
package com.bosch.app.cosa.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.view.FontHelper;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import app.res.attrs.StyleableIds;

public final class ShowFormsButton extends ConstraintLayout implements View.OnClickListener {
    private TextView buttonTextView, counterTextView;
    private int attachmentCount;
    private int formCount;

    public ShowFormsButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setText(int resId) {
        setTextResource(resId, true);
    }

    public ShowFormsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.sd_cl_shown_form_button, this);

        buttonTextView = findViewById(R.id.buttonText);
        counterTextView = findViewById(R.id.contentCounter);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.SHOW_FORMS_BUTTON, 0, 0);
        try {
            // Each attribute falls back to the label's current value, so unset ones keep the
            // layout's styling; size is read in pixels.
            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimension(0, buttonTextView.getTextSize()));
            buttonTextView.setTextColor(typedArray.getColor(1, buttonTextView.getCurrentTextColor()));
            FontHelper.applyIconFont(context, buttonTextView);
            // setShadowLayer takes radius, dx, dy, color, so indices 5, 3, 4 and 2 supply those; a
            // radius of 0 removes the shadow.
            buttonTextView.setShadowLayer(
                    typedArray.getFloat(5, 0f),
                    typedArray.getFloat(3, 0f),
                    typedArray.getFloat(4, 0f),
                    typedArray.getColor(2, buttonTextView.getShadowColor()));
        } finally {
            // In finally so the array is recycled even if a lookup throws.
            typedArray.recycle();
        }
    }

    public void setText(String text) {
        setTextString(text, true);
    }

    // Shows "forms" or "forms/attachments" on green, or only attachments on the attention color
    private void updateCounter(int formsCount, int attachmentsCount) {
        // Example: 3 forms, 2 attachments gives "3/2" on green; 0 and 4 gives "4" on the attention
        // color; 0 and 0, or negatives, leave the string empty and hide the badge.
        String counterString = "";

        if (formsCount > 0) {
            counterTextView.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.getInstance(), R.color.btn_green));
            counterString = String.valueOf(formsCount);
            if (attachmentsCount > 0) {
                counterString += "/" + attachmentsCount;
            }
        } else if (attachmentsCount > 0) {
            counterTextView.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.getInstance(), R.color.btn_attention_inner));
            counterString = String.valueOf(attachmentsCount);
        }
        if (!counterString.equals("")) {
            counterTextView.setText(counterString);
            counterTextView.setVisibility(VISIBLE);
        } else {
            counterTextView.setVisibility(GONE);
        }
    }

    public void setTextResource(int resId, boolean useIcon) {
        if (useIcon)
            ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", buttonTextView);
        buttonTextView.setText(resId);
    }

    public void setTextString(String text, boolean useIcon) {
        if (useIcon)
            ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", buttonTextView);
        buttonTextView.setText(text);
    }

    public CharSequence getText() {
        return buttonTextView.getText();
    }

    @Override
    public void onClick(View v) {
        callOnClick();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The layout keeps the listener; the label and badge get this, whose onClick calls
        // callOnClick, so a tap on either reaches the same listener.
        super.setOnClickListener(listener);
        buttonTextView.setOnClickListener(this);
        counterTextView.setOnClickListener(this);
    }

    public void setAttachmentCounter(int count) {
        // Both counts start at 0; each setter redraws with the other stored count, so the call
        // order doesn't matter.
        this.attachmentCount = count;
        updateCounter(formCount, count);
    }

    public void setFormCounter(int count) {
        this.formCount = count;
        updateCounter(count, attachmentCount);
    }
}

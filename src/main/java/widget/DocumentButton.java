/*
 * Builds a clickable horizontal row in code from four text views made by addText: an icon-font
 * glyph, a label that takes the remaining width, a green pill counter and an icon-font trash
 * glyph. The counter and the trash glyph start hidden until setFormUplpoadCount or
 * setDeleteOnClickListener shows them. Taps on the row go to the row's own listener, while a trash
 * glyph that has a listener handles taps on its own area.
 */
package widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.adac.porta.II.R;

import app.util.ViewUtils;

/**
 * Full-width button of the documents card: an icon glyph, a text, a counter badge (hidden at 0)
 * and, when a delete listener is set, a trash glyph that takes its own clicks.
 */
public class DocumentButton extends LinearLayout {
    private final TextView iconView;
    private final TextView textView;
    private final TextView counterView;
    private final TextView deleteView;

    public DocumentButton(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.sd_cc_button_background);
        // 10 dp is reused as the row padding, around the label and before the trash glyph.
        final int padding = dp(10);
        setPadding(padding, padding, padding, padding);
        setClickable(true);

        iconView = addText(LayoutParams.WRAP_CONTENT, 0f);
        ViewUtils.applyTypeface(context, "fonts/font_fa.ttf", iconView);
        // Width 0 with weight 1 gives the label all the space the three wrap-content views leave,
        // pushing the counter and trash to the right end.
        textView = addText(0, 1f);
        textView.setPadding(padding, 0, padding, 0);

        counterView = addText(LayoutParams.WRAP_CONTENT, 0f);
        counterView.setGravity(Gravity.CENTER);
        counterView.setMinWidth(dp(24));
        counterView.setPadding(dp(6), dp(2), dp(6), dp(2));
        counterView.setTextColor(getResources().getColor(R.color.colorWhite));
        GradientDrawable badge = new GradientDrawable();
        // A radius of 12 dp, half the 24 dp minimum width, rounds the ends of the badge.
        badge.setCornerRadius(dp(12));
        badge.setColor(getResources().getColor(R.color.btn_green));
        counterView.setBackground(badge);
        counterView.setVisibility(GONE);

        deleteView = addText(LayoutParams.WRAP_CONTENT, 0f);
        deleteView.setPadding(padding, 0, 0, 0);
        ViewUtils.applyTypeface(context, "fonts/font_fa.ttf", deleteView);
        deleteView.setText(R.string.fa_icon_trash);
        deleteView.setVisibility(GONE);
    }

    /**
     * Each call appends a child, so the order of calls in the constructor is the order on screen;
     * every child gets 16 sp text in the standard text colour.
     */
    private TextView addText(int width, float weight) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(getResources().getColor(R.color.colorText));
        addView(view, new LayoutParams(width, LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    private int dp(int value) {
        // Truncates rather than rounds: 10 dp at density 2.625 is 26.25, which becomes 26 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * @param glyphRes string resource holding an icon-font glyph
     */
    public void setIcon(int glyphRes) {
        iconView.setText(glyphRes);
    }

    public void setButtonText(String text) {
        textView.setText(text);
    }

    /**
     * A null listener hides the trash glyph.
     */
    public void setDeleteOnClickListener(View.OnClickListener listener) {
        deleteView.setOnClickListener(listener);
        // Setting a listener also makes the glyph clickable, so its taps no longer reach the row.
        deleteView.setVisibility(listener != null ? VISIBLE : GONE);
    }

    /**
     * Shows the count in the badge; 0 or less hides it.
     */
    public void setFormUplpoadCount(int count) {
        // The text is updated even for counts that then hide the badge.
        counterView.setText(String.valueOf(count));
        counterView.setVisibility(count > 0 ? VISIBLE : GONE);
    }
}

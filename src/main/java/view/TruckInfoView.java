/*
 * Builds a small horizontal marker card in code: a bold black name next to a red oval badge with
 * white text, on a white rounded background with a dark grey border. setInfo and setOpenOrders
 * only change the two texts. getBitmap measures, lays out and draws the view by itself, so the
 * view needs no parent or window to become a marker image.
 */
package view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Map marker label of a truck: its name and, in a round badge, the number of its open orders.
 * getBitmap() renders the view off screen, for use as a marker icon.
 */
public class TruckInfoView extends LinearLayout {

    private final TextView infoText;
    private final TextView openOrdersText;

    public TruckInfoView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The same 4 dp serve as padding on every side and as the gap between the name and the
        // badge.
        int padding = dp(4);
        setPadding(padding, padding, padding, padding);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(dp(1), Color.DKGRAY);
        background.setCornerRadius(dp(4));
        setBackground(background);

        infoText = new TextView(context);
        infoText.setTextColor(Color.BLACK);
        infoText.setTypeface(Typeface.DEFAULT_BOLD);
        addView(infoText);

        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(Color.RED);
        openOrdersText = new TextView(context);
        openOrdersText.setTextColor(Color.WHITE);
        openOrdersText.setGravity(Gravity.CENTER);
        // A 20 dp minimum each way keeps the oval close to round for short counts; longer text
        // widens it into an ellipse.
        openOrdersText.setMinWidth(dp(20));
        openOrdersText.setMinHeight(dp(20));
        openOrdersText.setBackground(badge);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = padding;
        addView(openOrdersText, params);
    }

    public void setInfo(String info) {
        infoText.setText(info);
    }

    public void setOpenOrders(String openOrders) {
        openOrdersText.setText(openOrders);
    }

    /**
     * Measures and lays the view out at its wanted size and draws it into a new bitmap.
     */
    public Bitmap getBitmap() {
        // UNSPECIFIED lets the view take exactly the size its content asks for, since no parent
        // limits it.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        // At least 1 pixel each way, because Bitmap.createBitmap throws for a zero width or
        // height.
        int width = Math.max(1, getMeasuredWidth());
        int height = Math.max(1, getMeasuredHeight());
        layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded: 4 dp at density 2.625 gives 10.5, which rounds to 11.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

/*
 * Converts dp to pixels for the current display and builds the layout params shared by form
 * element views.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class DimensionUtils {

    public static int dpToPx(final Resources resources, final int dp) {
        // The int cast drops fractions: 32dp at density 1.33 gives 42.56, stored as 42px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
    }

    public static int defaultMinHeight(final Resources resources) {
        return dpToPx(resources, 32);
    }

    public static LinearLayout.LayoutParams createLayoutParams(final int weight,
                                                               final Resources resources) {
        // Zero width lets the weight alone set the share in a horizontal LinearLayout; weights 1
        // and 2 split the row 1:2.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);

        final int margin = dpToPx(resources, 2);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }
}

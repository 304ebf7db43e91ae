/*
 * Gives a view the bundled icon font asset through ViewUtils, so icon glyph strings render as
 * symbols.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.view.View;

import app.util.ViewUtils;

public abstract class FontHelper {

    public static void applyIconFont(Context context, View button) {
        ViewUtils.applyTypeface(context, "fonts/font_fa.ttf", button);
    }

}

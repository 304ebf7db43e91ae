/*
 * Turns the orders of one tour stop into a single exclamation glyph. setLoadingAdvices walks each
 * order's cars and each car's advices, noting whether it saw any advice at all and whether any was
 * High. It then sets text, colour and visibility together.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.bosch.app.cosa.model.LoadingAdvice;
import com.bosch.app.cosa.model.PKWModel;
import com.bosch.app.cosa.model.TourOrderModel;

import java.util.ArrayList;

import de.adac.porta.II.R;

/**
 * Icon (font glyph) of a tour stop that shows whether the cars of its orders carry loading
 * advices: hidden without any, red when one of them has high priority, orange otherwise.
 */
public class LoadingAdviceIconView extends AppCompatTextView {

    public LoadingAdviceIconView(Context context) {
        super(context);
    }

    public LoadingAdviceIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null orders, null car lists and null advice lists are skipped, so a null or empty list hides
     * the icon. Example: one advice that is High and one that is not give any=true and high=true,
     * so the glyph is visible and red.
     */
    public void setLoadingAdvices(ArrayList<TourOrderModel> orders) {
        boolean any = false;
        boolean high = false;
        if (orders != null) {
            for (TourOrderModel order : orders) {
                if (order.getPkwModels() == null) {
                    continue;
                }
                for (PKWModel pkw : order.getPkwModels()) {
                    if (pkw.getLoadingAdvices() == null) {
                        continue;
                    }
                    for (LoadingAdvice advice : pkw.getLoadingAdvices()) {
                        any = true;
                        high |= advice.getPriority() == LoadingAdvice.Priority.High;
                    }
                }
            }
        }
        // Text and colour are set even when the icon ends up hidden, so a later call only has to
        // change what differs.
        setText(R.string.fa_exclamation);
        setTextColor(ContextCompat.getColor(getContext(), high ? R.color.iosRedColor : R.color.iosOrange));
        setVisibility(any ? View.VISIBLE : View.GONE);
    }
}

/*
 * A license-plate view that inflates its layout into itself, gives both labels the font from
 * fonts/font_lp.ttf and puts "*" in the country label; callers then set the plate text and whether
 * that label shows.
 */
package com.bosch.app.cosa.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.adac.porta.II.R;

import app.util.ViewUtils;

public class EuroPlateView extends LinearLayout {

    private TextView plateTextView, countryTextView;

    public EuroPlateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflating into this must come first, or the lookups below find nothing.
        inflate(getContext(), R.layout.sd_cl_license_plate, this);

        plateTextView = findViewById(R.id.plateTextView);
        countryTextView = findViewById(R.id.euCountryTextView);

        ViewUtils.applyTypeface(getContext(), "fonts/font_lp.ttf",  plateTextView);
        ViewUtils.applyTypeface(getContext(), "fonts/font_lp.ttf",  countryTextView);
        setCountry("*");
    }

    private void setCountry(String country) {
        countryTextView.setText(country);
    }

    public void setPlateTextAndVisibility(String plate, Boolean europeUI) {
        // GONE frees the label's space; a null europeUI throws on unboxing.
        this.countryTextView.setVisibility(europeUI ? View.VISIBLE : View.GONE);
        setPlateText(plate);
    }

    public void setPlateText(String plate) {
        plateTextView.setText(plate);
    }

}

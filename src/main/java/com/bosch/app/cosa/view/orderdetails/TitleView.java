/*
 * Draws a section header from two text views: a title, and a logo whose text is rendered in an
 * icon font from the app assets. Callers pass a title and a string resource holding an icon glyph.
 * Both values are also kept in fields, so the getters return what was last set.
 */
package com.bosch.app.cosa.view.orderdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.adac.porta.II.R;

import app.util.ViewUtils;

public class TitleView extends LinearLayout {

    private TextView titleTextView;
    private TextView logoTextView;

    private String title = "";
    private String logo = "";

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.sd_cl_order_details_title, this);
        titleTextView = findViewById(R.id.orderDetailsTitleTextView);
        logoTextView = findViewById(R.id.orderDetailsLogoTextView);
        // The icon font is what makes the logo text display as a glyph rather than as raw
        // characters.
        ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", logoTextView);

        // Pushes the empty defaults into the freshly inflated views.
        setTitle(title);
        setLogo(logo);
    }

    public String getLogo() {
        return logo;
    }

    public String getTitle() {
        return title;
    }

    public void setLogo(String logo) {
        this.logo = logo;
        if (logoTextView != null) {
            logoTextView.setText(logo);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    /**
     * Resolves the resource and stores the resulting text, so getLogo() returns the glyph string
     * rather than the id.
     */
    public void setLogo(int resId) {
        this.logo = this.getResources().getString(resId);
        if (logoTextView != null) {
            logoTextView.setText(this.logo);
        }
    }

    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }

}

/*
 * Shows the vehicle section of the order details. It has a title bar, a manufacturer-and-model
 * line, a license-plate view and one labeled row per filled-in vehicle attribute. setVehicle() is
 * the only way data gets in: it rebuilds the rows each time and decides whether the plate is
 * shown. The rows are TextViews created in code from an HTML string with a bold label.
 */
package com.bosch.app.cosa.view.orderdetails;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.app.cosa.model.FahrzeugModel;
import com.bosch.app.cosa.view.custom.EuroPlateView;

import de.adac.porta.II.R;

public class FahrzeugView extends RelativeLayout {

    private TextView modelTextView;
    private TitleView titleView;
    private EuroPlateView plateView;
    private LinearLayout contentLayout;

    /**
     * Set after the superclass constructor and before initViews(), which reads it.
     */
    private String title = getContext().getString(R.string.vehicle);
    private FahrzeugModel vehicle = null;

    public FahrzeugView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Null or blank values produce no row. The value is HTML-encoded before the bold label is
     * added, so a "<" in it shows as text; the label itself is not encoded. Line breaks become
     * <br> after encoding, because Html.fromHtml would otherwise join the lines. "\r\n" is
     * replaced before "\n" so a CRLF yields a single <br> with no leftover "\r".
     */
    private void addRow(String name, String text, LinearLayout parent) {
        if (text != null && !text.trim().isEmpty()) {
            TextView view = new TextView(getContext());
            text = "<b>" + name + "</b>" + ": " + TextUtils.htmlEncode(text);
            text = text.replace("\r\n", "<br>").replace("\n", "<br>");
            Spanned spanned = Html.fromHtml(text);
            view.setText(spanned);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are 1 dp top and bottom and 5 dp left and right. They are converted to
            // pixels using the display density and truncated by the int cast; at density 2.0, 5 dp
            // becomes 10 px.
            int dp = 1;
            int marginInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
            params.topMargin = marginInDp;
            dp = 5;
            marginInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
            params.leftMargin = marginInDp;
            params.rightMargin = marginInDp;
            dp = 1;
            marginInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
            params.bottomMargin = marginInDp;
            view.setLayoutParams(params);
            // The color is set after the text appearance so that it overrides the appearance's own
            // text color.
            view.setTextAppearance(android.R.style.TextAppearance_Medium);
            view.setTextColor(getResources().getColor(R.color.colorText, null));
            parent.addView(view);
        }
    }

    private void initViews() {
        inflate(getContext(), R.layout.sd_cl_order_details_fahrzeug, this);
        modelTextView = findViewById(R.id.odFahrzeugModellTextView);
        plateView = findViewById(R.id.odEuroPlateView);
        titleView = findViewById(R.id.fahrzeugTitleView);
        contentLayout = findViewById(R.id.odFahrzeugContentLinearLayout);
        setTitle(title);
    }

    private void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            if (title != null) {
                titleView.setTitle(title);
            } else {
                titleView.setTitle("");
            }
            titleView.setLogo(R.string.fa_icon_car);
        }
    }

    /**
     * The rows are cleared first, so repeated calls replace the rows rather than append to them.
     * Attribute rows appear in a fixed order, and only for non-blank values. A null vehicle leaves
     * no rows, an empty model line and a hidden plate. The spacing flag is passed to the plate
     * view unchanged.
     */
    public void setVehicle(FahrzeugModel vehicle, Boolean spacing) {
        this.vehicle = vehicle;
        if (contentLayout != null) {
            contentLayout.removeAllViews();
            if (this.vehicle != null) {
                addRow(getContext().getString(R.string.vin), this.vehicle.getFahrgestellnummer(), contentLayout);
                addRow(getContext().getString(R.string.weight), this.vehicle.getZgg(), contentLayout);
                addRow(getContext().getString(R.string.color), this.vehicle.getFarbe(), contentLayout);
                addRow(getContext().getString(R.string.persons), this.vehicle.getAnzahlPersonen(), contentLayout);
                addRow(getContext().getString(R.string.damage), this.vehicle.getSchadensursache(), contentLayout);
            }
        }
        if (modelTextView != null) {
            if (this.vehicle != null) {
                modelTextView.setText(this.vehicle.getHersteller() + " " + this.vehicle.getModell());
            } else {
                modelTextView.setText("");
            }
        }
        if (plateView != null) {
            // The plate is hidden when there is no vehicle or when the plate text is null or
            // blank.
            if (this.vehicle == null || this.vehicle.getKennzeichen() == null || this.vehicle.getKennzeichen().trim().isEmpty()) {
                plateView.setVisibility(GONE);
            } else {
                plateView.setVisibility(VISIBLE);
                plateView.setPlateTextAndVisibility(this.vehicle.getKennzeichen(), spacing);
            }
        }
    }
}

/*
 * Shows the destination section of the order details, or a billing address when the type is
 * RECHNUNGSADRESSE. The section has a title bar, a multi-line address, a map preview or map
 * button, a capture button and a tariff-info button. setOrtModel() re-renders the address and
 * button states. setRadiusNaechstGeeigneteWerkstattKm(), setFestpreisgebietMax() and setType()
 * only store their values, so call them before setOrtModel(). The map, map button, capture and
 * tariff buttons all report clicks to one shared listener, which must tell them apart by view. The
 * Observer callback reloads the preview while a location is set.
 */
package com.bosch.app.cosa.view.orderdetails;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.view.FontHelper;

import app.data.StaticMapUrls;

import de.adac.porta.II.R;

import java.util.Observable;
import java.util.Observer;

import app.ui.map.DestinationPickerView;

import app.session.AppSession;

import app.util.StringUtils;

public class ZielortView extends RelativeLayout implements Observer {

    private TitleView titleView;

    private TextView addressTextView;
    private TextView distanceTextView;
    private TextView timeToTextView;
    private Button captureButton;
    private Button tarifInfoButton;

    private android.widget.ImageView mapImage;
    private TextView mapButton;
    private View.OnClickListener generalOnClickListener;

    private String title = getContext().getString(R.string.target_upper);
    /**
     * Shown in place of the address while no location is set.
     */
    private String alternativeText = "";
    private OrtModel ortModel = null;
    private boolean showTarifButton = true;
    private DestinationPickerView.PlaceMode type = DestinationPickerView.PlaceMode.ZIELORT;
    /**
     * NaN means no radius; only a positive value adds the "NgW" line.
     */
    private double radiusNaechstGeeigneteWerkstattKm = Double.NaN;
    /**
     * A null or empty value adds no "FPmax" line.
     */
    private String festpreisgebietMax = "";

    public ZielortView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.sd_cl_order_details_zielort, this);
        addressTextView = findViewById(R.id.odZielortAdresseTextView);
        captureButton = findViewById(R.id.odZielortErfassenButton);
        tarifInfoButton =  findViewById(R.id.odTarifInfoButton);

        AbstractOrderModel order = AppSession.getInstance().getCurrentOrder();
        // The enabled state is decided once, at inflation: it needs a current order that is not
        // read-only. Later changes to the session order do not update it.
        captureButton.setEnabled(order != null && !order.isReadOnly());

        mapImage = findViewById(R.id.odZielortMapImage);

        titleView = findViewById(R.id.odZielortTitleView);

        distanceTextView = findViewById(R.id.odZielortDistanceTextView);
        timeToTextView = findViewById(R.id.odZielortTimeToTextView);

        distanceTextView.setText("");
        timeToTextView.setText("");
        mapButton = findViewById(R.id.odZielortMapButton);
        FontHelper.applyIconFont(getContext(), mapButton);
        mapButton.setText(R.string.fa_map);
        // Hidden until updateMapPreview() finds previews disabled.
        mapButton.setVisibility(View.GONE);
        // With the default null location this shows the alternative text (still empty here) and
        // hides the map image and the tariff button.
        setOrtModel(ortModel);
        setTitle(title);

        // The listener field is still null during construction, so this call changes nothing yet.
        setGeneralOnClickListener(generalOnClickListener);
    }

    /**
     * For a billing address both map views become INVISIBLE and nothing is loaded. Otherwise, with
     * previews disabled only the map button shows. With previews enabled the image shows, the
     * button is hidden with GONE, and the map for ortModel is loaded at the resource-defined pixel
     * size.
     */
    private void updateMapPreview() {
        int w = getContext().getResources().getDimensionPixelSize(R.dimen.map_preview_image_width);
        int h = getContext().getResources().getDimensionPixelSize(R.dimen.map_preview_image_height);
        if (mapImage != null) {
            if (isRechnungsadresse()) {
                mapImage.setVisibility(View.INVISIBLE);
                mapButton.setVisibility(View.INVISIBLE);
                return;
            }

            ParameterModel parameters = AppSession.getInstance().getParameters();
            if (parameters != null && parameters.isDisableMapPreviews()) {
                mapImage.setVisibility(View.INVISIBLE);
                mapButton.setVisibility(View.VISIBLE);
            } else {
                mapImage.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.GONE);
                StaticMapUrls.loadMap(getContext(), ortModel, mapImage, true, true, true, w, h);
            }
        }
    }

    public boolean isRechnungsadresse() {
        return this.type == DestinationPickerView.PlaceMode.RECHNUNGSADRESSE;
    }

    public String getAlternativeText() {
        return alternativeText;
    }

    /**
     * Re-renders immediately, but the text appears only while ortModel is null.
     */
    public void setAlternativeText(String alternativeText) {
        this.alternativeText = alternativeText;

        setOrtModel(this.ortModel); // UI aktualisieren
    }

    /**
     * Only stored; the line appears on the next setOrtModel() call.
     */
    public void setFestpreisgebietMax(String festpreisgebietMax) {
        this.festpreisgebietMax = festpreisgebietMax;
    }

    /**
     * One listener is attached to all four clickable views. A null listener keeps whatever
     * listeners were set before.
     */
    public void setGeneralOnClickListener(OnClickListener generalOnClickListener) {
        this.generalOnClickListener = generalOnClickListener;
        if (generalOnClickListener != null) {
            if (mapImage != null) {
                mapImage.setOnClickListener(generalOnClickListener);
            }
            if (mapButton != null) {
                mapButton.setOnClickListener(generalOnClickListener);
            }
            if (captureButton != null) {
                captureButton.setOnClickListener(generalOnClickListener);
            }
            if (tarifInfoButton != null) {
                tarifInfoButton.setOnClickListener(generalOnClickListener);
            }
        }
    }

    /**
     * The map image and tariff button are hidden first and shown again only for a non-null
     * location. The text is the optional billing name line, then text, street, and postal code
     * with city, separated by CRLF.
     */
    @SuppressLint("SetTextI18n")
    public void setOrtModel(OrtModel ortModel) {
        this.ortModel = ortModel;
        mapImage.setVisibility(View.GONE);
        tarifInfoButton.setVisibility(View.GONE);
        if (addressTextView != null) {
            if (this.ortModel != null) {
                String textToAdd = "";
                if (isRechnungsadresse()) {
                    // For a billing address, empty first and last names give " ", which trims to
                    // empty, so no name line is added.
                    String name = ortModel.getFirstName() + " " + ortModel.getLastName();
                    if (!name.trim().equals("")) textToAdd = name + "\r\n";

                }

                String text = textToAdd + this.ortModel.getText() +
                        "\r\n" + this.ortModel.getStrasse() +
                        "\r\n" + this.ortModel.getPlz() + " " + this.ortModel.getStadt();
                // A radius of 0 or the default NaN adds no line. A positive radius is formatted by
                // StringUtils with one as the decimal argument.
                if (!Double.isNaN(radiusNaechstGeeigneteWerkstattKm) && radiusNaechstGeeigneteWerkstattKm > 0) {
                    text += "\r\n" + "NgW: " + StringUtils.formatDecimal(radiusNaechstGeeigneteWerkstattKm, 1) + " km";
                }

                if (festpreisgebietMax != null && ! festpreisgebietMax.isEmpty()) {
                    text += "\r\n" + "FPmax: " + festpreisgebietMax;
                }

                addressTextView.setText(text);
                updateMapPreview();

                // The tariff button needs valid coordinates, an app name different from the
                // checked literal, and showTarifButton set. setShowTarifButton() applies the same
                // rule.
                if (this.ortModel.isLatLonValid() && !"PORTA".equals(AppSession.appName) && showTarifButton) {
                    tarifInfoButton.setVisibility(View.VISIBLE);
                } else {
                    tarifInfoButton.setVisibility(View.GONE);
                }

            } else {
                // A null location shows the alternative text, or empty text if that is null, and
                // leaves the map preview untouched.
                addressTextView.setText( alternativeText != null ? alternativeText : "");
            }
        }
    }

    /**
     * Only stored; takes effect on the next setOrtModel() call.
     */
    public void setRadiusNaechstGeeigneteWerkstattKm(double radiusNaechstGeeigneteWerkstattKm) {
        this.radiusNaechstGeeigneteWerkstattKm = radiusNaechstGeeigneteWerkstattKm;
    }

    /**
     * Applies the visibility at once, using the same conditions as setOrtModel().
     */
    public void setShowTarifButton(boolean showTarifButton) {
        this.showTarifButton = showTarifButton;
        if (tarifInfoButton != null) {
            tarifInfoButton.setVisibility(this.showTarifButton && this.ortModel != null && this.ortModel.isLatLonValid()
                    && !"PORTA".equals(AppSession.appName) ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            if (title != null) {
                titleView.setTitle(title);
            } else {
                titleView.setTitle("");
            }
            titleView.setLogo(R.string.fa_flag_checkered);
        }
    }

    /**
     * Only stored; call it before setOrtModel() so that the billing name line and the hiding of
     * the map apply.
     */
    public void setType(DestinationPickerView.PlaceMode type) {
        this.type = type;
    }

    /**
     * Reloads the preview only while a location is set.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (this.ortModel != null) {
            this.updateMapPreview();
        }
    }
}

/*
 * Renders one order as a list row: bindOrder fills the inflated row layout with a status color
 * strip, the order type, an optional logo, tag chips, the order number with location HTML, the
 * vehicle, plate, priority and appointment, then starts loading a background. The row observes the
 * order's location Observable only when that location already has a background bitmap; update then
 * posts refresh to the UI thread, and refresh rebinds with remarks turned off. Each rebind first
 * detaches the row from the previous order's location, so a reused row never listens to two
 * locations at once. When no bitmap exists yet, a one-shot layout listener defers the background
 * load until the row has been laid out.
 */
package com.bosch.app.cosa.view.listview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.view.custom.EuroPlateView;

import de.adac.porta.II.R;

import java.util.Observable;
import java.util.Observer;

import app.data.StaticMapUrls;
import app.session.AppSession;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.ViewUtils;

public class OrderListViewItem extends ConstraintLayout implements Observer {

    private ImageView backgroundImage;
    private ImageView backgroundImageGradient;

    /**
     * Currently bound order; null until bindOrder receives one. Its location is the Observable
     * this row may be registered with.
     */
    private OrderModel order = null;
    private int position = 0;
    /**
     * Whether the vehicle line also shows the order remark; set only through bindOrderShowRemarks
     * and reset to false by refresh.
     */
    private boolean showRemarks = false;
    private ConstraintLayout orderItemLayout = null;

    public OrderListViewItem(Context context) {
        super(context);
        this.initView();
    }

    public OrderListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.sd_cl_order_listview_item_row, this);
        // order is still null here, so this call only stores null and position 0; visible content
        // appears once a caller binds a real order.
        this.bindOrder (this.order, this.position);
    }

    private void refresh () {
        // Rebinds the same order with the position from the last bind, which also switches
        // showRemarks off.
        this.bindOrderShowRemarks(this.order,false);
    }

    /**
     * Static bridge that lets the deferred layout listener reach the private loader of the given
     * row.
     */
    static void loadBackgroundFromListener (final OrderListViewItem o, OrtModel ort, int pos) {
        o.loadBackground(ort, pos);
    }

    /**
     * Does nothing until bindOrder has looked up backgroundImage. With map previews disabled in
     * the session parameters the row gets a plain color; otherwise, including when no parameters
     * are loaded, the gradient overlay is shown and a default-size static map of the location is
     * loaded into the image.
     */
    private void loadBackground (OrtModel ort, int pos ) {
        if (this.backgroundImage != null) {
            ParameterModel m = AppSession.getInstance().getParameters();
            if (m != null && m.isDisableMapPreviews()) {
                // Without map previews the rows alternate between two dark background colors
                if (pos % 2 == 0) {
                    // For example positions 0 and 2 take this color, positions 1 and 3 the other
                    // one.
                    this.backgroundImage.setBackgroundColor(getResources().getColor(R.color.iosDarkAnthrazit3));
                }else {
                    this.backgroundImage.setBackgroundColor(getResources().getColor(R.color.iosDarkAnthrazit2));
                }
            } else {
                this.backgroundImageGradient.setVisibility(VISIBLE);
                StaticMapUrls.loadMapDefaultSize(getContext(), ort, this.backgroundImage, false, true, true);
            }
        }

    }

    /**
     * Binds order and position to the row. The old order's location is unsubscribed first, because
     * only the current location may trigger refresh. A null order just clears the stored order and
     * leaves the child views with their previous content. Views are looked up again on each call,
     * and the optional elements are explicitly shown or hidden so that a reused row does not keep
     * state from its previous order.
     */
    public void bindOrder(OrderModel order, int position) {
        if (this.order != null && this.order.getEinsatzOrt() != null) {
            this.order.getEinsatzOrt().deleteObserver(this);
        }
        this.order = order;
        this.position = position;
        if (order != null) {

            TextView auftragsArtIconTextView = findViewById(R.id.colorIconAuftragsartTextView);

            this.backgroundImage = findViewById(R.id.backgroundImage);
            this.backgroundImageGradient = findViewById(R.id.backgroundImageGradient);
            // The gradient stays hidden unless loadBackground later takes the map path.
            this.backgroundImageGradient.setVisibility(GONE);
            int defaultColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
            // The status color string is parsed with a transparent fallback; a null status and an
            // IllegalArgumentException from parsing both end in transparent as well.
            if (this.order.getCurrentStatus() !=null) {
                try {
                    int color = ColorUtils.parseColorOrDefault(this.order.getCurrentStatus().getColor(), defaultColor);
                    auftragsArtIconTextView.setBackgroundColor(color);
                }catch (IllegalArgumentException ex) {
                    auftragsArtIconTextView.setBackgroundColor(defaultColor);
                }
            } else {
                auftragsArtIconTextView.setBackgroundColor(defaultColor); // no status given
            }
            TextView auftragsArtTextView = findViewById(R.id.auftragsArtTextView);
            // For isTueroeffnung orders with a facility style, type A and style B show as "A - B";
            // otherwise only the type is shown.
            if( this.order.isTueroeffnung() && this.order.getTueroeffnungModel() != null && this.order.getTueroeffnungModel().getFacitlityStyle() != null) {
                auftragsArtTextView.setText(this.order.getAuftragsart() + " - " + this.order.getTueroeffnungModel().getFacitlityStyle());
            }else {
                auftragsArtTextView.setText(this.order.getAuftragsart());
            }

            // Type text is red for isSWAFolgeauftrag orders and yellow for all others.
            if(order.isSWAFolgeauftrag()){
                auftragsArtTextView.setTextColor(getResources().getColor(R.color.colorRed));
            }else{
                auftragsArtTextView.setTextColor(getResources().getColor(R.color.iosYellowColor));
            }

            TextView einsatzortTextView = findViewById(R.id.einsatzortTextView);
            ImageView adacLogoImageView = findViewById(R.id.adacLogoImageView);

            // The logo view may be absent from the layout. A logo appears only when the session
            // product name equals the fixed string; the boolean flag check wins over the non-null
            // check, and with neither the logo is hidden.
            if (adacLogoImageView != null) {
                if ("PORTA".equals(AppSession.productName)) {
                    if (order.isAdac()){
                        adacLogoImageView.setImageResource(R.drawable.adac);
                        adacLogoImageView.setVisibility(VISIBLE);
                    }else if (order.getAxa() != null) {
                        adacLogoImageView.setImageResource(R.drawable.axa);
                        adacLogoImageView.setVisibility(VISIBLE);
                    } else {
                        adacLogoImageView.setVisibility(GONE);
                    }
                } else {
                    adacLogoImageView.setVisibility(GONE);
                }
            }

            // Becomes 1 only when the Selbstzahler tag is added, and decides below how the filiale
            // value is joined to the order number.
            int tagViewCount = 0;

            if (order.isSelbstzahler()) {

                LinearLayout linearLayout =  findViewById(R.id.tagViewRowItem);

                // Tags are cleared on every bind, in both branches, because the row can be reused
                // for another order.
                linearLayout.removeAllViews();

                if (order.isSelbstzahler())
                {
                    //add selbstzahler tag view
                    View tagView = View.inflate(getContext(), R.layout.sd_cl_tag_layout, null);
                    TextView tv = tagView.findViewById(R.id.tagLayout);
                    // The tag's background drawable is recolored in place, so the chip shows red
                    // whatever color the layout defines.
                    GradientDrawable mGradientDrawable = (GradientDrawable)tv.getBackground().getCurrent();
                    mGradientDrawable.setColor(Color.RED);
                    tv.setText("Selbstzahler");

                    linearLayout.addView(tagView);
                    tagViewCount=1;
                }
            }else {
               LinearLayout linearLayout =  findViewById(R.id.tagViewRowItem);
               linearLayout.removeAllViews();
            }

            String auftragNr = this.order.getAuftragsNummerCombined();

            String filiale = this.order.getFiliale();
            // A filiale of null, "0" or empty is left out. Otherwise order number 123 and filiale
            // 7 give "123 - 7", or "123 <br> 7" when a tag was added, which turns into a line
            // break once parsed as HTML.
            if ( filiale != null && (!filiale.equals("0") && !filiale.equals(""))) {
                if(tagViewCount!=1)
                    auftragNr = auftragNr + " - "+ filiale;
                else
                    auftragNr = auftragNr + " <br> "+ filiale;
            }
            // With a location the location builds the HTML around the number; without one the
            // number string alone is parsed, so the <br> form still breaks the line.
            einsatzortTextView.setText(Html.fromHtml(this.order.getEinsatzOrt() != null ? this.order.getEinsatzOrt().getHtml(auftragNr,null) : auftragNr, Html.FROM_HTML_MODE_LEGACY));

            // The vehicle, plate, priority and appointment views are shown only when parameters
            // are loaded and isRestrictToFirstOrder is false; missing parameters hide them as
            // well.
            ParameterModel parameterModel = AppSession.getInstance().getParameters();
            // In some cases we need to hide the fahrzeug/date/priority row
            if(parameterModel != null && !parameterModel.isRestrictToFirstOrder()) {
                TextView fahrzeugTextView = findViewById(R.id.fahrzeugTextView);

                fahrzeugTextView.setVisibility(View.VISIBLE);
                // Vehicle text is maker and model joined by a space, then " (color)" when a
                // non-blank color exists, then the remark after a blank line when showRemarks is
                // set; a null vehicle starts from an empty string.
                fahrzeugTextView.setText(this.order.getFahrzeug() != null ? this.order.getFahrzeug().getHersteller() + " " + this.order.getFahrzeug().getModell() : "");

                if (this.order.getFahrzeug() != null && this.order.getFahrzeug().getFarbe() != null && !this.order.getFahrzeug().getFarbe().trim().equals("")) {
                    fahrzeugTextView.setText(fahrzeugTextView.getText() + " (" + this.order.getFahrzeug().getFarbe() + ")");
                }

                //this should only be shown in some cases
                if (showRemarks && this.order.getBemerkung() != null && !this.order.getBemerkung().isEmpty()) {
                    fahrzeugTextView.setText(fahrzeugTextView.getText() + "\n\n" + this.order.getBemerkung());
                }

                EuroPlateView euroPlateView = findViewById(R.id.euroPlateView);
                // Plate text is only updated for a non-null vehicle; the check below hides the
                // plate anyway when there is no vehicle or the plate is blank.
                if (this.order.getFahrzeug() != null) {
                    euroPlateView.setPlateTextAndVisibility(this.order.getFahrzeug().getKennzeichen(), this.order.isUseEuLicensePlate());
                }

                if (this.order.getFahrzeug() == null || this.order.getFahrzeug().getKennzeichen() == null || this.order.getFahrzeug().getKennzeichen().trim().length() <= 0) {
                    euroPlateView.setVisibility(View.GONE);
                } else {
                    euroPlateView.setVisibility(View.VISIBLE);
                }

                TextView priorityIconTextView = findViewById(R.id.priorityIconTextView);
                // The icon font lets the exclamation string resource render as a glyph; the text
                // is cleared first so a non-priority row keeps no old glyph.
                ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", priorityIconTextView);
                priorityIconTextView.setText("");

                if (this.order.isPriority()) {
                    priorityIconTextView.setText(R.string.fa_exclamation);
                    priorityIconTextView.setVisibility(View.VISIBLE);
                } else {
                    priorityIconTextView.setVisibility(View.GONE);
                }

                TextView terminTextView = findViewById(R.id.terminTextView);
                // The appointment is shown as day.month.year, hours:minutes; it is hidden when the
                // formatter returns an empty string.
                String termin = DateUtils.formatIsoWithPattern(this.order.getTermin(), "dd.MM.yyyy, HH:mm");
                terminTextView.setText("");
                if (termin.equals("")) {
                    terminTextView.setVisibility(View.GONE);
                } else {
                    terminTextView.setVisibility(View.VISIBLE);
                    terminTextView.setText(termin);
                }
            }else {
                ((TextView) findViewById(R.id.fahrzeugTextView)).setVisibility(View.GONE);
                ((EuroPlateView)findViewById(R.id.euroPlateView)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.priorityIconTextView)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.terminTextView)).setVisibility(View.GONE);
            }

            this.orderItemLayout = findViewById(R.id.relativeLayoutOrderItem);


            // Only a location that already has a background bitmap is observed and painted right
            // away. java.util.Observable ignores an observer that is already registered, so
            // rebinding the same order does not subscribe twice.
            OrtModel ort = order.getEinsatzOrt();
            if (ort != null && ort.getBackgroundBitmap() != null) {
                ort.addObserver(this);
                this.loadBackground(ort, position);
            } else {
                // load the background once the view has been laid out
                this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
                        // The listener removes itself on the first layout pass so the background
                        // loads once; it captures ort and the position of this bind.
                        removeOnLayoutChangeListener(this);
                        loadBackgroundFromListener(OrderListViewItem.this, ort, position);
                    }});
            }

        }

    }

    /**
     * Sets the remark flag, then rebinds with the position from the previous bind.
     */
    public void bindOrderShowRemarks(OrderModel order, boolean showRemarks) {

        this.showRemarks = showRemarks;
        this.bindOrder(order, this.position);
    }

    @Override
    public void update(Observable o, Object arg) {
        // the observed location changed; rebind on the UI thread
        Activity main = MainActivity.getInstance();
        // Without an activity instance the notification is dropped and the row keeps its current
        // content.
        if (main != null) {
            main.runOnUiThread(() -> this.refresh());
        }
    }


}

/*
 * Shows the incident-location section of the order details. The section has a title bar, a
 * three-line address, optional plain and HTML remarks, a map preview or map button, and buttons
 * for notes and for changing the location. Each setter stores its value in a field and also writes
 * it to the child view if that view exists, so the field and the screen stay in step. The notes
 * and change buttons read the current order from AppSession when clicked. The Observer callback
 * redraws the map preview whenever an observed object reports a change.
 */
package com.bosch.app.cosa.view.orderdetails;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.view.FontHelper;
import com.bosch.app.cosa.view.NotesFragment;
import com.bosch.app.cosa.view.OrderDetailsFragmentView;

import app.data.StaticMapUrls;

import de.adac.porta.II.R;

import java.util.Observable;
import java.util.Observer;

import app.ui.map.DestinationPickerView;

import app.session.AppSession;

public class EinsatzOrtView extends RelativeLayout implements Observer {

    private TextView remarkTextView;
    private TextView remarkHtmlTextView;
    private TextView addressTextView;
    private TextView distanceToTextView;
    private TextView timeToTextView;
    private android.widget.ImageView mapPreview;
    private TextView mapButton;
    private TitleView titleView;

    /**
     * Field initializers run after super(context, attrs) returns and before the constructor body,
     * so getContext() is usable here. initViews() therefore sees these defaults, e.g. a null
     * ortModel that leaves the address empty.
     */
    private String title = getContext().getString(R.string.einsatzort);
    private OrtModel ortModel = null;
    private String remark = "";
    private String remarkHtml = "";
    /**
     * Zero means no tint. Any other value is applied to the preview only when updateMapPreview()
     * next loads the map.
     */
    private int colorFilter = 0;

    public EinsatzOrtView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.sd_cl_order_details_einsatzort, this);
        addressTextView = findViewById(R.id.orderDetailsEinsatzOrtAdresseTextView);
        remarkTextView = findViewById(R.id.odEinsatzOrtBemerkungTextView);
        remarkHtmlTextView = findViewById(R.id.odEinsatzOrtBemerkungHtmlTextView);
        mapPreview = findViewById(R.id.einsatzOrtMapPreview);
        mapButton = findViewById(R.id.einsatzOrtMapButton);
        FontHelper.applyIconFont(getContext(), mapButton);
        mapButton.setText(R.string.fa_map);
        // Hidden until updateMapPreview() finds map previews disabled in the session parameters.
        mapButton.setVisibility(GONE);
        titleView = findViewById(R.id.eoTitleView);
        distanceToTextView = findViewById(R.id.eoDistanceToTextView);
        timeToTextView = findViewById(R.id.eoTimeToTextView);

        Button changeButton = findViewById(R.id.changeEinsatzortButton);
        Button notesButton = findViewById(R.id.showNotizenButton);

        // Nothing in this class writes these two views after this point.
        distanceToTextView.setText("");
        timeToTextView.setText("");

        // Replays the current field values, at construction time the defaults, through the setters
        // so the freshly inflated views match the state.
        setOrtModel(ortModel);
        setBemerkung(remark);
        setBemerkungHtml(remarkHtml);
        setTitle(title);
        // When AppSession.appName equals the checked literal, both buttons are hidden and get no
        // listeners.
        if("PORTA".equals(AppSession.appName)){
            notesButton.setVisibility(GONE);
            changeButton.setVisibility(GONE);
        }
        else {
            changeButton.setVisibility(VISIBLE);
            notesButton.setVisibility(VISIBLE);
            notesButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    NotesFragment fragment = new NotesFragment();
                    fragment.setOrder(AppSession.getInstance().getCurrentOrder());
                    // With no activity instance the click is ignored. Otherwise the current
                    // fragment is pushed before the notes fragment is shown.
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null) {
                        activity.pushCurrentFragment();
                        activity.showFragmentWithStack(fragment, false);
                    }
                }
            });

            final String text = getContext().getString(R.string.notes);
            AbstractOrderModel order = AppSession.getInstance().getCurrentOrder();
            // The label shows the note count only when there is at least one note, e.g. three
            // notes give the notes text followed by " (3)". The count is read once here, so it
            // does not follow later changes to the order's notes.
            if (order != null && !order.getNotizen().isEmpty()) {
                notesButton.setText(text + " (" + order.getNotizen().size() + ")");
            } else {
                notesButton.setText(text);
            }

            changeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ortModel is read inside the listener, so the picker gets the location held
                    // at click time, not the one held at inflation.
                    OrderDetailsFragmentView.openLocationPicker(ortModel, false, AppSession.getInstance().getCurrentOrder(), DestinationPickerView.PlaceMode.EINSATZORT, true, null);
                }
            });
        }
    }

    /**
     * The preview size comes from dimension resources, in pixels. With previews disabled in the
     * parameters, the image is made INVISIBLE (keeping its space) and the map button is shown.
     * Otherwise the map for ortModel is loaded and the stored tint is applied.
     */
    private void updateMapPreview() {
        int w = getContext().getResources().getDimensionPixelSize(R.dimen.map_preview_image_width);
        int h = getContext().getResources().getDimensionPixelSize(R.dimen.map_preview_image_height);
        if (mapPreview != null) {
            ParameterModel parameters = AppSession.getInstance().getParameters();
            if (parameters != null && parameters.isDisableMapPreviews()) {
                mapButton.setVisibility(View.VISIBLE);
                mapPreview.setVisibility(View.INVISIBLE);
            } else {
                StaticMapUrls.loadMap(getContext(), ortModel, mapPreview, true, true, true, w, h);
                // A stored zero leaves any filter already on the image in place.
                if (this.colorFilter != 0) {
                    mapPreview.setColorFilter(this.colorFilter);
                }
                mapPreview.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null title is shown as empty text, and the location icon is set on every call.
     */
    private void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            if (title != null) {
                titleView.setTitle(title);
            } else {
                titleView.setTitle("");
            }
            titleView.setLogo(R.string.fa_location);
        }
    }

    /**
     * A null or whitespace-only remark, such as "  ", hides the view with GONE so it takes no
     * space. The value is stored even before the view exists.
     */
    public void setBemerkung(String remark) {
        this.remark = remark;
        if (remarkTextView != null) {
            if (remark != null) {
                remarkTextView.setText(remark);
            } else {
                remarkTextView.setText("");
            }
            if (remarkTextView.getText().toString().trim().isEmpty()) {
                remarkTextView.setVisibility(GONE);
            } else {
                remarkTextView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Visibility is judged on the rendered text, not the raw string, so markup that renders only
     * whitespace is hidden just like null.
     */
    public void setBemerkungHtml(String remarkHtml) {
        this.remarkHtml = remarkHtml;
        if (remarkHtmlTextView != null) {
            if (remarkHtml != null) {
                remarkHtmlTextView.setText(Html.fromHtml(remarkHtml, Html.FROM_HTML_MODE_COMPACT));
            } else {
                remarkHtmlTextView.setText("");
            }
            if (remarkHtmlTextView.getText().toString().trim().isEmpty()) {
                remarkHtmlTextView.setVisibility(GONE);
            } else {
                remarkHtmlTextView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Only stored. It takes effect on the next preview load, from setOrtModel() or update().
     */
    public void setColorfilter(int color) {
        this.colorFilter = color;
    }

    /**
     * The same listener goes to the preview image and to the map button, so a click works on
     * whichever one is shown. A null listener leaves earlier listeners in place.
     */
    public void setMapPreviewOnClickListener(OnClickListener clickListener) {
        if (mapPreview != null && clickListener != null) {
            mapPreview.setOnClickListener(clickListener);
        }
        if (mapButton != null && clickListener != null) {
            mapButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Writes the address as CRLF-separated lines: text, street, then postal code and city, e.g.
     * "Depot", "Main St 1", "12345 Town". The preview is refreshed only for a non-null location. A
     * null location just clears the address and leaves the previous preview as it was.
     */
    @SuppressLint("SetTextI18n")
    public void setOrtModel(OrtModel ortModel) {
        this.ortModel = ortModel;
        if (addressTextView != null) {
            if (ortModel != null) {
                addressTextView.setText(this.ortModel.getText() +
                        "\r\n" + this.ortModel.getStrasse() +
                        "\r\n" + this.ortModel.getPlz() + " " + this.ortModel.getStadt());
                updateMapPreview();
            } else {
                addressTextView.setText("");
            }
        }
    }

    /**
     * Reloads the preview on any notification, whatever the observable or argument, even while
     * ortModel is null.
     */
    @Override
    public void update(Observable o, Object arg) {
        this.updateMapPreview();
    }
}

/*
 * Shows a titled card with a user icon and one text view that setDisponentText fills.
 */
package com.bosch.app.cosa.view.orderdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.adac.porta.II.R;

import java.util.Observable;
import java.util.Observer;

public class DisponentView extends RelativeLayout implements Observer {

    private TitleView titleView;
    private TextView dispoTextView;

    private String title = getContext().getString(R.string.dispo);

    public DisponentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.sd_cl_order_details_disponent, this);
        titleView = findViewById(R.id.odDetailsExtTitleView);
        dispoTextView = findViewById(R.id.odDisponentTextView);

        setTitle(title);
    }

    /**
     * A null title shows as empty text; the fa_icon_user icon is set on each call.
     */
    private void setTitle(final String title) {
        this.title = title;
        if (titleView != null) {
            if (title != null) {
                titleView.setTitle(title);
            } else {
                titleView.setTitle("");
            }
            titleView.setLogo(R.string.fa_icon_user);
        }
    }

    /**
     * A null text is shown as empty. If the text view was not found the value is dropped, since no
     * field keeps it.
     */
    public void setDisponentText(final String disponentText) {
        final String disp;
        if (disponentText == null) {
            disp = "";
        } else {
            disp = disponentText;
        }
        if (dispoTextView != null) {
            dispoTextView.setText(disp);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
    }
}

/*
 * Shows the diagnosis card of the order details: a title, a description text and a capture button
 * whose enabled state depends on the session's current order.
 */
package com.bosch.app.cosa.view.orderdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.app.cosa.model.AbstractOrderModel;

import de.adac.porta.II.R;

import app.session.AppSession;

public class DiagnoseView extends RelativeLayout {

    private TitleView titleView;
    private Button diagnoseButton;
    private TextView descriptionView;

    /**
     * Defaults that initView applies once the layout is inflated; the description starts empty.
     */
    private String title = getContext().getString(R.string.diag);
    private String description = "";

    private View.OnClickListener buttonClickListener;

    public DiagnoseView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.sd_cl_order_details_diagnose, this);
        descriptionView = findViewById(R.id.odDiagnoseInfoTextView);
        diagnoseButton = findViewById(R.id.odDiagnoseErfassenButton);
        AbstractOrderModel orderModel = AppSession.getInstance().getCurrentOrder();
        // Enabled only when the session has a current order that is not read-only; this is decided
        // once at inflation and not updated later.
        diagnoseButton.setEnabled(orderModel != null && !orderModel.isReadOnly());

        titleView = findViewById(R.id.odDetailsExtTitleView);

        setTitle(title);
        setBeschreibung(description);
        setOnClickListener(buttonClickListener);
    }

    private void setTitle(final String title) {
        this.title = title;
        if (titleView != null) {
            if (title != null) {
                titleView.setTitle(title);
            } else {
                titleView.setTitle("");
            }
            titleView.setLogo(R.string.fa_medkit);
        }
    }

    /**
     * Stores the text and shows it, with null shown as empty text.
     */
    public void setBeschreibung(final String description) {
        this.description = description;
        if (descriptionView != null) {
            if (description != null) {
                descriptionView.setText(description);
            } else {
                descriptionView.setText("");
            }
        }
    }
    
    /**
     * A null listener is ignored and leaves any earlier listener on the button in place; the given
     * listener is also stored in buttonClickListener.
     */
    public void setButtonOnClickListener(final View.OnClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
        if (diagnoseButton != null && buttonClickListener != null) {
            diagnoseButton.setOnClickListener(buttonClickListener);
        }
    }
}

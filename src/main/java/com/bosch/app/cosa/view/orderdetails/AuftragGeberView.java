/*
 * Shows the client section of the order details as a titled card whose content layout is rebuilt
 * from an OrderModel, one bold-label row per field. setOrderModel clears the layout and calls
 * addRow for client, order number, self-pay flag, club, membership number and customer type, and
 * addRow drops any row whose value is blank. At construction no order is set, so the card starts
 * empty until a caller sets one.
 */
package com.bosch.app.cosa.view.orderdetails;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.app.cosa.model.OrderModel;

import de.adac.porta.II.R;

import java.util.Observable;
import java.util.Observer;

public class AuftragGeberView extends RelativeLayout implements Observer {

    private TitleView titleView;
    private LinearLayout contentLayout;

    /**
     * Field initializers run after the RelativeLayout constructor, so getContext is already usable
     * here.
     */
    private String title = getContext().getString(R.string.client);

    private OrderModel orderModel;

    public AuftragGeberView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Adds nothing for a null, empty or whitespace-only value. The value is HTML-escaped while the
     * label is not, and line breaks, CRLF first, become <br>, so a value "a\nb" shows on two
     * lines.
     */
    private void addRow(final String strong, final String value, final LinearLayout parent) {
        if (value != null && value.trim().length() != 0) {
            final TextView tv = new TextView(this.getContext());
            // replace all newline characters with html linebreaks
            final String html = ("<b>" + strong + "</b>: " + TextUtils.htmlEncode(value)).replace("\r\n", "<br>").replace("\n", "<br>");
            tv.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Margins are 1dp top and bottom and 5dp left and right, converted to pixels for the
            // display density and truncated to int.
            lp.topMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            lp.leftMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            lp.rightMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            lp.bottomMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

            tv.setLayoutParams(lp);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setTextColor(getResources().getColor(R.color.colorText, null));
            parent.addView(tv);
        }
    }

    private void initView() {
        View.inflate(getContext(), R.layout.sd_cl_order_details_auftraggeber, this);

        titleView = findViewById(R.id.odDetailsExtTitleView);
        contentLayout = findViewById(R.id.odAuftragGeberContentLayout);

        // title still holds the string resource read at field initialization, and orderModel is
        // still null, so setOrderModel only stores null here.
        setTitle(title);
        this.setOrderModel(orderModel);
    }

    /**
     * A null title shows as empty text; the fa_shield icon is set on each call.
     */
    private void setTitle(final String title) {
        this.title = title;
        if (titleView != null) {
            if (title != null) {
                titleView.setTitle(title);
            } else {
                titleView.setTitle("");
            }
            titleView.setLogo(R.string.fa_shield);
        }
    }

    /**
     * @return the orderModel
     */
    public OrderModel getOrderModel() {
        return orderModel;
    }

    /**
     * @param orderModel the orderModel to set
     */
    public void setOrderModel(final OrderModel orderModel) {
        // A null order leaves the existing rows in place. Rows are cleared before adding, so
        // repeated calls do not stack duplicates.
        this.orderModel = orderModel;
        if (contentLayout != null && orderModel != null) {
            contentLayout.removeAllViews();
            addRow(getContext().getString(R.string.client_small_letter), orderModel.getAuftraggeber(), contentLayout);
            addRow(getContext().getString(R.string.order_number), orderModel.getKundenAuftragsnummer(), contentLayout);
            addRow(getContext().getString(R.string.self_pay), (orderModel.isSelbstzahler()) ? getContext().getString(R.string.yes) : getContext().getString(R.string.no), contentLayout);
            addRow(getContext().getString(R.string.club), orderModel.getClub(), contentLayout);
            addRow(getContext().getString(R.string.club_no), orderModel.getMitgliedsnummer(), contentLayout);
            addRow(getContext().getString(R.string.kunden_art), orderModel.getKundenart(), contentLayout);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
    }
}

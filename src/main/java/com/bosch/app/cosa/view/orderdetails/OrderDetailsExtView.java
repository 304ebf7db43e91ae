/*
 * Shows a titled section with a button that opens the order's extra details as a form. The order
 * comes from setSelectedOrder() or, at inflation, from the current session order when that order
 * is an OrderModel. A click builds a form document from one property group of the order, wraps it
 * in a FormViewFragment and shows it through the main activity's fragment stack.
 */
package com.bosch.app.cosa.view.orderdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.view.FormViewFragment;

import de.adac.porta.II.R;

import forms.FormDocumentFactory;

import app.session.AppSession;

public class OrderDetailsExtView extends RelativeLayout implements View.OnClickListener {

    private TitleView titleView;

    private OrderModel selectedOrder;

    private String title = getContext().getString(R.string.add_order_details);

    public OrderDetailsExtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.sd_cl_order_details_ext_view, this);
        titleView = findViewById(R.id.odDetailsExtTitleView);

        Button showExtButton = findViewById(R.id.odDetailsExtButton);
        showExtButton.setOnClickListener(this);
        showExtButton.setText(R.string.show);
        setTitle(title);

        // Only an OrderModel is taken from the session. Any other order type leaves selectedOrder
        // null until setSelectedOrder() is called.
        if (selectedOrder == null && AppSession.getInstance().getCurrentOrder() instanceof OrderModel) {
            selectedOrder = (OrderModel) AppSession.getInstance().getCurrentOrder();
        }
    }

    /**
     * selectedOrder must be set, since its properties are read unconditionally. The property group
     * key comes from a string resource, and the order is attached to the form as its reference
     * object.
     */
    private void openDetails(int index) {
        String groupKey = getContext().getString(R.string.aux);
        FormDocumentModel auxData = FormDocumentFactory.create(selectedOrder.getProperties(groupKey));
        auxData.setBackgroundColorGroupTitle("#555555");
        auxData.setTitle(getResources().getString(R.string.order_details));
        FormViewFragment fragment = new FormViewFragment();
        auxData.setReferenceObject(this.selectedOrder);
        fragment.setForm(auxData);
        fragment.setMainMode (false);
        MainActivity activity = MainActivity.getInstance();
        // Without an activity instance the fragment is built but not shown.
        if (activity != null) {
            activity.pushCurrentFragment();
            activity.showFragmentWithStack(fragment, false);
        }
    }

    public OrderModel getSelectedOrder() {
        return selectedOrder;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.odDetailsExtButton) {
            openDetails(0);
        }
    }

    /**
     * Replaces any order taken from the session at inflation; the next button click uses it.
     */
    public void setSelectedOrder(OrderModel selectedOrder) {
        this.selectedOrder = selectedOrder;
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            if (title != null) {
                titleView.setTitle(title);
            } else {
                titleView.setTitle("");
            }
            titleView.setLogo(R.string.fa_search_plus);
        }
    }
}

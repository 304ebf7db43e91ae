/*
 * List adapter that shows each OrderModel from the given array as an OrderListViewItem. It creates
 * a new item when no view is recycled and otherwise rebinds the recycled one with the order and
 * its position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.view.listview.OrderListViewItem;

public class OrderArrayAdapter extends ArrayAdapter {
    private OrderModel[] orders;

    public OrderArrayAdapter(Context context, int resource, OrderModel[] objects) {
        super(context, resource, objects);
        this.orders = objects;
    }


    /**
     * Sobald Items aus dem Scope der Liste rausscrollen, werden ihre Views automatisch recycelt;
     * recycelte Views werden hier neu befüllt.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            OrderListViewItem orderListViewItem = new OrderListViewItem(getContext());
            v = orderListViewItem;

            orderListViewItem.bindOrder(orders[position], position);

        } else {
            // A recycled view of another type is returned without being bound.
            if (v instanceof OrderListViewItem) {
                ((OrderListViewItem) v).bindOrder(orders[position], position);
                v.requestLayout();
                v.invalidate();
            }
        }

        return v;
    }
}

/*
 * Shows an array of DriverModel entries as single-line rows, each with a user icon and the text
 * getNachname, a comma, then getVorname. Both action buttons of the shared row layout are hidden,
 * and every row uses the same background, unlike the striped rows in ActionListAdapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.app.cosa.model.DriverModel;

import de.adac.porta.II.R;

import app.util.ViewUtils;

public class DriverListAdapter extends ArrayAdapter {
    private final int layoutRes;
    private DriverModel[] drivers;

    public DriverListAdapter(Context context, int resource, DriverModel[] objects) {
        super(context, resource, objects);

        this.layoutRes = resource;
        this.drivers = objects;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(layoutRes, viewGroup, false);
        }

        final TextView iconTextView = (TextView) view.findViewById(R.id.iconDriverTextView);
        final TextView textView = (TextView) view.findViewById(R.id.driverTextView);
        final View deleteButton = view.findViewById(R.id.actionButton);
        final View viewButton = view.findViewById(R.id.actionButton2);

        // Both are hidden with GONE, so the row layout collapses around the text.
        viewButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        iconTextView.setText(R.string.fa_icon_user);

        // A null array entry leaves the name text as the inflated or recycled view had it.
        if (drivers[position] != null) {
            textView.setText(drivers[position].getNachname() + ", " + drivers[position].getVorname());
        }

        ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", iconTextView);

        view.setBackgroundResource(R.drawable.sd_cc_tour_order_info_background_1);

        return view;
    }
}

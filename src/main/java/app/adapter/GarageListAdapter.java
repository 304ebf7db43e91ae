/*
 * Turns a list of GarageModel entries into rows showing the getText value, a distance with an
 * arrow icon and a km label, and a one-line address. getView reads the model by position before
 * touching the view, so a position outside the list throws from List.get before any inflation.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.app.cosa.model.GarageModel;

import de.adac.porta.II.R;

import app.util.StringUtils;
import app.util.ViewUtils;

import java.util.List;

public class GarageListAdapter extends ArrayAdapter {
    private final int layoutRes;
    private List garages;

    public GarageListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);

        this.garages = objects;
        this.layoutRes = resource;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        GarageModel model = (GarageModel) this.garages.get(position);
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            view = inflater.inflate(this.layoutRes, viewGroup, false);
        }

        final TextView kmTextView = (TextView) view.findViewById(R.id.wrenchTextView);
        final TextView distanceIconTextView = (TextView) view.findViewById(R.id.distanceIconTextView);
        final TextView distanceValueTextView = (TextView) view.findViewById(R.id.distanceValueTextView);
        final TextView garageNameTextView = (TextView) view.findViewById(R.id.garageNameTextView);
        final TextView garageAnschriftTextView = (TextView) view.findViewById(R.id.garageAnschriftTextView);

        kmTextView.setText(R.string.km);
        ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", distanceIconTextView);
        distanceIconTextView.setText(R.string.fa_arrows_h);
        // The unit comes from its own view, set from R.string.km above, so only the number is
        // formatted here. The call passes 2 as the second argument of StringUtils.formatDecimal.
        distanceValueTextView.setText(StringUtils.formatDecimal(model.getDistance(), 2));
        garageNameTextView.setText(model.getText());
        // Joined as getStrasse, then ", ", then getPlz, a space and getStadt. Unlike
        // LocationListAdapter.formatAddress, no part is trimmed or skipped when empty.
        String address = model.getStrasse() + ", " + model.getPlz() + " " + model.getStadt();
        garageAnschriftTextView.setText(address);

        return view;
    }
}

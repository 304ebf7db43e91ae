/*
 * Groups TruckModel entries into sections by getMandantName and shows them as a two-type list: one
 * header row per group, followed by that group's trucks. The constructor builds its own flat items
 * list and records the header indices in sectionPositions. getCount, getItem and getItemViewType
 * all read that list rather than the base class's, and getView inflates and fills the layout that
 * matches each row's type.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.app.cosa.model.TruckModel;

import de.adac.porta.II.R;

import app.util.StringUtils;
import app.util.DateUtils;
import app.util.ViewUtils;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

public class TruckListAdapter extends ArrayAdapter<TruckModel> {
    /**
     * A flat row list that mixes header placeholders with real trucks; index i here is ListView
     * position i.
     */
    private final ArrayList items;
    /**
     * Indices of header rows in items; getItemViewType returns 1 for these and 0 for every other
     * row.
     */
    private final TreeSet sectionPositions;

    public TruckListAdapter(final Context context, final int layoutRes, final List<TruckModel> trucks) {
        super(context, layoutRes, trucks);

        items = new ArrayList();
        sectionPositions = new TreeSet();

        // LinkedHashMap keeps the groups in the order their first truck appears. For example,
        // trucks A1, B1 and A2 in groups A and B give items [header A, A1, A2, header B, B1] and
        // section positions {0, 3}.
        final LinkedHashMap<String, ArrayList<TruckModel>> mandantTrucksMap = new LinkedHashMap<>();

        for (TruckModel truck : trucks) {
            ArrayList<TruckModel> mandantTrucks = mandantTrucksMap.get(truck.getMandantName());

            if (mandantTrucks == null) {
                mandantTrucks = new ArrayList();
                mandantTrucksMap.put(truck.getMandantName(), mandantTrucks);
            }

            mandantTrucks.add(truck);
        }

        for (String mandantName : mandantTrucksMap.keySet()) {
            // A header is a new TruckModel that carries only the group name, which getView reads
            // for the section text.
            final TruckModel mandantModel = new TruckModel();

            mandantModel.setMandantName(mandantName);
            addSectionHeader(mandantModel);

            for (TruckModel mandantTruck : mandantTrucksMap.get(mandantName)) {
                appendItem(mandantTruck);
            }
        }
    }

    private void appendItem(final TruckModel item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeader(final TruckModel item) {
        items.add(item);
        // The index is recorded right after appending, so it is the header's own position in
        // items.
        sectionPositions.add(items.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Two types let ListView hand back only recycled views of the matching type, so a header
        // view is never refilled as a truck row.
        return 2;
    }

    @Override
    public TruckModel getItem(final int position) {
        return (TruckModel) items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(final int i) {
        return i;
    }

    @Override
    public int getItemViewType(final int position) {
        return sectionPositions.contains(position) ? 1 : 0;
    }

    @Override
    public View getView(final int i, View view, final ViewGroup viewGroup) {
        final int viewType = getItemViewType(i);
        final TruckModel model = (TruckModel) items.get(i);

        // A new view is inflated only when none is recycled, and the view type decides which
        // layout is used.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            switch (viewType) {
                case 0:
                    view = inflater.inflate(R.layout.sd_cl_truck_listview_item, viewGroup, false);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.sd_cl_truck_listview_section_item, viewGroup, false);
                    break;
            }
        }

        if (view != null) {
            switch (viewType) {
                case 0:

                    final TextView kmTextView = view.findViewById(R.id.kmTextView);
                    final TextView distanceIconTextView = view.findViewById(R.id.distanceIconTextView);
                    final TextView distanceValueTextView = view.findViewById(R.id.distanceValueTextView);
                    final TextView truckNameTextView = view.findViewById(R.id.truckNameTextView);
                    final TextView driverNameTextView = view.findViewById(R.id.truckInfoTextView);
                    final TextView openOrderTextView = view.findViewById(R.id.truckOpenOrderTextView);
                    final TextView lastContactTextView = view.findViewById(R.id.truckLastContactTextView);

                    kmTextView.setText(R.string.km);
                    ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", distanceIconTextView);
                    distanceIconTextView.setText(R.string.fa_arrows_h);

                    // Distances above 998.9 show the locale's infinity symbol. For example, 999.0
                    // gives the symbol, while 998.9 still goes through formatDecimal.
                    if (model.getDistance() > 998.9) {
                        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                        distanceValueTextView.setText(symbols.getInfinity());
                    } else {
                        distanceValueTextView.setText(StringUtils.formatDecimal(model.getDistance(), 2));
                    }

                    truckNameTextView.setText(model.getName());

                    openOrderTextView.setText("");

                    // A null or blank count leaves the text empty. The trimmed value decides
                    // between singular and plural: "1" uses current_order, "3" uses
                    // current_orders, and non-numeric text such as "n/a" falls back to the plural
                    // through the catch.
                    if (model.getOpenOrders() != null && model.getOpenOrders().trim().length() > 0) {
                        try {
                            if (Integer.parseInt(model.getOpenOrders().trim()) == 1)
                                openOrderTextView.setText(model.getOpenOrders() + " " + getContext().getString(R.string.current_order));
                            else
                                openOrderTextView.setText(model.getOpenOrders() + " " + getContext().getString(R.string.current_orders));
                        } catch (NumberFormatException e) {
                            openOrderTextView.setText(model.getOpenOrders() + " " + getContext().getString(R.string.current_orders));
                        }
                    }

                    // The time since last contact is the current clock minus the parsed server
                    // time, formatted by DateUtils.formatDuration.
                    long lastContactFromSeverMilli = DateUtils.parseIsoMillis(model.getLastContact());
                    long currentMilli = System.currentTimeMillis();
                    long diffTimeInMilli = currentMilli - lastContactFromSeverMilli;

                    String diffTime = DateUtils.formatDuration(diffTimeInMilli);

                    driverNameTextView.setText(model.getDriverName());
                    lastContactTextView.setText("");

                    // 94608000000 ms are 1095 days (three years of 365 days)
                    if (diffTime.length() <= 0 || diffTimeInMilli >= 94608000000L) {
                        // No duration is shown when its string is empty or the age reaches the
                        // limit. An age of exactly 94608000000 ms, or an empty string with a
                        // smaller age, gives na_state; any age beyond the limit gives
                        // unknow_state.
                        if (diffTimeInMilli > 94608000000L) {
                            lastContactTextView.setText(getContext().getString(R.string.last_contact) + ": " + getContext().getString(R.string.unknow_state));
                        } else {
                            lastContactTextView.setText(getContext().getString(R.string.last_contact) + ": " + getContext().getString(R.string.na_state));
                        }
                    } else {
                        lastContactTextView.setText(getContext().getString(R.string.last_contact) + ": " + diffTime);

                    }

                    break;
                case 1:
                    final TextView sectionTextView = view.findViewById(R.id.truckSectionTextView);

                    sectionTextView.setText(model.getMandantName());
                    break;
            }
        }

        // Returns an empty View when neither layout was inflated, so the caller never receives
        // null.
        return view != null ? view : new View(getContext());
    }
}

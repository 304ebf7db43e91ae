package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.bosch.app.cosa.model.DestinationModel;

import java.util.ArrayList;

/**
 * This Adapter holds a list of available destinations. Use it as datasource for an autocomplete edittext.
 */
public class DestinationAdapter extends ArrayAdapter implements Filterable {

    /**
     * a list with destinations
     */
    private final ArrayList allDestinations;

    /**
     * a list with filtered destinations
     */
    private ArrayList filteredDestinations;

    /**
     * a filter object
     */
    private DestinationFilter filter;

    /**
     * the constructor
     *
     * @param context the mContext
     * @param layoutResourceId the layout id
     * @param destinations a list with destinations
     */
    public DestinationAdapter(Context context, int layoutResourceId, ArrayList destinations) {
        // The full list is kept by reference and also given to the base adapter. Lookups and
        // counts go through the filtered copy instead.
        super(context, layoutResourceId, destinations);
        this.allDestinations = destinations;
        // Starts unfiltered, as a copy of all destinations, so getItem and getCount see every
        // entry before the first filter run.
        this.filteredDestinations = new ArrayList(destinations);
    }

    /**
     * gets the destination for the specified position
     *
     * @param position the given position
     *
     * @return the destination
     */
    @Override
    public DestinationModel getItem(int position) {
        // Positions index the filtered list, not the full one.
        return (DestinationModel) filteredDestinations.get(position);
    }

    /**
     * gets the number of filtered destinations
     *
     * @return the number of destinations
     */
    @Override
    public int getCount() {
        return filteredDestinations.size();
    }

    /**
     * gets the filter of the adapter
     *
     * @return the destination filter object
     */
    @Override
    public android.widget.Filter getFilter() {
        // Created once, on first request, and reused afterwards.
        if (filter == null) {
            filter = new DestinationFilter();
        }
        return filter;
    }

    /**
     * the filter object
     */
    private class DestinationFilter extends android.widget.Filter {

        /**
         * a monitor object
         */
        private final Object lock = new Object();

        /**
         * filter the current destination
         *
         * @param prefix the prefix for the filter
         *
         * @return a FilterResults object with all filtered objects
         */
        @Override
        @SuppressWarnings("unchecked")
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            if (filteredDestinations == null) {
                //copy all destinations
                synchronized (lock) {
                    filteredDestinations = new ArrayList(allDestinations);
                }
            }
            // A null or empty prefix gives back a copy of all destinations.
            if (prefix == null || prefix.length() == 0) {
                //nothing to filter
                synchronized (lock) {
                    ArrayList list = new ArrayList(allDestinations);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                //filter the items
                final String prefixString = prefix.toString().toLowerCase();
                // Matching runs over all destinations, so a shorter prefix brings entries back.
                final ArrayList values = new ArrayList(allDestinations);
                final int count = values.size();
                final ArrayList newValues = new ArrayList(count);
                for (int i = 0; i < count; i++) {
                    final DestinationModel value = (DestinationModel) values.get(i);
                    final String valueText = value.getSuchbegriff().toLowerCase();
                    // First match against the whole, non-splitted value
                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    } else {
                        // match the short destination name by prefix
                        final String kuerzel = value.getKuerzel().toLowerCase();
                        if (kuerzel.startsWith(prefixString)) {
                            newValues.add(value);
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        /**
         * publishes the filter result to the gui
         *
         * @param prefix the filter prefix
         * @param results the filtered results
         */
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // With zero matches, filteredDestinations is left as it was and the adapter only
            // reports itself as invalidated.
            if (results.count > 0) {
                if (results.values instanceof ArrayList) {
                    filteredDestinations = (ArrayList) results.values;
                } else {
                    // A positive count whose values are not an ArrayList leaves an empty list.
                    filteredDestinations = new ArrayList();
                }
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}

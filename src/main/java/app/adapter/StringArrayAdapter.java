/*
 * List adapter that shows each string of the list in white in a row's selectTextView, with
 * alternating row backgrounds.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.adac.porta.II.R;

import java.util.List;

public class StringArrayAdapter extends ArrayAdapter {
    private final int layoutResId;
    private final List items;

    public StringArrayAdapter(Context context, int resource, List items) {
        super(context, resource, items);
        this.layoutResId = resource;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows and getView is never reached.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            v = li.inflate(this.layoutResId, parent, false);
        }
        TextView tV = (TextView) v.findViewById(R.id.selectTextView);
        String item = (String) items.get(position);

        if (item != null) {
            tV.setTextColor(Color.WHITE);
            tV.setText(item);
        }

        // Even positions get colorListItem2 and odd positions get colorListItem1.
        if (position % 2 == 0) {
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorListItem2));
        } else {
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorListItem1));
        }
        return v;
    }
}

/*
 * Renders each ActionRowItem as a striped row with a title, a subtitle and up to two icon buttons.
 * getView reuses a recycled row when one is given and first hides both buttons. It then shows each
 * button only when the item supplies a click listener for it, so an item built without listeners
 * gives a plain text row.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import java.util.List;

public class ActionListAdapter extends ArrayAdapter {
    private final int layoutRes;
    /**
     * getView reads rows from this reference and checks each position against its size.
     */
    private List items;

    public ActionListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);

        this.layoutRes = resource;
        this.items = objects;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(layoutRes, viewGroup, false);
        }

        final TextView iconTextView = (TextView) view.findViewById(R.id.iconDriverTextView);
        final TextView textView = (TextView) view.findViewById(R.id.driverTextView);
        final Button deleteButton = (Button) view.findViewById(R.id.actionButton);
        final Button viewButton = (Button) view.findViewById(R.id.actionButton2);

        // Even positions take the first background and odd ones the second, so rows 0, 2 and 4
        // share one shade.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.sd_cc_tour_order_info_background_1);
        } else {
            view.setBackgroundResource(R.drawable.sd_cc_tour_order_info_background_2);
        }

        // Reset on every call because a recycled row may still show buttons from its previous
        // item. INVISIBLE keeps the delete button's space in the layout, while GONE removes the
        // view button's space.
        deleteButton.setVisibility(View.INVISIBLE);
        viewButton.setVisibility(View.GONE);

        if (position >= 0 && position < items.size()) {
            ActionRowItem item = (ActionRowItem) items.get(position);
            ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", iconTextView);
            ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", deleteButton);
            ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", viewButton);

            deleteButton.setText(R.string.fa_icon_trash);

            viewButton.setText(R.string.fa_eye);

            if (item != null) {
                Context context = this.getContext();

                // A text color of 0 means none was given. Any other value is passed to
                // Context.getColor as a color resource id.
                if ((item.getTextColor() != 0) && (context != null)) {
                    iconTextView.setTextColor(context.getColor(item.getTextColor()));
                }

                iconTextView.setText(item.getTitle());
                textView.setText(item.getSubtitle());
                // Listeners are assigned even when null, which clears any listener left on a
                // recycled row.
                deleteButton.setOnClickListener(item.getDeleteListener());
                viewButton.setOnClickListener(item.getViewListener());

                if (item.getDeleteListener() != null) {
                    deleteButton.setVisibility(View.VISIBLE);
                }

                if (item.getViewListener() != null) {
                    viewButton.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

}

package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bosch.app.cosa.model.CargoDateModel;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import java.util.List;

/**
 * This Adapter populates a list of cargo dates.
 */
public class CargoDateAdapter extends ArrayAdapter<CargoDateModel> {

    /**
     * the layout for this items
     */
    private final int layoutResourceId;

    /**
     * a list with cargo dates
     */
    private final List cargoDates;

    /**
     * the constructor
     *
     * @param context         the mContext
     * @param layoutResourceId the layout
     * @param cargoDates       the list with cargo dates
     */
    public CargoDateAdapter(Context context, int layoutResourceId, List cargoDates) {
        super(context, layoutResourceId, cargoDates);
        this.layoutResourceId = layoutResourceId;
        this.cargoDates = cargoDates;
    }

    /**
     * A null list counts as empty, so the adapter can be built before any dates exist.
     */
    @Override
    public int getCount() {
        return this.cargoDates != null ? cargoDates.size() : 0;
    }

    /**
     * tells the list the view
     *
     * @param position position in list
     * @param convertView view for this item
     * @param parent the parent view object
     *
     * @return the modified view for this item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        TextView statusColor = convertView.findViewById(R.id.popupStatusColorTextView);
        TextView text = convertView.findViewById(R.id.popupStatusTextView);
        TextView undo = convertView.findViewById(R.id.popupUndoTextView);
        // The undo view is hidden on every bind. Otherwise a recycled row could keep the number of
        // an earlier item; only a non-null item makes it visible again.
        ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", undo);
        undo.setText(R.string.fa_undo);
        undo.setVisibility(View.GONE);
        CargoDateModel item = (CargoDateModel) cargoDates.get(position);
        //Füllt das listItem
        if (item != null) {
            text.setTextColor(Color.WHITE);
            statusColor.setBackgroundColor(Color.TRANSPARENT);
            text.setText(item.toString());
            // The item's number replaces the undo glyph set above, so the view shows the number as
            // plain text.
            undo.setText(item.getNumber() + "");
            undo.setVisibility(View.VISIBLE);
        }
        //Content Hintergrundfarben
        if (position % 2 == 0) {
            // The order is the reverse of PhoneListAdapter: even positions use colorListItem2 and
            // odd ones colorListItem1.
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorListItem2));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorListItem1));
        }

        return convertView;
    }
}

package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.app.cosa.model.DiagCodesEntryModel;

import de.adac.porta.II.R;

import java.util.List;

/**
 * An adapter to populate diagnose code items
 */
public class DiagCodeAdapter extends ArrayAdapter {

    /**
     * the layout
     */
    private final int layoutResourceId;

    /**
     * a list for diagnose codes
     */
    private List codes;

    /**
     * the constructor
     *
     * @param context          the mContext
     * @param layoutResourceId the layout
     * @param pCodes           the diagnosecodes
     */
    public DiagCodeAdapter(Context context, int layoutResourceId, List pCodes) {
        super(context, layoutResourceId, pCodes);
        this.layoutResourceId = layoutResourceId;
        this.codes = pCodes;
    }

    /**
     * gets list items for the specified position
     *
     * @param position    the position for the item
     * @param convertView an existing view to use (recycling)
     * @param parent      the parent viewgroup
     *
     * @return a view for the item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. Inflating with attachToRoot false leaves attaching the row to
        // the list.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        TextView nameView = convertView.findViewById(R.id.odb2NameTextView);
        TextView idView = convertView.findViewById(R.id.odb2IDTextView);
        // A null entry keeps the texts the recycled row showed before.
        DiagCodesEntryModel item = (DiagCodesEntryModel) codes.get(position);
        //Fills a list element
        if (item != null) {
            nameView.setText(item.getName());
            idView.setText(item.getId());
        }

        return convertView;
    }
}

package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bosch.app.cosa.model.TelefonModel;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import java.util.List;

/**
 * Shows one contact per row: the name, the number with an optional role in front, and a green
 * phone icon. Row backgrounds alternate between two list colors.
 */
public class PhoneListAdapter extends ArrayAdapter {

    /**
     * a mContext
     */
    private final Context context;

    /**
     * the layout for this items
     */
    private final int layoutResourceId;

    /**
     * a list with contacts/phone numbers
     */
    private List phones;

    /**
     * the constructor
     *
     * @param context         the mContext
     * @param layoutResourceId the layout
     * @param pPhones   the list with contacts
     */
    public PhoneListAdapter(Context context, int layoutResourceId, List pPhones) {
        super(context, layoutResourceId, pPhones);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.phones = pPhones;
    }

    /**
     * tells the list the view
     *
     * @param position position in list
     * @param convertView view for this item
     * @param parent the parent viewgroup
     *
     * @return the modified view for this item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is. Inflating with attachToRoot false leaves attaching the
        // row to the list.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        TextView callName = convertView.findViewById(R.id.callNameTextview);
        TextView callTel = convertView.findViewById(R.id.callTelTextView);
        TextView callIcon = convertView.findViewById(R.id.callIconTextView);
        TelefonModel item = (TelefonModel) phones.get(position);
        // A null entry keeps whatever texts the recycled row showed before; only the background is
        // set again below.
        if (item != null) {
            callName.setText(item.getName());
            String numberWithRole = "";
            // The role prefix is added only for a non-empty role. Role "A" with phone "123" gives
            // "A - 123"; without a role the text is just "123".
            if (item.getRole() != null && !item.getRole().isEmpty()) {
                numberWithRole = item.getRole() + " - ";
            }
            numberWithRole = numberWithRole + item.getPhone();
            callTel.setText(numberWithRole);

            //set icon for phone number
            ViewUtils.applyTypeface(context, "fonts/font_fa.ttf", callIcon);
            callIcon.setText(R.string.fa_phone);
            callIcon.setTextColor(Color.GREEN);
        }

        //alternate colors between list elements
        if (position % 2 == 0) {
            // Even positions get colorListItem1 and odd ones colorListItem2, so row 0 uses the
            // first color.
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorListItem1));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorListItem2));
        }

        return convertView;
    }
}

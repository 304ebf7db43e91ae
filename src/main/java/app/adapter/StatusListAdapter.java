/*
 * List adapter that renders two kinds of item into one inflated row layout: selectable status
 * entries (StatusModel) and status history entries (OrderStatusLog). Each call resets the hint and
 * undo views, then fills the text and colour bar according to the item's type. Rows are striped by
 * position parity.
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

import com.bosch.app.cosa.model.AbstractOrderModel.OrderStatusLog;
import com.bosch.app.cosa.model.StatusModel;

import de.adac.porta.II.R;

import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.ViewUtils;

import java.util.List;

public class StatusListAdapter extends ArrayAdapter {
    private final Context context;
    private final int layoutResId;
    private List items;

    public StatusListAdapter(Context context, int resource, List items) {
        super(context, resource, items);
        this.context = context;
        this.layoutResId = resource;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            v = li.inflate(this.layoutResId, parent,false);
        }

        TextView statusColorTextView = (TextView) v.findViewById(R.id.popupStatusColorTextView);
        TextView statusTextView = (TextView) v.findViewById(R.id.popupStatusTextView);
        TextView undoTextView = (TextView) v.findViewById(R.id.popupUndoTextView);
        TextView hintTextView = (TextView) v.findViewById(R.id.popupHintTextView);
        // Rows are recycled, so the hint and undo views are reset on every call before the item
        // decides whether to show them.
        hintTextView.setText("");
        hintTextView.setVisibility(View.INVISIBLE);

        // The undo icon is a glyph from the bundled font, selected through a string resource.
        ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", undoTextView);
        undoTextView.setText(R.string.fa_undo);
        undoTextView.setVisibility(View.GONE);

        /** StatusListe anzeigen */
        Object item = items.get(position);

        // For a selectable status, the colour bar comes from the model's colour string, parsed by
        // ColorUtils.
        if (item instanceof StatusModel) {
            StatusModel status = (StatusModel) item;
            // Undo states show red text and the undo icon; all other states show white text.
            if (status.isUndoState()) {
                undoTextView.setVisibility(View.VISIBLE);
                statusTextView.setTextColor(Color.RED);
            } else
                statusTextView.setTextColor(Color.WHITE);

            // The hint line is shown only when the additional text is non-empty; otherwise it
            // stays invisible from the reset above.
            if (status.getGuiAdditionalText().length() > 0) {
                hintTextView.setText(status.getGuiAdditionalText());
                hintTextView.setVisibility(View.VISIBLE);
            }

            // The row's enabled state follows the status's GUI flag.
            v.setEnabled(status.isGuiEnabled());
            statusColorTextView.setBackgroundColor(ColorUtils.parseColor(status.getColor()));
            statusTextView.setText(status.getBezeichnungTranslated());
        }
        /** Statusverlauf anzeigen */
        else if (item instanceof OrderStatusLog) {
            OrderStatusLog status = (OrderStatusLog) item;
            statusTextView.setTextColor(Color.WHITE);
            // Without a status model, the text and the color bar are cleared.
            if(status.getStatusModel() != null) {
                // The text is the translated status name followed by the formatted timestamp in
                // parentheses.
                statusTextView.setText(status.getStatusModel().getBezeichnungTranslated() + " " + "(" + DateUtils.formatDateTime(status.getTimestamp()) + ")");
                statusColorTextView.setBackgroundColor(ColorUtils.parseColor(status.getStatusModel().getColor()));
            } else {
                statusTextView.setText("");
                statusColorTextView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Even positions use colorListItem2 and odd positions use colorListItem1, giving
        // alternating row colours.
        if (position % 2 == 0) {
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.colorListItem2));
        } else {
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.colorListItem1));
        }
        return v;
    }
}

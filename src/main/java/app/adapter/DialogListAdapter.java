/*
 * Adapts a list of PopupItem objects into rows for ListDialog's list view. Each row has a title, a
 * details line and an icon that is shown only for items that carry an action. The base class is
 * created without the items, so the row count comes from the overridden getCount and each row is
 * read from the stored list by position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.adac.porta.II.R;

import app.util.ViewUtils;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DialogListAdapter extends ArrayAdapter {
    private final List items;

    private final int itemLayoutRes;

    public DialogListAdapter(Context context, List itemList) {
        super(context, R.layout.sd_cl_dialog_listview_item);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(itemList, "itemList");
        this.items = itemList;
        this.itemLayoutRes = R.layout.sd_cl_dialog_listview_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(this.itemLayoutRes, parent, false);
            Intrinsics.checkNotNull(convertView);
        }

        TextView titleTextView = (TextView) convertView.findViewById(R.id.titleNavPopupTextView);
        TextView detailsTextView = (TextView) convertView.findViewById(R.id.detailsNavPopupTextView);
        TextView rowIconTextView = convertView.findViewById(R.id.listitem_icon);

        ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", rowIconTextView);

        titleTextView.setText(((PopupItem) this.items.get(position)).getTitle());
        detailsTextView.setText(((PopupItem) this.items.get(position)).getSubtitle());

        // Colors are set on every call, so a recycled row always ends up white with dark text,
        // whatever it showed before.
        convertView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.colorWhite));
        titleTextView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorBlack2));
        detailsTextView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorBlack2));

        // An item with a null action gets no icon, and in ListDialog it does nothing when tapped.
        if (((PopupItem) this.items.get(position)).getAction() != null) {
            rowIconTextView.setVisibility(View.VISIBLE);
        } else {
            rowIconTextView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // This count decides how many rows getView is asked for; an empty list gives an empty
        // dialog.
        return this.items.size();
    }
}

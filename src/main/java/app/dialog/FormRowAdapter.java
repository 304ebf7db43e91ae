/*
 * Shows rows of prebuilt views in a RecyclerView, where each item is a List of Views placed into
 * one LinearLayout row inflated from a layout resource. Binding moves each view out of any earlier
 * LinearLayout parent and into the row. It also sets the row's weight sum to the column count and
 * applies the shared background color.
 */
package app.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import de.adac.porta.II.R;

import java.util.List;

public class FormRowAdapter extends RecyclerView.Adapter<FormRowAdapter.RowViewHolder> {
    private final int backgroundColor;
    private final int columns;
    final List items;

    public FormRowAdapter(List items2, int columns2, int backgroundColor2) {
        this.items = items2;
        this.columns = columns2;
        this.backgroundColor = backgroundColor2;
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        Object list = this.items.get(position);
        // A recycled row may still hold views from an earlier position, so it is emptied before it
        // is filled again.
        holder.row.removeAllViews();
        List list2 = (List) list;
        // The weight sum equals the column count; for example, 3 columns give a weight sum of 3.
        holder.row.setWeightSum(this.columns);
        for (int i = 0; i < list2.size(); i++) {
            View view = (View) list2.get(i);
            // A view can have only one parent, and adding a view that still has one throws, so it
            // is first removed from the row it was last bound to.
            if (view.getParent() instanceof LinearLayout) {
                ((LinearLayout) view.getParent()).removeView(view);
            }
            holder.row.addView(view);
        }
        holder.row.setBackgroundColor(this.backgroundColor);
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new RowViewHolder((LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sd_cl_form_listview_item_row, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class RowViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout row;

        public RowViewHolder(LinearLayout row2) {
            super(row2);
            this.row = row2;
        }
    }
}

/*
 * Shows the push log in a RecyclerView using the platform two-line row layout. setItems swaps in a
 * list of PushMessage objects and redraws every row; each bind puts the formatted receive time
 * plus the title in the first line and the message text in the second.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.push2.PushMessage;
import app.util.DateUtils;

/**
 * Rows of the local push log: receive time and title, then the message text.
 */
public class LogAdapter extends RecyclerView.Adapter<LogAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held by reference and read by position; every element must be a PushMessage, because
     * onBindViewHolder casts it.
     */
    private List items = new ArrayList();

    public LogAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List items) {
        this.items = items != null ? items : new ArrayList();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PushMessage push = (PushMessage) items.get(position);
        // With a receive time the first line is the formatted time, a space, then the title; a
        // missing title leaves only the time and space, and a missing time leaves only the title.
        String received = push.getReceivedAt() != null ? DateUtils.formatDateTime(push.getReceivedAt()) + " " : "";
        holder.title.setText(received + (push.getTitle() != null ? push.getTitle() : ""));
        holder.message.setText(push.getMessage());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView message;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            message = itemView.findViewById(android.R.id.text2);
        }
    }
}

/*
 * Renders MessageModel entries, choosing one of three layouts for each row: a date separator, a
 * received message, or a sent message with a status icon. A fresh view is inflated on every call
 * and any recycled view is discarded, so a row never carries over state from a different layout. A
 * row whose direction differs from the message just before it reveals the view with id
 * messagePlaceholder.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bosch.app.cosa.model.MessageModel;

import de.adac.porta.II.R;

import app.util.DateUtils;
import app.util.ViewUtils;

import java.text.ParseException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MessageListAdapter extends ArrayAdapter<MessageModel> implements Observer {
    private final int sentLayoutRes;
    private final int receivedLayoutRes;
    private final int separatorLayoutRes;

    public MessageListAdapter(Context context, int sentLayoutRes, int receivedLayoutRes, int separatorLayoutRes, List<MessageModel> objects) {
        // The sent layout also serves as the base class's default resource, but getView chooses
        // layouts itself.
        super(context, sentLayoutRes, objects);

        this.sentLayoutRes = sentLayoutRes;
        this.receivedLayoutRes = receivedLayoutRes;
        this.separatorLayoutRes = separatorLayoutRes;
    }

    @Override
    public void update(Observable obs, Object obj) {
    }

    public void addMessage(MessageModel model) {
        super.add(model);
    }

    /**
     * Routed through addMessage, so both entry points end in ArrayAdapter.add.
     */
    @Override
    public void add(MessageModel model) {
        this.addMessage(model);
    }

    @Override
    public View getView(final int i, View view, final ViewGroup viewGroup) {
        final MessageModel messageModel = getItem(i);
        final LayoutInflater inflater = LayoutInflater.from(this.getContext());

        if (messageModel != null) {
            if (messageModel.isSeperator()) {
                view = inflater.inflate(this.separatorLayoutRes, viewGroup, false);

                final TextView separatorTextView = view.findViewById(R.id.messageSeperatorTextview);

                // Parse and null failures are logged, and the separator keeps its layout's default
                // text.
                try {
                    separatorTextView.setText(DateUtils.isoToDotDate(messageModel.getTimestamp()));
                } catch (ParseException | NullPointerException e) {
                    Log.e("cosa", " MessageListViewAdapter:65 :" + e.toString());
                }
            } else {

                // When isToVehicle is true, the row uses the received layout. Otherwise it uses
                // the sent layout, where any status other than SUCCESS shows an exclamation mark
                // in iosRedColor and SUCCESS shows a check.
                if (messageModel.isToVehicle()) {
                    view = inflater.inflate(this.receivedLayoutRes, viewGroup, false);
                } else {
                    view = inflater.inflate(this.sentLayoutRes, viewGroup, false);
                    TextView statusView = view.findViewById(R.id.messageSuccesTextView);
                    if(messageModel.getCurrentStatus() != MessageModel.STATUS.SUCCESS) {
                        statusView.setText(R.string.fa_exclamation);
                        statusView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.iosRedColor));
                    } else {
                        statusView.setText(R.string.fa_check);
                    }
                    ViewUtils.applyTypeface(view.getContext(), "fonts/font_fa.ttf", statusView);
                }

                final TextView contentTextView = view.findViewById(R.id.messageContentTextView);

                contentTextView.setText(messageModel.getContents());

                final TextView dateTextView = view.findViewById(R.id.messageDateTextView);

                dateTextView.setText(DateUtils.formatHourMinuteString(messageModel.getTimestamp()));

                // The first row never gets the placeholder. A later row shows it only when the
                // previous row is a non-separator message of the other direction, for example sent
                // followed by received; a separator before the row suppresses it.
                if (i > 0) {
                    final MessageModel previousModel = this.getItem(i - 1);

                    if (previousModel != null && !previousModel.isSeperator() && messageModel.isToVehicle() != previousModel.isToVehicle()) {
                        final TextView invisibleTextView = view.findViewById(R.id.messagePlaceholder);

                        invisibleTextView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // A null item still yields a view: an empty sent-message row.
            view = inflater.inflate(this.sentLayoutRes, viewGroup, false);
        }

        return view;
    }
}

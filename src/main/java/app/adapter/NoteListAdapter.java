/*
 * Shows each NotizModel as a row with its getErsteller text, its getErstelltAm time formatted by
 * DateUtils.formatDateTime, and its note text rendered as HTML. The Observer update callback does
 * nothing, so the list changes only through the ArrayAdapter methods.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.app.cosa.model.NotizModel;

import de.adac.porta.II.R;

import app.util.DateUtils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NoteListAdapter extends ArrayAdapter<NotizModel> implements Observer {
    public NoteListAdapter(Context context, int layoutRes, List<NotizModel> objects) {
        super(context, layoutRes, objects);
    }

    @Override
    public void update(Observable obs, Object obj) {
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final NotizModel model = (NotizModel) getItem(i);
        // A new row is inflated from the fixed note layout on every call; neither the recycled
        // view nor the layout id passed to the constructor is used here.
        view = LayoutInflater.from(this.getContext()).inflate(R.layout.sd_cl_notiz_row_item, viewGroup, false);

        final TextView erstellerTextView = view.findViewById(R.id.notizErstellerTextView);
        final TextView timestampTextView = view.findViewById(R.id.notizTimestampTextview);
        final TextView textTextView = view.findViewById(R.id.notizTextTextview);

        erstellerTextView.setText(model.getErsteller());
        timestampTextView.setText(DateUtils.formatDateTime(model.getErstelltAm()));
        // Escaped break tags are turned into real ones before HTML parsing, so "a&lt;br&gt;b"
        // shows as two lines.
        textTextView.setText(Html.fromHtml(model.getNotiz().replaceAll("&lt;br&gt;", "<br/>")));

        return view;
    }
}

/*
 * Wraps an AlertDialog that lists PopupItem rows through DialogListAdapter, with a black title and
 * an optional negative button. Tapping a row runs that item's action, if it has one; the dialog
 * stays open unless the action or the caller dismisses it. The constructor builds everything,
 * callers may then add the negative button, and show displays the dialog. At that point the show
 * listener tints the buttons.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bosch.app.cosa.MainActivity;

import de.adac.porta.II.R;

import app.login.DialogUtils;

import kotlin.jvm.functions.Function0;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Dialog view displaying a given list
 */
public final class ListDialog {
    private final AlertDialog dialog;

    private final Context context;
    private final String title;
    private final SpannableString styledTitle;

    public ListDialog(Context context, String title, List itemList) {

        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(itemList, "itemList");

        this.context = context;
        this.title = title;
        this.styledTitle = new SpannableString(this.title);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.list_dialog));
        // Inflation uses the layout inflater of the current MainActivity instance rather than the
        // given context, so that activity must exist when a dialog is built.
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_layout_listview, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.dialog_listview);
        BaseAdapter adapter = new DialogListAdapter(context, itemList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> ListDialog.onItemSelected(itemList, parent, view, position, id));
        adapter.notifyDataSetChanged();

        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");

        this.dialog = dialog;

        // The span runs from 0 to the title's length, so every character is drawn black.
        this.styledTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);
        this.dialog.setTitle(this.styledTitle);

        final ListDialog listDialog = this;
        // AlertDialog creates its button views only when shown, so tinting waits for the show
        // callback instead of running here.
        this.dialog.setOnShowListener((dialogInterface) -> ListDialog.onDialogShown(listDialog, dialogInterface));
        this.dialog.setCanceledOnTouchOutside(false);
    }

    private static final void onItemSelected(List itemList, AdapterView parent, View view, int position, long id) {
        Intrinsics.checkNotNullParameter(itemList, "$itemList");

        // The position indexes the same list the adapter displays, so the tapped row maps straight
        // to its item.
        final Function0 action = ((PopupItem) itemList.get(position)).getAction();

        if (action != null) {
            action.invoke();
        }
    }

    private static final void onDialogShown(ListDialog listDialog, DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(listDialog, "this$0");
        listDialog.tintButtons();
    }

    public final void dismiss() {
        DialogUtils.dismiss(this.dialog);
    }

    public final void tintButtons() {
        // Rows are matched in order. The first state set holds a single attribute value and gets
        // iosDarkAnthrazit2, while the empty second set matches any state and gives black.
        int[][] states = new int[][]{new int[]{-16842910}, new int[0]};
        int[] colors = new int[]{this.context.getColor(R.color.iosDarkAnthrazit2), Color.BLACK};
        ColorStateList colorList = new ColorStateList(states, colors);

        this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorList);
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorList);
    }

    public final void show() {
        this.dialog.show();
    }

    /**
     * Must be called before show, since AlertDialog ignores buttons set after it is first shown.
     */
    public final void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
    }
}

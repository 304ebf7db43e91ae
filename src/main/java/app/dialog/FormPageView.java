/*
 * Shows one form page as a vertically scrolling RecyclerView whose items are the rows that a
 * FormGroupView builds for each visible group, all in one shared row list. The view observes every
 * page in the supplied list, and on any change it asks the optional FormPageStrip to update its
 * required state. detach undoes that observer registration and removes the child views.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;

import app.login.FormPageStrip;
import app.login.KeyboardUtils;
import app.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FormPageView extends RelativeLayout implements Observer {
    private FormPageModel page;
    private FormPageStrip listener = null;

    private ArrayList<FormPageModel> pages;

    private int divider;

    public FormPageView(Context context, FormPageModel page, int divider, ArrayList<FormPageModel> pages) {
        super(context);
        this.build(page, divider, pages);
    }

    /**
     * The listener is assigned after build; until then update has nothing to forward to.
     */
    public FormPageView(Context context, FormPageModel page, int divider, ArrayList<FormPageModel> pages, FormPageStrip listener) {
        super(context);
        this.build(page, divider, pages);
        this.listener = listener;
    }

    private void build(FormPageModel page, int divider, ArrayList<FormPageModel> pages) {
        this.page = page;
        this.divider = divider;
        this.pages = pages;

        RecyclerView scrollView = new RecyclerView(this.getContext());
        // Any touch on the list hides the keyboard, and a release also counts as a click on the
        // page; returning false leaves scrolling to the RecyclerView.
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    FormPageView.this.performClick();
                }
                return false;
            }
        });

        List rows = new ArrayList();

        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Element colour for the adapter: taken from the last visible group, and left 0 when no
        // group is visible. Color.parseColor throws IllegalArgumentException on a string it cannot
        // parse.
        int c = 0;

        // each visible group adds its rows to the shared row list
        for (FormGroupModel group : page.getGroupModels()) {
            if (!group.isHidden()) {
                // The group view is discarded; only the rows it appends to the shared list are
                // kept.
                new FormGroupView(this.getContext(), group, divider, rows);
                c = Color.parseColor(group.getColorElement());
            }
        }

        this.setBackgroundColor(ColorUtils.parseColor(page.getColor()));
        scrollView.setBackgroundColor(ColorUtils.parseColor(page.getColor()));

        scrollView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this.getContext());
        scrollView.setLayoutManager(llm);

        // Rows are rendered with the document model's divider, while the packing above used the
        // constructor's divider.
        FormRowAdapter adapter = new FormRowAdapter(rows, page.getFormDocumentModel().getDivider(), c);
        scrollView.setAdapter(adapter);

        // Observes every page in the list, not only this one, so a change on any sibling triggers
        // update.
        for (FormPageModel sibling : pages) {
            sibling.addObserver(this);
        }

        // The list takes focus only when no descendant, such as a text field in a row, wants it.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(lp);
        this.addView(scrollView, lp);
    }

    public void detach() {
        // Must mirror the registration in build; otherwise the pages keep references to this view
        // after it is removed.
        for (FormPageModel sibling : this.pages) {
            sibling.deleteObserver(this);
        }
        this.setOnClickListener(null);
        this.removeAllViews();
    }

    public int getDivider() {
        return this.divider;
    }

    /**
     * Only stores the value; rows already packed in build are not rearranged.
     */
    public void setDivider(int divide) {
        this.divider = divide;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Without a FormPageStrip, notifications are ignored.
        if (this.listener != null) {
            this.listener.updateRequiredState();
        }
    }
}

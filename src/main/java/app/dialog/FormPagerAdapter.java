/*
 * Feeds a ViewPager from a list of page views built up front, one FormPageView for each page model
 * of a form document. The constructors also record the zero-based indexes of pages that have
 * required fields but are not complete. instantiateItem attaches a stored view and uses the view
 * itself as the page key, so isViewFromObject compares identity and getItemPosition looks the key
 * up in the list. clearPages detaches and drops every view, and the next call to getCount triggers
 * notifyDataSetChanged.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormPageModel;

import java.util.ArrayList;
import java.util.Iterator;

import app.login.FormPageStrip;

public class FormPagerAdapter extends PagerAdapter {
    private boolean pendingRefresh = false;
    private final ArrayList pageModels = new ArrayList();
    private final ArrayList pageViews = new ArrayList();
    private final ArrayList warningPages = new ArrayList();

    public FormPagerAdapter(Context ctx, FormDocumentModel docModel) {
        this(ctx, docModel, false);
    }

    public FormPagerAdapter(Context ctx, FormDocumentModel docModel, boolean transparent) {
        // Models are collected in a local list, not in pageModels, so getModels and getModelCount
        // stay empty for adapters built through this constructor.
        ArrayList<FormPageModel> formPageModels = new ArrayList<>();
        for (FormPageModel next : docModel.getPageModels()) {
            if (transparent) {
                next.setColor("#F3F3F3");
            }
            formPageModels.add(next);
            // Each page view receives the same list object, which keeps growing as later pages are
            // added.
            this.pageViews.add(new FormPageView(ctx, next, docModel.getDivider(), formPageModels));
            if (next.containsRequired() && !next.isComplete()) {
                // getPage() is one-based, so page 3 is stored as warning index 2.
                this.warningPages.add(Integer.valueOf(next.getPage() - 1));
            }
        }
    }

    public FormPagerAdapter(Context ctx, FormDocumentModel docModel, FormPageStrip overflowListener) {
        // A null document gives an adapter with no pages and no warnings.
        if (docModel != null) {
            docModel.clearDocStateChanger();
            for (FormPageModel next : docModel.getPageModels()) {
                next.setColor("#F3F3F3");
                this.pageModels.add(next);
                // These page views share pageModels itself, so the list getModels returns is the
                // one the pages hold.
                this.pageViews.add(new FormPageView(ctx, next, docModel.getDivider(), this.pageModels, overflowListener));
                if (next.containsRequired() && !next.isComplete()) {
                    this.warningPages.add(Integer.valueOf(next.getPage() - 1));
                }
            }
            docModel.updateDocStateChanger();
        }
    }

    public int addView(View view, int position) {
        // Views at this position and after shift up by one, and no change notification is sent
        // from here.
        this.pageViews.add(position, view);
        return position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only real views are removed, so the placeholder object instantiateItem returns for an
        // out-of-range position is ignored.
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    public void clearPages() {
        Iterator it = this.pageViews.iterator();
        while (true) {
            while (it.hasNext()) {
                View view = (View) it.next();
                if (view instanceof FormPageView) {
                    ((FormPageView) view).detach();
                }
            }
            this.pageViews.clear();
            // Notifying is deferred to getCount through this flag.
            this.pendingRefresh = true;
            return;
        }
    }

    @Override
    public int getCount() {
        // The first getCount after clearPages consumes the flag and notifies the pager; later
        // calls just return the size.
        if (this.pendingRefresh) {
            this.pendingRefresh = false;
            notifyDataSetChanged();
        }
        return this.pageViews.size();
    }

    @Override
    public int getItemPosition(Object object) {
        int indexOf = this.pageViews.indexOf((View) object);
        // -2 is PagerAdapter.POSITION_NONE, which makes the pager drop that page, so after
        // clearPages every old view is dropped.
        if (indexOf == -1) {
            return -2;
        }
        return indexOf;
    }

    public int getModelCount() {
        return this.pageModels.size();
    }

    public ArrayList getModels() {
        return this.pageModels;
    }

    public ArrayList getWarningPages() {
        return this.warningPages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = null;
        // For an out-of-range position nothing is attached, and the new Object returned matches no
        // view in isViewFromObject.
        if (position < this.pageViews.size()) {
            View view = (View) this.pageViews.get(position);
            item = view;
            container.addView(view);
        }
        return item == null ? new Object() : item;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

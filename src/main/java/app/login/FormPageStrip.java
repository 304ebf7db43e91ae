/*
 * Keeps a row of page indicator views in step with a form's page models. Call setup first: it
 * stores the models, the required page indices, the page count and the starting page, and it
 * resets the view list. addPageViews then builds one indicator per page and attaches it.
 * selectPage moves the active highlight, and updateRequiredState refreshes the required marker of
 * the active page only. All three share activePage, and the index of each view list entry equals
 * its page number.
 */
package app.login;

import android.content.Context;
import android.widget.LinearLayout;

import com.bosch.app.cosa.model.forms.FormPageModel;
import com.bosch.app.cosa.view.forms.elements.PageIndicatorView;

import java.util.ArrayList;

public class FormPageStrip {
    /**
     * Entry i is the indicator for page i. addPageViews appends to it, and setup replaces it with
     * an empty list.
     */
    private ArrayList pageViews;
    private ArrayList pageModels;
    /**
     * Holds Integer page indices. contains(i) autoboxes the int so it can match them.
     */
    private ArrayList requiredPages;
    private int pageCount;
    /**
     * Index of the highlighted page. setup sets it, and selectPage is the only method that changes
     * it afterwards.
     */
    private int activePage;

    public void addPageViews(Context context, LinearLayout indicator) {

        // pageModels.get(i) is only reached for indices in requiredPages, so models are needed
        // only for required pages, at least up to the highest required index.
        for (int i = 0; i < pageCount; i++) {
            PageIndicatorView pageIndicatorView = new PageIndicatorView(context);

            pageViews.add(pageIndicatorView);

            if (i == activePage)
            {
                pageIndicatorView.setActivePage(true);
            }
            else
            {
                pageIndicatorView.setActivePage(false);
            }

            // A page gets the required marker only when it is required and its model is
            // incomplete: with requiredPages [2] and page 2 incomplete, only view 2 is marked.
            if (requiredPages.contains(i) && !((FormPageModel) pageModels.get(i)).isComplete())
            {
                pageIndicatorView.setRequired(true);
            }

            indicator.addView(pageIndicatorView);
        }
    }


    public void selectPage(int pageNumber) {

        // Reselecting the current page returns early and changes nothing.
        if (activePage == pageNumber)
        {
            return;
        }

        // pageNumber must lie within the view list, otherwise get throws
        // IndexOutOfBoundsException. addPageViews must therefore have run after setup.
        PageIndicatorView page = (PageIndicatorView) pageViews.get(pageNumber);

        if (page != null)
        {
            ((PageIndicatorView) pageViews.get(activePage)).setActivePage(false);

            // The old page is cleared before the new one is set, so exactly one indicator stays
            // active.
            page.setActivePage(true);

            activePage = pageNumber;
        }
    }

    public void setup(ArrayList pageModels, ArrayList requiredPages, int pageCount, int startIndex) {

        // A fresh list, so views from an earlier setup are no longer indexed. addPageViews must
        // run again to fill it.
        pageViews = new ArrayList();

        this.pageModels = pageModels;
        this.requiredPages = requiredPages;
        // This page starts active and gets the highlight from addPageViews.
        this.activePage = startIndex;

        this.pageCount = pageCount;
    }

    /**
     * Refreshes only the active page's marker: a required page stays marked until its model is
     * complete.
     */
    public void updateRequiredState() {
        // Does nothing before setup has run.
        if ((pageViews != null) && pageModels != null)
        {
            PageIndicatorView page = (PageIndicatorView) pageViews.get(activePage);
            if (page != null)
            {
                FormPageModel pageModel = ((FormPageModel) pageModels.get(activePage));

                if (pageModel != null)
                {
                    // Sets the flag both ways, so completing a required page clears its marker.
                    page.setRequired(requiredPages.contains(activePage) && !pageModel.isComplete());
                }
            }
        }
    }
}

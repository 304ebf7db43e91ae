/*
 * Checks that an order's form is listed in the form overview and that text typed into it survives
 * leaving the form. After going back, the row's subtitle carries a draft marker and a progress
 * count, and reopening the form shows the typed value. The helper open taps a row and waits for
 * the form screen; the helper row reads a row's subtitle.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.adapter.ActionRowItem;
import testsupport.AppRule;
import testsupport.FormSteps;

@RunWith(RobolectricTestRunner.class)
public class FormOverviewFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    private FormViewFragment open(ListView forms, int position) {
        // The row's view is taken from the adapter and passed to performItemClick, as a real tap
        // would pass it.
        forms.performItemClick(forms.getAdapter().getView(position, null, forms), position, position);
        return app.waitForScreen(FormViewFragment.class);
    }

    private static String row(ListView forms, int position) {
        return ((ActionRowItem) forms.getItemAtPosition(position)).getSubtitle();
    }

    @Test
    public void ordersFormIsListedAndKeepsItsDraftWhenTheDriverLeavesIt() {
        app.loginToMainMenu();
        ListView forms = FormSteps.orderForms(app, "4711");
        assertEquals("Abschleppprotokoll", row(forms, 0));

        FormSteps.type(open(forms, 0), "km", "80000");
        app.activity().onBackPressed();
        // The list is looked up again after going back, since the form screen replaced the view
        // fetched before.
        forms = FormSteps.formsOfShownOrder(app);
        // a draft; its first intermediate state ("abholung": the date, not required) of two is reached
        assertEquals("Abschleppprotokoll * (1/2)", row(forms, 0));

        assertEquals("80000", FormSteps.document(open(forms, 0)).getFormElement("km").getValue().toString());
    }
}

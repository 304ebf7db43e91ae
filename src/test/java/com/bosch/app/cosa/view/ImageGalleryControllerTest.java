/*
 * A Robolectric test takes a photo on an order's photo card and checks that it lands in the
 * gallery element "situation" of the order's second form. The test waits for the visible
 * ImageGalleryController in the order details and takes the photo through FormSteps. It then
 * asserts that the card shows the photo, reopens the order's form list and the second form, and
 * reads the gallery's model.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import com.bosch.app.cosa.model.forms.elements.GalleryElementModel;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.adapter.ActionRowItem;
import app.stop.ImageOverlayView;
import testsupport.AppRule;
import testsupport.FormSteps;

@RunWith(RobolectricTestRunner.class)
public class ImageGalleryControllerTest {

    @Rule
    public final AppRule app = new AppRule();

    /** A photo taken on the order's photo card is kept for the order and taken into the order's form of situation photos. */
    @Test
    public void situationPhotoOfTheOrderGoesIntoItsForm() throws IOException {
        app.loginToMainMenu();
        OrderDetailsFragment details = FormSteps.openOrder(app, "4711");
        // Only a shown gallery counts; the lookup is repeated after the wait because the lambda's
        // result is not kept.
        app.waitFor("the order's photo card", () -> FormSteps.find(details.getView(), ImageGalleryController.class, View::isShown) != null);
        ImageGalleryController photos = FormSteps.find(details.getView(), ImageGalleryController.class, View::isShown);

        FormSteps.photo(app, photos);
        assertNotNull("the photo on the card", FormSteps.find(photos, ImageOverlayView.class, v -> true));

        ListView forms = FormSteps.formsOfShownOrder(app);
        // The situation photo form is the second row, at position 1.
        assertEquals("Situationsfotos", ((ActionRowItem) forms.getItemAtPosition(1)).getSubtitle());
        forms.performItemClick(forms.getAdapter().getView(1, null, forms), 1, 1);
        GalleryElementModel situation = (GalleryElementModel) FormSteps.model(app.waitForScreen(FormViewFragment.class), "situation");
        // The single photo on the card is also the form's only gallery image.
        assertEquals(1, situation.getBitmaps().size());
    }
}

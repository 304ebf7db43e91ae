/*
 * Builds a form from a JSON description through FormJsonParser and tests FormDocumentModel's
 * sending rules on a fresh copy in each test. Required fields decide isReadyToSend.
 * checkVerifications returns the hints of the conditions that hold. getReplacement fills
 * placeholders from the attached order and from fields placed after a repeatable group.
 */
package com.bosch.app.cosa.model.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bosch.app.cosa.model.forms.elements.TextElementModel;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import app.config2.FormJsonParser;
import app.config2.OrderJsonMapper;

/** The rules a form is sent by: required fields, verifications and placeholders. */
@RunWith(RobolectricTestRunner.class)
public class FormDocumentModelTest {

    /** A repeatable group first, then the fields that conditions and placeholders refer to. */
    private static final String FORMS = "[{'identifier':'bericht','type':'order','title':'Bericht','divider':12,"
            + "'verifications':{'operator':'OR','hint':'Bitte pruefen:','conditions':["
            + "{'identifier':'$document.km','condition':'>','value':'999999','hint':'Kilometerstand zu hoch'}]},"
            + "'pages':[{'groups':[{'title':'Fahrzeug','fields':["
            + "{'item_type':'multiplygroup','identifier':'schaeden','width':12,"
            + "'content':{'title':'Schaden {nr}','fields':[{'item_type':'text','identifier':'schaden{nr}','width':12}]}},"
            + "{'item_type':'text','identifier':'kennzeichen','required':true,'width':12},"
            + "{'item_type':'number','identifier':'km','required':true,'width':12}]}]}]}]";

    /** As MainActivity does at start: the parser reports bad input through Crashlytics. */
    @Before
    public void startFirebase() {
        // Firebase is initialized on the Robolectric application before each test.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    private static FormDocumentModel form() throws Exception {
        // Single quotes in FORMS become double quotes before parsing; the "bericht" document is
        // taken from the parse result and copied.
        return new FormJsonParser(FORMS.replace('\'', '"')).parse().getFormDocument("bericht").copy();
    }

    private static void type(FormDocumentModel form, String identifier, String text) {
        ((TextElementModel) form.getFormElement(identifier)).setInput(text, true);
    }

    @Test
    public void requiredFieldsHoldTheSendBackAndVerificationsNameWhatLooksWrong() throws Exception {
        FormDocumentModel form = form();
        type(form, "kennzeichen", "M-XY 1234");
        // Only kennzeichen is filled; km is required too, so the form is not ready.
        assertFalse(form.isReadyToSend());

        type(form, "km", "1000000");
        // With both required fields filled the form is ready even though km is too high.
        // checkVerifications is separate from isReadyToSend and still reports the hint, since
        // 1000000 > 999999.
        assertTrue(form.isReadyToSend());
        assertEquals(Collections.singletonList("Kilometerstand zu hoch"), form.checkVerifications());

        type(form, "km", "120000");
        // 120000 is within the limit, so no hint is returned.
        assertEquals(Collections.emptyList(), form.checkVerifications());
    }

    @Test
    public void placeholdersTakeTheOrderAndTheFieldsBehindARepeatableGroup() throws Exception {
        FormDocumentModel form = form();
        form.setAbstractOrderModel(new OrderJsonMapper("").parseOrderString(
                "{'ta_id':'4711','a_id':'8711','auftragsnummer':'A-2024-4711','kennzeichen':'M-XY 1234','tels':[]}".replace('\'', '"')));
        type(form, "km", "120000");

        // A placeholder runs from $order. or $document. up to the next '#'. The order's
        // auftragsnummer and the form's km field fill the two placeholders, and the text between
        // them stays as it is.
        assertEquals("A-2024-4711: 120000 km", form.getReplacement("$order.auftragsnummer#: $document.km# km", null));
    }
}

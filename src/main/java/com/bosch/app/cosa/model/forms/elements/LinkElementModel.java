/*
 * Adds a link string to the label element; copies carry the link over, and the result JSON reports
 * text and link together.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkElementModel extends LabelElementModel {

    /**
     * Starts empty, so an element whose link is never set reports an empty string.
     */
    private String link = "";

    public LinkElementModel(FormDocumentModel document, FormPageModel parentPage, FormGroupModel parentForm) {
        super(document, parentPage, parentForm);
        setType(ITEM_TYPE.link);
    }

    @Override
    public FormElementModel copy(FormDocumentModel document, FormPageModel page, FormGroupModel formgroup) {
        LinkElementModel copy = new LinkElementModel(document, page, formgroup);
        fillFormElementValues(copy);
        copy.setLink(getLink());
        return copy;
    }

    public String getLink() {
        return link;
    }

    @Override
    public JSONObject getResultJSON() {
        JSONObject res = super.getResultJSON();
        if (getJsonObject() != null) {
            try {
                // Writing text again puts the same value the label already wrote, then link is
                // added; both are skipped when there is no JSON object.
                res.put("text", getText());
                res.put("link", getLink());
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return res;
    }

    public void setLink(String link) {
        this.link = link;
    }

}

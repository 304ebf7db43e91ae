/*
 * Models a form element that holds the text read by a QR scan, with its button label and two lists
 * of element names tied to whether it is active. The scanned text serves both as the element's
 * value and as the value in its result JSON. setScannedContent is the setter that logs, stamps and
 * notifies observers.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;

import app.forms.FormChangeLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class QrScanModel extends FormElementModel<String> {
    private String buttonText;
    private String scannedContent;
    private String[] disablesElementNamesIfActive;
    private String[] disablesElementNamesIfNotActive;

    @Override
    public String getValue() {
        // Null until content is set.
        return getScannedContent();
    }
    public QrScanModel(FormDocumentModel model, FormPageModel page, FormGroupModel group) {
        super(model, page, group);
        setType(FormElementModel.ITEM_TYPE.qrscan);
    }

    @Override
    public FormElementModel copy(FormDocumentModel model, FormPageModel page, FormGroupModel group) {
        QrScanModel copy = new QrScanModel(model, page, group);
        fillFormElementValues(copy);
        copy.setButtonText(getButtonText());
        // false keeps the copy from being stamped as freshly scanned; the name arrays are passed
        // by reference, so both elements share them.
        copy.setScannedContent(getScannedContent(), false);
        copy.setDisablesElementNamesIfNotActive(getDisablesElementNamesIfNotActive());
        copy.setDisablesElementNamesIfActive(getDisablesElementNamesIfActive());
        return copy;
    }

    public String getButtonText() {
        return buttonText;
    }

    @Override
    public String getCurrentInputValue(String inputItem) {
        // Null is returned for every input item.
        return null;
    }

    public String[] getDisablesElementNamesIfActive() {
        return disablesElementNamesIfActive;
    }

    public String[] getDisablesElementNamesIfNotActive() {
        return disablesElementNamesIfNotActive;
    }

    @Override
    public JSONObject getResultJSON() {
        JSONObject result = super.getResultJSON();
        try {
            result.put("value", getScannedContent());
        } catch (JSONException e) {
            // Unlike the other elements, a JSONException here is rethrown unchecked, so it reaches
            // the caller.
            throw new RuntimeException(e);
        }
        return result;
    }

    public String getScannedContent() {
        return scannedContent;
    }

    @Override
    public boolean isComplete() {
        boolean hasValue = true;
        if (isRequired()) {
            // A required element counts as complete once any content is set, even an empty string;
            // an optional one always counts as complete.
            hasValue = (scannedContent != null);
        }
        return hasValue;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setDisablesElementNamesIfActive(String[] disablesElementNamesIfActive) {
        this.disablesElementNamesIfActive = disablesElementNamesIfActive;
    }

    public void setDisablesElementNamesIfNotActive(String[] disablesElementNamesIfNotActive) {
        this.disablesElementNamesIfNotActive = disablesElementNamesIfNotActive;
    }

    /**
     * The old value is logged before it is replaced. A scan (updateLastUpdated) stamps the element;
     * copies and restored drafts keep their own time. Observers are notified after the field is
     * set.
     */
    public void setScannedContent(String scannedContent, boolean updateLastUpdated) {
        if (isLogChanges()) {
            FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, this.scannedContent, scannedContent);
        }
        this.scannedContent = scannedContent;
        if (updateLastUpdated) {
            updateLastUpdated();
        }
        setObservedValue(scannedContent, this);
        setChanged();
        notifyObservers(scannedContent);
        notifyReferenceObserver();
    }
}

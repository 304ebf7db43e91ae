/*
 * Receives events for a form document: loaded, one item changed by index, and progress as num of
 * max.
 */
package app.forms;

import com.bosch.app.cosa.model.forms.FormDocumentModel;

public interface FormDocumentListener {
    void onFormLoaded(FormDocumentModel document);
    void onFormChanged(FormDocumentModel document, int itemChanged);
    void onProgress(FormDocumentModel document, int num, int max);
}

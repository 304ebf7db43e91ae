package forms;

import com.bosch.app.cosa.model.Properties;
import com.bosch.app.cosa.model.PropertySection;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.LabelElementModel;

import java.util.Map;

/**
 * Builds a read-only form from a property group: one page, one group per section (titled like the
 * section) and per field a row of two labels, the key (width 5) and the value (width 7).
 */
public final class FormDocumentFactory {

    private FormDocumentFactory() {
    }

    /**
     * A null property group gives a form with one empty page.
     */
    public static FormDocumentModel create(Properties properties) {
        FormDocumentModel document = new FormDocumentModel();
        document.setDivider(12);
        // Generic: the read-only view is not parked as an order draft when the user goes back.
        document.setType(FormDocumentModel.GENERIC);
        document.setIdentifier(properties != null && properties.getName() != null ? properties.getName() : "properties");

        FormPageModel page = new FormPageModel(document);
        document.addFormPage(page);
        page.setPage(0);
        page.setAllpages(0);

        if (properties == null) {
            return document;
        }
        int sectionIndex = 0;
        for (PropertySection section : properties.getSections()) {
            FormGroupModel group = new FormGroupModel(document, page);
            page.addFormGroup(group);
            group.setTitle(section.getTitle() != null ? section.getTitle() : "");
            int fieldIndex = 0;
            for (Map.Entry<String, String> field : section.getFields()) {
                String id = "property_" + sectionIndex + "_" + fieldIndex++;
                group.addFormElement(createLabel(id + "_key", field.getKey(), 5, document, page, group));
                group.addFormElement(createLabel(id + "_value", field.getValue(), 7, document, page, group));
            }
            sectionIndex++;
        }
        return document;
    }

    private static FormElementModel createLabel(String id, String text, int width, FormDocumentModel document, FormPageModel page, FormGroupModel group) {
        LabelElementModel label = new LabelElementModel(document, page, group);
        label.setIdentifier(id);
        label.setWidth(width);
        label.setLines(1);
        label.setText(text);
        label.setReadOnly(true);
        return label;
    }
}

/*
 * Callbacks for changes to a form element model's hidden or required status. The views here ignore
 * any call whose model is not their own.
 */
package com.bosch.app.cosa.view.forms.elements;

import com.bosch.app.cosa.model.forms.elements.FormElementModel;

public interface FormElementStatusListener {
    void hiddenStatusChanged(FormElementModel formElementModel, boolean hidden);

    void requiredStatusChanged(FormElementModel formElementModel, boolean required);
}

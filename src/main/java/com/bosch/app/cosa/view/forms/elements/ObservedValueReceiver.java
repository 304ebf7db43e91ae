/*
 * Declares a form element view that observes a model and can receive an observed string value.
 */
package com.bosch.app.cosa.view.forms.elements;

import com.bosch.app.cosa.model.forms.elements.FormElementModel;

import java.util.Observer;

public interface ObservedValueReceiver extends Observer {
    void setObservedValue(String val, FormElementModel formElementModel);
    void setObservedValue(String val);
}

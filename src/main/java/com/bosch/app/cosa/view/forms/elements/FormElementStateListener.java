/*
 * Callbacks that switch a form element view on or off, pass its group's active state to it, and
 * return the element model it shows.
 */
package com.bosch.app.cosa.view.forms.elements;

import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;

public interface FormElementStateListener {
    void disable();

    void onGroupStatusChanged(boolean groupActive, FormGroupModel formGroupModel);

    void enable();

    FormElementModel getAssociatedElementModel();
}

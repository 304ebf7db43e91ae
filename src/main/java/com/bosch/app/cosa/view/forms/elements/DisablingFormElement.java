package com.bosch.app.cosa.view.forms.elements;

import com.bosch.app.cosa.model.forms.elements.FormElementModel;

import java.util.List;

/**
 * Implemented by an element that disables other elements or values depending on whether it is
 * active. The two isDisabledIf flags select which list applies.
 */
public interface DisablingFormElement {

    /**
     * Adds a state listener that is disabled while this element is not active.
     * @param pListener FormElementStateListener
     */
    public void addDisabledIfNotActiveListener(FormElementStateListener pListener);

    /**
     * @return the category of how this element is disabled
     */
    public int getDisablingCategory();

    public boolean isDisabledIfActive();

    /**
     * @return the elements which are disabled while this one is active
     */
   public List getDisabledElementsIfActive();

    public boolean isDisabledIfNotActive();

    public void addDisabledIfActiveListener(FormElementStateListener pListener);

    FormElementModel getAssociatedElementModel();

   public List getDisabledElementsIfNotActive();

   public String[] getDisabledValueNamesIfActiv();

   public String[] getDisabledValueNamesIfNotActiv();

}

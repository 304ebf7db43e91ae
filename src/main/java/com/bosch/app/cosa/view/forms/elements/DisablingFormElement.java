package com.bosch.app.cosa.view.forms.elements;

import com.bosch.app.cosa.model.forms.elements.FormElementModel;

import java.util.List;

/**
 * Implemented by an element that disables other elements or values depending on whether it is
 * active. The two isDisabledIf flags select which list applies.
 */
public interface DisablingFormElement {

    /**
     * Adds a state listener.
     * @param pListener FormElementStateListener
     */
    public void addDisablingListener(FormElementStateListener pListener);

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

    public void removeDisablingListener(FormElementStateListener pListener);

    FormElementModel getAssociatedElementModel();

   public List getDisabledElementsIfNotActive();

   public String[] getDisabledValueNamesIfActiv();

   public String[] getDisabledValueNamesIfNotActiv();

}

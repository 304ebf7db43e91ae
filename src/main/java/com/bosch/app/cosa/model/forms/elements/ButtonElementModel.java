/*
 * Models a form button element that holds no user input: its value is always true and it always
 * counts as complete. It carries three strings, action, handover object and entity, each starting
 * empty. copy builds a new button tied to the given document, page and group. It fills the shared
 * element values first and then transfers the three strings.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;

public class ButtonElementModel extends FormElementModel<Boolean> {

    /**
     * These fields start as the empty string, so their getters return a non-null value unless a
     * setter was given null.
     */
    private String action = "";
    private String handoverObject = "";
    private String entity = "";

    /**
     * always return true
     *
     * @return true
     */
    @Override
    public Boolean getValue() {
        return true;
    }

    public ButtonElementModel(FormDocumentModel formDocument, FormPageModel formPage, FormGroupModel formGroup) {
        super(formDocument, formPage, formGroup);
    }

    @Override
    public boolean isComplete() {
        // A button never blocks completion, whatever isRequired reports.
        return true;
    }

    @Override
    public String getCurrentInputValue(String inputIdentifier) {
        // A button has no inputs, so every identifier yields the empty string.
        return "";
    }

    @Override
    public FormElementModel copy(FormDocumentModel formDocumentModel, FormPageModel formPageModel, FormGroupModel formGroupModel) {
        ButtonElementModel buttonElementModel = new ButtonElementModel(formDocumentModel, formPageModel, formGroupModel);

        // Shared base-class values are filled before the button-specific strings are set on the
        // new instance.
        fillFormElementValues(buttonElementModel);

        buttonElementModel.setAction(getAction());
        buttonElementModel.setHandoverObject(getHandoverObject());
        buttonElementModel.setEntity(getEntity());

        return buttonElementModel;
    }

    public void setAction(String action){
        this.action = action;
    }

    public String getAction(){
        return action;
    }

    public void setHandoverObject(String object){
        handoverObject = object;
    }

    public String getHandoverObject(){
        return handoverObject;
    }

    public void setEntity(String entity){
        this.entity = entity;
    }

    public String getEntity(){
        return entity;
    }
}

/*
 * A repeatable group: each new section is a copy of a template FormGroupModel in which the
 * placeholder {nr} is replaced by the current section counter, and the created sections are kept
 * in order. getNewSection appends one section and deleteLastSection drops the last; both keep
 * sectionCounter equal to the number of sections and notify required observers. Completeness,
 * saving and the result JSON walk all created sections. A separate list of conditions, joined by
 * an operator, decides what hideButtons returns.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.Condition;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.bosch.app.cosa.view.forms.elements.FormElementStatusListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.forms.FormChangeLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipliableGroupElementModel extends FormElementModel implements FormElementStatusListener {

    /**
     * Defaults to OR; setHideButtonsConditionsOperator restores that default when given null.
     */
    private String hideButtonsConditionsOperator = "OR";
    private List<Condition> hideButtonsConditions;
    /**
     * Template array given at construction; getContentSection hands out a clone of the array, not
     * of its elements.
     */
    private FormElementModel[] contentSection;
    /**
     * The CopyOnWriteArrayList lets iteration in isComplete, getFormElement or the result building
     * go on while sections are added or removed.
     */
    private List<FormGroupModel> createdSections = new CopyOnWriteArrayList<>();
    private String sectionTitle = "";
    private FormGroupModel fgm;
    /**
     * Number substituted for {nr} in the next section. It starts at 0, so the first section gets 0
     * and the log calls it section 1.
     */
    private int sectionCounter = 0;

    public MultipliableGroupElementModel(FormDocumentModel document, FormPageModel parentPage,
                                         FormGroupModel parentForm, final FormElementModel[] section) {
        super(document, parentPage, parentForm);
        contentSection = section;
        hideButtonsConditions = new ArrayList<>();
    }

    public void addHideButtonsCondition(Condition c) {
        hideButtonsConditions.add(c);
    }

    @Override
    public FormElementModel copy(FormDocumentModel document, FormPageModel page, FormGroupModel formgroup) {
        // The copy shares the condition list, the template and the section objects. Its own
        // counter follows the number of copied sections.
        MultipliableGroupElementModel copy = new MultipliableGroupElementModel(document, page, formgroup, getContentSection());
        fillFormElementValues(copy);
        copy.setHideButtonsConditionsOperator(getHideButtonsConditionsOperator());
        copy.setHideButtonsConditions(getHideButtonsConditions());
        copy.setSectionTitle(getSectionTitle());
        copy.setFormGroupModel(getFormGroupModel());
        copy.copyCreatedSections(this);
        return copy;
    }

    /**
     * Adds the other element's section objects, not copies of them, and sets the counter to their
     * count; three sections give counter 3, so the next new section uses 3.
     */
    private void copyCreatedSections(MultipliableGroupElementModel multipliableGroupElementModel) {
        createdSections.addAll(multipliableGroupElementModel.getCreatedSections());
        sectionCounter = createdSections.size();
    }

    /**
     * Does nothing when there are no sections. The log names the section by the counter before it
     * is decremented, so with 2 sections it reports section 2 removed.
     */
    public void deleteLastSection() {
        if (!createdSections.isEmpty()) {
            if (isLogChanges()) {
                FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, "section " + sectionCounter + " removed", "");
            }
            createdSections.remove(createdSections.size() - 1);
            sectionCounter--;
            notifyRequiredObservers();
        }
    }

    private FormElementModel[] getContentSection() {
        if (contentSection != null) {
            return contentSection.clone();
        }
        return null;
    }

    public List<FormGroupModel> getCreatedSections() {
        return createdSections;
    }

    @Override
    public String getCurrentInputValue(String elementKey) {
        return null;
    }

    /**
     * Searches the sections in creation order and returns the first match, or null.
     */
    public FormElementModel getFormElement(String elementIdentifier) {
        for (FormGroupModel fgm : createdSections) {
            FormElementModel fem = fgm.getFormElement(elementIdentifier);
            if (fem != null) {
                return fem;
            }
        }
        return null;
    }

    @Override
    public FormGroupModel getFormGroupModel() {
        return fgm;
    }

    public List<Condition> getHideButtonsConditions() {
        return hideButtonsConditions;
    }

    public String getHideButtonsConditionsOperator() {
        return hideButtonsConditionsOperator;
    }

    /**
     * Builds a throwaway section with the current counter and returns the largest
     * getReplacementCount value over its keys, or 0 when none is above 0.
     */
    public int getMaxCounter() {
        int counter = 0;
        FormGroupModel copy = getSectionWithoutAdding();
        for (FormElementModel fem : copy.getElementModels()) {
            String key = fem.getKey();
            int countHere = getFormDocumentModel().getReplacementCount(key);
            if (countHere > counter) {
                counter = countHere;
            }
        }
        return counter;
    }

    /**
     * Copies the template without adding it, then renumbers it; setFormGroupModel must have been
     * called first. The JSON fields are rewritten and stored under their original identifiers, and
     * the element loop looks each element up before replacing {nr} in its identifier, so this
     * order must stay. With counter 2, photo_{nr} becomes photo_2 in the JSON and in the element,
     * as do the key, the text and the condition values.
     */
    private FormGroupModel getSectionWithoutAdding() {
        FormGroupModel copy = fgm.copy(getFormDocumentModel(), getFormPageModel());

        HashMap<String, JSONObject> childs = new HashMap<>();
        //Needed for getting Childs
        if (copy.getJsonObject() == null) {
            copy.setJsonObject(new JSONObject());
        }
        try {
            JSONArray temp = copy.getJsonObject().getJSONArray("fields");
            JSONArray array = new JSONArray();
            for (int i = 0; i < temp.length(); i++) {

                JSONObject tempObjects = temp.getJSONObject(i);
                //Identifier
                String key = tempObjects.getString("identifier");
                tempObjects.put("identifier", tempObjects.getString("identifier").replace("{nr}", Integer.toString(sectionCounter)));
                // A new JSONObject is parsed from the text so each element gets its own copy
                // rather than the array entry.
                childs.put(key, new JSONObject(tempObjects.toString()));
                copy.getJsonObject().put("fields", array);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (FormElementModel fem : copy.getElementModels()) {
            if (childs.containsKey(fem.getIdentifier())) {
                fem.setJsonObject(childs.get(fem.getIdentifier()));
            }

            if (fem.getIdentifier().contains("{nr}")) {
                fem.setIdentifier(fem.getIdentifier().replace("{nr}", Integer.toString(sectionCounter)));
            }

            fem.replaceConditionValues("{nr}", Integer.toString(sectionCounter));
            fem.setKey(fem.getKey().replace("{nr}", "" + sectionCounter));
            fem.setText(fem.getText().replace("{nr}", "" + sectionCounter));
        }
        return copy;
    }

    /**
     * Logs counter + 1 because the counter is raised only after the section is stored; observers
     * are attached to the new section before required observers are told.
     */
    public FormGroupModel getNewSection() {
        FormGroupModel copy = getSectionWithoutAdding();

        if (isLogChanges()) {
            FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, "", "section " + (sectionCounter + 1) + " added");
        }

        createdSections.add(copy);
        sectionCounter++;
        copy.attachFormElementObservers();
        notifyRequiredObservers();
        return copy;
    }

    /**
     * Collects getReplacmentNumberCombination results for every key of a throwaway section and
     * removes duplicates while keeping first-seen order, so [1, 2] and [2, 3] give [1, 2, 3].
     */
    public List<String> getReplacementNumberCombinationList() {
        List<String> res = new ArrayList<>();
        FormGroupModel copy = getSectionWithoutAdding();
        for (FormElementModel fem : copy.getElementModels()) {
            String key = fem.getKey();
            List<String> countHere = getFormDocumentModel().getReplacmentNumberCombination(key);
            res.addAll(countHere);
        }
        return new ArrayList<>(new LinkedHashSet<>(res));
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    @Override
    public Object getValue() {
        return null;
    }

    /**
     * Hidden changes of watched elements need no reaction here; only required changes are passed
     * on.
     */
    @Override
    public void hiddenStatusChanged(FormElementModel element, boolean isVisible) {
    }

    /**
     * With no conditions this returns false; otherwise Condition.conditionsValid decides, using
     * the stored operator.
     */
    public boolean hideButtons() {
        if (getHideButtonsConditions().isEmpty()) {
            return false;
        } else {
            return Condition.conditionsValid(getFormDocumentModel(), getHideButtonsConditions(), getHideButtonsConditionsOperator());
        }
    }

    @Override
    public boolean isComplete() {
        // If the group is not required, or is required and has at least one section, every section
        // must be complete. Required with no sections is incomplete; not required with no sections
        // is complete.
        if (!isRequired() || (isRequired() && createdSections.size() > 0)) {
            for (FormGroupModel fgm : createdSections) {
                if (!fgm.isComplete()) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void prepareForSaveProcess() {
        super.prepareForSaveProcess();

        // Also prepares every element of every created section after the inherited step.
        for (FormGroupModel fgm : getCreatedSections()) {
            for (FormElementModel fem : fgm.getElementModels()) {
                fem.prepareForSaveProcess();
            }
        }
    }

    /**
     * Passes any required change of a watched element on to this element's own required observers.
     */
    @Override
    public void requiredStatusChanged(FormElementModel model, boolean isRequired) {
        notifyRequiredObservers();
    }

    /**
     * Sets the group that is copied for every new section
     */
    public void setFormGroupModel(FormGroupModel fgm) {
        this.fgm = fgm;
    }

    /**
     * Null becomes an empty list, so hideButtons can call isEmpty without a null check.
     */
    public void setHideButtonsConditions(List<Condition> hideButtonsConditions) {
        if (hideButtonsConditions == null) {
            this.hideButtonsConditions = new ArrayList<>();
        } else {
            this.hideButtonsConditions = hideButtonsConditions;
        }

    }

    public void setHideButtonsConditionsOperator(String hideButtonsConditionsOperator) {
        if (hideButtonsConditionsOperator == null) {
            this.hideButtonsConditionsOperator = "OR";
        } else {
            this.hideButtonsConditionsOperator = hideButtonsConditionsOperator;
        }

    }

    public void setSectionTitle(String title) {
        sectionTitle = title;
    }

    @Override
    public JSONObject getResultJSON() {
        return getResultJSON(false);
    }

    /**
     * Each section becomes an object with title and fields. The object is put into content before
     * it is filled, which works because org.json stores the reference. Gallery, pictogram and
     * signature elements get storeBase64 passed through, and others use their plain result.
     * Nothing is added without a JSON object; a JSONException is recorded and the partial result
     * is kept.
     */
    public JSONObject getResultJSON(boolean storeBase64) {
        JSONObject res = super.getResultJSON();

        if (getJsonObject() != null) {
            try {
                JSONArray contentarray = new JSONArray();

                for (FormGroupModel fgm : createdSections) {
                    JSONObject groupResult = new JSONObject();
                    contentarray.put(groupResult);
                    groupResult.put("title", fgm.getTitle());
                    JSONArray array = new JSONArray();
                    groupResult.put("fields", array);

                    for (FormElementModel fem : fgm.getElementModels()) {
                        if(fem instanceof GalleryElementModel){
                            array.put(((GalleryElementModel) fem).getResultJSON(storeBase64));
                        }else if(fem instanceof PictogramElementModel){
                            array.put(((PictogramElementModel) fem).getResultJSON(storeBase64));
                        }else if(fem instanceof SignatureElementModel){
                            array.put(((SignatureElementModel) fem).getResultJSON(storeBase64));
                        }else {
                            array.put(fem.getResultJSON());
                        }

                    }
                }
                res.put("content", contentarray);

            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return res;
    }
}

/*
 * Provides the shared base for one input element of a form: its layout settings, value metadata
 * and the conditions that make it required or hidden. Subclasses supply the value, the
 * completeness check and the copy; this base builds on them to produce the result JSON, the
 * displayed text and change notifications. Elements are wired in two steps: conditions are added
 * first, then attachConditions asks the document to register this element with the elements those
 * conditions name. A call to setObservedValue fans out to this element's required and hidden
 * listeners, which re-read isComplete and isHidden. Value changes go through updateLastUpdated,
 * which also writes into the order model and marks the document modified.
 */
package com.bosch.app.cosa.model.forms.elements;

import android.location.Location;
import android.util.ArrayMap;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.Condition;
import com.bosch.app.cosa.model.FormDictionary;
import com.bosch.app.cosa.model.FormImageModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.bosch.app.cosa.model.forms.HiddenIfInterface;
import com.bosch.app.cosa.view.forms.elements.FormElementStatusListener;
import com.bosch.app.cosa.view.forms.elements.ObservedValueReceiver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.HashUtils;
import app.util.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import app.session.AppSession;

/**
 * T is the type returned by getValue; the base only ever turns it into text through toString, so
 * any value type works for the result JSON and the order injection.
 */
public abstract class FormElementModel<T> extends Observable implements ObservedValueReceiver, HiddenIfInterface {

    /**
     * The constants are lower-case so they can match the type strings of element definitions by
     * name.
     */
    public enum ITEM_TYPE {
        label,
        radiogroup,
        checkbox,
        text,
        number,
        pictogram,
        pictogram_group,
        gallery,
        date,
        signature,
        select,
        link,
        time,
        qrscan
    }

    /**
     * Dot-separated reference to an image that can stand in for this element's own image;
     * createReplacementImage splits it into document, element and image identifiers.
     */
    protected String imageReplacement;


    /**
     * Raw definition of the element; getResultJSON copies it and adds the runtime fields on top.
     */
    private JSONObject jsonObject;

    private ITEM_TYPE type;
    private final FormDocumentModel formDocumentModel;
    private boolean readOnly;
    /**
     * NaN marks "no position"; addLatLonToJson skips NaN because every comparison with NaN is
     * false.
     */
    protected Double latitude = Double.NaN;
    protected Double longitude = Double.NaN;
    private String hiddenConditionsOperator = "OR";

    private final ArrayList<ObservedValueReceiver> referenceObservers = new ArrayList<>();
    private final ArrayList<FormElementStatusListener> requiredObservers = new ArrayList<>();
    private final ArrayList<FormElementStatusListener> hiddenObservers = new ArrayList<>();
    /**
     * Keyed by hint id; the values are templates that getBackendHintFilled resolves against the
     * document before export.
     */
    private final Map<String, String> backendHints = new ArrayMap<>();
    protected String backendHint = "";

    public String getBackendHint() {
        return backendHint;
    }

    public void setBackendHint(String backendHint) {
        this.backendHint = backendHint;
    }

    /**
     * Target of the form "$order.<name>"; when it is non-empty, each updateLastUpdated pushes the
     * current value into the order under that name.
     */
    private String writeValue = null;

    public String getWriteValue() {
        return writeValue;
    }

    public void setWriteValue(String writeValue) {
        this.writeValue = writeValue;
    }

    private final FormGroupModel formGroupModel;
    private final FormPageModel formPageModel;

    /**
     * Set by updateLastUpdated and reset to null by clear; exported as an ISO date-time in
     * getResultJSON.
     */
    protected Date lastUpdated;
    public String getHiddenConditionsOperator() { return hiddenConditionsOperator; }

    @Override
    public void setHiddenIfOperator(String hiddenConditionsOperator) {
        // Only the exact upper-case strings "OR" and "AND" are accepted; null, "or" or any other
        // text leave the current operator, which starts as "OR".
        if (hiddenConditionsOperator != null && (hiddenConditionsOperator.equals("OR") || hiddenConditionsOperator.equals("AND")))
            this.hiddenConditionsOperator = hiddenConditionsOperator;
    }

    protected final Map<String, Object> inputValues = new ArrayMap<>();
    /**
     * Empty means "not computed yet": getDisplayedValue then calls getValue before returning it.
     */
    protected String displayedValue = "";

    public abstract String getCurrentInputValue(String key);

    private boolean confirmDialog = false;

    public boolean isConfirmDialog() {
        return confirmDialog;
    }

    public boolean isConfirmDialogOn() {
        return confirmDialogOn;
    }

    public void setConfirmDialogOn(boolean confirmDialogOn) {
        this.confirmDialogOn = confirmDialogOn;
    }

    public String getConfirmDialogMessage() {
        return confirmDialogMessage;
    }

    public void setConfirmDialogMessage(String confirmDialogMessage) {
        this.confirmDialogMessage = confirmDialogMessage;
    }

    public String getConfirmDialogTitle() {
        return confirmDialogTitle;
    }

    public void setConfirmDialogTitle(String confirmDialogTitle) {
        this.confirmDialogTitle = confirmDialogTitle;
    }

    private boolean confirmDialogOn = true;
    private String confirmDialogTitle = "";
    private String confirmDialogMessage = "";

    public void setConfirmDialog(boolean dialog) {
        this.confirmDialog = dialog;
    }

    /**
     * This overload always switches the dialog flag on; dialogOn separately controls
     * confirmDialogOn, so the dialog can be configured but turned off.
     */
    public void setConfirmDialog(boolean dialogOn, String title, String message) {
        setConfirmDialog(true);
        setConfirmDialogOn(dialogOn);
        setConfirmDialogTitle(title);
        setConfirmDialogMessage(message);
    }

    public String getIntermediateState() {
        return intermediateState;
    }

    public void setIntermediateState(String intermediateState) {
        this.intermediateState = intermediateState;
    }

    private String intermediateState = "";

    public void setLogChanges(boolean logChanges) {
        this.logChanges = logChanges;
    }

    private boolean logChanges = false;

    /**
     * The stored flag only counts when the session parameters also enable form-change logging;
     * with no parameters loaded the answer is false.
     */
    public boolean isLogChanges() {
        if (logChanges) {
            ParameterModel params = AppSession.getInstance().getParameters();
            return (params != null && params.isLogFormChanges());
        }
        return false;
    }

    private boolean filledOut;

    public boolean isFilledOut() {
        return filledOut;
    }

    public void setFilledOut(boolean filledOut) {
        this.filledOut = filledOut;
    }

    private boolean required = false;

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Order of steps: stamp the time, inject the value into the order if a write target is set,
     * then mark the whole document modified. The document model must be non-null here. For
     * writeValue "$order.customerName" the injected key is "customerName"; note that replace
     * removes every occurrence of "$order.", not only a leading one.
     */
    protected void updateLastUpdated(Date date) {
        lastUpdated = date;
        // "$order.<name>" write targets are injected into the order model
        if (writeValue != null && !writeValue.equals("") && formDocumentModel.getAbstractOrderModel() != null && getValue() != null) {
            formDocumentModel.getAbstractOrderModel().addInjectedValue(writeValue.replace("$order.", ""), getValue().toString());
        }
        formDocumentModel.updateLastModified();
    }

    protected void updateLastUpdated() {
        updateLastUpdated(new Date());
    }

    private int lines = 0;
    private int width = 0;
    private String placeholder = "";
    private String options = "";

    public void setLines(int lines) {
        this.lines = lines;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    private int minContentSize = 0;
    /**
     * Defaults to Integer.MAX_VALUE, meaning no upper bound unless a definition sets one.
     */
    private int maxContentSize = Integer.MAX_VALUE;

    public void setMinContentSize(int minContentSize) {
        this.minContentSize = minContentSize;
    }

    public void setMaxContentSize(int maxContentSize) {
        this.maxContentSize = maxContentSize;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public boolean isGroup_activator() {
        return group_activator;
    }

    public void setGroup_activator(boolean group_activator) {
        this.group_activator = group_activator;
    }

    public boolean isDoc_master() {
        return doc_master;
    }

    public void setDoc_master(boolean doc_master) {
        this.doc_master = doc_master;
    }

    protected boolean group_activator = false;
    protected boolean doc_master = false;

    private String identifier = "";

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    private String text = "";
    private String title = "";
    private String imageUrl = "";

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    private String key = "";

    /**
     * Position of the element within its container; copied unchanged by fillFormElementValues.
     */
    protected int elementIdx = 0;

    public int getElementIdx() {
        return elementIdx;
    }

    public void setElementIdx(int elementIdx) {
        this.elementIdx = elementIdx;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The three owning models are fixed for the element's lifetime; copy receives new owners,
     * which is how an element moves to another document, page or group.
     */
    public FormElementModel(FormDocumentModel formDocumentModel, FormPageModel formPageModel, FormGroupModel formGroupModel) {
        super();
        this.formDocumentModel = formDocumentModel;
        this.formPageModel = formPageModel;
        this.formGroupModel = formGroupModel;
        this.hint = "";
        requiredConditions = new ArrayList<>();
        hiddenConitions = new ArrayList<>();
    }

    /**
     * Resets only the location and the update time; values, conditions and observers stay as they
     * are.
     */
    public void clear() {
       this.latitude = Double.NaN;
       this.longitude = Double.NaN;
       this.lastUpdated = null;
    }

    private String hint;

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public FormPageModel getFormPageModel() {
        return formPageModel;
    }

    public FormDocumentModel getFormDocumentModel() {
        return formDocumentModel;
    }

    public FormGroupModel getFormGroupModel() {
        return formGroupModel;
    }

    public void addBackendHint(String id, String hint) {
        // Null or empty ids and null hints are ignored; a second hint with the same id replaces
        // the first.
        if (id != null && hint != null && id.length() >= 1) {
            backendHints.put(id, hint);
        }
    }

    private final ArrayList<Condition> requiredConditions;
    private final ArrayList<Condition> hiddenConitions;

    /**
     * Duplicates are judged by Condition.equals through contains, so adding the same condition
     * twice keeps one entry.
     */
    public void addCondition(Condition condition, boolean isRequiredCondition) {
        if (isRequiredCondition) {
            if (!requiredConditions.contains(condition))
                requiredConditions.add(condition);
        } else {
            if (!hiddenConitions.contains(condition))
                hiddenConitions.add(condition);
        }
    }

    public void setRequiredConditionsOperator(String requiredConditionsOperator) {
        if (requiredConditionsOperator != null && (requiredConditionsOperator.equals("OR") || requiredConditionsOperator.equals("AND")))
            this.requiredConditionsOperator = requiredConditionsOperator;
    }

    public String getRequiredConditionsOperator() { return requiredConditionsOperator; }

    private String requiredConditionsOperator = "OR";

    @Override
    public void addHiddenCondition(Condition condition) {
        addCondition(condition, false);
    }

    protected void addLatLonToJson(JSONObject json) {
        try {
            // Both coordinates must lie strictly between -180 and 180; for example latitude 48.7
            // and longitude 9.1 are written, while NaN from an unknown position fails every
            // comparison and adds neither key.
            if (this.latitude > -180 && this.latitude < 180 && this.longitude > -180 && this.longitude < 180) {
                json.put("lat", this.latitude);
                json.put("lon", this.longitude);
            }
        } catch (JSONException json_ex) {
            // A failed put is only reported; the JSON keeps whatever was added before the failure.
            FirebaseCrashlytics.getInstance().recordException(json_ex);
        }
    }

    public void addReferenceObserver(ObservedValueReceiver observer) {
        // Null observers and repeat registrations are both rejected here, whereas the required and
        // hidden lists below check only for repeats.
        if (!referenceObservers.contains(observer) && observer != null)
            referenceObservers.add(observer);
    }

    public void addRequiredObserver(FormElementStatusListener observer) {
        if (!requiredObservers.contains(observer))
            requiredObservers.add(observer);
    }

    public void addHiddenObserver(FormElementStatusListener observer) {
        if (!hiddenObservers.contains(observer))
            hiddenObservers.add(observer);
    }

    /**
     * attaches current element as required or hidden observer to dependent elements
     */
    public void attachConditions() {
        // Must run after all conditions are added; conditions added later are not attached until
        // this is called again.
        for (Condition condition : requiredConditions) {
            formDocumentModel.attachElements(this, condition.getIdentifier());
        }
        for (Condition condition : hiddenConitions) {
            formDocumentModel.attachElements(this, condition.getIdentifier());
        }
    }

    public String getDisplayedValue() {
        // getValue's result is discarded; the call matters only when an implementation sets
        // displayedValue as a side effect, otherwise the empty string is returned.
        if (displayedValue.equals("")) {
            getValue();
        }
        return displayedValue;
    }

    public void setDisplayedValue(String displayedValue) {
        this.displayedValue = displayedValue;
    }

    public FormImageModel createFormImageModel() {
        return new FormImageModel("", getFormDocumentModel().getIdentifier(), getIdentifier(), "");
    }
    public FormImageModel createReplacementImage(String imageReplacement)  {
        String docIdentifier = "";
        String elemIdentifier = "";
        String imageIdentifier = null;
        if (imageReplacement != null) {

            // The first dot-separated segment is skipped. For "x.D1.E2.I3" the parts give document
            // "D1", element "E2", image "I3"; for "x.D1" the element is "" and the image is null.
            // A null argument yields empty identifiers and a null image id.
            String[] split = imageReplacement.split("\\.");
            docIdentifier = split.length > 1 ? split[1] : "";
            elemIdentifier = split.length > 2 ? split[2] : "";
            imageIdentifier = split.length > 3 ? split[3] : null;
        }
        return new FormImageModel("", docIdentifier, elemIdentifier, imageIdentifier);
    }

    /**
     * Returns the replacement only if the given order already holds that image, so callers can
     * treat null as "use the element's own image".
     */
    public FormImageModel getExistingReplacementImage(AbstractOrderModel orderModel) {
        FormImageModel replacementModel = createReplacementImage(imageReplacement);
        return orderModel.containsImage(replacementModel) ? replacementModel : null;
    }

    public abstract T getValue();
    public abstract boolean isComplete();
    public abstract FormElementModel copy(FormDocumentModel formDocumentModel, FormPageModel formPageModel, FormGroupModel formGroupModel);

    /**
     * Copies configuration into a freshly built element. The condition lists are appended and
     * share the same Condition objects; the JSON definition is passed by reference. Log changes is
     * copied through isLogChanges, so the copy keeps the flag only if the session parameters
     * enable it. Fields not listed here, such as type, hint, backendHint, imageReplacement,
     * location and lastUpdated, keep the target's own values. The confirm dialog settings are
     * copied only when the dialog is switched on.
     */
    protected void fillFormElementValues(FormElementModel target) {
        target.setRequired(isRequired());
        target.setWriteValue(getWriteValue());
        target.setLines(getLines());
        target.setWidth( getWidth());
        target.setPlaceholder( getPlaceholder());
        target.setOptions(getOptions());
        target.setGroup_activator(isGroup_activator());
        target.setDoc_master(isDoc_master());
        target.setIdentifier(getIdentifier());
        target.setText( getText());
        target.setTitle(getTitle());
        target.setImageUrl(getImageUrl());
        target.setMinContentSize(getMinContentSize());
        target.setMaxContentSize(getMaxContentSize());
        target.setKey(getKey());
        target.setReadOnly(isReadOnly());
        target.copyRequiredConditions(this);
        target.setElementIdx(getElementIdx());
        target.setLogChanges(isLogChanges());
        target.copyHiddenConditions(this);
        target.copyBackendHints(this);
        target.setJsonObject(getJsonObject());
        target.setIntermediateState(getIntermediateState());
        if (this.confirmDialog) {
            target.setConfirmDialog(confirmDialogOn, confirmDialogTitle, confirmDialogMessage);
        }
    }

    protected void copyBackendHints(FormElementModel model) {
        backendHints.putAll(model.backendHints);
    }

    protected void copyRequiredConditions(FormElementModel model) {
        // Appends to the target's own list, so calling this on an element that already has
        // conditions keeps both sets.
        requiredConditions.addAll(model.requiredConditions);
        requiredConditionsOperator = model.requiredConditionsOperator;
    }

    protected void copyHiddenConditions(FormElementModel model) {
        hiddenConitions.addAll(model.hiddenConitions);
        hiddenConditionsOperator = model.hiddenConditionsOperator;
    }


    public boolean isRequired() {
        // The static flag decides only when no required condition exists; once one is added, the
        // conditions and their operator decide and the flag is ignored.
        if (requiredConditions.size() == 0)
            return required;
        return Condition.conditionsValid(getFormDocumentModel(), requiredConditions, requiredConditionsOperator);
    }

    public int getLines() {
        return lines;
    }

    public int getWidth() {
        return width;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getOptions() {
        return options;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageReplacement() {
        return imageReplacement;
    }

    public void setImageReplacement(String imageReplacement) {
        this.imageReplacement = imageReplacement;
    }

    public int getMinContentSize() {
        return minContentSize;
    }

    public int getMaxContentSize() {
        return maxContentSize;
    }

    public void prepareForSaveProcess() {}

    public boolean isHidden() {
        // Unlike isRequired there is no fallback flag: the hidden state always comes from the
        // condition list, even when it is empty.
        return Condition.conditionsValid(getFormDocumentModel(), hiddenConitions, hiddenConditionsOperator);
    }

    public boolean isFormElementEnabledByDocMasterOrGroupFlag() {
        // Needs a group model: returns true when the group is active, or when a doc-activator
        // group holds this checkbox marked as document master.
        if (formGroupModel.isGroupActive()) {
            return true;
        } else {
            if (formGroupModel.isDocActivatorGroup() && this instanceof CheckboxElementModel && isDoc_master()) {
                return true;
            }
        }
        return false;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void update(Observable o, Object obj) {}

    protected void updateLocation() {
        // Clears the old position first so that a missing session location leaves NaN instead of a
        // stale fix.
        FormElementModel.this.latitude = FormElementModel.this.longitude = Double.NaN;
        final Location location = AppSession.getInstance().getLocation();
        if (location != null) {
            FormElementModel.this.latitude = location.getLatitude();
            FormElementModel.this.longitude = location.getLongitude();
        }
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public ITEM_TYPE getType() {
        return type;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setType(ITEM_TYPE type) {
        this.type = type;
    }
    public JSONObject getJsonObject() {
        return jsonObject;
    }
    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Null codes count as empty. With both codes set, the text is translated by pattern, and parts
     * matching notTranslateRegex are passed in to that call; otherwise the translation uses the
     * country code alone. The result overwrites displayedValue, so getDisplayedValue no longer
     * triggers getValue unless it comes back empty.
     */
    public void translate(FormDictionary formDictionary, String countrycode, String languagecode, String notTranslateRegex) {
        if (countrycode == null)
            countrycode = "";
        if (languagecode == null)
            languagecode = "";

        if (!languagecode.equals("") && !countrycode.equals(""))
            setDisplayedValue(formDictionary.translateIntoPattern(getText(), notTranslateRegex, countrycode, languagecode));
        else
            setDisplayedValue(formDictionary.translate(getText(), countrycode));
    }

    public JSONObject getResultJSON() {
        // Returns null when the element has no JSON definition.
        JSONObject json = null;
        if (getJsonObject() != null) {
            try {
                // Reparses the stored definition so the keys added below go into a copy and the
                // stored object stays as it was.
                json = new JSONObject(getJsonObject().toString());
                if (getBackendHint() != null && !getBackendHint().equals("")) {
                    json.put("backendHint", getBackendHint());
                }
                // Resolved hints go under "backendHints" as one nested object, next to the single
                // "backendHint" string.
                Map<String, String> map = getBackendHintFilled();
                if (map != null && map.size() > 0) {
                    JSONObject jsonBackendHint = new JSONObject();
                    for(Map.Entry<String, String> entry : map.entrySet()) {
                        jsonBackendHint.put(entry.getKey(), entry.getValue());
                    }
                    json.put("backendHints", jsonBackendHint);
                }
                json.put("hidden", isHidden());
                // Runs after the copy is made, so hidden, lastUpdated and displayed reflect the
                // element's state at export time.
                json.put("lastUpdated", DateUtils.formatIsoDateTime(getLastUpdated()));
                json.put("key", getKey());
                json.put("displayed", getDisplayedValue());
            } catch (JSONException exJson) {
                FirebaseCrashlytics.getInstance().recordException(exJson);
            }
        }
        return json;
    }

    public Map<String, String> getBackendHintFilled() {
        // Always returns a new map, empty when no hints exist; each value is passed through the
        // document's replacement with a null second argument.
        Map<String, String> map = new ArrayMap<>();
        for(Map.Entry<String, String> entry : backendHints.entrySet()) {
            String s = formDocumentModel.getReplacement(entry.getValue(), null);
            map.put(entry.getKey(), s);
        }
        return map;
    }

    /**
     * Only required conditions are rewritten. A match in either the identifier or the expected
     * value replaces the whole condition with a new one in the same slot, with both strings
     * replaced.
     */
    public void replaceConditionValues(String oldString, String newString) {
        for(Condition condition : requiredConditions) {
            if (condition.getIdentifier().contains(oldString) || condition.getExpectedValue().contains(oldString)) {
                Condition c = new Condition();
                c.setCondition(condition.getCondition());
                c.setHint(condition.getHint());
                c.setIdentifier(condition.getIdentifier().replace(oldString, newString));
                c.setExpectedValue(condition.getExpectedValue().replace(oldString, newString));
                requiredConditions.set(requiredConditions.indexOf(condition), c);
            }
        }
    }

    public boolean hasImageReplacement() {
        return getImageReplacement() != null && !getImageReplacement().equals("");
    }


    protected void notifyHiddenObservers() {
        for (FormElementStatusListener hiddenObserver : hiddenObservers) {
            // Each listener gets the freshly computed hidden state, so the conditions are
            // evaluated once per listener.
            hiddenObserver.hiddenStatusChanged(this, isHidden());
        }
    }

    protected void notifyRequiredObservers() {
        for (FormElementStatusListener requiredObserver : requiredObservers) {
            // Listeners receive true while the element is still incomplete, that is the inverse of
            // isComplete.
            requiredObserver.requiredStatusChanged(this, !isComplete());
        }
    }

    protected void notifyReferenceObserver() {
        for (ObservedValueReceiver observer : referenceObservers) {
            // getValue runs once per observer; a null value is passed on as null instead of the
            // text "null".
            T value = getValue();
            observer.setObservedValue(value != null ? value.toString() : null, this);
        }
    }

    /**
     * The order metadata is ignored here; the base falls back to the plain completeness check.
     */
    public boolean isComplete(Map<String, String> orderMetaData) {
        return isComplete();
    }

    public String getHashValue(File file) {
        // Produces "<timestamp>_<sha256>", where the timestamp is the current time as
        // yyyyMMddHHmmss, so hashing the same file at two different seconds gives two different
        // results.
        String date = DateUtils.formatDateWith(new Date(), "yyyyMMddHHmmss");
        String hash = HashUtils.sha256File(file);
        return date + "_" + hash;
    }

    public void removeRequiredObserver(FormElementStatusListener observer) {
        requiredObservers.remove(observer);
    }

    public void removeHiddenObserver(FormElementStatusListener observer) {
        hiddenObservers.remove(observer);
    }

    public void removeAllRequiredObservers() {
        requiredObservers.clear();
    }

    public void removeAllHiddenObservers() {
        hiddenObservers.clear();
    }
    public void removeReferenceObserver(ObservedValueReceiver observer) {
        referenceObservers.remove(observer);
    }

    /**
     * Both the key and the emitter are ignored: any change in a watched element only makes this
     * element re-announce its required and hidden state.
     */
    @Override
    public void setObservedValue(String key, FormElementModel emitter) {
        notifyRequiredObservers();
        notifyHiddenObservers();
    }


    @Override
    public void setObservedValue(String key) {
        // The single-argument form has no emitter, so it passes null.
        setObservedValue(key, null);
    }
}

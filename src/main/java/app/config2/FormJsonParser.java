/*
 * Converts form JSON into an in-memory model and back. parse reads a JSON array of form
 * definitions into a tree of documents, pages, groups and field elements, which createElement
 * builds by item_type. restoreFormState and collectAllItemValues read a different, saved-state
 * shape from the same inherited json string: pages are arrays of group objects. buildResultJson
 * writes that saved-state shape from a document. restoreFormState needs a document already built
 * by parse from the matching definition, because it finds pages and groups by position and fields
 * by identifier.
 */
package app.config2;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.Condition;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.bosch.app.cosa.model.forms.HiddenIfInterface;
import com.bosch.app.cosa.model.forms.VerificationInterface;
import com.bosch.app.cosa.model.forms.elements.ButtonElementModel;
import com.bosch.app.cosa.model.forms.elements.CheckboxElementModel;
import com.bosch.app.cosa.model.forms.elements.DateElementModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.GalleryElementModel;
import com.bosch.app.cosa.model.forms.elements.LabelElementModel;
import com.bosch.app.cosa.model.forms.elements.LinkElementModel;
import com.bosch.app.cosa.model.forms.elements.MultipliableGroupElementModel;
import com.bosch.app.cosa.model.forms.elements.NumberElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramGroupElementModel;
import com.bosch.app.cosa.model.forms.elements.QrScanModel;
import com.bosch.app.cosa.model.forms.elements.RadiogroupElementModel;
import com.bosch.app.cosa.model.forms.elements.SelectElementModel;
import com.bosch.app.cosa.model.forms.elements.SignatureElementModel;
import com.bosch.app.cosa.model.forms.elements.TextElementModel;
import com.bosch.app.cosa.model.forms.elements.TimeElementModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.forms.ImageFileStore;
import app.session.AppSession;
import app.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the read helpers of JsonModelParser (readString, readInt, readBoolean, readArray,
 * readObject and others) for every optional key. The raw json field is parsed again by each public
 * method, so one instance serves whichever shape its input string holds.
 */
public class FormJsonParser extends JsonModelParser {
    /**
     * Only written by parse.
     */
    private FormModel formModel;

    /**
     * The string is kept by the superclass. It is not parsed until one of the public methods runs.
     */
    public FormJsonParser(String input) {
        super(input);
    }

    /**
     * Operator and hint are set before the conditions check, so a verification block without
     * "conditions" still gets both. A JSONException is swallowed here, and any conditions added
     * before the failing entry stay on the target.
     */
    private void applyVerification(JSONObject json, VerificationInterface verificationInterface) {
        try {
            verificationInterface.setVerificationOperator(readString(json, "operator"));
            verificationInterface.setVerificationGlobalHint(readString(json, "hint"));
            if (!json.has("conditions"))
                return;

            JSONArray array = json.getJSONArray("conditions");
            for (int i = 0; i < array.length(); i++) {
                JSONObject conditionObject = array.getJSONObject(i);
                // parseCondition may return null for an entry it cannot use; such entries are
                // skipped rather than aborting the list.
                Condition condition = parseCondition(conditionObject);
                if (condition != null) {
                    verificationInterface.addVerificationCondition(condition);
                }
            }
        } catch (JSONException ex) {

        }
    }

    // region create FormModel

    @Override
    public FormModel parse() throws JSONException {
        // The local result shadows the field on purpose: callers get the fresh model even if the
        // field is read elsewhere meanwhile.
        FormModel formModel = new FormModel();

        // The top level must be a JSON array of documents. Any other shape throws out of parse,
        // since this line is outside the per-document try.
        JSONArray documents = new JSONArray(json);

        for (int documentIndex = 0; documentIndex < documents.length(); documentIndex++) {
            // Each document is parsed in its own try. A malformed document is recorded in
            // Crashlytics and dropped whole, because it is only added to formModel after all its
            // pages succeed, while the other documents are still parsed.
            try {
                JSONObject jsonForm = documents.getJSONObject(documentIndex);

                FormDocumentModel documentModel = new FormDocumentModel();
                // The raw JSON object is kept on each model level (document, page, group, element)
                // next to the extracted values.
                documentModel.setJsonObject(jsonForm);
                documentModel.setIdentifier(readString(jsonForm, "identifier"));
                documentModel.setType(readString(jsonForm, "type"));
                documentModel.setTitle(readString(jsonForm, "title"));
                documentModel.setConfirmSendMessage(readString(jsonForm, "confirmSend"));
                documentModel.setDivider(readInt(jsonForm, "divider"));
                documentModel.setShowHintIfSendable(readBoolean(jsonForm, "showHintIfSendable"));
                documentModel.setPrimaryLanguage(readString(jsonForm, "primaryLanguage"));
                documentModel.setSecondaryLanguage(readString(jsonForm, "secondaryLanguage"));
                documentModel.setLanguageSeparator(readString(jsonForm, "languageSeparator"));

                if (jsonForm.has("translations")) {
                    // The "translations" value is read with getString and handed to a separate
                    // dictionary parser as text. The selected language indicator is derived only
                    // when translations exist, from the separator and the primary and secondary
                    // language.
                    FormDictionaryParser dictionaryParser = new FormDictionaryParser(jsonForm.getString("translations"));
                    documentModel.setDictionary(dictionaryParser.parse());
                    documentModel.setSelectedLanguageIndicator(documentModel.getDictionary()
                        .getLanguageKey(
                            documentModel.getLanguageSeparator(),
                            documentModel.getPrimaryLanguage(),
                            documentModel.getSecondaryLanguage()));
                }

                if (jsonForm.has("verifications")) {
                    JSONObject verificationsJsonObject = jsonForm.getJSONObject("verifications");
                    applyVerification(verificationsJsonObject, documentModel);
                }

                // When the key is present the document always gets a list, even an empty one if
                // the array is missing or empty. Without the key the setter is never called.
                if (jsonForm.has("intermediate_states")) {
                    List<String> intermedialStates = new ArrayList<>();
                    JSONArray intermedialStatesJsonArray = readArray(jsonForm, "intermediate_states");

                    if (intermedialStatesJsonArray != null && intermedialStatesJsonArray.length() > 0) {
                        for (int stateIndex = 0; stateIndex < intermedialStatesJsonArray.length(); stateIndex++) {
                            intermedialStates.add(intermedialStatesJsonArray.getString(stateIndex));
                        }
                    }
                    documentModel.setIntermediateStates(intermedialStates);
                }

                // Document-level hidden conditions are applied before the pages, using the same
                // helper as groups and elements.
                applyHiddenIf(jsonForm, documentModel);

                // "pages", each page's "groups" and each group's "fields" are read with
                // getJSONArray, so a missing one throws and drops the whole document through the
                // catch below.
                JSONArray pages = jsonForm.getJSONArray("pages");
                for (int pageIndex = 0; pageIndex < pages.length(); pageIndex++) {
                    JSONObject jsonPage = pages.getJSONObject(pageIndex);

                    // Pages, groups and elements are built with references to their parents, so
                    // each element can reach its document, page and group.
                    FormPageModel pageModel = new FormPageModel(documentModel);
                    pageModel.setJsonObject(jsonPage);

                    JSONArray groups = jsonPage.getJSONArray("groups");
                    for (int groupIndex = 0; groupIndex < groups.length(); groupIndex++) {
                        JSONObject jsonGroup = groups.getJSONObject(groupIndex);
                        FormGroupModel formGroupModel = new FormGroupModel(documentModel, pageModel);
                        formGroupModel.setJsonObject(jsonGroup);
                        formGroupModel.setTitle(readString(jsonGroup, "title"));
                        applyHiddenIf(jsonGroup, formGroupModel);


                        JSONArray elements = jsonGroup.getJSONArray("fields");
                        for (int elementIndex = 0; elementIndex < elements.length(); elementIndex++) {
                            JSONObject jsonElement = elements.getJSONObject(elementIndex);
                            // Elements keep the order of the "fields" array, which
                            // restoreFormState does not rely on because it finds fields by
                            // identifier.
                            FormElementModel elementModel = createElement(jsonElement, documentModel, pageModel, formGroupModel);
                            formGroupModel.addFormElement(elementModel);
                        }
                        pageModel.addFormGroup(formGroupModel);
                    }

                    documentModel.addFormPage(pageModel);
                }
                // Runs once per document, after its page list is complete.
                documentModel.setPageNumber();
                formModel.addFormDocument(documentModel);

            } catch (JSONException e) {
                // The exception is reported and the loop moves on to the next document index.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Reached only when the outer array parsed; partial documents never appear in this model.
        this.formModel = formModel;
        return formModel;
    }

    /**
     * Maps the "drawTypes" strings to enum values: "pen" to PENCIL and "marker" to TAG, ignoring
     * anything else. If nothing is recognised, both types are allowed. For example
     * ["marker","eraser"] gives [TAG], ["eraser"] or [] gives [PENCIL, TAG], and ["pen","pen"]
     * keeps the duplicate as [PENCIL, PENCIL].
     */
    private List parseDrawTypes(JSONObject jsonElement) throws JSONException {
        List drawTypesSet = new ArrayList();

        JSONArray types = jsonElement.getJSONArray("drawTypes");

        for (int typeIndex = 0; typeIndex < types.length(); typeIndex++) {
            String type = types.getString(typeIndex);
            PictogramElementModel.DRAW_TYPES drawTypeEnum = null;

            switch (type) {
                case "pen":
                    drawTypeEnum = PictogramElementModel.DRAW_TYPES.PENCIL;
                    break;
                case "marker":
                    drawTypeEnum = PictogramElementModel.DRAW_TYPES.TAG;
                    break;
                default:
                    break;
            }

            if (drawTypeEnum != null) {
                drawTypesSet.add(drawTypeEnum);
            }
        }

        if (drawTypesSet.size() == 0) {
            drawTypesSet.add(PictogramElementModel.DRAW_TYPES.PENCIL);
            drawTypesSet.add(PictogramElementModel.DRAW_TYPES.TAG);
        }
        return drawTypesSet;
    }

    /**
     * Fills keys and visible options from two parallel JSON arrays, keys first, then picks the
     * entry named by "key". Both arrays are required; a missing one throws out to the caller.
     */
    private void fillRadioOptions(RadiogroupElementModel formElementModel, JSONObject jsonElement) throws JSONException {

        // Only a select gets an extra first entry pairing an empty string with the localized
        // "please select" text, and it is added before the JSON options.
        if (formElementModel instanceof SelectElementModel) {
            formElementModel.addOption("", AppSession.getInstance().getContext().getString(R.string.please_select));
        }

        JSONArray keys = jsonElement.getJSONArray("keys");
        for (int keyIndex = 0; keyIndex < keys.length(); keyIndex++) {
            formElementModel.addKey(keys.getString(keyIndex));
        }

        JSONArray opts = jsonElement.getJSONArray("options");
        for (int optIndex = 0; optIndex < opts.length(); optIndex++) {
            formElementModel.addOption(opts.getString(optIndex));
        }

        final String selectedValue = readString(jsonElement, "key");
        // The position is applied only when it falls inside the options list. A position of -1, or
        // one equal to or above the option count, leaves the position untouched. The raw selected
        // value below is stored in every case.
        int selectedPos = formElementModel.getKeyPostion(selectedValue);
        if ((selectedPos > -1) && (selectedPos < formElementModel.getOpts().size())) {
            formElementModel.setPosition(selectedPos, false);
        }
        formElementModel.setSelectedValue(selectedValue);
    }

    /**
     * Builds one element by item_type, then applies the settings shared by all element types. An
     * item_type not listed in the switch, or a gallery when no session parameters exist, returns
     * null and skips the shared setup entirely.
     */
    private FormElementModel createElement(JSONObject jsonElement,
                                           FormDocumentModel documentModel,
                                           FormPageModel pageModel,
                                           FormGroupModel formGroupModel) throws JSONException {
        FormElementModel formElementModel = null;

        String itemType = readString(jsonElement, "item_type");
        switch (itemType) {
            case "label":
                LabelElementModel labelElementModel = new LabelElementModel(documentModel, pageModel, formGroupModel);
                labelElementModel.setText(readString(jsonElement, "text"));
                formElementModel = labelElementModel;
                break;

            case "link":
                LinkElementModel linkElementModel = new LinkElementModel(documentModel, pageModel, formGroupModel);
                linkElementModel.setText(readString(jsonElement, "text"));
                linkElementModel.setLink(readString(jsonElement, "link"));
                formElementModel = linkElementModel;
                break;

            case "text":
                TextElementModel textElementModel = new TextElementModel(documentModel, pageModel, formGroupModel);
                textElementModel.setText(readString(jsonElement, "text"));
                // Values loaded from JSON are passed with false throughout this parser (setInput,
                // setSelected, setDate, setTime, setPosition), unlike later user edits.
                textElementModel.setInput(readString(jsonElement, "value"), false);
                textElementModel.setPlaceholder(readString(jsonElement, "placeholder"));
                textElementModel.setKeyboard(readString(jsonElement, "keyboard"));

                // Nur wenn eine Tastatur gesetzt ist, kann ein Scanner definiert werden
                if (!readString(jsonElement, "keyboard").equals("")) {
                    textElementModel.setScanner(readString(jsonElement, "scanner"));
                }
                // maxContentSize is stored here as the text length limit. The shared block further
                // down also writes it as the element's max content size.
                textElementModel.setMaxLength(readInt(jsonElement, "maxContentSize"));
                formElementModel = textElementModel;
                break;

            case "checkbox":
                CheckboxElementModel checkboxElementModel = new CheckboxElementModel(documentModel, pageModel, formGroupModel);
                checkboxElementModel.setPlaceholder(readString(jsonElement, "placeholder"));
                checkboxElementModel.setOptions(readString(jsonElement, "options"));
                // Only the exact string "1" selects the checkbox. "true", "yes" or "0" all leave
                // it unselected.
                checkboxElementModel.setSelected(readString(jsonElement, "key").equals("1"), false);
                checkboxElementModel.setGroup_activator(readBoolean(jsonElement, "group_activator"));
                checkboxElementModel.setDoc_master(readBoolean(jsonElement, "doc_master"));

                // Both toggle directions are optional and independent; a checkbox may define
                // neither, one or both.
                JSONObject on_toggle_true_action = readObject(jsonElement, "on_toggle_true");
                if (null != on_toggle_true_action) {
                    setupCheckboxToggle(on_toggle_true_action, checkboxElementModel, true);
                }
                JSONObject on_toggle_false_action = readObject(jsonElement, "on_toggle_false");
                if (null != on_toggle_false_action) {
                    setupCheckboxToggle(on_toggle_false_action, checkboxElementModel, false);
                }

                formElementModel = checkboxElementModel;
                break;

            case "gallery":
                // A gallery is only created when session parameters are available, because it
                // needs the image side length from them and the app context. Otherwise the case
                // ends with formElementModel still null.
                ParameterModel parameterModel = AppSession.getInstance().getParameters();
                if (parameterModel != null) {
                    int targetImageSideLength = parameterModel.getImageMaxPixels();
                    GalleryElementModel galleryElementModel = new GalleryElementModel(
                            documentModel, pageModel, formGroupModel, targetImageSideLength, AppSession.getInstance().getContext());
                    galleryElementModel.setText(readString(jsonElement, "text"));

                    // Without the key a gallery requires one image.
                    if (jsonElement.has("minRequiredImages")) {
                        galleryElementModel.setMinRequiredImages(readInt(jsonElement, "minRequiredImages"));
                    } else {
                        galleryElementModel.setMinRequiredImages(1);
                    }

                    if (jsonElement.has("maxContentSize")) {
                        galleryElementModel.setMaxContentSize(readInt(jsonElement, "maxContentSize"));
                    } else {
                        galleryElementModel.setMaxContentSize(Integer.MAX_VALUE);
                    }

                    if (jsonElement.has("maxImages")) {
                        galleryElementModel.setMaxContentSize(readInt(jsonElement, "maxImages"));
                    } else {
                        galleryElementModel.setMaxContentSize(Integer.MAX_VALUE);
                    }

                    // Marking any gallery as situation-photo activator also flags the owning
                    // document. restoreFormState later reads that document flag back from saved
                    // state.
                    if (readBoolean(jsonElement, "situation_photo_activator")) {
                        galleryElementModel.setSituationPhotoActivator(true);
                        documentModel.setUseSavedSituationsfotos(true);
                    }

                    formElementModel = galleryElementModel;
                }
                break;

            case "date":
                DateElementModel dateElementModel = new DateElementModel(documentModel, pageModel, formGroupModel);
                // An unparsable or missing date is swallowed, so the element is still created,
                // just without a preset date.
                try {
                    Calendar sel = DateUtils.parseDateCalendar(readString(jsonElement, "value"));
                    dateElementModel.setDate(sel, false);
                } catch (Exception ex) {
                }
                formElementModel = dateElementModel;
                break;

            case "time":
                TimeElementModel timeElementModel = new TimeElementModel(documentModel, pageModel, formGroupModel);
                // The initial time is taken from the "placeholder" key. A parse failure leaves the
                // time unset without affecting the element.
                String time = readString(jsonElement, "placeholder");
                try {
                    Calendar sel = DateUtils.parseTimeCalendar(time);
                    timeElementModel.setTime(sel, false);
                } catch (Exception ex) {
                }
                formElementModel = timeElementModel;
                break;

            case "select":
                SelectElementModel selectElementModel = new SelectElementModel(documentModel, pageModel, formGroupModel);
                fillRadioOptions(selectElementModel, jsonElement);
                formElementModel = selectElementModel;
                break;

            case "qrscan":
                QrScanModel qrScanModel = new QrScanModel(documentModel, pageModel, formGroupModel);
                // A QR scan element has no text field of its own; its button caption comes from
                // "placeholder".
                qrScanModel.setButtonText(readString(jsonElement, "placeholder"));

                JSONObject on_toggle_true_actionQrScanModel = readObject(jsonElement, "on_toggle_true");
                if (null != on_toggle_true_actionQrScanModel) {
                    setupQrScanToggle(on_toggle_true_actionQrScanModel, qrScanModel, true);
                }

                JSONObject on_toggle_false_actionQrScanModel = readObject(jsonElement, "on_toggle_false");
                if (null != on_toggle_false_actionQrScanModel) {
                    setupQrScanToggle(on_toggle_false_actionQrScanModel, qrScanModel, false);
                }

                formElementModel = qrScanModel;
                break;

            case "multiplygroup":
                // The "content" object holds the template fields and title of the repeatable
                // group. A template FormGroupModel is built from it, while hidden conditions are
                // read from the multiplygroup element itself rather than from content.
                final JSONArray fields = readArray(readObject(jsonElement, "content"), "fields");
                String title = readString(readObject(jsonElement, "content"), "title");

                FormGroupModel formGroupModel1 = new FormGroupModel(documentModel, pageModel);
                formGroupModel1.setJsonObject(readObject(jsonElement, "content"));
                formGroupModel1.setTitle(readString(readObject(jsonElement, "content"), "title"));
                applyHiddenIf(jsonElement, formGroupModel1);

                FormElementModel[] elements = null;
                if (null != fields) {
                    elements = new FormElementModel[fields.length()];
                    for (int fieldIndex = 0; fieldIndex < fields.length(); fieldIndex++) {
                        JSONObject field = fields.getJSONObject(fieldIndex);
                        // Template fields go through createElement recursively, so nested
                        // multiplygroups and every other type are handled the same way.
                        formGroupModel1.addFormElement(createElement(field, documentModel, pageModel, formGroupModel));
                    }
                }

                MultipliableGroupElementModel multipliableGroupElementModel = new MultipliableGroupElementModel(documentModel, pageModel, formGroupModel, elements);
                // Hide-buttons conditions work like requiredIf and hiddenIf: each parsed condition
                // is added, then the operator is stored. A missing "conditions" array throws out
                // of createElement and drops the document.
                if (jsonElement.has("hide_buttons_if")) {
                    JSONObject hide_buttons_if = jsonElement.getJSONObject("hide_buttons_if");
                    JSONArray conditions = hide_buttons_if.getJSONArray("conditions");
                    for (int i = 0; i < conditions.length(); i++) {
                        JSONObject conditionObject = conditions.getJSONObject(i);
                        Condition condition = parseCondition(conditionObject);
                        if (condition != null) {
                            multipliableGroupElementModel.addHideButtonsCondition(condition);
                        }
                    }
                    multipliableGroupElementModel.setHideButtonsConditionsOperator(readString(hide_buttons_if, "operator"));
                }
                multipliableGroupElementModel.setSectionTitle(title);
                // The template group is attached after construction. restoreFormState later asks
                // this element for new sections and fills them by field identifier.
                multipliableGroupElementModel.setFormGroupModel(formGroupModel1);

                formElementModel = multipliableGroupElementModel;
                break;

            case "number":
                NumberElementModel numberElementModel = new NumberElementModel(documentModel, pageModel, formGroupModel);
                numberElementModel.setText(readString(jsonElement, "text"));
                numberElementModel.setInput(readString(jsonElement, "value"), false);
                numberElementModel.setKeyboard(readString(jsonElement, "keyboard"));
                // Unlike the text element, a number element takes its scanner setting whether or
                // not a keyboard is given.
                numberElementModel.setScanner(readString(jsonElement, "scanner"));
                numberElementModel.setMaxLength(readInt(jsonElement, "maxContentSize"));
                formElementModel = numberElementModel;
                break;

            case "radiogroup":
                RadiogroupElementModel radiogroupElementModel = new RadiogroupElementModel(documentModel, pageModel, formGroupModel);
                fillRadioOptions(radiogroupElementModel, jsonElement);
                formElementModel = radiogroupElementModel;
                break;

            case "signature":
                formElementModel = new SignatureElementModel(documentModel, pageModel, formGroupModel);
                break;

            case "pictogram":
                PictogramElementModel pictogramElementModel = new PictogramElementModel(documentModel, pageModel, formGroupModel);
                pictogramElementModel.setTitle(readString(jsonElement, "title"));
                pictogramElementModel.setImageUrl(readString(jsonElement, "imageURL"));
                // Sticker categories and sizes both come from the nested "stickers" object.
                pictogramElementModel.setCategories(readArray(readObject(jsonElement, "stickers"), "categories"));
                pictogramElementModel.setSizes(readArray(readObject(jsonElement, "stickers"), "sizes"));

                if (jsonElement.has("drawTypes")) {
                    pictogramElementModel.setDrawTypes(parseDrawTypes(jsonElement));
                }

                // Loading of the pictogram image is started during parsing, after the image URL
                // has been set.
                pictogramElementModel.fetchBitmap();
                formElementModel = pictogramElementModel;
                break;

            case "pictogram_group":
                PictogramGroupElementModel pictogramGroupElementModel = new PictogramGroupElementModel(documentModel, pageModel, formGroupModel);
                pictogramGroupElementModel.setTitle(readString(jsonElement, "title"));
                pictogramGroupElementModel.setCategories(readArray(readObject(jsonElement, "stickers"), "categories"));
                pictogramGroupElementModel.setSizes(readArray(readObject(jsonElement, "stickers"), "sizes"));

                pictogramGroupElementModel.setBackgrounds(readArray(jsonElement, "backgrounds"));
                // The preselected background key comes from "selectedBackground". restoreFormState
                // reads a different key, "selectedBackgroundKey".
                pictogramGroupElementModel.setSelectedBackgroundKey(readString(jsonElement, "selectedBackground"));

                if (jsonElement.has("drawTypes")) {
                    pictogramGroupElementModel.setDrawTypes(parseDrawTypes(jsonElement));
                }

                formElementModel = pictogramGroupElementModel;
                break;

            case "button":
                ButtonElementModel buttonElementModel = new ButtonElementModel(documentModel, pageModel, formGroupModel);
                // The action object's "type" becomes the entity, "action" the action and "value"
                // the handover object. Buttons without "action" keep their defaults.
                if (jsonElement.has("action")) {
                    JSONObject actionElement = jsonElement.getJSONObject("action");
                    String entity = readString(actionElement, "type");
                    String btnAction = readString(actionElement, "action");
                    String handoverObject = readString(actionElement, "value");
                    buttonElementModel.setAction(btnAction);
                    buttonElementModel.setEntity(entity);
                    buttonElementModel.setHandoverObject(handoverObject);
                }
                formElementModel = buttonElementModel;
                break;
        }

        if (formElementModel != null) {

            // One try covers change actions and required conditions. A failure is recorded,
            // anything added before it stays, and the shared setup below still runs.
            try {
                // SelectElementModel passes through fillRadioOptions as a RadiogroupElementModel,
                // so selects also pick up "on_change" entries here.
                if (formElementModel instanceof RadiogroupElementModel) {
                    RadiogroupElementModel radiogroupElementModelRef = (RadiogroupElementModel) formElementModel;
                    if (jsonElement.has("on_change")) {
                        JSONArray onChanges = jsonElement.getJSONArray("on_change");
                        for (int changeIndex = 0; changeIndex < onChanges.length(); changeIndex++) {
                            JSONObject change = onChanges.getJSONObject(changeIndex);
                            radiogroupElementModelRef.addChangeAction(
                                    readString(change, "type"),
                                    readString(change, "action"),
                                    readString(change, "value"),
                                    readString(change, "key")
                            );
                        }
                    }
                }


                // A present but JSON-null "requiredIf" is treated like a missing one.
                if (jsonElement.has("requiredIf") && !jsonElement.isNull("requiredIf")) {
                    JSONObject requiredIfParentElement = jsonElement.getJSONObject("requiredIf");
                    JSONArray requiredIf = requiredIfParentElement.getJSONArray("conditions");

                    for (int i = 0; i < requiredIf.length(); i++) {
                        JSONObject conditionObject = requiredIf.getJSONObject(i);
                        Condition condition = parseCondition(conditionObject);
                        if (condition != null) {
                            formElementModel.addCondition(condition, true);
                        }
                    }
                    formElementModel.setRequiredConditionsOperator(readString(requiredIfParentElement, "operator"));
                }

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            // Hidden conditions are applied outside the try above, because applyHiddenIf catches
            // and records its own failures.
            applyHiddenIf(jsonElement, formElementModel);

            formElementModel.setJsonObject(jsonElement);
            formElementModel.setBackendHint(readString(jsonElement, "backendHint"));
            formElementModel.setRequired(readBoolean(jsonElement, "required"));
            formElementModel.setReadOnly(readBoolean(jsonElement, "readOnly"));
            formElementModel.setLines(readInt(jsonElement, "lines"));
            formElementModel.setWidth(readInt(jsonElement, "width"));
            // "key" is stored raw for every type. For radio groups and selects it has already
            // chosen the preset position, and for checkboxes the checked state.
            formElementModel.setKey(readString(jsonElement, "key"));
            formElementModel.setIdentifier(readString(jsonElement, "identifier"));
            formElementModel.setWriteValue(readString(jsonElement, "write_value"));
            formElementModel.setMinContentSize(readInt(jsonElement, "minContentSize"));
            formElementModel.setIntermediateState(readString(jsonElement, "intermediate_state"));
            // Only this flag uses an explicit default: a missing "log_changes" means false.
            formElementModel.setLogChanges(readBooleanOrDefault(jsonElement, "log_changes", false));

            JSONObject confirm = readObject(jsonElement, "confirm");
            if (confirm != null) {
                // A confirm dialog is configured only when a "confirm" object exists; its "on"
                // flag, title and text are passed together.
                formElementModel.setConfirmDialog(readBoolean(confirm, "on"), readString(confirm, "title"), readString(confirm, "text"));
            }

            // A missing maxContentSize means no limit, stored as Integer.MAX_VALUE. A gallery keeps
            // its "maxImages" limit.
            if (formElementModel instanceof GalleryElementModel && jsonElement.has("maxImages")) {
                formElementModel.setMaxContentSize(readInt(jsonElement, "maxImages"));
            } else if (jsonElement.has("maxContentSize")) {
                formElementModel.setMaxContentSize(readInt(jsonElement, "maxContentSize"));
            } else {
                formElementModel.setMaxContentSize(Integer.MAX_VALUE);
            }

            // Each property of "backendHints" becomes one name/value pair. names() returns null
            // for an empty object, which the check below handles.
            if (jsonElement.has("backendHints")) {
                JSONObject hints = jsonElement.getJSONObject("backendHints");
                JSONArray hintNames = hints.names();
                if (hintNames != null) {
                    for (int i = 0; i < hintNames.length(); i++) {
                        String hintName = hintNames.getString(i);
                        formElementModel.addBackendHint(hintName, readString(hints, hintName));
                    }
                }
            }
        }
        return formElementModel;
    }

    /**
     * Shared by documents, groups and elements through HiddenIfInterface. Conditions are added one
     * by one and the operator is set last, so an exception midway keeps the conditions read so far
     * but no operator. Every exception is recorded and swallowed here.
     */
    private void applyHiddenIf(JSONObject jsonElement, HiddenIfInterface formElementModel) {
        try {
            // A JSON-null "hiddenIf" is skipped like a missing one.
            if (jsonElement.has("hiddenIf") && !jsonElement.isNull("hiddenIf")) {
                JSONObject hiddenIfElement = jsonElement.getJSONObject("hiddenIf");
                JSONArray hiddenIf = hiddenIfElement.getJSONArray("conditions");

                for (int i = 0; i < hiddenIf.length(); i++) {
                    JSONObject conditionJson = hiddenIf.getJSONObject(i);

                    if (null != conditionJson) {
                        Condition condition = parseCondition(conditionJson);
                        if (condition != null) {
                            formElementModel.addHiddenCondition(condition);
                        }
                    }
                }
                formElementModel.setHiddenIfOperator(readString(hiddenIfElement, "operator"));
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Chooses one of three toggle kinds by "type". The verify kind requires a "verifications"
     * object; if it is absent, getJSONObject throws, and the document is dropped through parse's
     * catch.
     */
    private void setupCheckboxToggle(JSONObject a_toggleElement, CheckboxElementModel checkboxElementModel, boolean onTrue) throws JSONException {
        String type = readString(a_toggleElement, "type");
        if (type.equals("verify")) {
            JSONObject verificationsObject = a_toggleElement.getJSONObject("verifications");
            applyVerification(verificationsObject, checkboxElementModel);
            // For verify the action is fixed to "verify" with an empty value; the real rules live
            // in the verification conditions applied just before.
            checkboxElementModel.setOnToggleAction("verify", "", onTrue);
        } else if (type.equals("form_state")) {
            // Disabled element names are joined with commas and no trailing separator, e.g.
            // ["a","b","c"] becomes "a,b,c" and a single entry stays as it is.
            JSONArray disabledElementsArray = readArray(readObject(a_toggleElement, "stateLists"), "disabled_elements");
            StringBuilder disabledElementList = new StringBuilder();
            for (int i = 0; i < disabledElementsArray.length(); i++) {
                disabledElementList.append(disabledElementsArray.get(i));
                if (i+1 < disabledElementsArray.length()) {
                    disabledElementList.append(",");
                }
            }
            checkboxElementModel.setOnToggleAction(readString(a_toggleElement, "action"), disabledElementList.toString(), onTrue);
        } else {
            // Any other type passes the JSON "action" and "value" through unchanged.
            checkboxElementModel.setOnToggleAction(readString(a_toggleElement, "action"), readString(a_toggleElement, "value"), onTrue);
        }
    }

    /**
     * Only a form_state toggle with the element_activation action has an effect; all other toggles
     * are ignored for QR scans. The disabled names are stored for the scanned or unscanned state
     * depending on onTrue.
     */
    private void setupQrScanToggle(JSONObject a_toggleElement, QrScanModel qrScanModel, boolean onTrue) {
        String type = readString(a_toggleElement, "type");
        if (type.equals("form_state")) {
            if (Objects.equals(readString(a_toggleElement, "action"), "element_activation")) {
                JSONArray disabledElementsArray = readArray(readObject(a_toggleElement, "stateLists"), "disabled_elements");
                // An empty list leaves the previously stored names untouched rather than clearing
                // them.
                if (disabledElementsArray.length() > 0) {
                    String[] disabledElements = new String[disabledElementsArray.length()];
                    for (int i = 0; i < disabledElementsArray.length(); i++) {
                        disabledElements[i] = disabledElementsArray.optString(i);
                    }
                    if (onTrue) {
                        qrScanModel.setDisablesElementNamesIfActive(disabledElements);
                    } else {
                        qrScanModel.setDisablesElementNamesIfNotActive(disabledElements);
                    }
                }
            }
        }
    }

    // endregion

    // region restore

    public FormDocumentModel restoreFormState(FormDocumentModel result) {
        try {
            JSONObject jsonForm = new JSONObject(json);
            JSONArray pages = jsonForm.getJSONArray("pages");

            // Header values are copied before the pages, so they survive a failure while fields
            // are restored.
            result.setFormNumber(readInt(jsonForm, "formNumber"));
            result.setSumForms(readInt(jsonForm, "sumForms"));
            result.setTitle(readString(jsonForm, "title"));
            result.setCreatedWithDeviceAgent(readString(jsonForm, "deviceAgent"));
            result.setCreatedByUserAt(readString(jsonForm, "createdByUserAt"));
            result.setSelectedLanguageIndicator(readString(jsonForm, "selectedLanguageIndicator"));
            result.setUseSavedSituationsfotos(readBoolean(jsonForm, "useSavedSituationsfotos"));

            // Intermediate-state lists are replaced only when their key exists in the saved state;
            // otherwise the document keeps its current lists.
            if (jsonForm.has("reachedIntermediateStates")) {
                JSONArray reachedIntermediateStatesArray = jsonForm.getJSONArray("reachedIntermediateStates");
                List<String> reachedIntermediateStates = new ArrayList<>();
                for (int arrayIndex = 0; arrayIndex < reachedIntermediateStatesArray.length(); arrayIndex++) {
                    reachedIntermediateStates.add(reachedIntermediateStatesArray.getString(arrayIndex));
                }
                result.setReachedIntermediateStates(reachedIntermediateStates);
            }

            if (jsonForm.has("sendedIntermediateStates")) {
                JSONArray sendedIntermediateStatesArray = jsonForm.getJSONArray("sendedIntermediateStates");
                List<String> sendedIntermediateStates = new ArrayList<>();
                for (int arrayIndex = 0; arrayIndex < sendedIntermediateStatesArray.length(); arrayIndex++) {
                    sendedIntermediateStates.add(sendedIntermediateStatesArray.getString(arrayIndex));
                }
                result.setSendedIntermediateStates(sendedIntermediateStates);
            }
            for (int pageIndex = 0; pageIndex < pages.length(); pageIndex++) {
                // Each saved page is an array of group objects, unlike the page objects with
                // "groups" that parse reads. The index must exist in the rebuilt page and group
                // lists, or get() throws and ends the restore.
                JSONArray jsonPage = pages.getJSONArray(pageIndex);
                FormPageModel formPageModel = result.getPageModels().get(pageIndex);

                for (int groupIndex = 0; groupIndex < jsonPage.length(); groupIndex++) {
                    JSONObject jsonGroup = jsonPage.getJSONObject(groupIndex);
                    FormGroupModel formGroupModel = formPageModel.getGroupModels().get(groupIndex);

                    JSONArray fields = jsonGroup.getJSONArray("fields");
                    for (int fieldIndex = 0; fieldIndex < fields.length(); fieldIndex++) {
                        JSONObject jsonElement = fields.getJSONObject(fieldIndex);
                        String itemType = readString(jsonElement, "item_type");
                        // A saved multiplygroup holds a "content" array with one entry per filled
                        // section. Each entry asks the element for a new section and restores its
                        // fields by identifier, so three entries lead to three getNewSection
                        // calls.
                        if (itemType.equals("multiplygroup")) {
                            MultipliableGroupElementModel multiplyGroupElementModel = (MultipliableGroupElementModel) formGroupModel.getRawFormElement(readString(jsonElement, "identifier"));

                            final JSONArray multiplyFields = readArray(jsonElement, "content");
                            for (int multiplyGroupIndex = 0; multiplyFields != null && multiplyGroupIndex < multiplyFields.length(); multiplyGroupIndex++) {
                                // Neue Section
                                FormGroupModel newFormGroupModel = multiplyGroupElementModel.getNewSection();

                                JSONObject multiplyGroup = multiplyFields.getJSONObject(multiplyGroupIndex);

                                JSONArray multiplyGroupFields = multiplyGroup.getJSONArray("fields");
                                for (int multiplyGroupFieldIndex = 0; multiplyGroupFieldIndex < multiplyGroupFields.length(); multiplyGroupFieldIndex++) {
                                    JSONObject jsonChild = multiplyGroupFields.getJSONObject(multiplyGroupFieldIndex);
                                    FormElementModel child = newFormGroupModel.getFormElement(readString(jsonChild, "identifier"));
                                    restoreElementValue(child, jsonChild);
                                }
                            }
                        } else {
                            FormElementModel formElementModel = formGroupModel.getFormElement(readString(jsonElement, "identifier"));
                            restoreElementValue(formElementModel, jsonElement);
                        }
                    }
                }

            }

            // Runs last, so it is skipped whenever any earlier step throws.
            result.setLastModified(DateUtils.parseIsoMillis(readString(jsonForm, "lastModified")));

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    /**
     * Restores one field from its saved JSON. A null element, such as an identifier the rebuilt
     * document lacks, is ignored. Location, key and timestamp are restored first; typed values
     * follow only when "value" is non-empty, apart from labels.
     */
    private void restoreElementValue(FormElementModel formElementModel, JSONObject jsonElement) throws JSONException {
        if (formElementModel == null) return;
        String value = readString(jsonElement, "value");

        final Double lat = readDouble(jsonElement, "lat");
        final Double lon = readDouble(jsonElement, "lon");
        // The location is set only when both coordinates differ from Double.MAX_VALUE, the value
        // this check compares against.
        if (lat != Double.MAX_VALUE && lon != Double.MAX_VALUE) {
            formElementModel.setLocation(lat, lon);
        }

        formElementModel.setKey(readString(jsonElement, "key"));
        formElementModel.setLastUpdated(readTimestamp(jsonElement, "lastUpdated"));

        // Labels get their saved text back even when "value" is empty, which is why this branch
        // sits before the empty-value return.
        if (formElementModel.getType() == FormElementModel.ITEM_TYPE.label) {
            ((LabelElementModel) formElementModel).setText(readString(jsonElement, "text"), false);
        } else {
            // An empty or null value leaves the element's value as parse set it, so the parsed
            // default stays in place.
            if (value == null || value.equals("")) return;

            switch (formElementModel.getType()) {
                case radiogroup:
                case select: {
                    RadiogroupElementModel radiogroupElementModel = (RadiogroupElementModel) formElementModel;
                    // Radio groups and selects take both the raw value and the matching position
                    // from the same string.
                    radiogroupElementModel.setSelectedValue(value);
                    radiogroupElementModel.setPosition(value, false);
                    break;
                }
                case checkbox: {
                    CheckboxElementModel checkboxElementModel = (CheckboxElementModel) formElementModel;
                    // The checked state is read as a boolean from "value", and missing coordinates
                    // default to NaN instead of the MAX_VALUE sentinel used above.
                    checkboxElementModel.setSelectedFromPersistanceRead(
                            readBoolean(jsonElement, "value"),
                            readDoubleOrDefault(jsonElement, "lat", Double.NaN),
                            readDoubleOrDefault(jsonElement, "lon", Double.NaN)
                    );
                    break;
                }

                case date: {
                    DateElementModel dateElementModel = (DateElementModel) formElementModel;
                    Calendar sel = Calendar.getInstance();
                    // The saved date must match yyyy-MM-dd, and the saved time below must match
                    // HH:mm. A mismatch throws out of this method and ends the whole restore in
                    // restoreFormState's catch.
                    sel.setTime(DateUtils.parseDate("yyyy-MM-dd", value));
                    dateElementModel.setDate(sel, false);
                    break;
                }
                case qrscan: {
                    QrScanModel qrScanModel = (QrScanModel) formElementModel;
                    qrScanModel.setScannedContent(value, false);
                    break;
                }
                case time: {
                    TimeElementModel timeElementModel = (TimeElementModel) formElementModel;
                    Calendar sel = Calendar.getInstance();
                    sel.setTime(DateUtils.parseDate("HH:mm", value));
                    timeElementModel.setTime(sel, false);
                    break;
                }
                case signature:
                    SignatureElementModel signatureElementModel = (SignatureElementModel) formElementModel;
                    signatureElementModel.setLoadedBitMap(
                        value,
                        readDoubleOrDefault(jsonElement, "lat", Double.NaN),
                        readDoubleOrDefault(jsonElement, "lon", Double.NaN)
                    );
                    break;
                case gallery:
                    GalleryElementModel galleryElementModel = (GalleryElementModel) formElementModel;
                    // A gallery's value is itself a JSON array encoded as a string, with one image
                    // reference per entry, each handed to loadBitmap in order.
                    JSONArray savedGalleryImages = new JSONArray(value);

                    for (int i = 0; i < savedGalleryImages.length(); i++) {
                        galleryElementModel.loadBitmap(savedGalleryImages.getString(i));
                    }

                    JSONObject persistedImages = jsonElement.optJSONObject("persistedImages");
                    // The saved hash mapping keeps the order of the keys as returned. When
                    // "persistedImages" is absent the element still receives an empty map.
                    Map<String, String> formImageHashToSsdImageHashMap = new LinkedHashMap<>();

                    if (persistedImages != null) {

                        Iterator<String> keys = persistedImages.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value1 = readString(persistedImages, key);

                            formImageHashToSsdImageHashMap.put(key, value1);
                        }
                    }
                    galleryElementModel.setFormImageHashToSsdImageHash(formImageHashToSsdImageHashMap);
                    galleryElementModel.setSituationPhotoActivator(readBooleanOrDefault(jsonElement, "situation_photo_activator", false));
                    break;

                case pictogram:
                    PictogramElementModel pictogramElementModel = (PictogramElementModel) formElementModel;
                    // Pictograms and pictogram groups load their drawing through an image file
                    // store with the "draw_model_" prefix, using the saved value as the reference.
                    pictogramElementModel.setLoadedBitMap(new ImageFileStore(MainActivity.getInstance(), "draw_model_"), value);
                    break;

                case pictogram_group:
                    PictogramGroupElementModel pictogramGroupElementModel = (PictogramGroupElementModel) formElementModel;
                    pictogramGroupElementModel.setSelectedBackgroundKey(readString(jsonElement, "selectedBackgroundKey"));
                    pictogramGroupElementModel.setLoadedBitMap(new ImageFileStore(MainActivity.getInstance(), "draw_model_"), value);
                    break;

                case number:
                case text:
                    TextElementModel textElementModel = (TextElementModel) formElementModel;
                    textElementModel.setInput(value, false);
                    break;
            }
        }
    }

    // endregion

    // region parse

    public List collectAllItemValues() {
        List values = new ArrayList();

        try {
            JSONObject jsonForm = new JSONObject(json);
            JSONArray pages = jsonForm.getJSONArray("pages");

            for (int pageIndex = 0; pageIndex < pages.length(); pageIndex++) {
                JSONArray jsonPage = pages.getJSONArray(pageIndex);

                for (int groupIndex = 0; groupIndex < jsonPage.length(); groupIndex++) {
                    JSONObject jsonGroup = jsonPage.getJSONObject(groupIndex);

                    JSONArray fields = jsonGroup.getJSONArray("fields");
                    for (int fieldIndex = 0; fieldIndex < fields.length(); fieldIndex++) {
                        JSONObject field = fields.getJSONObject(fieldIndex);
                        addItemValues(field, values);
                    }
                }
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return values;
    }

    /**
     * Signature and pictogram fields add their value once; a gallery adds each reference from its
     * JSON-array value; a multiplygroup recurses into every section's fields. Other types add
     * nothing.
     */
    private void addItemValues(JSONObject jsonItem, List values) throws JSONException {
        String itemType = readString(jsonItem, "item_type");
        switch (itemType) {
            case "pictogram":
            case "pictogram_group":
            case "signature":
                values.add(readString(jsonItem, "value"));
                break;
            case "multiplygroup":
                final JSONArray fields = readArray(jsonItem, "content");
                for (int fieldIndex = 0; null != fields && fieldIndex < fields.length(); fieldIndex++) {
                    final JSONObject groupObject = fields.getJSONObject(fieldIndex);
                    final JSONArray groupFields = groupObject.getJSONArray("fields");

                    for (int i = 0; i < groupFields.length(); i++) {
                        final JSONObject groupField = groupFields.getJSONObject(i);
                        addItemValues(groupField, values);
                    }
                }
                break;
            case "gallery":
                // The gallery value must parse as a JSON array. Otherwise the exception ends the
                // whole collection in the caller's catch, keeping the values added before it.
                JSONArray hashList = new JSONArray(readString(jsonItem, "value"));
                for (int hashIndex = 0; hashIndex < hashList.length(); hashIndex++) {
                    values.add(hashList.getString(hashIndex));
                }
                break;
            default:
                break;
        }
    }

    // endregion

    // region buildResultJson

    public String buildResultJson(
            FormDocumentModel documentModel,
            String taId,
            String pkwId,
            String entityId,
            boolean blChangeOnly,
            boolean blIntermediate,
            String sendSource,
            JSONObject saveAdditionalData
    ) throws JSONException {
        JSONObject jsonDocument = new JSONObject();
        jsonDocument.put("identifier", documentModel.getIdentifier());
        jsonDocument.put("type", documentModel.getType());
        jsonDocument.put("title", documentModel.getTitle());
        jsonDocument.put("divider", documentModel.getDivider());
        jsonDocument.put("formNumber", documentModel.getFormNumber());
        jsonDocument.put("sumForms", documentModel.getSumForms());
        // "timestamp" is the build time, while "lastModified" comes from the document, so the two
        // differ for a document saved earlier.
        jsonDocument.put("timestamp", DateUtils.formatIsoDateTimeMillis(System.currentTimeMillis()));
        jsonDocument.put("deviceAgent", AppSession.getInstance().getUserAgent());
        jsonDocument.put("lastModified", DateUtils.formatIsoDateTimeMillis(documentModel.getLastModified()));
        jsonDocument.put("displayed", documentModel.getDisplayedTitle());
        jsonDocument.put("selectedLanguageIndicator", documentModel.getSelectedLanguageIndicator());
        jsonDocument.put("createdByUserAt", documentModel.getCreatedByUserAt());
        jsonDocument.put("useSavedSituationsfotos", documentModel.isUseSavedSituationsfotos());
        jsonDocument.put("sendSource", sendSource);

        try {
            // Any failure while asking for the pending request count just leaves
            // "currentQueueElements" out.
            jsonDocument.put("currentQueueElements", AppSession.getInstance().getPendingRequestCount());
        } catch (Exception ex) {
        }

        if (null != saveAdditionalData) {
            jsonDocument.put("additionalData", saveAdditionalData);
        }

        // Sent intermediate states are written only for intermediate sends with a non-empty list.
        // Reached states below are written only while the document is not complete.
        if (blIntermediate && documentModel.getSendedIntermediateStates().size() > 0) {
            final JSONArray sendedIntermediateStatesArray = new JSONArray();
            jsonDocument.put("sendedIntermediateStates", sendedIntermediateStatesArray);
            for (String sendedIntermediateState : documentModel.getSendedIntermediateStates()) {
                sendedIntermediateStatesArray.put(sendedIntermediateState);
            }
        }

        if (documentModel.getReachedIntermediateStates().size() > 0 && !documentModel.isComplete()) {
            final JSONArray reachedIntermediateStatesArray = new JSONArray();
            jsonDocument.put("reachedIntermediateStates", reachedIntermediateStatesArray);
            for (String sendedIntermediateState : documentModel.getReachedIntermediateStates()) {
                reachedIntermediateStatesArray.put(sendedIntermediateState);
            }
        }

        // Latitude and longitude are left out when AppSession.appName equals the name compared
        // here.
        if (!"PORTA".equals(AppSession.appName)) {
            jsonDocument.put("lat", documentModel.getLatitude());
            jsonDocument.put("lon", documentModel.getLongitude());
        }

        // Uses taId unless it is null or the trimmed, lower-cased type is "generic", in which case
        // -2 is written; a type of " Generic " gives -2. Missing pkw and entity ids are written as
        // -1.
        jsonDocument.put("ta_id", (taId != null && !documentModel.getType().toLowerCase().trim().equals("generic")) ? taId : -2 );
        jsonDocument.put("pkw_id", ((pkwId != null) ? pkwId : -1));
        jsonDocument.put("entity_id", (entityId != null ? entityId : -1) );
        jsonDocument.put("entity_type", documentModel.getType());

        JSONArray jsonPages = new JSONArray();
        jsonDocument.put("pages", jsonPages);

        for (FormPageModel pageModel : documentModel.getPageModels()) {
            JSONArray jsonGroups = new JSONArray();
            jsonPages.put(jsonGroups);

            for (FormGroupModel groupModel : pageModel.getGroupModels()) {
                JSONObject jsonGroup = new JSONObject();
                jsonGroups.put(jsonGroup);

                jsonGroup.put("title", groupModel.getTitle());
                jsonGroup.put("displayed", groupModel.getDisplayedTitle());
                // Each group records its hidden state so the saved result shows which groups were
                // not visible.
                jsonGroup.put("hidden", groupModel.isHidden());

                JSONArray jsonElems = new JSONArray();
                jsonGroup.put("fields", jsonElems);

                for (FormElementModel elementModel : groupModel.getElementModels()) {
                    // Repeatable groups and the image-bearing types (gallery, pictogram group,
                    // pictogram, signature) build their JSON with the change-only flag. Every
                    // other element uses its plain result JSON.
                    if (elementModel instanceof MultipliableGroupElementModel) {
                        Object o = (((MultipliableGroupElementModel) elementModel).getResultJSON(blChangeOnly));
                        jsonElems.put(o);
                    } else if(elementModel instanceof GalleryElementModel) {
                        jsonElems.put( ((GalleryElementModel) elementModel).getResultJSON(blChangeOnly, blIntermediate) );
                    } else if(elementModel instanceof PictogramGroupElementModel) {
                        jsonElems.put( ((PictogramGroupElementModel) elementModel).getResultJSON(blChangeOnly) );
                    } else if(elementModel instanceof PictogramElementModel) {
                        jsonElems.put( ((PictogramElementModel) elementModel).getResultJSON(blChangeOnly) );
                    } else if(elementModel instanceof SignatureElementModel) {
                        jsonElems.put( ((SignatureElementModel) elementModel).getResultJSON(blChangeOnly) );
                    } else {
                        final Object o = elementModel.getResultJSON();
                        jsonElems.put(o);
                    }
                }
            }
        }

        return jsonDocument.toString();
    }

    // endregion
}

/*
 * Holds one fillable form document: its pages, the vehicle, order, tour or reference object it
 * belongs to, and the state derived from what the user has entered. Keys containing "$" are
 * resolved by getReplacement(key, observer). That method expands embedded "$…#" placeholders,
 * answers special document checks, asks the linked models, or reads a form element and registers
 * the caller as an observer of it. Elements that enable or disable other elements are kept in an
 * ordered chain (docStateChanger); updateDocStateChanger wires their listeners, initForm applies
 * them once, and disablingStateChanged re-runs the chain from the changed element onward. Pages
 * are observed through addFormPage and their changes are forwarded to this document's own
 * observers. The class also derives save and entity identifiers, tracks intermediate states and
 * collects image hashes, bitmaps and files.
 */
package com.bosch.app.cosa.model.forms;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.ArrayMap;
import android.util.Log;

import com.bosch.app.cosa.model.AbstractFahrzeugModel;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.Condition;
import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.FormDictionary;
import com.bosch.app.cosa.model.FormularEnvelope;
import com.bosch.app.cosa.model.FormularReference;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.PKWModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.model.forms.elements.CheckboxElementModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.GalleryElementModel;
import com.bosch.app.cosa.model.forms.elements.MultipliableGroupElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;
import com.bosch.app.cosa.model.forms.elements.SignatureElementModel;
import com.bosch.app.cosa.model.forms.elements.TextElementModel;
import com.bosch.app.cosa.view.forms.elements.CheckboxStateChanger;
import com.bosch.app.cosa.view.forms.elements.DisablingFormElement;
import com.bosch.app.cosa.view.forms.elements.FormElementStateListener;
import com.bosch.app.cosa.view.forms.elements.MultipliableGroupView;
import com.bosch.app.cosa.view.forms.elements.ObservedValueReceiver;
import com.bosch.app.cosa.view.forms.elements.SignatureElementView;

import app.model.ConditionValueSource;
import app.model.ReflectiveObservable;

import app.util.DateUtils;
import app.util.StringUtils;

import arrays.StringArrayUtils;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.session.AppSession;

/**
 * Observes its own pages and re-broadcasts their changes; as a ConditionValueSource it supplies
 * element values to Condition checks through getConditionValue.
 */
public class FormDocumentModel extends ReflectiveObservable implements Observer, VerificationInterface, ConditionValueSource, HiddenIfInterface {

    /**
     * Values of type, compared in getFormSaveIdentifier, getFormEntityId, getEntityId and the
     * private getReplacement; type can also be "tour", which has no constant here.
     */
    public static final String ORDER = "order";
    public static final String CAR = "car";
    public static final String GENERIC = "generic";
    public static final String HALTEPUNKT = "haltepunkt";
    /**
     * State that getIntermediateStates always appends to the candidate states and that
     * isComplete() looks for among the reached states.
     */
    public static final String INTERMEDIATE_STATE_COMPLETE = "COMPLETE";

    public static final String FORM_IDENTIFIER_SCHADENSERFASSUNG = "mosolf_schadenerfassung";

    private String type; // CAR, ORDER, GENERIC, HALTEPUNKT or "tour"
    private String identifier;
    private String title;
    /**
     * Stays empty until translate or setDisplayed fills it; while empty, getDisplayedTitle falls
     * back to title.
     */
    private String displayedTitle = "";
    private String confirmSendMessage;
    private FormularEnvelope formularEnvelope;
    private String selectedLanguageIndicator = "";
    private String referenceId = "";
    private String frachtbriefNummer;
    private String formId;
    /**
     * -1 until setInternalArrayIdx is called; copy() carries it over.
     */
    private int internalArrayIdx = -1;
    private String tempIdentifier = "";
    /**
     * Besides setAbstractOrderModel, this is also set by setPkwModel (from the vehicle's order)
     * and by setTourmodel (from the tour's first order).
     */
    private AbstractOrderModel abstractOrderModel;
    private PKWModel pkwModel;
    private TourModel tourmodel;
    /**
     * May hold a single model, a FormularReference or a List; isHidden and
     * isReferenceObjectContainingFormular branch on its runtime type.
     */
    private Object referenceObject;
    /**
     * Both stay 0 when the session had no location at construction time.
     */
    private double latitude = 0, longitude = 0;
    /**
     * Maps each element to the observers attached to it through getReplacement or
     * handleSpecialFunctions, so removeAllReferenceObservers can detach them later; each list
     * holds a given observer at most once.
     */
    private final Map<FormElementModel, ArrayList<ObservedValueReceiver>> referenceObservers = new ArrayMap<>();

    /**
     * isHidden evaluates "OR" and "AND"; with the default, one matching condition is enough to
     * hide the document.
     */
    private String hiddenIfOperator = "OR";
    private final ArrayList<Condition> hiddenIfConditionList;

    private String verificationOperator;
    private final ArrayList<Condition> verifications = new ArrayList<>();
    private String verificationHint;

    private int divider;

    private boolean showHintIfSendable = false;
    private boolean useSavedSituationsfotos = false;

    private String createdByUserAt;
    private String createdWithDeviceAgent;

    private int formNumber = 0; //Nummer des Formulars 1 / n, bei Haltepunkt-Formularen relevant
    private int sumForms = 0; //Summe der notwendigen Formulare (Anzahl Haltepunkte + Startformular), bei Haltepunkt-Formularen relevant

    /**
     * checkReachedIntermediateStates replaces this whole list; the stored list is the one passed
     * in, not a copy of it.
     */
    private List<String> reachedIntermediateStates = new ArrayList<>();
    private List<String> sendedIntermediateStates = new ArrayList<>();
    /**
     * Null until set or first read; getIntermediateStates creates it lazily and makes sure
     * COMPLETE is in it.
     */
    private List<String> intermediateStates;
    /**
     * Kept in descending order of calculateStateChangerIndex by addDocStateChanger;
     * disablingStateChanged and initForm walk it in this order.
     */
    private List<DisablingFormElement> docStateChanger = new LinkedList<>();

    /**
     * isDocDisabled compares this against lastCalculated to decide whether the cached docDisabled
     * value can be returned.
     */
    private long lastModified;
    /**
     * isInitializingViews keeps initForm from re-entering itself; together with
     * isViewsInitializied it makes disablingStateChanged ignore calls that arrive during the first
     * initForm pass.
     */
    private boolean isInitializingViews = false;
    private boolean isViewsInitializied = false;

    private String primaryLanguage;
    private String secondaryLanguage;
    private String languageSeparator;
    private FormDictionary dictionary;

    /**
     * Starting at 0 makes the docDisabled cache stale on first use, because the constructor sets
     * lastModified to the current time.
     */
    private long lastCalculated = 0;
    private boolean docDisabled = false;

    private final ArrayList<FormPageModel> pageModels = new ArrayList<>();

    private JSONObject jsonObject;

    /**
     * Listeners of elements that can be switched on and off; a concurrent queue, so it can be
     * iterated in disableItems, enableItems and updateDocStateChanger while listeners are added or
     * removed.
     */
    private final ConcurrentLinkedQueue<FormElementStateListener> groupDocActivatorListeners = new ConcurrentLinkedQueue<>();

    private boolean active = true;
    private boolean isSended = false;

    /**
     * Creation moment behind the creationDate, creationTimestamp and creationTime values and the
     * frachtbriefnummer; a copy gets a new moment of its own.
     */
    private final Date created = new Date();

    public FormDocumentModel() {

        // The location is read once, here; later position changes do not update latitude or
        // longitude.
        final Location location = AppSession.getInstance().getLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        hiddenIfConditionList = new ArrayList<>();

        // Sets lastModified to the current time, so the first isDocDisabled call scans the
        // elements instead of returning the default docDisabled.
        updateLastModified();
    }

    /**
     * Builds the save key from the form identifier and the linked entity. GENERIC gives the
     * identifier alone. HALTEPUNKT gives identifier_tourIdentifier, taking the tour from object or
     * else from the form's own tour model. Any other type uses the object's class: for a vehicle
     * it gives identifier_taId_vehicleId_Auftragsart, for example "f", 100, 7 and "A" give
     * "f_100_7_A". An order gives identifier_taIdForOrderForm, and a tour gives
     * identifier_plainTournummer. Every other combination returns null. type must be non-null
     * because equals is called on it.
     */
    public static String getFormSaveIdentifier(FormDocumentModel form, String type, Object object) {

        if (type.equals(GENERIC)) {
            return form.getIdentifier();
        }

        if (type.equals(HALTEPUNKT)) {
            if (object instanceof TourModel) {
                return (form.getIdentifier() + "_" + ((TourModel) object).getIdentifier());

            } else if (form.getTourmodel() != null) {
                return (form.getIdentifier() + "_" + form.getTourmodel().getIdentifier());
            }
        } else {

            if (object instanceof PKWModel) {

                final PKWModel pkw = (PKWModel) object;
                // Uses the order model held by the vehicle, not this form's abstractOrderModel.
                final AbstractOrderModel model = pkw.getOrderModel();

                return (form.getIdentifier() + "_" + model.getTa_id() + "_" + pkw.getId() + "_" + model.getAuftragsart());

            } else if (object instanceof AbstractOrderModel) {

                final AbstractOrderModel model = (AbstractOrderModel) object;
                return (form.getIdentifier() + "_" + model.getTaIdForOrderForm());

            } else if (object instanceof TourModel) {

                final TourModel model = (TourModel) object;
                return (form.getIdentifier() + "_" + model.getPlainTournummer());

            }
        }
        return null;
    }

    /**
     * Returns the id of the entity the form refers to.
     *
     * @param form {@link FormDocumentModel}
     * @param object {@link Object}
     */
    public static String getFormEntityId(FormDocumentModel form, Object object) {

        // Mirrors getFormSaveIdentifier without the form-identifier prefix, so a vehicle yields
        // just its id. Unlike the instance method getEntityId, GENERIC returns the identifier here
        // rather than tempIdentifier.
        if (form.getType().equals(GENERIC)) {
            return form.getIdentifier();
        }

        if (form.getType().equals(HALTEPUNKT)) {
            if (object instanceof TourModel) {
                return ((TourModel) object).getIdentifier();
            } else if (form.getTourmodel() != null) {
                return form.getTourmodel().getIdentifier();
            }
        } else {
            if (object instanceof PKWModel) {
                return ((PKWModel) object).getId();
            } else if (object instanceof AbstractOrderModel) {
                return ((AbstractOrderModel) object).getTaIdForOrderForm();
            } else if (object instanceof TourModel) {
                return ((TourModel) object).getPlainTournummer();
            }
        }
        return null;
    }

    /**
     * Model-based lookup for keys that are not document or element references. It first asks the
     * model that matches the type: the vehicle for CAR, the tour for "tour" and HALTEPUNKT. Only
     * when that gives null or blank does it fall back to a lookup chosen by the key prefix. A
     * missing model, or a prefix that is not listed, ends in "".
     */
    private String getReplacement(final String key) {

        final AbstractOrderModel abstractOrderModel = getAbstractOrderModel();
        final AbstractFahrzeugModel pkwModel = getPkwModel();

        String value = "";

        if (type.equals(CAR)) {

            if (pkwModel != null) {
                // Every "$" is removed before asking the vehicle, so "$color" is looked up as
                // "color".
                value = pkwModel.getValue(key.replace("$", ""));
            }

        } else if (type.equals("tour") || type.equals(HALTEPUNKT)) {

            if (tourmodel != null) {
                value = tourmodel.getReplacement(key);
            }

        }

        // Only a blank first result falls through. For example, a CAR form whose vehicle returns
        // "" for "$order.nr" then asks the order model with the full key.
        if (value != null && !value.trim().equals("")) {

            return value;

        } else if(key.startsWith("$envelope.")) {
            if (formularEnvelope != null) {
                return formularEnvelope.getValue(key);
            }
        } else if (key.startsWith("$order")) {

            if (abstractOrderModel != null) {
                return abstractOrderModel.getValue(key);
            }

        } else if (key.startsWith("$cargo") && pkwModel != null) {
            return pkwModel.getValue(key.replace("$cargo.", ""));

        } else if (key.startsWith("$driver")) {

            DriverModel driverModel = AppSession.getInstance().getDriver();
            // The name is extracted before the driver is checked; the driver model receives only
            // that name, not the full key.
            final String name = StringUtils.extractName(key);

            if (driverModel != null) {
                return driverModel.getValue(name);
            }

        } else if (key.startsWith("$parameters")) {

            // Unlike the driver branch, the parameters model receives the full key, prefix
            // included.
            return AppSession.getInstance().getParameters().getValue(key);

        } else if (key.startsWith("formattedZulassungsdatum")) {

            try {

                String date = "";

                if (abstractOrderModel instanceof OrderModel) {

                    final OrderModel orderModel = (OrderModel) abstractOrderModel;
                    // The date is read only when the order is an OrderModel; for any other order
                    // type an empty string is passed on for conversion.
                    date = orderModel.getFahrzeug().getZulassungsdatum();
                }

                return DateUtils.isoToDotDate(date);

            } catch (ParseException e) {

                // A date that cannot be parsed is logged, and the method falls through to the
                // final "".
                Log.e("COGO", e.toString());

            }
        }
        return "";
    }

    /**
     * Returns the verification conditions.
     *
     * @return {@link ArrayList< Condition >}
     */
    @Override
    public ArrayList< Condition > getVerifications() {
        return verifications;
    }

    public boolean isComplete() {
        // Reads only the result stored by the last checkReachedIntermediateStates call; it does
        // not evaluate the pages again.
        return getReachedIntermediateStates().contains(INTERMEDIATE_STATE_COMPLETE);
    }

    public boolean isComplete(final Map< String, String > conditions) {
        // Every page is asked, with no early exit; the result is true only if none is incomplete,
        // and also when there are no pages.
        boolean complete = true;
        for (final FormPageModel page : getPageModels()) {
            if (!page.isComplete(conditions)) {
                complete = false;
            }
        }
        return complete;
    }

    public String getFormSaveIdentifier(final Object object) {
        return getFormSaveIdentifier(this, getType(), object);
    }
    
    /**
     * Uses the stored reference object as the entity, so it gives null until setReferenceObject
     * has supplied a matching model.
     */
    public String getFormSaveIdentifier() {
        return getFormSaveIdentifier(this, getType(), getReferenceObject());
    }

    public String getReplacement(final FormElementModel formElementModel, final ObservedValueReceiver observer) {

        return getReplacement(formElementModel.getKey(), observer);
    }

    /**
     * Main resolution path, tried in this order: text without "$" is returned unchanged; embedded
     * "$…#" placeholders are expanded; "$document.$special_" keys are handled as special
     * functions; keys with other prefixes go to model lookup. What remains ("$self…" and
     * "$document…") names a form element, and the observer is registered on it so it hears about
     * later changes.
     */
    public String getReplacement(String key, final ObservedValueReceiver observer) {

        if (!key.contains("$")) {
            // Plain text such as "Total" has no placeholder and comes back as it is.
            return key;
        }

        // Finds embedded placeholders ending in "#". For example, "Nr $order.nr# / $driver.name#"
        // yields the matches "$order.nr#" and "$driver.name#".
        final Matcher matcher = Pattern.compile("\\$([^#]+)#").matcher(key);
        final ArrayList< String > combinedReplacments = new ArrayList<>();

        while (matcher.find()) {
            // groupCount() is 1 for this pattern, so the loop collects only group 0, the whole
            // match including "$" and "#"; the check below relies on both characters being
            // present.
            for (int i = 0; i < matcher.groupCount(); i++) {
                combinedReplacments.add(matcher.group(i));
            }
        }

        if (!combinedReplacments.isEmpty()) {
            for (final String combinedReplacment : combinedReplacments) {

                if (combinedReplacment.startsWith("$") && combinedReplacment.endsWith("#")) {
                    // The trailing "#" is dropped, the bare placeholder is resolved recursively,
                    // and every occurrence of it in the key is replaced by the result; surrounding
                    // text is kept.
                    final String cleared = combinedReplacment.substring(0, combinedReplacment.length() - 1);
                    final String replacement = getReplacement(cleared, observer);
                    key = key.replace(cleared + "#", replacement);
                }
            }
            // When embedded placeholders were found, the method returns here, so the
            // special-function and element lookups below only apply to keys that are a single
            // placeholder.
            return key;
        }

        // This is checked before the generic "$document" branch; otherwise such a key would be
        // treated as a lookup of an element named "special_…".
        if (key.startsWith("$document.$special_")) {
            return handleSpecialFunctions(key, observer);
        }

        if (!key.startsWith("$self") && !key.startsWith("$document")) {
            // Keys such as "$order.nr" or "$driver.name" go to the model-based lookup, which
            // registers no observer.
            return getReplacement(key);
        }

        String formKey = null;
        String formValue = "";

        // For example, "$document.$sig_a.latitude" splits into three parts, giving formKey "sig_a"
        // and formValue "latitude". "$self.name" gives formKey "name" and leaves formValue empty.
        final String[] values = key.split("\\.");

        if (values.length > 1) {
            formKey = values[ 1 ];

            if (formKey.startsWith("$") && values.length > 2) {
                formKey = formKey.substring(1);
                formValue = values[ 2 ];

                if (observer != null) {
                    // The observer learns which attribute it watches before it is attached to the
                    // element.
                    observer.setObservedValue(formValue);
                }
            }
        }

        if (formKey == null) {
            // A one-segment key such as "$document" names no element, so it resolves to "".
            return "";
        }

        final FormElementModel formElementModel = getFormElement(formKey);

        if (formElementModel != null) {

            try {

                // If adding the observer throws, recordReferenceObserver is skipped as well, which
                // keeps referenceObservers in step with what the element actually holds.
                formElementModel.addObserver(observer);
                recordReferenceObserver(formElementModel, observer);

            } catch (final NullPointerException ex) {
                // a null observer is not registered
            }


            // Both attribute names return the element's last update time; an element that was
            // never updated gives "".
            if (formValue.equals("lastUpdated") || formValue.equals("updateTimestamp")) {

                Date lastUpdated = formElementModel.getLastUpdated();
                if (lastUpdated == null) {
                    return String.valueOf("");

                } else {
                    return DateUtils.formatDateTime(lastUpdated);
                }

            } else if (formValue.equals("latitude")) {

                Double value = formElementModel.getLatitude();

                // A NaN coordinate becomes "" rather than the text "NaN"; other values use
                // Double's default text form.
                if (value.isNaN()) {
                    return "";

                } else {
                    return value + "";
                }

            } else if (formValue.equals("longitude")) {

                Double value = formElementModel.getLongitude();

                if (value.isNaN()) {
                    return "";

                } else {
                    return value + "";
                }

            } else {

                // A label returns its text whatever attribute was asked for. Any other element
                // returns the current input value for that attribute, and null falls through to
                // the final "".
                if (formElementModel.getType() == FormElementModel.ITEM_TYPE.label) {
                    return formElementModel.getText();
                } else {
                    final String value = formElementModel.getCurrentInputValue(formValue);
                    if (value != null) {
                        return value;
                    }

                }
            }

        } else {

            // When no element has this name, the document's own values answer instead; for
            // example, "$document.creationDate" gives formKey "creationDate", which getValue
            // formats from created.
            return getValue(formKey);

        }
        return "";
    }

    /**
     * Sort key for the state-changer chain: category × 1,000,000 + (1,000,000 − page × 10,000) +
     * (10,000 − position in getAllFormElements). For example, category 1, page 2, position 5 gives
     * 1,000,000 + 980,000 + 9,995 = 1,989,995. Category 1, page 1, position 0 gives 2,000,000, so
     * that changer sorts ahead of it.
     */
    private int calculateStateChangerIndex(final DisablingFormElement stateChanger) {
        final FormElementModel elementModel = stateChanger.getAssociatedElementModel();

        return stateChanger.getDisablingCategory() * 1000000
                + (1000000 - elementModel.getFormGroupModel().getFormPageModel().getPage() * 10000)
                + (10000 - elementModel.getFormDocumentModel().getAllFormElements().indexOf(elementModel));
    }

    /**
     * Applies one changer. It does nothing unless isDisabledIfActive is true. It then disables one
     * listener list and enables the other, depending on isDisabledIfNotActive; removeInput matters
     * only for the list being disabled.
     */
    private void disableElements(final DisablingFormElement stateChanger, final boolean removeInput) {
        if (!stateChanger.isDisabledIfActive()) {
            return;
        }

        if (stateChanger.isDisabledIfNotActive()) {
            // The two branches run in opposite order, so a listener that is in both lists ends in
            // the state set by the second call.
            disableItems(stateChanger.getDisabledElementsIfActive(), removeInput);
            enableItems(stateChanger.getDisabledElementsIfNotActive());
        } else {
            enableItems(stateChanger.getDisabledElementsIfActive());
            disableItems(stateChanger.getDisabledElementsIfNotActive(), removeInput);
        }

        // Only a doc-master checkbox changes document-wide state. Its selection becomes
        // docDisabled, lastCalculated is refreshed so isDocDisabled can return the value without
        // scanning, and every group informs its doc-activity listeners.
        if (stateChanger instanceof CheckboxStateChanger) {
            final CheckboxElementModel elementModel = (CheckboxElementModel) stateChanger.getAssociatedElementModel();
            if (!elementModel.isDoc_master()) {
                return;
            }
            docDisabled = elementModel.isSelected();
            lastCalculated = System.currentTimeMillis();
            for (final FormPageModel pageModel : getPageModels()) {
                for (final FormGroupModel formGroupModel : pageModel.getGroupModels()) {
                    formGroupModel.informDocActivityListener();
                }
            }
        }
    }

    /**
     * Bergen documentation counts as done in any of these cases: a linked order that is not a
     * Bergen order has num_bergen_anzahl missing, empty or "0"; the remarks text is not blank; or
     * at least one situation photo exists. With no order, the first test is skipped.
     */
    private boolean docPflichtBergenErfuellt() {
        if (abstractOrderModel != null && !abstractOrderModel.isBergenOrder()) {
            final FormElementModel elementothers = getFormElement("num_bergen_anzahl");
            if (elementothers == null || elementothers.getValue() == null || elementothers.getValue().toString().equals("") || elementothers.getValue().toString().equals("0")) {
                return true;
            }
        }

        final FormElementModel elementRemarks = getFormElement("txt_bemerkungen");
        if (elementRemarks instanceof TextElementModel) {
            if (elementRemarks.getValue() != null && !elementRemarks.getValue().toString().trim().isEmpty()) {
                return true;
            }
        }

        final FormElementModel elementPics = getFormElement("gr_situationsfotos");
        return elementPics instanceof GalleryElementModel && !((GalleryElementModel) elementPics).getBitmaps().isEmpty();
    }

    /**
     * Documentation counts as done when the signature has a non-empty hash, when the remarks are
     * not blank, or when the gallery holds at least two bitmaps (size greater than 1).
     */
    private boolean docPflichtErfuellt() {
        final FormElementModel elementSignature = getFormElement("sig_unterschrift");
        if (elementSignature instanceof SignatureElementModel) {
            final String hash = ((SignatureElementModel) elementSignature).getHash();
            if (hash != null && !hash.equals("")) {
                return true;
            }
        }

        final FormElementModel elementRemarks = getFormElement("txt_bemerkungen");
        if (elementRemarks instanceof TextElementModel) {
            if (elementRemarks.getValue() != null && !elementRemarks.getValue().toString().trim().isEmpty()) {
                return true;
            }
        }

        final FormElementModel elementPics = getFormElement("gr_situationsfotos");
        return elementPics instanceof GalleryElementModel && ((GalleryElementModel) elementPics).getBitmaps().size() > 1;
    }

    /**
     * A signature adds its hash whenever a result file exists; a pictogram needs both a file and a
     * hash; a gallery adds every key of its hash-to-bitmap map. Other element types add nothing.
     */
    private void getFileHashsFromElement(final FormElementModel elementModel, final List< String > fileHashs) {

        if (elementModel instanceof SignatureElementModel) {

            final SignatureElementModel model = (SignatureElementModel) elementModel;
            if (model.getResultFile() != null) {
                fileHashs.add(model.getHash());
            }

        } else if (elementModel instanceof PictogramElementModel) {

            final PictogramElementModel model = (PictogramElementModel) elementModel;
            if (model.getResultFile() != null && model.getHash() != null) {
                fileHashs.add(model.getHash());
            }

        } else if (elementModel instanceof GalleryElementModel) {
            final GalleryElementModel model = (GalleryElementModel) elementModel;
            fileHashs.addAll(model.getHashBitmaps().keySet());
        }
    }

    /**
     * Signature and pictogram files are keyed "<hash>-<backendHint>". A gallery merges its own map
     * unchanged, and a later entry with an equal key overwrites an earlier one.
     */
    private void getFilesFromElement(final FormElementModel elementModel,
            final Map< String, File > images) {

        if (elementModel instanceof SignatureElementModel) {

            final SignatureElementModel model = (SignatureElementModel) elementModel;
            final String file = model.getResultFile();

            if (file != null) {
                images.put(model.getHash() + "-" + model.getBackendHint(), new File(file));
            }

        } else if (elementModel instanceof PictogramElementModel) {

            final PictogramElementModel model = (PictogramElementModel) elementModel;
            if (model.getResultFile() != null && model.getHash() != null) {
                images.put(model.getHash() + "-" + model.getBackendHint(), new
                        File(model.getResultFile()));
            }

        } else if (elementModel instanceof GalleryElementModel) {

            final GalleryElementModel model = (GalleryElementModel) elementModel;
            final Map< String, File > modelFiles = model.readBitmapFiles();
            images.putAll(modelFiles);
        }
    }

    /**
     * Built lazily as "<Zugnummer>-<strict driver name>-<creation time as yyyy-MM-dd.HH:mm:ss>".
     * Because created never changes, the value is fixed once built. While the session has no
     * parameters or no driver, it stays null and is tried again on the next call.
     */
    private String getFrachtbriefnummer() {
        if (frachtbriefNummer == null || frachtbriefNummer.equals("")) {

            final ParameterModel parameterModel = AppSession.getInstance().getParameters();
            final DriverModel driverModel = AppSession.getInstance().getDriver();

            if (parameterModel != null && driverModel != null) {

                frachtbriefNummer = parameterModel.getZugnummer() + "-" +
                        driverModel.getStrictName() + "-" + DateUtils.formatDateWith(created, "yyyy-" +
                        "MM-dd.HH:mm:ss");
            }
        }

        return frachtbriefNummer;
    }

    private JSONObject getJsonObject() {

        return jsonObject;
    }

    /**
     * Answers the special document checks. The documentation checks return "" when satisfied and
     * "false" otherwise; the Zuschlaege check returns "1" or "false"; an unknown name gives "".
     */
    private String handleSpecialFunctions(final String identifier, final ObservedValueReceiver observer) {

        switch (identifier) {

            case "$document.$special_dokumentationspflicht":
                return docPflichtErfuellt() ? "" : "false";
            case "$document.$special_dokumentationspflicht_bergen":
                return docPflichtBergenErfuellt() ? "" : "false";
            case "$document.$special_leistungen_zuschlaege":

                // Stelle sicher, dass Änderungen bei den Feldern, die die Berechnung von special_leistungen_zuschlaege betreffen, zu einem Neuberechnen von special_leistungen_zuschlaege führen
                if (observer != null) {
                    // The observer is attached to both counters that isZuschlaege reads, so a
                    // change in either one reaches it. With a null observer, nothing is attached,
                    // but the value is still computed.
                    final FormElementModel schwerzug = getFormElement("num_schwer_zug_anzahl");
                    if (schwerzug != null) {
                        schwerzug.addObserver(observer);
                        recordReferenceObserver(schwerzug, observer);
                    }

                    final FormElementModel nrollfaehig = getFormElement("num_nrollfaehig_anzahl");
                    if (nrollfaehig != null) {
                        nrollfaehig.addObserver(observer);
                        recordReferenceObserver(nrollfaehig, observer);
                    }
                }
                return isZuschlaege() ? "1" : "false";
            case "$document.$special_dokumentationspflicht_erschwerte_zugaenglichkeit":

                return specialErschwerteZugaenglichkeit() ? "" : "false";
            default:
                return "";
        }
    }

    /**
     * The list for an element is created on first use; an observer that is already listed is not
     * added again.
     */
    private void recordReferenceObserver(final FormElementModel element, final ObservedValueReceiver observer) {
        ArrayList< ObservedValueReceiver > listObserve = referenceObservers.get(element);
        if (listObserve == null) {
            listObserve = new ArrayList<>();
            referenceObservers.put(element, listObserve);
        }
        if (!listObserve.contains(observer)) {
            listObserve.add(observer);
        }
    }

    /**
     * Applies every changer once, in chain order, with removeInput false so existing inputs are
     * kept. The flag makes a nested call return at once. Afterwards isViewsInitializied is true,
     * so disablingStateChanged stops ignoring calls.
     */
    private synchronized void initForm() {
        if (isInitializingViews) {
            return;
        }

        isInitializingViews = true;
        for (final DisablingFormElement disabledItem : docStateChanger) {
            disableElements(disabledItem, false);
        }
        isInitializingViews = false;
        this.isViewsInitializied = true;
    }

    /**
     * True when num_schwer_zug_anzahl has a trimmed value other than "" or "0"; otherwise the same
     * test decides on num_nrollfaehig_anzahl. For example, "0" and "2" give true, while "" and a
     * missing element give false. Only the exact text "0" counts as zero, so "00" counts as set.
     */
    private boolean isZuschlaege() {
        final FormElementModel schwerzug = getFormElement("num_schwer_zug_anzahl");

        String value;
        if (schwerzug != null && schwerzug.getValue() != null) {
            value = schwerzug.getValue().toString().trim();
            if (!(value.equals("")) && !(value.equals("0"))) {
                return true;
            }
        }

        final FormElementModel nrollfaehig = getFormElement("num_nrollfaehig_anzahl");
        if (nrollfaehig != null && nrollfaehig.getValue() != null) {
            value = nrollfaehig.getValue().toString().trim();
            return !(value.equals("")) && !(value.equals("0"));
        }

        return false;
    }

    /**
     * True when num_schwer_zug_anzahl exists with the value "" or "0", when the remarks are not
     * blank, or when at least one situation photo exists. A missing counter element or a null
     * value does not count as zero; the remaining tests decide.
     */
    private boolean specialErschwerteZugaenglichkeit() {
        final FormElementModel schwerzug = getFormElement("num_schwer_zug_anzahl");

        if (schwerzug != null && schwerzug.getValue() != null) {
            final String value = schwerzug.getValue().toString().trim();
            if (value.equals("") || value.equals("0")) {
                return true;
            }
        }

        final FormElementModel elementRemarks = getFormElement("txt_bemerkungen");

        if (elementRemarks instanceof TextElementModel) {
            if (elementRemarks.getValue() != null && !elementRemarks.getValue().toString().trim().isEmpty()) {
                return true;
            }
        }

        final FormElementModel elementPics = getFormElement("gr_situationsfotos");
        return elementPics instanceof GalleryElementModel && !((GalleryElementModel) elementPics).getBitmaps().isEmpty();
    }

    public void addDocActiveListener(final FormElementStateListener listener) {
        // Duplicates are ignored. Listeners registered here are the candidates wired in
        // updateDocStateChanger and searched in disableItems and enableItems.
        if (!groupDocActivatorListeners.contains(listener)) {
            groupDocActivatorListeners.add(listener);
        }
    }

    /**
     * Inserts while keeping the chain in descending index order. For example, with existing
     * indexes [3, 1], a new 2 gives [3, 2, 1], and a new 0 is appended after the last element,
     * giving [3, 1, 0]. A changer whose index equals an existing one goes before it.
     */
    public void addDocStateChanger(final DisablingFormElement stateChanger) {
        if (docStateChanger.size() < 1) {
            docStateChanger.add(stateChanger);
            return;
        }

        final int changerIndex = calculateStateChangerIndex(stateChanger);

        List< DisablingFormElement > newList = new LinkedList<>();
        for (final DisablingFormElement elementModel : docStateChanger) {
            final int modelIndex = calculateStateChangerIndex(elementModel);

            if (modelIndex > changerIndex) {
                newList.add(elementModel);
                // Appends the new changer only once every existing index has proved larger, that
                // is, after the last element.
                if (docStateChanger.indexOf(elementModel) == docStateChanger.size() - 1) {
                    newList.add(stateChanger);
                }
            } else {
                newList.add(stateChanger);
                // The new changer and everything from the current position onward are copied in
                // one step; the break stops the loop, so those elements are not visited again.
                newList.addAll(docStateChanger.subList(docStateChanger.indexOf(elementModel), docStateChanger.size()));
                break;
            }

        }
        docStateChanger = newList;
    }

    public void addFormPage(final FormPageModel model) {
        // The page number is 1-based and equals the list size after adding. Observing the page
        // lets update forward its changes.
        pageModels.add(model);
        model.setPage(pageModels.size());
        model.addObserver(this);
    }

    @Override
    public void addHiddenCondition(final Condition condition) {
        hiddenIfConditionList.add(condition);
    }


    @Override
    public void addVerificationCondition(final Condition condition) {
        verifications.add(condition);
    }


    /**
     * For a doc-master checkbox, every page must be complete with respect to the checkbox's group.
     * For "element_activation", the comma-separated names from the toggle value are checked
     * without trimming; unknown names are skipped and any incomplete element gives false. Any
     * other toggle action gives true.
     */
    public boolean allRequiredFieldsFilled(final CheckboxElementModel checkBoxElement) {
        if (checkBoxElement.isDoc_master()) { // Prüfe Vollständigkeit aller Seiten
            for (final FormPageModel pageModel : getPageModels()) {
                if (!pageModel.isComplete(checkBoxElement.getFormGroupModel())) {
                    return false;
                }
            }
        } else if (checkBoxElement.getToggleAction(true).equals("element_activation")) { // Prüfe die Vollständigkeit aktivierter Felder
            final String activatedValues = checkBoxElement.getToggleValue(true);
            if (!activatedValues.isEmpty()) {
                final String[] activatedValuesArray = activatedValues.split(",");
                for (final String activatedName : activatedValuesArray) {
                    if (getFormElement(activatedName) != null && !getFormElement(activatedName).isComplete()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public void attachElements(final FormElementModel elementModel, final String name) {
        // The named element gets elementModel as a reference observer; an unknown name is ignored.
        final FormElementModel refModel = getFormElement(name);

        if (refModel != null) {
            refModel.addReferenceObserver(elementModel);
        }
    }

    public void attachFormElementObservers() {

        // Returns at once. The conditions are attached on a new thread, and the document's
        // observers are notified on that thread after all elements are done.
        new Thread(() -> {
            final List< FormElementModel > allElements = getAllFormElements();
            for (final FormElementModel element : allElements) {
                element.attachConditions();
            }

            setChanged();
            notifyObservers();

        }).start();

    }

    /**
     * Keeps the states that every page reports as reached. If any page reports none, a new empty
     * list is stored and returned at once, and later pages are not asked. For example, [A, B,
     * COMPLETE] with page results [A, COMPLETE] and [COMPLETE] gives [COMPLETE]. The given list is
     * filtered in place and stored, so callers pass a copy, as isReadyToSend does.
     */
    public List< String > checkReachedIntermediateStates(final List< String > states) {
        for (final FormPageModel pageModel : getPageModels()) {
            final List< String > result = pageModel.getReachedIntermediateStates(states);
            if (result.isEmpty()) {
                final ArrayList< String > finalResult = new ArrayList<>();
                setReachedIntermediateStates(finalResult);
                return finalResult;
            } else {
                final Iterator< String > iterator = states.iterator();
                while (iterator.hasNext()) {
                    if (!result.contains(iterator.next())) {
                        iterator.remove();
                    }
                }
            }
        }
        setReachedIntermediateStates(states);
        return states;
    }

    @Override
    public List< String > checkVerifications() {
        // Evaluating the operator and the conditions is left to Condition, with this document as
        // the value source.
        return Condition.getValidConditionStrings(this, verifications, verificationOperator);
    }

    public void clearDocStateChanger() {
        // Resetting the flag makes the next initForm pass count as the first one again, so
        // disablingStateChanged ignores calls during it.
        docStateChanger = new LinkedList<>();
        isViewsInitializied = false;
    }

    /**
     * Builds a new document with its own creation time, location and formId. It copies the
     * configuration and pages, shares the Condition objects, dictionary, tour and JSON object, and
     * does not carry over the vehicle, reference object or envelope.
     */
    public FormDocumentModel copy() {
        final FormDocumentModel model = new FormDocumentModel();
        model.setIdentifier(identifier);
        model.setType(type);
        model.setTitle(title);
        model.setConfirmSendMessage(confirmSendMessage);
        model.setDivider(divider);
        model.setInternalArrayIdx(internalArrayIdx);
        model.setSumForms(getSumForms());
        model.setFormNumber(getFormNumber());
        model.setCreatedByUserAt(getCreatedByUserAt());
        model.setCreatedWithDeviceAgent(getCreatedWithDeviceAgent());

        for (int i = 0; i < pageModels.size(); i++) {
            // Each page is copied with the new document as its owner; addFormPage numbers it again
            // and observes it.
            model.addFormPage(pageModels.get(i).copy(model));
        }

        model.setJsonObject(getJsonObject());
        // Starts the background attachment described at attachFormElementObservers; copy does not
        // wait for it to finish.
        model.attachFormElementObservers();
        model.setHiddenIfOperator(getHiddenIfOperator());

        // The Condition objects are shared with the original, not duplicated.
        for (final Condition condition : hiddenIfConditionList) {
            model.addHiddenCondition(condition);
        }

        model.setVerificationGlobalHint(getVerificationHint());
        model.setVerificationOperator(getVerificationOperator());

        for (final Condition condition : verifications) {
            model.addVerificationCondition(condition);
        }

        model.setTourmodel(tourmodel);
        model.setIntermediateStates(getIntermediateStates());
        // The reached-states list is the same instance in both documents until one of them is
        // given a new list; intermediate states, by contrast, arrive as a fresh list from
        // getIntermediateStates.
        model.setReachedIntermediateStates(getReachedIntermediateStates());
        model.setPrimaryLanguage(getPrimaryLanguage());
        model.setSecondaryLanguage(getSecondaryLanguage());
        model.setLanguageSeparator(getLanguageSeparator());
        model.setDictionary(getDictionary());
        model.setSelectedLanguageIndicator(getSelectedLanguageIndicator());
        model.setShowHintIfSendable(isShowHintIfSendable());
        model.setUseSavedSituationsfotos(isUseSavedSituationsfotos());

        return model;
    }

    /**
     * Disables each listener that has an element model. For a multipliable group, each element of
     * its created sections is also disabled, through the first doc-activator listener with the
     * same identifier. When removeInput is true, signatures are cleared before disabling.
     */
    public synchronized void disableItems(final List< FormElementStateListener > stateListeners, final boolean removeInput) {

        for (final FormElementStateListener stateListener : stateListeners) {
            if (stateListener.getAssociatedElementModel() == null) {
                continue;
            }
            if (stateListener instanceof MultipliableGroupView) {
                final MultipliableGroupElementModel multipliableGroupElementModel = (MultipliableGroupElementModel) stateListener.getAssociatedElementModel();
                final List< FormGroupModel > groupModels = multipliableGroupElementModel.getCreatedSections();
                for (final FormGroupModel groupModel : groupModels) {
                    final List< FormElementModel > elementModels = groupModel.getElementModels();
                    for (final FormElementModel elementModel : elementModels) {
                        for (final FormElementStateListener listener : groupDocActivatorListeners) {
                            if (listener.getAssociatedElementModel() != null && listener.getAssociatedElementModel().getIdentifier().equals(elementModel.getIdentifier())) {
                                // Unterschrift löschen
                                //noinspection ConstantConditions
                                if (removeInput && listener instanceof SignatureElementView) {
                                    ((SignatureElementModel) listener.getAssociatedElementModel()).setResult(null, false);
                                }

                                listener.disable();
                                break;
                            }
                        }
                    }
                }
            }
            //noinspection ConstantConditions
            if (removeInput && stateListener instanceof SignatureElementView) {
                ((SignatureElementModel) stateListener.getAssociatedElementModel()).setResult(null, false);
            }
            // The listener itself is disabled after its sections, whether or not it is a
            // multipliable group.
            stateListener.disable();
        }
    }

    public void disablingStateChanged(final DisablingFormElement stateChanger, final boolean removeInput) {
        // Calls that arrive during the first initForm pass are ignored; initForm applies the whole
        // chain itself.
        if (isInitializingViews && !isViewsInitializied) {
            return;
        }

        if (!stateChanger.isDisabledIfActive()) {
            return;
        }

        // A changer that is not in the chain is ignored. Otherwise it and every changer after it
        // are applied again in chain order.
        if (!docStateChanger.isEmpty() && docStateChanger.contains(stateChanger)) {
            // Kümmere 'nur' um die Zustände die der aktuelle Change bestimmt, der Rest wrid ignoriert 
            final List< DisablingFormElement > relevantSubstatechanger = docStateChanger.subList(docStateChanger.indexOf(stateChanger), docStateChanger.size());

            // Kettenverarbeitung der Zustandsänderungen.
            for (final DisablingFormElement substatechanger : relevantSubstatechanger) {
                disableElements(substatechanger, removeInput);
            }
        }
    }

    /**
     * Mirror of disableItems: the same traversal of created sections, but nothing is cleared and
     * nothing is restored.
     */
    public synchronized void enableItems(final List< FormElementStateListener > stateListeners) {
        for (final FormElementStateListener stateListener : stateListeners) {
            if (stateListener.getAssociatedElementModel() == null) {
                continue;
            }
            if (stateListener instanceof MultipliableGroupView) {
                final MultipliableGroupElementModel multipliableGroupElementModel = (MultipliableGroupElementModel) stateListener.getAssociatedElementModel();
                final List< FormGroupModel > groupModels = multipliableGroupElementModel.getCreatedSections();
                for (final FormGroupModel groupModel : groupModels) {
                    final List< FormElementModel > elementModels = groupModel.getElementModels();
                    for (final FormElementModel elementModel : elementModels) {
                        for (final FormElementStateListener listener : groupDocActivatorListeners) {
                            //noinspection ConstantConditions
                            if (listener.getAssociatedElementModel() != null && listener.getAssociatedElementModel().getIdentifier().equals(elementModel.getIdentifier())) {
                                listener.enable();
                                break;
                            }
                        }
                    }
                }
            }

            stateListener.enable();
        }
    }

    public AbstractOrderModel getAbstractOrderModel() {
        return abstractOrderModel;
    }

    /**
     * Flattens the elements in page order; an element's position in this list feeds
     * calculateStateChangerIndex.
     */
    public List< FormElementModel > getAllFormElements() {
        final List< FormElementModel > formElements = new ArrayList<>();

        for (FormPageModel formPageModel : getPageModels()) {
            formElements.addAll(formPageModel.getAllPageElements());
        }
        return formElements;
    }

    /**
     * @param name
     * @return returns value as string of form-element with name 'name'
     */
    @Override
    public String getConditionValue(final String name) {
        // Resolves through getElementValue, so no observer is registered and null comes back as
        // "".
        String elementValue = getElementValue(name);
        return elementValue;
    }

    public String getConfirmSendMessage() {
        return confirmSendMessage;
    }

    public String getCreatedByUserAt() {
        return createdByUserAt;
    }

    public String getCreatedWithDeviceAgent() {
        // null is returned as "" so callers can use the value without a null check.
        if (createdWithDeviceAgent == null) {
            return "";
        }
        return createdWithDeviceAgent;
    }

    public FormDictionary getDictionary() {
        return dictionary;
    }

    public String getDisplayedTitle() {

        if (displayedTitle.equals("")) {
            return getTitle();
        }
        return displayedTitle;
    }

    public int getDivider() {
        return divider;
    }

    public String getElementValue(final String key) {
        // Passes a null observer, so looking up a value never attaches anything.
        final String result = getReplacement(key, null);

        if (result == null) {
            return "";
        }
        return result;
    }

    /**
     * Entity id by type: tour identifier for HALTEPUNKT, vehicle id for CAR, tempIdentifier for
     * GENERIC, and ta_id for ORDER. It returns null when the needed model is missing or the type
     * is anything else.
     */
    public String getEntityId() {

        if (getType().equals(HALTEPUNKT) && getTourmodel() != null) {
            return getTourmodel().getIdentifier();

        } else if (getType().equals(CAR) && getPkwModel() != null) {
            return getPkwModel().getId();

        } else if (getType().equals(GENERIC)) {
            return getTempIdentifier();

        } else if (getType().equals(ORDER) && getAbstractOrderModel() != null) {
            return getAbstractOrderModel().getTa_id();
        }

        return null;
    }

    /**
     * A one-part key has its "$" removed ("$txt_x" becomes "txt_x"); with several parts the second
     * one is used ("$document.$txt_x.value" also becomes "txt_x"). The first page that has the
     * name wins. A null key searches for "".
     */
    public FormElementModel getFormElement(final String key) {
        String formElementKey = "";

        if (key != null) {

            final String[] elements = key.split("\\.");

            // Only a key made up entirely of dots splits into zero parts, and then null is passed
            // to the pages.
            if (elements.length == 0) {
                formElementKey = null;

            } else if (elements.length == 1) {
                formElementKey = elements[ 0 ].replace("$", "").trim();

            } else {
                formElementKey = elements[ 1 ].replace("$", "").trim();
            }
        }

        for (final FormPageModel pageModel : getPageModels()) {
            final FormElementModel formElement = pageModel.getFormElement(formElementKey);

            if (formElement != null) {
                return formElement;
            }
        }
        return null;
    }

    public FormElementModel getFormElementFromImageHash(final String hash) {
        for (final FormPageModel pageModel : getPageModels()) {
            final FormElementModel formElement = pageModel.getFormElementFromImageHash(hash);

            if (formElement != null) {
                return formElement;
            }
        }
        return null;
    }

    public String getFormId() {
        // Generated lazily as "<current millis>_<random whole number below 100000>" and fixed from
        // then on; copy() does not carry it over.
        if (formId == null) {
            formId = System.currentTimeMillis() + "_" + (int) (Math.random() * 100000);
        }

        return formId;
    }

    /**
     * Gets the form number
     *
     * @return Nummer des Formulars bei mehreren Formularen üblicherweise bedeutsam f. Haltepunktformulare.
     */
    public int getFormNumber() {
        return formNumber;
    }

    public FormularEnvelope getFormularEnvelope() {
        return formularEnvelope;
    }

    public String getHiddenIfOperator() {
        return hiddenIfOperator;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Walks pages, then groups, then elements. A multipliable group contributes the elements of
     * its created sections instead of itself.
     */
    public List< String > getImageHashs() {
        final List< String > fileHashs = new ArrayList<>();

        final List< FormPageModel > pageModels = getPageModels();
        for (final FormPageModel pageModel : pageModels) {
            final List< FormGroupModel > groupModels = pageModel.getGroupModels();
            for (final FormGroupModel groupModel : groupModels) {
                final List< FormElementModel > elementModels = groupModel.getElementModels();
                for (final FormElementModel elementModel : elementModels) {
                    if (elementModel instanceof MultipliableGroupElementModel) {

                        final MultipliableGroupElementModel model = (MultipliableGroupElementModel) elementModel;
                        final List< FormGroupModel > groupModels1 = model.getCreatedSections();
                        for (final FormGroupModel groupModel1 : groupModels1) {

                            final List< FormElementModel > elementModels1 = groupModel1.getElementModels();
                            for (final FormElementModel elementModel1 : elementModels1) {

                                getFileHashsFromElement(elementModel1, fileHashs);
                            }
                        }
                    } else {
                        getFileHashsFromElement(elementModel, fileHashs);
                    }
                }
            }
        }
        return fileHashs;
    }

    /**
     * Visits only the elements listed directly in the groups; unlike getImageHashs and
     * getImagesFiles, it does not descend into sections created by multipliable groups. Signatures
     * and pictograms are keyed by hash, and galleries merge their own maps.
     */
    public Map< String, Bitmap > getImages() {
        final Map< String, Bitmap > images = new ArrayMap<>(10);

        final List< FormPageModel > pageModels = getPageModels();
        for (final FormPageModel pageModel : pageModels) {
            final List< FormGroupModel > groupModels = pageModel.getGroupModels();
            for (final FormGroupModel groupModel : groupModels) {
                final List< FormElementModel > elementModels = groupModel.getElementModels();
                for (final FormElementModel elementModel : elementModels) {

                    if (elementModel instanceof SignatureElementModel) {

                        final SignatureElementModel model = (SignatureElementModel) elementModel;
                        images.put(model.getHash(), model.getResult());

                    } else if (elementModel instanceof PictogramElementModel) {

                        final PictogramElementModel model = (PictogramElementModel) elementModel;
                        images.put(model.getHash(), model.getResult());
                    }

                    if (elementModel instanceof GalleryElementModel) {

                        final GalleryElementModel model = (GalleryElementModel) elementModel;
                        final Map< String, Bitmap > modelImages = model.readBitmaps();
                        images.putAll(modelImages);
                    }

                }
            }
        }

        return images;
    }

    /**
     * Uses the same traversal as getImageHashs, with file keys built by getFilesFromElement.
     */
    public Map< String, File > getImagesFiles() {
        final Map< String, File > images = new ArrayMap<>(10);

        for (final FormPageModel pageModel : getPageModels()) {
            for (final FormGroupModel groupModel : pageModel.getGroupModels()) {
                for (final FormElementModel elementModel : groupModel.getElementModels()) {
                    if (elementModel instanceof MultipliableGroupElementModel) {

                        final MultipliableGroupElementModel model = (MultipliableGroupElementModel) elementModel;
                        final List< FormGroupModel > groupModels1 = model.getCreatedSections();

                        for (final FormGroupModel groupModel1 : groupModels1) {
                            final List< FormElementModel > elementModels1 = groupModel1.getElementModels();
                            for (final FormElementModel elementModel1 : elementModels1) {
                                getFilesFromElement(elementModel1, images);
                            }
                        }
                    } else {
                        getFilesFromElement(elementModel, images);
                    }
                }

            }
        }
        return images;
    }

    public List< String > getIntermediateStates() {
        // COMPLETE is added to the stored list only once; callers always receive a new copy that
        // they may change freely.
        if (intermediateStates == null) {
            intermediateStates = new ArrayList<>();
        }

        if (!intermediateStates.contains(INTERMEDIATE_STATE_COMPLETE)) {
            intermediateStates.add(INTERMEDIATE_STATE_COMPLETE);
        }

        return new ArrayList<>(intermediateStates);
    }

    public int getInternalArrayIdx() {
        return internalArrayIdx;
    }

    public String getLanguageSeparator() {
        return languageSeparator;
    }

    public long getLastModified() {
        return lastModified;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Resolves an array-style key to a vehicle. With "[]", row picks the loading:
     * "$tour.beladungen[].pkws[2]" with row 1 gives the second loading's third vehicle. With an
     * explicit index, "$tour.beladungen[0].pkws[1].x" gives i = 0 and then "pkws[1].x", so j = 1.
     * An index out of range, a non-numeric index or a missing tour gives null.
     */
    public Object getObjectFromKey(final String arrayIdentifier, final int row) {
        final String identifier = arrayIdentifier.replace("$", "");
        if (identifier.startsWith("tour.beladungen[].pkws") && tourmodel != null) {
            final String temp = identifier.replace("tour.beladungen[].pkws[", "");
            final List< TourOrderModel > orderModels = tourmodel.getBeladungen();
            if (orderModels.size() <= row) {
                return null;
            }
            final String index = temp.substring(0, temp.indexOf("]"));
            try {
                final int i = Integer.parseInt(index);
                if (i < orderModels.get(row).getPkwModels().size()) {
                    return orderModels.get(row).getPkwModels().get(i);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (identifier.startsWith("tour.beladungen") && tourmodel != null) {
            final List< TourOrderModel > orderModels = tourmodel.getBeladungen();
            final String temp = identifier.replace("tour.beladungen[", "");
            final String index = temp.substring(0, temp.indexOf("]"));
            try {
                final int i = Integer.parseInt(index);
                if (i >= orderModels.size() || orderModels.get(i) == null) {
                    return null;
                }
                // Cutting "<index>]." leaves the part after the loading index, such as
                // "pkws[1].x".
                final String finalString = temp.replace(index + "].", "");
                if (finalString.startsWith("pkws")) {
                    final String pkwIndex = finalString.replace("pkws[", "");
                    final int j = Integer.parseInt(pkwIndex.substring(0, pkwIndex.indexOf("]")));
                    if (j < orderModels.get(i).getPkwModels().size()) {
                        return orderModels.get(i).getPkwModels().get(j);
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public ArrayList< FormPageModel > getPageModels() {
        return pageModels;
    }

    public PKWModel getPkwModel() {
        return pkwModel;
    }

    public String getPrimaryLanguage() {
        return primaryLanguage;
    }

    public List< String > getReachedIntermediateStates() {
        return reachedIntermediateStates;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public Object getReferenceObject() {
        return referenceObject;
    }

    /**
     * Counts the entries behind every "[]" in the key, which must not start with "[]". For
     * "$tour.beladungen[].pkws[]", the count of "$tour.beladungen[]" is read through ".count".
     * When that is 2, the method recurses on "…[0].pkws[]" and "…[1].pkws[]"; counts of 3 and 1
     * sum to 4. A null or non-numeric count gives 0.
     */
    public int getReplacementCount(final String key) {
        final int pos = key.indexOf("[]");
        int count = 0;

        if (pos > 0) {
            final String countKey = key.substring(0, pos + 2);
            final String value = getReplacement(countKey + ".count", null);

            if (value != null) {
                try {
                    count = Integer.parseInt(value);
                } catch (final NumberFormatException ignored) {
                }
            }

            // if there is another number brackets, repeat
            if (key.indexOf("[]", pos + 1) > 0) {
                int result = 0;

                for (int i = 0; i < count; i++) {
                    final String newKey = key.replaceFirst("\\[]", "[" + i + "]");
                    result += getReplacementCount(newKey);
                }

                count = result;
            }
        }

        return count;

    }

    /**
     * Lists every index combination as comma-separated text. For the same two-level key with
     * counts 2, then 3 and 1, it gives ["0,0", "0,1", "0,2", "1,0"]; a single "[]" with count 3
     * gives ["0", "1", "2"]. A non-numeric count is logged and yields an empty list, and
     * duplicates are skipped.
     */
    public List< String > getReplacmentNumberCombination(final String key) {
        final List< String > slots = new ArrayList<>();
        final int pos = key.indexOf("[]");

        if (pos > 0) {
            final String countKey = key.substring(0, pos + 2);
            final String value = getReplacement(countKey + ".count", null);

            int count = 0;

            try {
                count = Integer.parseInt(value);
            } catch (final NumberFormatException e) {
                Log.e("NumberFormatException", "Replacement-Counter not an int");
            }

            // if there is another number brackets, repeat
            for (int i = 0; i < count; i++) {
                if (key.indexOf("[]", pos + 1) > 0) {
                    final List< String > newSlots = getReplacmentNumberCombination(key.replaceFirst("\\[]", "[" + i + "]"));

                    for (final String subSlot : newSlots) {
                        if (!slots.contains(i + "," + subSlot)) {
                            slots.add(i + "," + subSlot);
                        }
                    }
                } else {
                    if (!slots.contains(String.valueOf(i))) {
                        slots.add(String.valueOf(i));
                    }
                }
            }
        }

        return slots;

    }

    public String getSecondaryLanguage() {
        return secondaryLanguage;
    }

    public String getSelectedLanguageIndicator() {
        return selectedLanguageIndicator;
    }

    public List< String > getSendedIntermediateStates() {
        return sendedIntermediateStates;
    }

    /**
     * Takes the city of the first pickup order and of the first non-pickup order, stopping once
     * both are found. A missing side stays empty, as in "A -> ". A tour model must be set.
     */
    public String getSubTourDescription() {

        String startCity = "", endCity = "";

        for (final TourOrderModel tourOrderModel : getTourmodel().getOrders()) {

            if (tourOrderModel.isPickup() && startCity.equals("")) {
                startCity = tourOrderModel.getAddress().getStadt();

            } else if (!tourOrderModel.isPickup() && endCity.equals("")) {
                endCity = tourOrderModel.getAddress().getStadt();
            }

            if (!startCity.equals("") && !endCity.equals("")) {
                break;
            }
        }

        return startCity + " -> " + endCity;
    }

    public int getSumForms() {
        return sumForms;
    }

    public String getTempIdentifier() {
        return tempIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public TourModel getTourmodel() {
        return tourmodel;
    }

    public String getType() {

        // null is returned as "" so callers can compare with equals directly.
        if (type == null) {
            return "";
        }
        return type;
    }

    /**
     * Returns valid Verifications.
     *
     * @return {@link List<Condition >}
     */
    @Override
    public List< Condition > getValidVerifications() {
        // Returns the verification Condition objects that hold for this document under
        // verificationOperator.
        return Condition.getValidConditions(this, verifications, verificationOperator);
    }

    @Override
    public String getValue(final String key) {
        // Names that are recognised here come from the document itself; any other key is handed to
        // ReflectiveObservable.getValue.
        final String identifier = StringUtils.extractName(key);

        switch (identifier) {
            case "longitude":
                return longitude + "";
            case "latitude":
                return latitude + "";
            case "creationDate":
                return DateUtils.formatDateWith(created, "dd.MM.yyyy");
            case "creationTimestamp":
                return DateUtils.formatDateWith(created, "dd.MM.yyyy, HH:mm:ss");
            case "creationTime":
                return DateUtils.formatDateWith(created, "HH:mm:ss");
            case "frachtbriefnummer":
                return getFrachtbriefnummer();
            default:
                return super.getValue(key);
        }

    }

    @Override
    public String getVerificationHint() {
        return verificationHint;
    }

    @Override
    public String getVerificationOperator() {
        return verificationOperator;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDocDisabled() {
        // The cached value is used while it was calculated after the last modification; otherwise
        // the doc-master checkbox state is read again.
        if (lastCalculated > lastModified) {
            return docDisabled;
        }

        // refresh docdisabled
        for (final FormPageModel pageModel : getPageModels()) {
            for (final FormGroupModel groupModel : pageModel.getGroupModels()) {
                for (final FormElementModel elementModel : groupModel.getElementModels()) {
                    if (elementModel.isDoc_master() && elementModel instanceof CheckboxElementModel) {
                        final CheckboxElementModel checkboxElementModel = (CheckboxElementModel) elementModel;
                        docDisabled = checkboxElementModel.isSelected();
                        lastCalculated = System.currentTimeMillis();
                        // The break leaves only the element loop of the current group; the scan
                        // continues with the next group.
                        break;
                    }
                }
            }
        }

        return docDisabled;
    }

    /**
     * Evaluates the hidden-if conditions with hiddenIfOperator. With no conditions, the result is
     * false. For AND, the result starts true and becomes false for good once any condition fails;
     * for OR, it starts false and becomes true for good once any condition holds. Any other
     * operator starts at true and is never changed.
     */
    public boolean isHidden() {
        boolean defaultChecker = false;

        if (!hiddenIfOperator.equals("OR")) {
            defaultChecker = true;
        }

        if (hiddenIfConditionList.size() <= 0) {
            return false;
        }

        // value is reset per condition, so when the needed model is null an empty string is
        // tested. An unknown prefix tests the literal "undefined".
        String value = "";

        for (final Condition condition : hiddenIfConditionList) {
            value = "";

            // The first path segment picks the source. "$tour.x" asks the tour for the second
            // segment only; the order, cargo and pkw variants receive the whole identifier. Any
            // other prefix tests the literal "undefined".
            final String[] conditionIdentifier = condition.getIdentifier().split("\\.");

            switch (conditionIdentifier[ 0 ]) {
                case "$tour":

                    if (tourmodel != null) {
                        value = tourmodel.getValue(conditionIdentifier[ 1 ]);

                    } else if (referenceObject instanceof ArrayList && !((ArrayList) referenceObject).isEmpty() && ((ArrayList) referenceObject).get(0) instanceof TourModel) {
                        value = ((TourModel) ((ArrayList) referenceObject).get(0)).getValue(conditionIdentifier[ 1 ]);
                    }
                    break;
                case "$order":
                    if (abstractOrderModel != null) {
                        value = abstractOrderModel.getValue(condition.getIdentifier());
                    }
                    break;
                case "cargo":
                case "pkw":
                case "$cargo":
                case "$pkw":
                    if (pkwModel != null) {
                        value = pkwModel.getValue(condition.getIdentifier());
                    }
                    break;
                default:
                    value = "undefined";
                    break;
            }

            // Example for OR with conditions false, true, false: the result moves false, then
            // true, and stays true. Under AND the same conditions end false.
            if (hiddenIfOperator.equals("AND")) {

                if (!defaultChecker || !condition.isValid(value)) {
                    defaultChecker = false;
                    continue;
                }
                defaultChecker = true;

            } else if (hiddenIfOperator.equals("OR")) {

                if (defaultChecker || condition.isValid(value)) {
                    defaultChecker = true;
                    continue;
                }
                defaultChecker = false;
            }
        }
        return defaultChecker;
    }

    public boolean isReadyToSend() {

        // getIntermediateStates hands over a fresh copy, so only reachedIntermediateStates is
        // replaced. The document is ready when at least one candidate state is reached by every
        // page.
        final List< String > states = getIntermediateStates();
        return checkReachedIntermediateStates(states).size() > 0;
    }

    public boolean isReferenceObjectContainingFormular(String formularType, String formularIdentifier) {
        // The reference is either a single FormularReference or a list of them; any one containing
        // the upload is enough.
        if (getReferenceObject() instanceof FormularReference) {
            final FormularReference formularReference = (FormularReference) getReferenceObject();
            if (formularReference.containsUpload(formularType, formularIdentifier)) {
                return true;
            }
        } else if (getReferenceObject() instanceof List) {
            final List< FormularReference > formularReferences = (List< FormularReference >) getReferenceObject();
            for (FormularReference formularReference : formularReferences) {
                if (formularReference.containsUpload(formularType, formularIdentifier)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSended() {
        return isSended;
    }

    public boolean isShowHintIfSendable() {
        return showHintIfSendable;
    }

    public boolean isUseSavedSituationsfotos() {
        return useSavedSituationsfotos;
    }

    public void prepareSerialization() {
        // Every element from every page, sections included through getAllPageElements, is prepared
        // before saving.
        for (final FormElementModel elementModel : getAllFormElements()) {
            elementModel.prepareForSaveProcess();
        }
    }

    public void removeAllDocActiveListener() {
        // Clears the document-level listeners as well as every group's own active listeners.
        groupDocActivatorListeners.clear();
        for (final FormPageModel pageModel : getPageModels()) {
            for (final FormGroupModel groupModel : pageModel.getGroupModels()) {
                groupModel.removeAllGroupActiveListener();
            }
        }
    }

    public void removeAllHiddenObservers() {
        for (final FormPageModel pageModel : getPageModels()) {
            pageModel.removeAllHiddenObservers();
        }
    }

    public void removeAllReferenceObservers() {
        // Detaches every recorded observer from its element and then empties the map; entries with
        // a null key or null list are skipped.
        for (final Map.Entry< FormElementModel, ArrayList< ObservedValueReceiver > > entry : referenceObservers.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            for (final ObservedValueReceiver observer : entry.getValue()) {
                entry.getKey().deleteObserver(observer);
            }
            entry.getValue().clear();
        }
        referenceObservers.clear();
    }

    public void removeAllRequiredObservers() {
        for (final FormPageModel pageModel : getPageModels()) {
            pageModel.removeAllRequiredObservers();
        }
    }

    public void removeDocActiveListener(final FormElementStateListener listener) {
        groupDocActivatorListeners.remove(listener);
    }

    public void setAbstractOrderModel(final AbstractOrderModel abstractOrderModel) {
        this.abstractOrderModel = abstractOrderModel;
    }

    public void setBackgroundColor(final String color) {
        // Only the pages present now receive the colour; pages added later keep their own.
        for (final FormPageModel pageModel : getPageModels()) {
            pageModel.setColor(color);
        }
    }

    public void setBackgroundColorFormElement(final String color) {
        for (final FormPageModel pageModel : getPageModels()) {
            for (final FormGroupModel formGroupModel : pageModel.getGroupModels()) {
                formGroupModel.setColorElement(color);
            }
        }
    }

    public void setBackgroundColorGroupTitle(final String color) {
        for (final FormPageModel pageModel : getPageModels()) {
            for (final FormGroupModel formGroupModel : pageModel.getGroupModels()) {
                formGroupModel.setColorTitle(color);
            }
        }
    }

    public void setConfirmSendMessage(final String confirmSendMessage) {
        this.confirmSendMessage = confirmSendMessage;
    }

    public void setCreatedByUserAt(final String createdByUserAt) {
        this.createdByUserAt = createdByUserAt;
    }

    public void setCreatedWithDeviceAgent(final String createdWithDeviceAgent) {
        this.createdWithDeviceAgent = createdWithDeviceAgent;
    }

    public void setDictionary(final FormDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public void setDisplayed(final String displayedTitle) {
        this.displayedTitle = displayedTitle;
    }

    public void setDivider(final int divider) {
        this.divider = divider;
    }

    /**
     * Sets the form number
     *
     * @param formNumber - Nummer des Formulars bei mehreren Formularen üblicherweise bedeutsam f. Haltepunktformulare.
     */
    public void setFormNumber(final int formNumber) {
        this.formNumber = formNumber;
    }

    public void setFormularEnvelope(FormularEnvelope formularEnvelope) {
        this.formularEnvelope = formularEnvelope;
    }

    @Override
    public void setHiddenIfOperator(final String hiddenIfOperator) {
        this.hiddenIfOperator = hiddenIfOperator;
    }

    public void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    public void setIntermediateStates(final List< String > intermediateStates) {
        this.intermediateStates = intermediateStates;
    }

    public void setInternalArrayIdx(final int internalArrayIdx) {
        this.internalArrayIdx = internalArrayIdx;
    }

    public void setJsonObject(final JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public void setLanguageSeparator(final String languageSeparator) {
        this.languageSeparator = languageSeparator;
    }

    public void setLastModified(final long lastModified) {
        this.lastModified = lastModified;
    }

    public void setPageNumber() {
        // Tells each page the current total; this needs calling after the last addFormPage,
        // because adding a page does not update the others.
        for (final FormPageModel pageModel : getPageModels()) {

            pageModel.setAllpages(pageModels.size());
        }
    }

    public void setPkwModel(final PKWModel pkwModel) {
        this.pkwModel = pkwModel;
        // The order model is always replaced: it becomes the vehicle's order, or null when the
        // vehicle is null.
        setAbstractOrderModel(pkwModel != null ? pkwModel.getOrderModel() : null);
    }

    public void setPrimaryLanguage(final String primaryLanguage) {
        this.primaryLanguage = primaryLanguage;
    }

    public void setReachedIntermediateStates(final List< String > reachedIntermediateStates) {
        this.reachedIntermediateStates = reachedIntermediateStates;
    }

    public void setReferenceId(final String referenceId) {
        this.referenceId = referenceId;
    }

    public void setReferenceObject(final Object referenceObject) {
        this.referenceObject = referenceObject;
    }

    public void setSecondaryLanguage(final String secondaryLanguage) {
        this.secondaryLanguage = secondaryLanguage;
    }

    public void setSelectedLanguageIndicator(final String selectedLanguageIndicator) {
        this.selectedLanguageIndicator = selectedLanguageIndicator;
    }

    public void setSended(final boolean sended) {
        this.isSended = sended;
    }

    public void setSendedIntermediateStates(final List< String > sendedIntermediateStates) {
        this.sendedIntermediateStates = sendedIntermediateStates;
    }

    public void setShowHintIfSendable(final boolean showHintIfSendable) {
        this.showHintIfSendable = showHintIfSendable;
    }

    /**
     * Sets the number of forms
     *
     * @param sumForms - Summe der notwendigen Formulare (Anzahl Haltepunkte + Startformular), bei Haltepunkt-Formularen relevant
     */
    public void setSumForms(final int sumForms) {
        this.sumForms = sumForms;
    }

    public void setTempIdentifier(final String tempIdentifier) {
        this.tempIdentifier = tempIdentifier;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setTourmodel(final TourModel tourmodel) {
        this.tourmodel = tourmodel;

        // The tour's first order becomes the order model; a null tour leaves the previous order
        // model in place.
        if (tourmodel != null) {
            setAbstractOrderModel(tourmodel.getOrders().get(0));
        }
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setUseSavedSituationsfotos(final boolean useSavedSituationsfotos) {
        this.useSavedSituationsfotos = useSavedSituationsfotos;
    }

    @Override
    public void setVerificationGlobalHint(final String verificationHint) {
        this.verificationHint = verificationHint;
    }

    @Override
    public void setVerificationOperator(final String verificationOperator) {
        this.verificationOperator = verificationOperator;
    }

    public void setViewsInitializied(final boolean viewsInitializied) {
        isViewsInitializied = viewsInitializied;
    }

    @Override
    public String toString() {

        return getTitle();
    }

    /**
     * Null languages are treated as "". If either language is empty, the title is translated into
     * the primary language alone; otherwise it is rendered in both languages joined by
     * languageSeparator. The dictionary must be set, and every group is translated the same way.
     */
    public void translate(final String primaryLanguage,
            final String secondaryLanguage) {
        String newPrimaryLanguage = primaryLanguage;
        if (newPrimaryLanguage == null) {
            newPrimaryLanguage = "";
        }

        String newSecondaryLanguage = secondaryLanguage;
        if (newSecondaryLanguage == null) {
            newSecondaryLanguage = "";
        }

        if (newSecondaryLanguage.equals("") || newPrimaryLanguage.equals("")) {
            setDisplayed(dictionary.translate(title, newPrimaryLanguage));

        } else {
            setDisplayed(
                    dictionary.translateIntoPattern(title, getLanguageSeparator(), newPrimaryLanguage, newSecondaryLanguage));
        }

        for (final FormPageModel pageModel : getPageModels()) {
            for (final FormGroupModel groupModel : pageModel.getGroupModels()) {
                groupModel.translate(dictionary, newPrimaryLanguage, newSecondaryLanguage, getLanguageSeparator());
            }
        }
    }

    @Override
    public void update(final Observable observable, final Object object) {
        setChanged();
        // Passes the notifying page on as the argument, so this document's observers can tell
        // which page changed.
        notifyObservers(observable);
    }

    /**
     * Wires every changer to the doc-activator listeners and then applies the chain through
     * initForm. Changers and listeners must be registered before this is called.
     */
    public synchronized void updateDocStateChanger() {
        // // Einfach nur alle registrierten StateChanger ein weiteres Mal abarbeiten 
        // und dabei Änderungen aktualiseren lassen
        for (final DisablingFormElement stateChanger : docStateChanger) {
            // Formelement das den StateChanger eröffnet
            final FormElementModel elementModel = stateChanger.getAssociatedElementModel();

            // abgeleitete Werte
            final String[] disabledNamesActiv = stateChanger.getDisabledValueNamesIfActiv();
            final String[] disabledNamesNonActiv = stateChanger.getDisabledValueNamesIfNotActiv();

            for (final FormElementStateListener listener : groupDocActivatorListeners) {
                final FormElementModel listenerModel = listener.getAssociatedElementModel();

                // A changer is never wired to itself, and listeners without an element model are
                // skipped.
                if (listener == stateChanger || listenerModel == null) {
                    continue;
                }

                // Category 1 matches element identifiers against the two name lists. Category 2
                // adds listeners in the changer's own group to the disabled-if-not-active list.
                // Category 3 adds listeners in other groups to the disabled-if-active list and
                // those in the same group to the disabled-if-not-active list. Other categories add
                // nothing.
                switch (stateChanger.getDisablingCategory()) {
                    case 1: // by element identifiers
                        if (StringArrayUtils.contains(disabledNamesActiv, listenerModel.getIdentifier())) {
                            stateChanger.addDisabledIfActiveListener(listener);
                        } else if (StringArrayUtils.contains(disabledNamesNonActiv, listenerModel.getIdentifier())) {
                            stateChanger.addDisabledIfNotActiveListener(listener);
                        }
                        break;
                    case 2: // elements of the same group
                        if (listenerModel.getFormGroupModel() == elementModel.getFormGroupModel()) {
                            stateChanger.addDisabledIfNotActiveListener(listener);
                        }
                        break;
                    case 3: // Restriction pro group
                        if (listenerModel.getFormGroupModel() != elementModel.getFormGroupModel()) {
                            stateChanger.addDisabledIfActiveListener(listener);
                        } else {
                            stateChanger.addDisabledIfNotActiveListener(listener);
                        }
                        break;
                    default: // ignoriere
                        break;
                }
            }
        }

        // The states are applied only after all listeners are wired, so the first pass sees
        // complete lists.
        initForm();
    }

    public void updateLastModified() {
        // A new timestamp makes the cached docDisabled stale, so the next isDocDisabled call scans
        // again.
        lastModified = System.currentTimeMillis();
    }

}

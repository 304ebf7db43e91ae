/*
 * Holds one order's fields together with transient state around them: notes, a bounded status
 * history, a status log, tags, phone models, form images, attachments and several string maps, and
 * resolves address strings to display values for forms. Most setters write the field and also a
 * trimmed copy into formValues through setValue, so getValue can find them by key before it falls
 * back to the parent's reflective lookup. getValue tries nested paths first, then currentStatus,
 * then the order.* prefixes, then injectedValues, then formValues. Observers can be registered in
 * named groups so that a whole group can be removed at once. Attachment lists come from
 * AttachmentCache and are reloaded at most every five minutes unless forced.
 */
package com.bosch.app.cosa.model;

import android.util.ArrayMap;

import com.google.gson.annotations.SerializedName;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;

import app.model.ReflectiveObservable;
import app.model.ResponseData;
import app.model.ClientCredentials;
import app.model.SecurityHeader;

import app.push.ResultListener;

import de.adac.porta.II.R;

import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.forms.ItemsCallback;
import app.forms.AttachmentCache;
import app.forms.AttachmentHolder;

import app.session.AppSession;

import app.login.ResourceStrings;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

public abstract class AbstractOrderModel extends ReflectiveObservable implements FormularReference, AttachmentHolder {
    public static final String ORDERTYPE_BELADUNG = "Beladung";

    /**
     * Keys that setAttribute also forwards to the PKWModel when one is set. The double-brace
     * initializer creates an anonymous ArrayList subclass whose instance block adds the keys once,
     * when the class loads.
     */
    protected static final List<String> pkwModelAttributes = new ArrayList<String>() {
        {
            add("zgg");
            add("hersteller");
            add("modell");
            add("kennzeichen");
            add("fahrgestellnummer");
            add("farbe");
            add("gewicht");
            add("laenge");
            add("breite");
            add("hoehe");
            add("radstand");
            add("zulassungsdatum");
            add("kfzart");
            add("masse");
            add("kfztoenung");
            add("rollfaehig");
            add("anzahlPersonen");
            add("schadensursache");
            add("automatik");
        }
    };
    private String auftraggeber;
    private String auftragsart;
    private String auftragsnummer;
    private String bemerkung;
    private String bemerkungHtml;
    /**
     * Read by getStatusColor, getStatusString and the currentStatus.* branch of getValue;
     * setCurrentStatus notifies observers when it changes.
     */
    private transient StatusModel currentStatus;
    private String datum;
    private String disponent;
    private String dispo_tel;
    private PKWModel pkw;
    private String a_id;
    private String ta_id;
    private String kundenAuftragsnummer;
    private String highlightString;
    private boolean selected;

    /**
     * isPriority is true when this level is above 0 or when the priority flag is set.
     * setPriorityLevel also writes the level as text under the key "priority" into formValues.
     */
    private int priorityLevel = 0;
    private boolean priority = false;

    // Reminder modal
    private transient ReminderModel reminderModel;

    private String ersterAppStatusWechsel = null;

    /**
     * Gson maps the JSON key "filial_nummer" to this field. setFilialNummer, unlike most setters,
     * does not copy the value into formValues.
     */
    @SerializedName("filial_nummer")
    private String filialNummer;

    private String filiale = "";

    /**
     * Filled by setModifierValue and read by getModifierValues, keyed by StatusModel.Modifier; a
     * modifier that was never set yields null.
     */
    private final transient Map<StatusModel.Modifier, Object> modifierValues = new ArrayMap<>();

    /**
     * Properties keyed by id. setAttribute also updates the matching fields inside the entry
     * stored under "Auxiliary".
     */
    protected final transient Map<String, Properties> auxProperties = new ArrayMap<>();

    /**
     * Status ids with the oldest first; addStatusHistory drops entries from the front to keep the
     * size within the given limit.
     */
    private final transient ArrayList<Integer> orderStatusHistory = new ArrayList<>();

    /**
     * Ordered log of status changes. getStatusLog returns the first match, and
     * clearAllowedUndoSteps works by index, so the order of entries matters.
     */
    private final transient ArrayList<OrderStatusLog> orderStatusLog = new ArrayList<>();

    private transient ArrayList<ClientCredentials> tagModels = new ArrayList<>();

    private boolean readOnly = false;
    /**
     * Values keyed by field name, filled by setValue (trimmed, with null stored as "") and by
     * setAttribute. getValue consults this map after injectedValues.
     */
    private final transient Map<String, String> formValues = new ArrayMap<>();

    /**
     * Creates the list lazily. isFirst inserts at index 0, so notes added this way appear before
     * the older ones; otherwise the note is appended.
     */
    public void addNotiz(NotizModel notizModel, boolean isFirst) {
        if (notizen == null) {
            notizen = new ArrayList<>();
        }

        if (isFirst) {
            notizen.add(0, notizModel);
        } else {
            notizen.add(notizModel);
        }
    }

    /**
     * A null group only registers the observer globally. A non-null group also records it under
     * that name for deleteObservers(group); adding the same observer to a group twice lists it
     * twice.
     */
    public synchronized void addObserver(Observer o, String group) {
        if (group != null) {
            ArrayList<Observer> observerList = observerGroups.get(group);

            if (observerList == null) {
                observerList = new ArrayList<>();
                observerGroups.put(group, observerList);
            }
            observerList.add(o);
        }

        addObserver(o);
    }

    /**
     * Uses the name of the properties as its key; a null name means addProperties(String,
     * Properties) stores nothing.
     */
    public void addProperties(Properties properties) {
        addProperties(properties.getName(), properties);
    }

    /**
     * Stamps the form as sent at the current time.
     */
    public void setSentForm(String xmlName) {
        setSentForm(xmlName, new Date());
    }

    public void addProperties(String id, Properties properties) {
        if (properties != null && id != null) {
            auxProperties.put(id, properties);
        }
    }

    /**
     * Records or overwrites the sent date for xmlName and then notifies observers. isFormSent,
     * getFormSentDate and the order.uploadedForms* lookups in getValue read this map.
     */
    public void setSentForm(String xmlName, Date date) {
        sendForms.put(xmlName, date);
        setChanged();
        notifyObservers();
    }

    /**
     * Delegates to the parent; the grouped overload calls this method after it records the group.
     */
    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
    }

    /**
     * Maps a form's xmlName to the time it was marked as sent.
     */
    private final Map<String, Date> sendForms = new ArrayMap<>();

    /**
     * Takes the author from the session's driver. With no driver, the name falls back to
     * "Unbekannt (App)" and the user id to "0". The new note is inserted at the front of the list.
     */
    public NotizModel addNotiz(String notiz) {
        DriverModel driver = AppSession.getInstance().getDriver();
        String erstellerName = driver == null ? "Unbekannt (App)" : driver.getFormattedName();
        String userId = driver == null ? "0" : driver.getUser_id();
        Date now = new Date();

        NotizModel notizModel = new NotizModel();
        notizModel.setErsteller(erstellerName);
        notizModel.setErstelltAm(now);
        notizModel.setErstellerId(userId);
        notizModel.setNotiz(notiz);
        addNotiz(notizModel, true);
        return notizModel;
    }

    /**
     * Takes the creation date as text and sets no author id. The note is appended at the end, so
     * notes added in sequence keep their order.
     */
    public NotizModel addNotiz(String erstellerName, String erstelltAm, String notizText) {
        NotizModel notizModel = new NotizModel();
        notizModel.setErsteller(erstellerName);
        notizModel.setErstelltAm(erstelltAm);
        notizModel.setNotiz(notizText);

        addNotiz(notizModel, false);

        return notizModel;
    }

    /**
     * Keeps at most one image per key. An existing image with the same form identifier, item
     * identifier and identifier is removed first, and the new image always ends up last. When
     * there is no list yet, a LinkedList holding only this image is created.
     */
    public void addFormImageModel(FormImageModel formImageModel) {
        if (formImageModels == null) {
            List<FormImageModel> fImageModels = new LinkedList<>();
            fImageModels.add(formImageModel);
            setFormImageModels(fImageModels);
        } else {
            FormImageModel old = getContainingImage(formImageModel);
            if (old != null) {
                formImageModels.remove(old);
            }

            formImageModels.add(formImageModel);
        }
    }

    /**
     * Injected values win over formValues and the reflective lookup in getValue, but only after
     * the nested, currentStatus and order.* branches have been tried.
     */
    public void addInjectedValue(String key, String value) {
        injectedValues.put(key, value);
    }

    protected final Map<String, String> injectedValues = new ArrayMap<>();


    /**
     * A null key or a null value is ignored. Stored values are read by getValue through
     * order.properties.<key>.
     */
    public void addProperty(String key, String value) {
        if (key != null && value != null) {
            properties.put(key, value);
        }
    }


    /**
     * Trims from the front before appending. For example, with historySize 3 and history [1,2,3],
     * adding 4 removes 1, giving [2,3,4]. With historySize 1 or less, the loop empties the list,
     * so only the new id remains.
     */
    public void addStatusHistory(int statusId, int historySize) {
        while (orderStatusHistory.size() >= historySize && orderStatusHistory.size() != 0)
            removeFirstStatusHistory();

        orderStatusHistory.add(statusId);
    }


    public void addStatusLog(OrderStatusLog statusLog) {
        orderStatusLog.add(statusLog);
    }

    /**
     * @param statusLog to add as first entry
     */
    public void addStatusLogBegin(OrderStatusLog statusLog) {
        orderStatusLog.add(0, statusLog);
    }

    /**
     * A null tag is ignored.
     */
    public void addTag(ClientCredentials clientCredentials) {
        if (clientCredentials != null) {
            tagModels.add(clientCredentials);
        }
    }

    public void addTelefonModel(TelefonModel telefonModel) {
        telefonModels.add(telefonModel);
    }

    /**
     * Marks every log entry from startIndex to the end as not undoable. A startIndex at or past
     * the size changes nothing, while a negative index makes get throw IndexOutOfBoundsException.
     */
    public void clearAllowedUndoSteps(int startIndex) {
        for (int i = startIndex; i < orderStatusLog.size(); i++) {
            orderStatusLog.get(i).setUndoable(false);
        }
    }

    public boolean containsImage(FormImageModel fModel) {
        FormImageModel fImage = getContainingImage(fModel);
        return fImage != null;
    }


    /**
     * Liste der Notizen, welche für diese TA erstellt wurden
     */
    private List<NotizModel> notizen;
    /**
     * Gson maps the JSON key "AS_auftragsstatus_id" to this field.
     */
    @SerializedName("AS_auftragsstatus_id")
    private int status_id;

    /**
     * Generic key/value pairs written by addProperty and setAttribute and read by getValue through
     * order.properties.*.
     */
    protected final transient Map<String, String> properties = new ArrayMap<>();

    protected transient ItemsCallback attachmentChangedListener;
    protected List<Attachment> attachments;
    /**
     * Milliseconds since the epoch of the last load callback. Because it starts at 0, the first
     * loadAttachmentList call always loads.
     */
    protected long attachmentsLastLoaded = 0;
    /**
     * Group name to observers, filled by addObserver(o, group) and emptied by
     * deleteObservers(group).
     */
    private final ConcurrentHashMap<String, ArrayList<Observer>> observerGroups = new ConcurrentHashMap<>();

    /**
     * getTelefonModels returns a copy, so callers cannot change this list through it.
     */
    private final transient ArrayList<TelefonModel> telefonModels = new ArrayList<>();
    protected List<FormImageModel> formImageModels;

    /**
     * Deletes each cached file under the ORDER entity type and this a_id; the attachments list
     * itself is kept.
     */
    @Override
    public void deleteDownloadedAttachments() {
        if (attachments == null) {
            return;
        }
        for (Attachment attachment : attachments) {
            AttachmentCache.getInstance().deleteAttachment(Attachment.ENTITY_TYPE.ORDER, getA_id(), attachment.getFilename());
        }
    }

    /**
     * deleteObserver removes an observer from the observable as a whole, so an observer registered
     * in two groups stops getting updates once either group is deleted. An unknown group is a
     * no-op.
     */
    public synchronized void deleteObservers(String group) {
        ArrayList<Observer> observerList = observerGroups.get(group);

        if (observerList != null) {
            for (Observer observer : observerList) {
                this.deleteObserver(observer);
            }
            observerList.clear();
            observerGroups.remove(group);
        }
    }

    /**
     * @param object other auftragModel
     * @return true if both have the same ta_id
     */
    @Override
    public boolean equals(Object object) {
        // Equality depends on ta_id alone; every other field is ignored.
        if (object instanceof AbstractOrderModel) {
            return ((AbstractOrderModel) object).getTa_id().equals(getTa_id());
        }
        return false;
    }

    public String getA_id() {
        return a_id;
    }

    /**
     * File names in the same order as attachments, which matches the indexes showFile expects; the
     * list is empty when nothing has been loaded.
     */
    @Override
    public List<String> getAttachmentFileList() {
        List<String> fileNames = new ArrayList<>();

        if (attachments != null) {
            for (Attachment attachment : attachments) {
                fileNames.add(attachment.getFilename());
            }
        }

        return fileNames;
    }

    public String getAuftraggeber() {
        return auftraggeber;
    }

    /**
     * For example, auftragsnummer "100" and kundenAuftragsnummer "K7" give "100 / K7". A blank
     * kundenAuftragsnummer, or one equal to auftragsnummer, gives just "100".
     */
    public String getAuftragsNummerCombined() {
        if (getKundenAuftragsnummer() != null && !getKundenAuftragsnummer().trim().equals("") && !getKundenAuftragsnummer().equals(getAuftragsnummer()))
            return getAuftragsnummer() + " / " + getKundenAuftragsnummer();

        return getAuftragsnummer();
    }

    public String getAuftragsart() {
        return auftragsart;
    }

    /**
     * Maps ORDERTYPE_BELADUNG and "Entladung" to the localized pickup and dropoff strings. Other
     * values are returned unchanged, and a blank resource string also falls back to the raw value.
     */
    public String getAuftragsartTranslated() {
        if (auftragsart != null) {
            String snackbarMessage = "";

            if (auftragsart.equals(ORDERTYPE_BELADUNG)) {
                snackbarMessage = ResourceStrings.getInstance().getString(R.string.pickup);
            } else if (auftragsart.equals("Entladung")) {
                snackbarMessage = ResourceStrings.getInstance().getString(R.string.dropoff);
            }

            if (snackbarMessage.trim().length() > 0) return snackbarMessage;
        }
        return auftragsart;
    }

    public String getAuftragsnummer() {
        return auftragsnummer;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public String getBemerkungHtml() {
        return bemerkungHtml;
    }

    /**
     * An image matches when the form identifier and item identifier are equal and the identifiers
     * are either both null or equal. A null identifier on only one side never matches.
     */
    public FormImageModel getContainingImage(FormImageModel formImageModel) {
        if (formImageModels == null) return null;

        for (FormImageModel image : formImageModels) {
            if (formImageModel.getFormIdentifier().equals(image.getFormIdentifier()) && formImageModel.getFormItemIdentifier().equals(image.getFormItemIdentifier())) {
                if (formImageModel.getIdentifier() == null && image.getIdentifier() == null) {
                    return image;
                } else if (formImageModel.getIdentifier() != null && image.getIdentifier() != null && formImageModel.getIdentifier().equals(image.getIdentifier())) {
                    return image;
                }
            }
        }

        return null;
    }

    public StatusModel getCurrentStatus() {
        return currentStatus;
    }

    public String getDatum() {
        return datum;
    }

    public String getDispo_tel() {
        return dispo_tel;
    }

    public String getDisponent() {
        return disponent;
    }

    public String getErsterAppStatusWechsel() {
        return ersterAppStatusWechsel;
    }

    public String getFilialNummer() {
        return filialNummer;
    }

    public String getFiliale() {
        return filiale;
    }

    public List<FormImageModel> getFormImageModels() {
        return formImageModels;
    }

    public Date getFormSentDate(String xmlName) {
        return sendForms.get(xmlName);
    }

    /**
     * Prepends a line break so the text can be appended under another line; a null or blank value
     * gives "".
     */
    public String getHighlightString() {
        if (highlightString != null && highlightString.trim().length() != 0) {
            return "\n" + highlightString;
        } else {
            return "";
        }
    }

    public String getInjectedValue(String key) {
        return injectedValues.get(key);
    }

    public String getKundenAuftragsnummer() {
        return kundenAuftragsnummer;
    }

    public Object getModifierValues(StatusModel.Modifier mod) {
        return modifierValues.get(mod);
    }

    /**
     * Creates the list on first access, so callers never receive null.
     */
    public List<NotizModel> getNotizen() {
        if (notizen == null) {
            notizen = new ArrayList<>();
        }
        return notizen;
    }

    /**
     * Returns the live list; changes by the caller change this order's history.
     */
    public ArrayList<Integer> getOrderStatusHistory() {
        return orderStatusHistory;
    }

    public ArrayList<OrderStatusLog> getOrderStatusLog() {
        return orderStatusLog;
    }

    /**
     * Returns "" when no vehicle is set.
     */
    public String getPkwId() {
        if (pkw != null) {
            return pkw.getId();
        }
        return "";
    }

    public int getPriorityLevel() {
        return priorityLevel;
    }

    public Properties getProperties(String key) {
        return auxProperties.get(key);
    }

    public ReminderModel getReminderModel() {
        return reminderModel;
    }

    public Set<String> getSentForms() {
        return sendForms.keySet();
    }

    /**
     * Returns 0 when there is no status. Otherwise the status color is parsed with "#00000000" as
     * fallback, which in Android's #AARRGGBB notation is fully transparent.
     */
    public int getStatusColor() {
        StatusModel statusModel = getCurrentStatus();
        if (statusModel != null) {
            return ColorUtils.parseColorWithFallback(statusModel.getColor(), "#00000000");
        }

        return 0;
    }

    /**
     * Returns the first log entry whose status model has the given app identifier. Entries built
     * from a bare status id have no model and are skipped.
     */
    public OrderStatusLog getStatusLog(String modifier) {
        for (OrderStatusLog orderStatusLog : orderStatusLog) {
            if (orderStatusLog.getStatusModel() != null && orderStatusLog.getStatusModel().getAppIdentifier().equals(modifier)) {
                return orderStatusLog;
            }
        }
        return null;
    }

    /**
     * Prefers the status's non-blank app label, then its translated name. With no status, the
     * localized "unknown" string is returned.
     */
    public String getStatusString() {
        StatusModel statusModel = getCurrentStatus();
        if (statusModel != null) {
            if (statusModel.getAppLabel() != null && !statusModel.getAppLabel().trim().equals("")) {
                return statusModel.getAppLabel();
            } else {
                return statusModel.getBezeichnungTranslated();
            }
        } else {
            return ResourceStrings.getInstance().getString(R.string.unknown);
        }
    }

    public int getStatus_id() {
        return status_id;
    }

    public String getTaIdForOrderForm() {
        return getTa_id();
    }

    public String getTa_id() {
        return ta_id;
    }

    public ArrayList<ClientCredentials> getTagModels() {
        return tagModels;
    }

    public List<TelefonModel> getTelefonModels() {
        final List<TelefonModel> model = new ArrayList<>();

        if (telefonModels != null) {
            model.addAll(telefonModels);
        }

        return model;
    }

    /**
     * Resolves an address in a fixed order and returns the first branch that applies: nested
     * paths, currentStatus.*, the order.* prefixes, injectedValues, formValues (trimmed), and
     * finally the parent's reflective lookup by extracted name.
     */
    @Override
    public String getValue(String addr) {
        String variables = "";
        Matcher matcher;

        matcher = getHasSchachtelungMatcher(addr);
        // For a nested address, group 1 is the collection name, group 2 an optional index and
        // group 3 the path inside it. "pkws" becomes "pkwModels" and "order" becomes "orders". If
        // the address also iterates inside the nesting, nothing is looked up and "" is returned.
        if (matcher.find()) {
            String schachtelungPath = matcher.group(3);

            Matcher iterationMatcher = getHasIterationInSchachtelungMatcher(addr);
            if (!iterationMatcher.find()) {
                String schachtelung = matcher.group(1);
                // A missing or empty index becomes -1 (the empty case parses "-1"); any other text
                // is parsed as an int and throws NumberFormatException if it is not numeric.
                int schachtelungIndex = matcher.group(2) != null ? Integer.parseInt(matcher.group(2) != null && !matcher.group(2).equals("") ? matcher.group(2) : "-1") : -1;
                if (schachtelung != null) {
                    if (schachtelung.equals("pkws")) {
                        schachtelung = "pkwModels";
                    } else if (schachtelung.equals("order")) {
                        schachtelung = "orders";
                    }
                }

                variables = StringUtils.join(getStackedValue(schachtelung, schachtelungIndex, schachtelungPath));
            }

            return variables;
        }


        // Strips either prefix, so "order.currentStatus.color" becomes "color" before it is passed
        // to the status. A "false" result turns into "" so that empty-means-false checks see it as
        // false; "true" and any other value pass through unchanged.
        if (addr.startsWith("currentStatus") || addr.startsWith("order." + "currentStatus")) {
            addr = addr.replace("order." + "currentStatus.", "").replace("currentStatus.", "");
            StatusModel statusModel = getCurrentStatus();
            String result = "";
            if (statusModel != null) {
                result = statusModel.getValue(addr);
            }

            if (Objects.equals(result, "true")) {
                return result;
            } else if (Objects.equals(result, "false")) {
                return "";
            }

            return result;
        }

        String name = StringUtils.extractName(addr);

        if (name != null) {
            // Reports "true" or "false" depending on whether a sent date is recorded for the named
            // form.
            if (name.startsWith("order.uploadedFormExists.")) {
                Date date = getFormSentDate(name.replace("order.uploadedFormExists.", ""));
                return date != null ? "true" : "false";
            } else if (name.startsWith("order.uploadedForms.")) {
                Date date = getFormSentDate(name.replace("order.uploadedForms.", ""));
                return date != null ? DateUtils.formatDateTime(date) : "";
            } else if (name.startsWith("order.status.")) {
                // For example, "order.status.is_bergen_zweig.timestamp" splits into the modifier
                // "is_bergen_zweig" and the format "timestamp". Only "date", "time" and
                // "timestamp" are formatted. A different part count, an unknown format or a
                // missing log entry or timestamp gives "".
                String[] statusLogParts = name.replace("order.status.", "").split("\\.");

                if (statusLogParts.length == 2) {
                    String modifier = statusLogParts[0];
                    String value = statusLogParts[1];

                    if (value != null) {
                        final OrderStatusLog orderStatusLog = getStatusLog(modifier);

                        if (orderStatusLog != null && orderStatusLog.getTimestamp() != null) {
                            switch (value) {
                                case "date":
                                    return DateUtils.formatDotDateTime(orderStatusLog.getTimestamp());
                                case "time":
                                    return DateUtils.formatHourMinuteDate(orderStatusLog.getTimestamp());
                                case "timestamp":
                                    return DateUtils.formatDateTime(orderStatusLog.getTimestamp());
                            }
                        }
                    }
                }

                return "";
            } else if (name.startsWith("order.properties.")) {
                // A missing key returns variables, which is still "" at this point.
                final String result = properties.get(name.replace("order.properties.", ""));

                return result != null ? result : variables;
            }
        }

        if (injectedValues != null) {
            final String result = injectedValues.get(name);

            if (result != null) {
                return result;
            }
        }

        if (formValues != null) {
            final String result = formValues.get(name);

            if (result != null) {
                return result.trim();
            }
        }
        return super.getValue(name, this.getClass(), this);
    }

    /**
     * True when auftragsart is "Bergen", or when the status log holds a timestamp for the
     * is_bergen_zweig modifier; getValue returns "" in every other case of that lookup.
     */
    public boolean isBergenOrder() {
        String bergenstatus = getValue("order.status.is_bergen_zweig.timestamp");
        return (getAuftragsart() != null && getAuftragsart().equals("Bergen")) || bergenstatus != null && !bergenstatus.equals("");
    }

    public boolean isFormSent(String xmlName) {
        return sendForms.containsKey(xmlName);
    }

    public boolean isPriority() {
        return getPriorityLevel() > 0 || priority;
    } // or priority level > 0

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isSelected() {
        return selected;
    }

    public void loadAttachmentList(boolean force) {
        // 5 * 60 * 1000 = 300000 ms. The timestamp is updated on every callback, even a failed
        // one, so a failed load also delays the next automatic reload by five minutes.
        if (force || (System.currentTimeMillis() - attachmentsLastLoaded) > 5 * 60 * 1000) {
            AttachmentCache.getInstance().loadAttachment(Attachment.ENTITY_TYPE.ORDER, getA_id(), new ResultListener() {
                @Override
                public void publishResult(ResponseData result, SecurityHeader header) {
                    attachmentsLastLoaded = System.currentTimeMillis();

                    // The list is replaced, and the listener informed, only when the response is
                    // successful and carries AttachmentCache's download request code.
                    if (result != null && result.isSuccessful() && result.getResultCode() == AttachmentCache.downloadRequestCode) {
                        AttachmentCache instance = AttachmentCache.getInstance();
                        AbstractOrderModel.this.attachments = instance.listAttachments(result.getMessage());

                        if (attachmentChangedListener != null) {
                            attachmentChangedListener.onItemsLoaded(AbstractOrderModel.this.getAttachmentFileList());
                        }
                    }
                }
            });
        }
    }

    public void removeFirstStatusHistory() {
        if (orderStatusHistory.size() > 0)
            orderStatusHistory.remove(0);
    }

    public void removeFirstStatusLogElement() {
        if (orderStatusLog.size() > 0)
            orderStatusLog.remove(0);
    }

    public void removeLastStatusHistory() {
        if (orderStatusHistory.size() > 0)
            orderStatusHistory.remove(orderStatusHistory.size() - 1);
    }

    @Override
    public void replaceAllDataFromOtherObject(ReflectiveObservable object) throws IllegalAccessException {
        // Copies every instance field declared in this class, including final and transient ones,
        // by reference. Afterwards both objects share the same maps and lists. Fields declared in
        // subclasses are not covered by this loop; static constants cannot be set and are skipped.
        for (Field field : AbstractOrderModel.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(this, field.get(object));
        }
        // After the fields declared here are copied, the same source object is handed to the
        // parent's implementation.
        super.replaceAllDataFromOtherObject(object);
    }

    public void setA_id(String a_id) {
        setValue("a_id", a_id);
        this.a_id = a_id;
    }

    @Override
    public void setAttachmentChangedListener(ItemsCallback attachmentChangedListener) {
        this.attachmentChangedListener = attachmentChangedListener;
    }

    /**
     * Passing 0 keeps the previous load time, so a later loadAttachmentList still measures from
     * that time.
     */
    public void setAttachments(List<Attachment> attachments, long attachmentsLastLoaded) {
        if (attachmentsLastLoaded != 0) this.attachmentsLastLoaded = attachmentsLastLoaded;
        this.attachments = attachments;
    }

    @Override
    public boolean setAttribute(String key, Object value) {
        if (pkwModelAttributes.contains(key) && pkw != null) {
            if (pkw.setAttribute(key, value)) {
                setChanged();
                notifyObservers();
            }
        }

        properties.put(key, "" + value);
        Properties properties = auxProperties.get("Auxiliary");

        if (properties != null) {
            for (PropertySection propertySection : properties.getSections()) {
                for (Map.Entry<String, String> field : propertySection.getFields()) {
                    if (field.getKey().equals(key)) {
                        field.setValue("" + value);
                    }
                }
            }
        }

        formValues.put(key, "" + value);

        return super.setAttribute(key, value);
    }

    public void setAuftraggeber(String auftraggeber) {
        this.auftraggeber = auftraggeber;
        setValue("auftraggeber", auftraggeber);
    }

    public void setAuftragsart(String auftragsart) {
        setValue("auftragsart", auftragsart);
        this.auftragsart = auftragsart;
    }

    public void setAuftragsnummer(String auftragsnummer) {
        setValue("auftragsnummer", auftragsnummer);
        this.auftragsnummer = auftragsnummer;
    }

    public void setBemerkung(String bemerkung) {
        setValue("bemerkung", bemerkung);
        this.bemerkung = bemerkung;
    }

    public void setBemerkungHtml(String bemerkungHtml) {
        this.bemerkungHtml = bemerkungHtml;
    }

    /**
     * Notifies observers so that views showing the status string or color can refresh.
     */
    public void setCurrentStatus(StatusModel status) {
        this.currentStatus = status;
        setChanged();
        notifyObservers();
    }

    /**
     * @param datum als String formattiert
     */
    public void setDatum(String datum) {
        this.datum = datum;
        setValue("datum", datum);
    }

    public void setDispo_tel(String dispo_tel) {
        this.dispo_tel = dispo_tel;
        setValue("dispo_tel", dispo_tel);
    }

    public void setDisponent(String disponent) {
        this.disponent = disponent;
        setValue("disponent", disponent);
    }

    public void setErsterAppStatusWechsel(String ersterAppStatusWechsel) {
        this.ersterAppStatusWechsel = ersterAppStatusWechsel;
        setValue("ersterAppStatusWechsel", ersterAppStatusWechsel);
    }

    public void setFilialNummer(String filialNummer) {
        this.filialNummer = filialNummer;
    }

    public void setFiliale(String filiale) {
        this.filiale = filiale;
        setValue("filiale", filiale);
    }

    public void setFormImageModels(List<FormImageModel> formModels) {
        this.formImageModels = formModels;
    }

    public void setHighlightString(String highlightString) {
        this.highlightString = highlightString;
    }

    /**
     * The formValues key "kunden_auftragsnummer" differs from the field name, so addresses must
     * use that key.
     */
    public void setKundenAuftragsnummer(String kundenAuftragsnummer) {
        this.kundenAuftragsnummer = kundenAuftragsnummer;
        setValue("kunden_auftragsnummer", kundenAuftragsnummer);
    }

    public void setModifierValue(StatusModel.Modifier mod, Object value) {
        modifierValues.put(mod, value);
    }

    public void setPkw(PKWModel pkw) {
        this.pkw = pkw;
    }

    public void setPriorityLevel(int level) {
        this.priorityLevel = level;

        // Stored as text; for example, level 2 is stored as "2" under "priority".
        setValue("priority", "" + level);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setReminderModel(ReminderModel reminderModel) {
        this.reminderModel = reminderModel;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        setChanged();
        notifyObservers();
    }

    public void setStatus_id(int status_id) {
        this.status_id = status_id;
    }

    public void setTa_id(String ta_id) {
        setValue("ta_id", ta_id);
        this.ta_id = ta_id;
    }

    public void setTagModels(ArrayList<ClientCredentials> tagModels) {
        this.tagModels = tagModels;
    }

    /**
     * Normalizes before storing: null becomes "" and " A " becomes "A". getValue reads these
     * values after injectedValues.
     */
    public void setValue(String formElementId, String value) {
        if (value == null)
            value = "";
        else
            value = value.trim();
        formValues.put(formElementId, value);
    }

    @Override
    public void showFile(int index) {
        // The index refers to the order of attachments, as returned by getAttachmentFileList.
        AttachmentCache.getInstance().downloadAttachment(Attachment.ENTITY_TYPE.ORDER, getA_id(), attachments.get(index).getFilename());
    }

    /**
     * One entry of the status log, holding either a StatusModel or only a raw status id; a
     * statusId of -1 means no id was set.
     */
    public static class OrderStatusLog {
        StatusModel statusModel;
        int statusId = -1;
        private boolean undoable = false;
        private Date timestamp;

        public OrderStatusLog(StatusModel statusModel) {
            this(statusModel, false, null);
        }

        /**
         * Rejects a null status so that entries built this way always have a model; the date may
         * be null.
         */
        public OrderStatusLog(StatusModel statusModel, boolean undoable, Date date) {
            if (statusModel == null) {
                throw new IllegalArgumentException("Status needed");
            }

            this.statusModel = statusModel;
            this.undoable = undoable;
            this.timestamp = date;
        }

        /**
         * Builds an entry without a model; getStatusLog and toString treat such entries
         * differently from model-backed ones.
         */
        public OrderStatusLog(int statusId, boolean undoable, Date date) {
            this.statusId = statusId;
            this.undoable = undoable;
            this.timestamp = date;
        }

        public int getStatusId() {
            return statusId;
        }

        public StatusModel getStatusModel() {
            return statusModel;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public boolean isUndoable() {
            return undoable;
        }

        public void setStatusId(int statusId) {
            this.statusId = statusId;
        }

        public void setStatusModel(StatusModel mStatusModel) {
            this.statusModel = mStatusModel;
        }

        public void setTimestamp(Date mTimestamp) {
            this.timestamp = mTimestamp;
        }

        public void setUndoable(boolean undoable) {
            this.undoable = undoable;
        }

        @Override
        public String toString() {
            if (statusModel != null) {
                return statusModel.getBezeichnungTranslated();
            } else {
                return super.toString();
            }
        }

        public static class OrderStatusLogDeserializer implements JsonDeserializer {
            @Override
            public OrderStatusLog deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                // A plain Gson instance first fills the fields whose JSON names match. The keys
                // "id" and "isUndoable" differ from the field names, so they are copied over
                // explicitly, and only when present.
                OrderStatusLog orderStatusLog = new Gson().fromJson(json, OrderStatusLog.class);
                JsonObject jsonObject = json.getAsJsonObject();

                if (jsonObject.has("id")) {
                    orderStatusLog.setStatusId(jsonObject.get("id").getAsInt());
                }

                if (jsonObject.has("isUndoable")) {
                    orderStatusLog.setUndoable(jsonObject.get("isUndoable").getAsBoolean());
                }

                return orderStatusLog;
            }
        }
    }
}

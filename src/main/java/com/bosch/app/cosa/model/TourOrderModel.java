/*
 * Holds one stop of a tour: its address, the vehicles it carries, its form uploads and
 * attachments, and its placeholder lookup for forms. Through the owning TourModel it finds a
 * corresponding order, and it shares uploaded forms and downloaded attachments with that order so
 * both stay in step. getValue resolves "$…$" placeholders by prefix, passing them to the tour, the
 * address, the corresponding order or the superclass. TourOrderDeserializer builds an instance
 * from JSON in two stages. A plain Gson pass fills the simple fields, then the cargo, properties,
 * tags, attachments and uploadedForms arrays are parsed into their models.
 */
package com.bosch.app.cosa.model;

import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.model.ClientCredentials;
import app.model.ResponseData;
import app.model.SecurityHeader;

import app.config2.UploadedFormParser;

import app.forms.AttachmentCache;
import app.forms.AttachmentHolder;
import app.forms.StatusChangeDialog;

import app.push.ResultListener;

import app.session.AppSession;

import app.util.DateUtils;

import listener.TourOrderUpdateViewListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TourOrderModel extends AbstractOrderModel implements ResultListener, AttachmentHolder, FormularReference {
    /**
     * Compared against auftragstyp by isEWaybill, with case-sensitive equality.
     */
    public static final String EWAYBILL = "eWaybill";

    private OrtModel address;
    private String auftragstyp;
    private List<CostApproval> costApprovals;
    private String freitext;
    /**
     * Transient, so Gson never fills it; the deserializer fills it from the "cargo" array through
     * addPkwModel.
     */
    private transient List<PKWModel> pkwModels;
    @SerializedName("teilstrecke_typ")
    private String teilstrecke_typ;
    private TourModel tourModel;
    private TourOrderUpdateViewListener tourOrderUpdateViewListener;

    /**
     * Keyed by Integer, in the order the map was built; getUploadedForms may fill it lazily, and
     * it may be the same map instance that the corresponding order holds.
     */
    private Map<Integer, FormularUpload>  uploadedFormMap;
    private String timeWindow = "";

    @Override
    public void setUploadedForms(Map<Integer, FormularUpload> uploadedFormMap) {
        setUploadedForms(uploadedFormMap, true);
    }

    public TourOrderModel getCorrespondingOrder() {
        return getCorrespondingOrder(false);
    }

    public TourOrderModel getCorrespondingOrder(boolean allowExt) {
        TourOrderModel correspondingOrder = null;
        if (tourModel != null) {
            correspondingOrder = tourModel.getCorrespondingOrder(this, allowExt);
        }

        return correspondingOrder;
    }

    /**
     * Passing false on the mirrored call stops the two orders from calling each other without end.
     * With tourModel still null no corresponding order is found, so only this order is set.
     */
    public void setUploadedForms(Map<Integer, FormularUpload> uploadedFormMap, boolean callCorresponding) {
        this.uploadedFormMap = uploadedFormMap;
        if (callCorresponding) {
            TourOrderModel correspondingOrder = getCorrespondingOrder();

            if (correspondingOrder != null)
                correspondingOrder.setUploadedForms(uploadedFormMap, false);
        }
    }

    private final String expectedArrival;
    private final String expectedDeparture;

    @SerializedName("kunden_auftragsnummer")
    private String kundenAuftragsnummer;
    @SerializedName("mt_id")
    private String mt_id;
    private String peerOrderTAID;
    private String finalOrderTAID;
    private int partTourNumber;
    private int sumTourNumber;

    /**
     * Gson runs this no-args constructor before filling fields, so any of these fields missing
     * from the JSON stays "" or 0 rather than null.
     */
    public TourOrderModel() {
        expectedArrival = "";
        expectedDeparture = "";
        kundenAuftragsnummer = "";
        mt_id = "";
        peerOrderTAID = "";
        finalOrderTAID = "";
        partTourNumber = 0;
        sumTourNumber = 0;
    }

    /**
     * Static entry point that lets the nested deserializer set the attachment list through the
     * private setter.
     */
    static void assignAttachments(TourOrderModel tourOrderModel, List<Attachment> attachmentList) {
        tourOrderModel.setAttachments(attachmentList);
    }

    private void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * A null vehicle is ignored; otherwise it gets a back-reference to this order, and the list is
     * created on first use.
     */
    public void addPkwModel(PKWModel pkwModel) {
        if (pkwModel != null) {
            pkwModel.setOrderModel(this);

            if (pkwModels == null)
                pkwModels = new ArrayList<>();

            pkwModels.add(pkwModel);
        }
    }

    @Override
    public boolean containsUpload(String identifier, String NEXTSTATE) {
        boolean existsInStatusOfElement = false;
        // getUploadedForms never returns null, because it creates an empty map when needed.
        for (FormularUpload uploadedFormModel : getUploadedForms().values()) {
            if (NEXTSTATE == null || NEXTSTATE.equals("")) { //check state independent
                if (uploadedFormModel.getIdentifier().equals(identifier)) {
                    existsInStatusOfElement = true;
                    break;
                }
            }
            else {
                if (NEXTSTATE.equals("COMPLETE")) {
                    if (uploadedFormModel.getIdentifier().equals(identifier) && uploadedFormModel.getIntermediateStates().isEmpty()) {
                        existsInStatusOfElement = true;
                        break;
                    }
                }
                else if (uploadedFormModel.getIdentifier().equals(identifier) && (uploadedFormModel.getIntermediateStates().contains(NEXTSTATE) || uploadedFormModel.getIntermediateStates().isEmpty())) {
                    existsInStatusOfElement = true;
                    break;
                }
            }
        }

        return existsInStatusOfElement;
    }

    public OrtModel getAddress() {
        return address;
    }

    public String getAddressString() {
        return address != null ? address.toString().trim() : "";
    }

    public String getAddressStringExt() {
        return address != null ? address.getStringExtended() : "";
    }

    public String getAuftragstyp() {
        return auftragstyp;
    }

    public List<CostApproval> getCostApprovals() {
        return costApprovals;
    }

    @Override
    public StatusModel getCurrentStatus() {
        StatusModel currentStatus = super.getCurrentStatus();
        if (currentStatus == null || currentStatus.getId() != getStatus_id()) {
            StatusChangeDialog notifications = AppSession.getInstance().getStatusChangeDialog();

            if (notifications != null) {
                StatusModel foundStatus = notifications.getStatusById(getStatus_id());
                if (foundStatus != null) {
                    currentStatus = foundStatus;
                    setCurrentStatus(currentStatus);
                }
            }
        }

        return currentStatus;
    }

    public String getExpectedArrival() {
        return DateUtils.formatIsoDefault(expectedArrival);
    }

    public String getExpectedDeparture() {
        return DateUtils.formatIsoDefault(expectedDeparture);
    }

    /**
     * A separator goes in only when text is already collected and the next value is non-empty.
     * Example: "A", "", "B" gives "A, B".
     */
    public String getFINsProdsCombined() {
        String fins = "";
        for (PKWModel pkwModel : getPkwModels()) {
            if (!fins.equals("") && !pkwModel.getFINProdCombined().equals("")) {
                fins += ", ";
            }
            fins += pkwModel.getFINProdCombined();
        }

        return fins;
    }

    public TourOrderModel getFinalOrder() {
        TourOrderModel finalOrderModel = null;
        if (tourModel != null) {
            finalOrderModel = tourModel.getFinalOrder(this);
        }

        return finalOrderModel;
    }

    public String getFinalOrderTAID() {
        return finalOrderTAID;
    }

    public String getFreitext() {
        return freitext;
    }

    @Override
    public String getKundenAuftragsnummer() {
        return kundenAuftragsnummer;
    }

    public String getMtId() {
        return mt_id;
    }

    public int getNumPKW() {
        return pkwModels == null ? 0 : pkwModels.size();
    }

    public int getPKWNum() {
        return pkwModels == null ? 0 : pkwModels.size();
    }

    public String getPKWString() {
        // Returns "" when no vehicles were ever added, but an empty list gives "" as well.
        if (pkwModels == null)
            return "";
        // Counts vehicles per manufacturer model. Each entry is written as count then model, comma
        // separated, and the outer whitespace is trimmed. ArrayMap iterates by key hash order, not
        // by insertion order.
        ArrayMap<String, Integer> pkwTypes = new ArrayMap<>();
        for (PKWModel currentPKW : pkwModels) {
            String modell = currentPKW.getHerstellerModell();
            Integer anzahl = pkwTypes.get(modell);
            if (anzahl == null) {
                anzahl = 0;
            }
            anzahl++;
            pkwTypes.put(modell, anzahl);
        }

        String ret = "";

        for (Map.Entry<String, Integer> entry : pkwTypes.entrySet()) {
            if (!ret.equals("")) {
                ret += ", ";
            }
            ret += " "+entry.getValue();
            ret += " "+entry.getKey();
        }

        return ret.trim();
    }

    public int getPartTourNumber() {
        return partTourNumber;
    }

    public String getPeerOrderTAID() {
        return peerOrderTAID;
    }

    /**
     * Creates the list lazily, so callers can iterate it without a null check.
     */
    public List<PKWModel> getPkwModels() {
        if (pkwModels == null) {
            pkwModels = new ArrayList<>();
        }

        return pkwModels;
    }

    @Override
    public AbstractOrderModel getRelatedOrderModel() {
        return this;
    }

    /**
     * Uses the same separator rule as getFINsProdsCombined, and gives "-" when no vehicle has a
     * parking space.
     */
    public String getStellplaetze() {
        String stellplaetze = "";
        for (PKWModel pkwModel : getPkwModels()) {
            if (!stellplaetze.equals("") && !pkwModel.getStellplatz().equals("")) {
                stellplaetze += ", ";
            }
            stellplaetze += pkwModel.getStellplatz();
        }

        stellplaetze = stellplaetze.equals("") ? "-" : stellplaetze;

        return stellplaetze;
    }

    public int getSumTourNumber() {
        return sumTourNumber;
    }

    @Override
    public String getTaIdForOrderForm() {
        // Prefers finalOrderTAID when it is set and non-empty, otherwise falls back to the
        // superclass value.
        return getFinalOrderTAID() != null && !getFinalOrderTAID().equals("") ? getFinalOrderTAID():super.getTaIdForOrderForm();
    }

    public String getTeilstreckeTyp() {
        return teilstrecke_typ;
    }

    @Override
    public List<TelefonModel> getTelefonModels() {
        // Appends the address phone numbers to the list the superclass returns, after its own
        // entries.
        List<TelefonModel> orderTelefonModels = super.getTelefonModels();
        if (getAddress() != null && getAddress().getTelefonNumbers() != null) {
            orderTelefonModels.addAll(getAddress().getTelefonNumbers());
        }
        return orderTelefonModels;
    }

    public String getTimeWindow() {
        return timeWindow;
    }

    public TourModel getTourModel() {
        return tourModel;
    }

    public TourOrderUpdateViewListener getTourOrderUpdateViewListener() {
        return null;
    }

    public String getTournummerFromTourname() {
        // Keeps only the digits of the tour name, so "Tour 12/3" gives "123". It requires
        // tourModel to be non-null.
        return getTourModel().getName().replaceAll("\\D+","");
    }

    @Override
    public int getUploadedFormCount() {
        return uploadedFormMap != null ? uploadedFormMap.size():0;
    }

    @Override
    public Map<Integer, FormularUpload> getUploadedForms() {
        // Lazy initialisation. It adopts the corresponding order's map instance if that exists, so
        // both share one map. Otherwise it creates an empty map and pushes it to the corresponding
        // order through setUploadedForms.
        if (uploadedFormMap == null) {
            TourOrderModel correspondingOrder = getCorrespondingOrder();
            if (correspondingOrder != null && correspondingOrder.uploadedFormMap != null)
                uploadedFormMap = correspondingOrder.uploadedFormMap;
            else
                setUploadedForms(new LinkedHashMap<Integer, FormularUpload>());
        }

        return uploadedFormMap;
    }

    @Override
    public String getValue(String name) {
        // Every "$" is removed first. For example "$order.tour.name$" becomes "order.tour.name",
        // and tourModel.getValue then receives "name".
        name = name.replace("$", "");

        if (name.startsWith("order.tour")) {
            String strName = name.replace("order.tour.", "");
            return (tourModel != null) ? tourModel.getValue(strName) : "";
        }
        else if (address != null && name.startsWith("address")) {
            return address.getValue(name.replace("address.", ""));
        }

        if (name.startsWith("order.pickupAddress")) {
            // A pickup stop resolves pickup fields from its own address. Any other stop passes the
            // full name to the corresponding order found with allowExt true. The equals check
            // keeps an order from calling itself. If none of this yields a value, super.getValue
            // is used.
            if (isPickup()) {
                if (address != null)
                    return address.getValue(name.replace("order.pickupAddress.", ""));
            } else {
                TourOrderModel correspondingOrder = getCorrespondingOrder(true);
                if (correspondingOrder != null && !correspondingOrder.equals(this)) {
                    return correspondingOrder.getValue(name);
                }
            }
        }
        else if (name.startsWith("order.dropoffAddress")) {
            if (isDropOff()) {
                if (address != null)
                    return address.getValue(name.replace("order.dropoffAddress.", ""));
            } else {
                TourOrderModel correspondingOrder = getCorrespondingOrder(true);
                if (correspondingOrder != null && !correspondingOrder.equals(this)) {
                    return correspondingOrder.getValue(name);
                }
            }
        }

        return super.getValue(name);
    }

    public boolean isDropOff() {
        // The match on auftragsart ignores case; isPickup works the same way with its own value.
        return (getAuftragsart() != null && getAuftragsart().equalsIgnoreCase("entladung"));
    }

    public boolean isEWaybill() {
        return (getAuftragstyp() != null && getAuftragstyp().equals(TourOrderModel.EWAYBILL));
    }

    public boolean isPickup() {
        return (getAuftragsart() != null && getAuftragsart().equalsIgnoreCase("beladung"));
    }

    public boolean isValidForDate() {
        // Requires tourModel and its tour controller to be non-null.
        return (getTourModel().getTourController().matchesOrderDate(this));
    }

    public void loadAttachmentList() {
        // Starts the attachment load with this order as listener; publishResult receives the
        // outcome. Each vehicle then loads its own attachments.
        AttachmentCache.getInstance().loadAttachment(Attachment.ENTITY_TYPE.ORDER, getA_id(), this);

        for(PKWModel pkwModel : getPkwModels()) {
            pkwModel.loadAttachmentList();
        }
    }

    @Override
    public void publishResult(ResponseData result, SecurityHeader securityHeader) {
        // Only successful responses carrying the attachment download request code are handled. The
        // parsed list is stored here and given to the corresponding order as well.
        if (result != null && result.isSuccessful() && result.getResultCode() == AttachmentCache.downloadRequestCode) {
            attachments = AttachmentCache.getInstance().listAttachments(result.getMessage());

            TourOrderModel correspondingOrder = getCorrespondingOrder();
            if (correspondingOrder != null) {
                correspondingOrder.setAttachments(attachments);
            }
        }
    }

    public void setAddress(OrtModel addressModel) {
        this.address = addressModel;
    }

    public void setAuftragstyp(String auftragstyp) {
        this.auftragstyp = auftragstyp;
    }

    public void setCostApprovals(List<CostApproval> costApprovals) {
        this.costApprovals = costApprovals;
    }

    public void setFinalOrderTAID(String finalOrderTAID) {
        this.finalOrderTAID = finalOrderTAID;
    }

    public void setFreitext(String freitext) {
        this.freitext = freitext;
    }

    @Override
    public void setKundenAuftragsnummer(String kundenAuftragsnummer) {
        this.kundenAuftragsnummer = kundenAuftragsnummer;
    }

    public void setMtId(String mt_id) {
        this.mt_id = mt_id;
    }

    public void setPartTourNumber(int partTourNumber) {
        this.partTourNumber = partTourNumber;
    }

    public void setPeerOrderTAID(String peerOrderTAID) {
        this.peerOrderTAID = peerOrderTAID;
    }

    public void setSumTourNumber(int sumTourNumber) {
        this.sumTourNumber = sumTourNumber;
    }

    public void setTeilstreckeTyp(String teilstreckeTyp) {
        this.teilstrecke_typ = teilstreckeTyp;
    }

    public void setTimeWindow(String timeWindow) {
        this.timeWindow = timeWindow;
    }

    public void setTourModel(TourModel tourModel) {
        this.tourModel = tourModel;
    }

    public void setTourOrderUpdateViewListener(TourOrderUpdateViewListener tourOrderUpdateViewListener) {
    }

    public void updateTourOrderView(boolean updateAssociated) {
        if(updateAssociated) {
            TourOrderModel correspondingOrder = tourModel.getCorrespondingOrder(this);
            if(correspondingOrder != null) {
                correspondingOrder.updateTourOrderView(false);
            }
        }
    }
    
    public static class TourOrderDeserializer implements JsonDeserializer<TourOrderModel> {
        @Override
        public TourOrderModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            Gson gson = new Gson();
            TourOrderModel tourOrderModel = gson.fromJson(json, TourOrderModel.class);

            JsonObject jsonOrder = json.getAsJsonObject();
            if (jsonOrder.has("cargo") && jsonOrder.get("cargo").isJsonArray()) {
                JsonArray cargo = jsonOrder.getAsJsonArray("cargo");
                // Each cargo element is parsed into a PKWModel with its own deserializer and added
                // through addPkwModel, which sets its back-reference to this order.
                for (int i = 0; i < cargo.size(); i++) {
                    JsonElement element = cargo.get(i);

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(PKWModel.class, new PKWModel.PKWModelDeserializer());
                    PKWModel pkwModel = gsonBuilder.create().fromJson(element, PKWModel.class);

                    tourOrderModel.addPkwModel(pkwModel);
                }
            }

            if (jsonOrder.has("properties")) {
                JsonArray properties = jsonOrder.getAsJsonArray("properties");
                // Each property is an object with string members "k" and "v", stored through
                // addProperty.
                for (int i = 0; i < properties.size(); i++) {
                    JsonObject property = properties.get(i).getAsJsonObject();
                    String key = property.get("k").getAsString();
                    String value = property.get("v").getAsString();
                    tourOrderModel.addProperty(key, value);
                }
            }

            if (jsonOrder.has("tags")) {
                Gson tagsGson = new Gson();
                ClientCredentials[] tagModels = tagsGson.fromJson(jsonOrder.getAsJsonArray("tags"), ClientCredentials[].class);
                // Wrapped in an ArrayList so the stored list can be changed later, unlike the
                // fixed-size Arrays.asList view.
                tourOrderModel.setTagModels(new ArrayList<>(Arrays.asList(tagModels)));
            }

            if (jsonOrder.has("attachments") && jsonOrder.get("attachments").isJsonArray()) {
                JsonElement attachments = jsonOrder.getAsJsonArray("attachments");
                // The array is serialized back to text because AttachmentCache.listAttachments
                // parses a JSON string.
                assignAttachments(tourOrderModel, AttachmentCache.getInstance().listAttachments(attachments.toString()));
            }

            if (jsonOrder.has("uploadedForms") && jsonOrder.get("uploadedForms").isJsonArray()) {
                JsonElement uploadedForms = jsonOrder.getAsJsonArray("uploadedForms");
                UploadedFormParser uploadedFormParser = new UploadedFormParser(uploadedForms.toString());
                Map<Integer, FormularUpload> uploadedFormMap = uploadedFormParser.parse();
                // Goes through setUploadedForms, so the map is mirrored only if a corresponding
                // order can already be found at this point.
                tourOrderModel.setUploadedForms(uploadedFormMap);
            }

            return tourOrderModel;
        }
    }
}

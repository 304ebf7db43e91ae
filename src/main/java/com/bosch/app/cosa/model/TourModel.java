/*
 * Models one tour: it collects the tour's orders, files them into Beladung and Entladung lists,
 * keeps uploaded forms per tour identifier and splits the tour into sub-tours. getSubTourmodels
 * drives the split: getOrdersGroupedByHaltepunkt cuts the orders accepted by
 * tourController.matchesOrderDate into runs of equal auftragsart and stop and numbers e-waybill
 * part tours, getTourModelsForHaltepunkt pairs each run into loading/unloading buckets through
 * getOrdersGroupedByBeladungAndEntladung, and createSubTour turns each bucket into a TourModel.
 * Sub-tours share the parent's identifier-to-forms map by reference, and setUploadedForms pushes a
 * sub-tour's uploads back to its superior tour. The tour controller must be set before grouping or
 * superior-tour lookups run. TourDeserializer rebuilds a tour, its orders and its uploads from
 * JSON.
 */
package com.bosch.app.cosa.model;

import androidx.collection.ArrayMap;

import app.config2.UploadedFormParser;

import app.forms.ActionController;

import app.forms.TourFormularStore;

import app.model.ReflectiveObservable;

import app.session.AppSession;

import app.util.StringUtils;

import com.bosch.app.cosa.controller.TourController;
import com.bosch.app.cosa.daos.parser.json.FormularUploadDeserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TourModel extends ReflectiveObservable implements FormularReference {

    /**
     * Created in the constructor with a back reference to this tour, so each TourModel, sub-tours
     * included, gets its own store.
     */
    private final TourFormularStore formController;
    /**
     * Always true; there is no setter, and only isGroupByHaltepunkte reads it.
     */
    private final boolean groupByHaltepunkte = true;
    /**
     * Beladung and Entladung views of orders; transient, so Gson leaves them out and the
     * deserializer rebuilds them through addOrder, while sub-tours get them set directly.
     */
    private transient List<TourOrderModel> beladungen;
    private transient List<TourOrderModel> entladungen;
    private boolean groupActionsAllowed = false;
    private String identifier;
    private boolean isSubTour = false;
    private boolean ladungshuelle = false;
    private String name;
    private boolean openFormularOnBeladen = true;
    private boolean openFormularOnEntladen = true;
    private boolean changeStateOnStackchange = true;
    /**
     * All orders of the tour in insertion order; transient like the lists above and created lazily
     * by addOrder or getOrders.
     */
    private transient List<TourOrderModel> orders;
    /**
     * When non-null it overrides the country comparison in isGrenzUebergang; this class has no
     * setter for it, but Gson can fill it from JSON.
     */
    private Boolean grenzuebergang = null;

    /**
     * Uploads of this tour keyed by the numeric upload id, which is how the deserializer indexes
     * them; setUploadedForms replaces the whole map.
     */
    @SuppressWarnings("CanBeFinal")
    private Map<Integer, FormularUpload> uploadedFormsList = new LinkedHashMap<>();

    /**
     * Uploads grouped by tour identifier. getTourModelsForHaltepunkt hands this same map object to
     * every sub-tour, so entries added by one are seen by the parent and by the other sub-tours.
     */
    @SuppressWarnings("CanBeFinal")
    private Map<String, Map<Integer, FormularUpload>> uploadedHaltepunktFormsMap = new LinkedHashMap<>();

    /**
     * String tour number: matched in getSuperiorTour, used as the prefix of sub-tour identifiers
     * and as the key when forms are registered with the session.
     */
    private String plainTournummer;
    /**
     * Numeric tour number; getFrachtbriefnummer converts it to a string to query the session.
     */
    private int tournummer;
    private Map<String, List<FormularHuelle>> formular_huellen;
    private TourController tourController;
    private transient ActionController tourUpdateViewListener;

    public TourModel() {
        formController = new TourFormularStore(this);
    }

    /**
     * Strict lookup: only the peer-TAID link from this order counts, not a back link from another
     * order.
     */
    public TourOrderModel getCorrespondingOrder(TourOrderModel order) {
        return getCorrespondingOrder(order, false);
    }

    /**
     * Returns the first order whose ta_id equals this order's peer TAID, or null. In alternate
     * mode, when the peer TAID is null or empty, it returns the first order whose peer TAID points
     * back to this order. Requires orders to be non-null.
     */
    public TourOrderModel getCorrespondingOrder(TourOrderModel order, boolean alternateMode) {
        TourOrderModel correspondingOrder = null;
        for (TourOrderModel o : orders) {
            if ((order.getPeerOrderTAID() != null && o.getTa_id() != null && order.getPeerOrderTAID().equals(o.getTa_id())) || (alternateMode &&
                    (order.getPeerOrderTAID() == null || order.getPeerOrderTAID().equals("")) && o.getPeerOrderTAID() != null && o.getPeerOrderTAID().equals(order.getTa_id()))) {
                correspondingOrder = o;
                break;
            }
        }
        return correspondingOrder;
    }

    /**
     * Appends the order and files it under Beladung or Entladung by its auftragsart; any other
     * value, such as Zwischenhalt, lands only in orders. The order's tour reference is set to this
     * model, and getAuftragsart must not return null since equals is called on it.
     */
    public void addOrder(TourOrderModel tourOrderModel) {
        if (orders == null) {
            orders = new ArrayList<>();
        }
        tourOrderModel.setTourModel(this);

        this.orders.add(tourOrderModel);
        if (tourOrderModel.getAuftragsart().equals("Beladung")) {
            if (beladungen == null) {
                beladungen = new ArrayList<>();
            }
            this.beladungen.add(tourOrderModel);
        } else if (tourOrderModel.getAuftragsart().equals("Entladung")) {
            if (entladungen == null) {
                entladungen = new ArrayList<>();
            }
            this.entladungen.add(tourOrderModel);
        }
    }

    /**
     * Checks uploadedFormsList for an upload with the given form identifier, with state narrowing
     * the match. With null or empty state any such upload counts; with COMPLETE only uploads
     * without intermediate states count; with any other state the upload must list that state or
     * have no intermediate states at all. Example: an upload with states [A] matches state A but
     * not COMPLETE or B, while one with an empty list matches every query.
     */
    @Override
    public boolean containsUpload(String identifier, String state) {
        boolean result = false;
        if (state == null || state.equals("")) {
            for (FormularUpload temp : uploadedFormsList.values()) {
                if (temp.getIdentifier().equals(identifier)) {
                    result = true;
                    break;
                }
            }
        } else if (state.equals("COMPLETE")) {
            for (FormularUpload temp : uploadedFormsList.values()) {
                if (temp.getIdentifier().equals(identifier) && temp.getIntermediateStates().isEmpty()) {
                    result = true;
                    break;
                }
            }
        } else {
            for (FormularUpload temp : uploadedFormsList.values()) {

                if (temp.getIdentifier().equals(identifier) && (temp.getIntermediateStates().contains(state) || temp.getIntermediateStates().isEmpty())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Copies name, group-action and form-opening flags, controller and both tour numbers into a
     * new sub-tour; orders, identifier and uploads are left for the caller, as
     * getTourModelsForHaltepunkt does.
     */
    public TourModel createSubTour() {
        TourModel tanm = new TourModel();
        tanm.setName(name);
        tanm.setGroupActionsAllowed(groupActionsAllowed);
        tanm.setTourController(tourController);
        tanm.setTourUpdateViewListener(null);
        tanm.setOpenFormularOnBeladen(openFormularOnBeladen);
        tanm.setOpenFormularOnEntladen(openFormularOnEntladen);
        tanm.setSubTour(true);
        tanm.setPlainTournummer(getPlainTournummer());
        tanm.setTournummer(getTournummer());
        return tanm;
    }

    /**
     * Returns a fresh empty list while none exists, so adding to that result does not reach the
     * model; addOrder is the way to register an order.
     */
    public List<TourOrderModel> getBeladungen() {
        return beladungen == null ? new ArrayList<>() : beladungen;
    }

    public List<TourOrderModel> getEntladungen() {
        return entladungen == null ? new ArrayList<>() : entladungen;
    }

    /**
     * Returns the first order whose ta_id equals the given order's final-order TAID, or null when
     * there is none or that TAID is null. Requires orders to be non-null.
     */
    public TourOrderModel getFinalOrder(TourOrderModel order) {
        TourOrderModel finalOrder = null;
        for (TourOrderModel tom : orders) {
            if (order.getFinalOrderTAID() != null && tom.getTa_id() != null && order.getFinalOrderTAID().equals(tom.getTa_id())) {
                finalOrder = tom;
                break;
            }
        }
        return finalOrder;
    }

    public TourFormularStore getFormController() {
        return this.formController;
    }

    public Map<String, List<FormularHuelle>> getFormularHuellen() {
        return formular_huellen;
    }

    /**
     * Looked up in the session by the numeric tour number as a string, e.g. 42 becomes "42".
     */
    public String getFrachtbriefnummer() {
        return AppSession.getInstance().getFrachtbriefnummer(tournummer + "");
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    /**
     * Creates the list on first use and returns the live list, so callers can add to it directly;
     * such additions skip the Beladung/Entladung lists that addOrder maintains.
     */
    public List<TourOrderModel> getOrders() {
        if (this.orders == null) {
            this.orders = new ArrayList<>();
        }
        return orders;
    }

    /**
     * Splits one run of orders, all with the same auftragsart and stop as built by
     * getOrdersGroupedByHaltepunkt, into buckets keyed by loading and unloading stop ids. Each
     * bucket is an ArrayMap with a "beladung" and an "entladung" list, and whether the first order
     * is a pickup decides if the run is read from the loading or the unloading side. Requires a
     * non-empty list.
     */
    public ArrayMap getOrdersGroupedByBeladungAndEntladung(ArrayList<TourOrderModel> tourOOrderModels) {
        ArrayMap result = new ArrayMap();
        TourOrderModel firstOrder = tourOOrderModels.get(0);
        boolean isEWaybill = false;
        int partTourNumber = 0;
        // Loading side: each order is a beladung and its corresponding order, if any, the matching
        // entladung.
        if (firstOrder.isPickup()) {

            for (TourOrderModel tom : tourOOrderModels) {
                // The part-tour counter rises each time the e-waybill flag changes between
                // consecutive orders, starting from false. Example: flags false, true, true, false
                // give counters 0, 1, 1, 2, so e-waybill and plain orders between the same stops
                // fall into separate buckets.
                if (isEWaybill && !tom.isEWaybill()) {
                    partTourNumber++;
                    isEWaybill = false;
                } else if (!isEWaybill && tom.isEWaybill()) {
                    partTourNumber++;
                    isEWaybill = true;
                }

                TourOrderModel correspondingOrder = tom.getCorrespondingOrder();
                if (correspondingOrder != null) {
                    // Key example: stop hp1 delivering to stop hp2 gives "hp1_hp2", and with the
                    // counter at 1 below it becomes "hp1_hp2_1".
                    String partTourNumberKey = tom.getAddress().getHaltepunktId() + "_" + correspondingOrder.getAddress().getHaltepunktId();
                    // The counter joins the key only when the session organization is empty;
                    // otherwise all orders between the same two stops share one bucket whatever
                    // their e-waybill runs.
                    if ("".equals(AppSession.organization)) {
                        partTourNumberKey += "_" + partTourNumber;
                    }
                    if (result.containsKey(partTourNumberKey)) {
                        ArrayMap partTour = (ArrayMap) result.get(partTourNumberKey);
                        ArrayList<TourOrderModel> beladungen = (ArrayList<TourOrderModel>) partTour.get("beladung");
                        ArrayList<TourOrderModel> entladungen = (ArrayList<TourOrderModel>) partTour.get("entladung");
                        beladungen.add(tom);
                        entladungen.add(correspondingOrder);
                    } else {
                        ArrayList<TourOrderModel> beladungen = new ArrayList<>();
                        beladungen.add(tom);
                        ArrayList<TourOrderModel> entladungen = new ArrayList<>();
                        entladungen.add(correspondingOrder);
                        ArrayMap pt = new ArrayMap();
                        pt.put("beladung", beladungen);
                        pt.put("entladung", entladungen);
                        result.put(partTourNumberKey, pt);
                    }
                } else {
                    // Without a corresponding order the key uses the fixed suffix "000" and the
                    // bucket only grows its beladung list, leaving entladung empty.
                    String partTourNumberKey = tom.getAddress().getHaltepunktId() + "_" + "000";
                    if (result.containsKey(partTourNumberKey)) {
                        ArrayMap partTour = (ArrayMap) result.get(partTourNumberKey);
                        ArrayList<TourOrderModel> beladungen = (ArrayList<TourOrderModel>) partTour.get("beladung");
                        beladungen.add(tom);
                    } else {
                        ArrayList<TourOrderModel> beladungen = new ArrayList<>();
                        beladungen.add(tom);
                        ArrayList<TourOrderModel> entladungen = new ArrayList<>();
                        ArrayMap pt = new ArrayMap();
                        pt.put("beladung", beladungen);
                        pt.put("entladung", entladungen);
                        result.put(partTourNumberKey, pt);
                    }
                }
            }
        } else {

            // Unloading side: for each order, scan the whole tour for its loading partner, meaning
            // a Beladung with the same A_id or an order whose corresponding order is this very
            // object (identity, not equals). The e-waybill counter and the key then come from the
            // partner, with the partner's stop first.
            for (TourOrderModel tom : tourOOrderModels) {
                for (TourOrderModel tourOLoppyModel : orders) {
                    if ((tourOLoppyModel.getAuftragsart().equals("Beladung") && tourOLoppyModel.getA_id().equals(tom.getA_id()))
                            || tourOLoppyModel.getCorrespondingOrder() == tom) {
                        if (isEWaybill && !tourOLoppyModel.isEWaybill()) {
                            partTourNumber++;
                            isEWaybill = false;
                        } else if (!isEWaybill && tourOLoppyModel.isEWaybill()) {
                            partTourNumber++;
                            isEWaybill = true;
                        }

                        String partTourNumberKey = tourOLoppyModel.getAddress().getHaltepunktId() + "_" + tom.getAddress().getHaltepunktId();
                        if ("".equals(AppSession.organization)) {
                            partTourNumberKey += "_" + partTourNumber;
                        }
                        if (result.containsKey(partTourNumberKey)) {
                            ArrayMap partTour = (ArrayMap) result.get(partTourNumberKey);
                            ArrayList<TourOrderModel> entladungen = (ArrayList<TourOrderModel>) partTour.get("entladung");
                            ArrayList<TourOrderModel> beladungen = (ArrayList<TourOrderModel>) partTour.get("beladung");
                            entladungen.add(tom);
                            beladungen.add(tourOLoppyModel);
                        } else {
                            ArrayList<TourOrderModel> beladungen = new ArrayList<>();
                            beladungen.add(tourOLoppyModel);
                            ArrayList<TourOrderModel> entladungen = new ArrayList<>();
                            entladungen.add(tom);
                            ArrayMap pt = new ArrayMap();
                            pt.put("beladung", beladungen);
                            pt.put("entladung", entladungen);
                            result.put(partTourNumberKey, pt);
                        }
                        // Only the first partner found in tour order is used; an order with no
                        // partner is left out of the result entirely.
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Cuts the accepted orders into consecutive runs sharing auftragsart and stop id, and assigns
     * part-tour numbers to picked-up e-waybill orders and their corresponding orders. A run ends
     * as soon as either value changes, so the same stop visited twice non-consecutively gives two
     * runs. Example: A (Beladung, hp1), B (Beladung, hp1), C (Entladung, hp2) give [[A, B], [C]].
     * tourController must be set.
     */
    public ArrayList<ArrayList<TourOrderModel>> getOrdersGroupedByHaltepunkt() {
        ArrayList<ArrayList<TourOrderModel>> result = new ArrayList<>();
        String auftragsart = "";
        int sumPartTourNumber = 0;
        ArrayList<TourOrderModel> tourOOrderModels = null;
        String adresseCode = "";
        Map<String, HashMap<String, Integer>> partTourNumbers = new HashMap<>();
        int subtourNumber = 0;

        for (TourOrderModel TourOOrderModel : this.getOrders()) {
            // Skipped orders neither break nor extend a run, since the run state is only updated
            // for kept orders.
            if (!tourController.matchesOrderDate(TourOOrderModel)) {
                continue;
            }

            String haltepunktId = TourOOrderModel.getAddress().getHaltepunktId();

            // A new run starts when auftragsart or stop differs from the previous kept order; the
            // previous run is stored only now, so the last run is still open after the loop.
            // subtourNumber counts runs from 1.
            if (!(auftragsart.equals(TourOOrderModel.getAuftragsart()) && adresseCode.equals(TourOOrderModel.getAddress().getHaltepunktId()))) {
                if (tourOOrderModels != null) {
                    result.add(tourOOrderModels);
                }
                auftragsart = TourOOrderModel.getAuftragsart();
                tourOOrderModels = new ArrayList<>();
                subtourNumber++;
                adresseCode = haltepunktId;
            }

            // The numbering key is own stop, partner stop and run number, kept per own stop. The
            // first time a key appears it takes the next value of sumPartTourNumber, starting at
            // 1, and both orders receive it; later orders with the same key reuse it. Example: A
            // and B in run 1 at hp1, both going to hp2, share key "hp1_hp2_1" and number 1; a
            // later run 3 with the same stops gets number 2.
            if (TourOOrderModel.isPickup() && TourOOrderModel.isEWaybill()) {
                TourOrderModel correspondingOrder = TourOOrderModel.getCorrespondingOrder();
                if (correspondingOrder != null) {
                    String partTourNumberKey = TourOOrderModel.getAddress().getHaltepunktId() + "_" + correspondingOrder.getAddress().getHaltepunktId()
                            + "_" + subtourNumber;
                    HashMap<String, Integer> ptnumbers = partTourNumbers.get(TourOOrderModel.getAddress().getHaltepunktId());
                    if (ptnumbers == null) {
                        ptnumbers = new HashMap<>();
                        partTourNumbers.put(TourOOrderModel.getAddress().getHaltepunktId(), ptnumbers);
                    }
                    if (ptnumbers.containsKey(partTourNumberKey)) {
                        TourOOrderModel.setPartTourNumber(ptnumbers.get(partTourNumberKey));
                        correspondingOrder.setPartTourNumber(ptnumbers.get(partTourNumberKey));
                    } else {
                        sumPartTourNumber++;
                        ptnumbers.put(partTourNumberKey, sumPartTourNumber);
                        TourOOrderModel.setPartTourNumber(sumPartTourNumber);
                        correspondingOrder.setPartTourNumber(sumPartTourNumber);
                    }
                }
            }

            if (tourOOrderModels != null) {
                tourOOrderModels.add(TourOOrderModel);
            }
        }

        // Stores the still open last run unless an equal list is already in the result;
        // List.contains compares by equals, not by identity.
        if ((tourOOrderModels != null) && !result.contains(tourOOrderModels)) {
            result.add(tourOOrderModels);
        }
        // Second pass, needed because the total is only known once all numbers are given: the same
        // filter and conditions select the same orders, which receive the total and pass their
        // part number and total on to their own PKW models and to those of the corresponding
        // order.
        for (TourOrderModel TOOrder : getOrders()) {
            if (!tourController.matchesOrderDate(TOOrder)) {
                continue;
            }
            if (TOOrder.isPickup() && TOOrder.isEWaybill()) {
                TourOrderModel correspondingOrder = TOOrder.getCorrespondingOrder();
                if (correspondingOrder != null) {
                    HashMap<String, Integer> ptnumbers = partTourNumbers.get(TOOrder.getAddress().getHaltepunktId());
                    TOOrder.setSumTourNumber(sumPartTourNumber);
                    // The corresponding order gets the count of distinct keys at this order's
                    // stop, not the overall total, so the two can differ. Example: two keys at hp1
                    // and one at hp3 give the hp1 pickups 3 and their partners 2.
                    correspondingOrder.setSumTourNumber(ptnumbers.size());

                    for (PKWModel pm : TOOrder.getPkwModels()) {
                        pm.setPartTourNumber(TOOrder.getPartTourNumber());
                        pm.setSumPartTour(sumPartTourNumber);
                    }
                    for (PKWModel pm : correspondingOrder.getPkwModels()) {
                        pm.setPartTourNumber(TOOrder.getPartTourNumber());
                        pm.setSumPartTour(sumPartTourNumber);
                    }

                }
            }
        }

        return result;
    }

    /**
     * Read from the first Beladung, else the first Entladung, else 0, so a sub-tour reports the
     * number of its first order.
     */
    public int getPartTourNumber() {
        int result = 0;
        if (beladungen != null && !beladungen.isEmpty()) {
            result = beladungen.get(0).getPartTourNumber();
        } else if (entladungen != null && !entladungen.isEmpty()) {
            result = entladungen.get(0).getPartTourNumber();
        }
        return result;
    }

    public String getPlainTournummer() {
        return plainTournummer;
    }

    /**
     * First order of the tour; orders must be non-null and non-empty.
     */
    @Override
    public AbstractOrderModel getRelatedOrderModel() {
        return this.orders.get(0);
    }

    /**
     * Resolves a placeholder expression against this tour. $haltepunkt is rewritten to $tour, the
     * $tour. prefix is dropped, and the rest is read as frachtbriefnummer, a one- or two-step list
     * path, tournummer, or a plain attribute passed to getValue. Expressions starting with neither
     * prefix keep the initial result "".
     */
    public String getReplacement(String keyExpression) {
        String resultValue = "";
        // String.replace rewrites every occurrence, not only the leading one.
        if (keyExpression.startsWith("$haltepunkt")) {
            keyExpression = keyExpression.replace("$haltepunkt", "$tour");
        }
        if (keyExpression.startsWith("$tour")) {
            keyExpression = keyExpression.replace("$tour.", "");
            if (keyExpression.equals("frachtbriefnummer")) {
                resultValue = this.getFrachtbriefnummer();
            } else {
                // Two stacked list steps such as $order[0].$pkws[1]. with four groups: name and
                // index for each step.
                Pattern pattern = Pattern.compile("\\$([^.]*)\\[([^.]*)]\\.\\$([^.]*)\\[([^.]*)]\\.");
                Matcher matcher1 = pattern.matcher(keyExpression);
                // One list step followed by an attribute not starting with $. Because find scans
                // forward, on a two-step path this matches the inner step:
                // $order[0].$pkws[1].status gives pkws, 1 and status, so group 3 holds the final
                // attribute.
                pattern = Pattern.compile("\\$([^.]*)\\[([^.]*)]\\.([^$].*$)");
                Matcher matcher2 = pattern.matcher(keyExpression);
                if (matcher2.find()) {
                    String targetAttribute = matcher2.group(3);
                    String[] value;
                    if (matcher1.find()) {
                        // groupCount is fixed by the pattern at 4, so length is 2 and the loop
                        // reads the pairs (1,2) and (3,4). Example: $order[0].$pkws[1].status
                        // gives names orders and pkwModels with positions 0 and 1.
                        int length = (matcher1.groupCount()) / 2;
                        String[] orders = new String[length];
                        Integer[] positions = new Integer[length];
                        int counter = 0;
                        for (int i = 1; i < matcher1.groupCount(); i += 2) {
                            switch (matcher1.group(i)) {
                            case "order":
                                orders[counter] = "orders";
                                break;
                            case "pkws":
                                orders[counter] = "pkwModels";
                                break;
                            default:
                                orders[counter] = matcher1.group(i);
                                break;
                            }
                            // Empty brackets, as in $order[].status, give position -1, which is
                            // passed on to getStackedValue unchanged.
                            if (!matcher1.group(i + 1).equals("")) {
                                positions[counter] = Integer.valueOf(matcher1.group(i + 1));
                            } else {
                                positions[counter] = -1;
                            }
                            counter++;
                        }
                        value = this.getStackedValue(orders, positions, targetAttribute);
                    } else {
                        // Single step: $order[2].status becomes getStackedValue("orders", 2,
                        // "status"); only order is renamed on this path, pkws keeps its name.
                        int index = -1;
                        String order = matcher2.group(1);
                        if (!matcher2.group(2).equals("")) {
                            index = Integer.valueOf(matcher2.group(2));
                        }
                        final String orderPrefix = "orders";
                        final String greatDadsOrderName = "order";
                        order = order.equals(greatDadsOrderName) ? orderPrefix : order;
                        value = this.getStackedValue(order, index, targetAttribute);
                    }

                    resultValue = StringUtils.join(value);
                } else {
                    // No list path: tournummer returns the string tour number directly instead of
                    // going through getValue, which handles everything else.
                    if (keyExpression.equals("tournummer")) {
                        resultValue = getPlainTournummer();
                    } else {
                        resultValue = this.getValue(keyExpression);
                    }
                }
            }
        }

        return resultValue;
    }

    /**
     * Builds all sub-tours: each run from getOrdersGroupedByHaltepunkt yields one sub-tour per
     * bucket, and a sub-tour whose identifier an earlier run already produced is dropped, so the
     * first one wins. getTourModelsForHaltepunkt always sets the identifier, so the comparison
     * below has no null to meet.
     */
    public List<TourModel> getSubTourmodels() {
        List<TourModel> stl = new ArrayList<>();
        ArrayList<ArrayList<TourOrderModel>> sts = getOrdersGroupedByHaltepunkt();
        Iterator<ArrayList<TourOrderModel>> stl_itr = sts.iterator();
        while (stl_itr.hasNext()) {
            for (TourModel st : getTourModelsForHaltepunkt(stl_itr.next())) {
                boolean found = false;
                for (TourModel sti : stl) {
                    if (sti.getIdentifier().equals(st.getIdentifier())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    stl.add(st);
                }
            }
        }
        return stl;
    }

    /**
     * Same lookup as getPartTourNumber, reading the total instead of the part number.
     */
    public int getSumTourNumber() {
        int result = 0;
        if (beladungen != null && !beladungen.isEmpty()) {
            result = beladungen.get(0).getSumTourNumber();
        } else if (entladungen != null && !entladungen.isEmpty()) {
            result = entladungen.get(0).getSumTourNumber();
        }
        return result;
    }

    /**
     * For a sub-tour, returns the first controller tour with the same plain tour number, else this
     * tour itself; a tour that is not a sub-tour returns itself. Requires a controller, and the
     * scanned tours need non-null plain tour numbers.
     */
    public TourModel getSuperiorTour() {
        TourModel result = this;
        if (isSubTour) {
            for (TourModel tm : (List<TourModel>) tourController.getTours()) {
                if (tm.getPlainTournummer().equals(plainTournummer)) {
                    result = tm;
                    break;
                }
            }
        }
        return result;
    }

    public TourController getTourController() {
        return tourController;
    }

    /**
     * Turns one run into sub-tours, one per bucket from getOrdersGroupedByBeladungAndEntladung.
     * Each sub-tour copies this tour's settings through createSubTour and takes the bucket's lists
     * as its own.
     */
    public ArrayList<TourModel> getTourModelsForHaltepunkt(ArrayList<TourOrderModel> tourOOrderModels) {
        ArrayList<TourModel> result = new ArrayList<>();
        ArrayMap pts = getOrdersGroupedByBeladungAndEntladung(tourOOrderModels);
        for (Object key : pts.keySet()) {
            ArrayList<TourOrderModel> entladungen = (ArrayList<TourOrderModel>) ((ArrayMap) pts.get(key)).get("entladung");
            ArrayList<TourOrderModel> beladungen = (ArrayList<TourOrderModel>) ((ArrayMap) pts.get(key)).get("beladung");
            // Entladungen come before Beladungen in the sub-tour's order list.
            ArrayList<TourOrderModel> partTourOrders = new ArrayList<>();
            partTourOrders.addAll(entladungen);
            partTourOrders.addAll(beladungen);
            TourModel ptm = createSubTour();
            String partTourNumber = "0";
            String tmpIdentifier = "";

            // The suffix is the part-tour number of the first e-waybill order among the
            // beladungen, or among the entladungen when there are no beladungen, and "0" when no
            // e-waybill order is present.
            if (!beladungen.isEmpty()) {
                for (TourOrderModel tom : beladungen) {
                    if (tom != null && tom.isEWaybill()) {
                        partTourNumber = tom.getPartTourNumber() + "";
                        break;
                    }
                }
                tmpIdentifier = "_" + partTourNumber;
            } else if (!entladungen.isEmpty()) {
                for (TourOrderModel tom : entladungen) {
                    if (tom != null && tom.isEWaybill()) {
                        partTourNumber = tom.getPartTourNumber() + "";
                        break;
                    }
                }
                tmpIdentifier = "_" + partTourNumber;
            }
            // Example: plain tour number T7, key hp1_hp2_1 and part number 2 give T7_hp1_hp2_1_2;
            // getSubTourmodels deduplicates on this value.
            ptm.setIdentifier(getPlainTournummer() + "_" + key + tmpIdentifier);
            ptm.setBeladungen(beladungen);
            ptm.setEntladungen(entladungen);
            ptm.setOrders(partTourOrders);
            // Must follow setIdentifier, because setAllUploadedHaltepunktForms looks up the
            // sub-tour's own uploads by identifier; the map object itself is shared with this
            // tour.
            ptm.setAllUploadedHaltepunktForms(getUploadedHaltepunktFormsMap());
            result.add(ptm);
        }
        return result;
    }

    public ActionController getTourUpdateViewListener() {
        return null;
    }

    public int getTournummer() {
        return tournummer;
    }

    /**
     * Keeps only the digits of the name, e.g. "Tour 12/3" gives "123"; name must be non-null.
     */
    public String getTournummerFromTourname() {
        return name.replaceAll("\\D+", "");
    }

    @Override
    public int getUploadedFormCount() {
        return uploadedFormsList != null ? uploadedFormsList.size() : 0;
    }

    @Override
    public Map<Integer, FormularUpload> getUploadedForms() {
        return uploadedFormsList;
    }

    public Map<String, Map<Integer, FormularUpload>> getUploadedHaltepunktFormsMap() {
        return uploadedHaltepunktFormsMap;
    }

    /**
     * Two computed attributes are answered here, frachtbriefnummer from the session and
     * grenzuebergang as "Ja" or "Nein"; all others go to the superclass.
     */
    @Override
    public String getValue(String attributeExpression) {
        if (attributeExpression.equals("frachtbriefnummer")) {
            return getFrachtbriefnummer();
        } else {
            if (attributeExpression.equals("grenzuebergang")) {
                return this.isGrenzUebergang() ? "Ja" : "Nein";
            }
        }
        return super.getValue(attributeExpression);
    }

    public boolean isChangeStateOnStackchange() {
        return changeStateOnStackchange;
    }

    /**
     * True when no order other than Zwischenhalt has a current status with successors; orders
     * without a status count as finished, and a tour without orders is finished.
     */
    public boolean isFinished() {
        boolean result = true;
        for (TourOrderModel tom : this.getOrders()) {
            if (!tom.getAuftragsart().equals("Zwischenhalt")) {
                if (tom.getCurrentStatus() != null && tom.getCurrentStatus().getNachfolger() != null && tom.getCurrentStatus().getNachfolger().size() > 0) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * A set override wins. Otherwise the country of the first Beladung is the reference, and the
     * result is true as soon as another Beladung or any Entladung lies in a different country.
     * Example: loads DE, DE and unloads DE, AT give true. Both lists must be non-null on this
     * path.
     */
    public boolean isGrenzUebergang() {
        if (grenzuebergang != null) {
            return grenzuebergang;
        }

        String land = "";
        for (TourOrderModel tom : beladungen) {
            if (land.equals("")) {
                land = tom.getAddress().getLand();
            } else if (!land.equals(tom.getAddress().getLand())) {
                return true;
            }
        }
        for (TourOrderModel tom : entladungen) {
            if (!land.equals(tom.getAddress().getLand())) {
                return true;
            }
        }
        return false;
    }

    public boolean isGroupActionsAllowed() {
        return groupActionsAllowed;
    }

    public boolean isGroupByHaltepunkte() {
        return groupByHaltepunkte;
    }

    public boolean isLadungshuelle() {
        return ladungshuelle;
    }

    public boolean isOpenFormularOnBeladen() {
        return openFormularOnBeladen;
    }

    public boolean isOpenFormularOnEntladen() {
        return openFormularOnEntladen;
    }

    public boolean isSubTour() {
        return isSubTour;
    }

    /**
     * Keeps a reference to the given map and, if it holds an entry for this tour's identifier,
     * adopts that entry through setUploadedForms, which also propagates it to the superior tour.
     */
    public void setAllUploadedHaltepunktForms(Map<String, Map<Integer, FormularUpload>> uploadedFormsMap) {
        this.uploadedHaltepunktFormsMap = uploadedFormsMap;
        if (getIdentifier() != null && uploadedFormsMap != null && uploadedFormsMap.containsKey(getIdentifier())) {
            setUploadedForms(uploadedFormsMap.get(getIdentifier()));
        }
    }

    public void setBeladungen(List<TourOrderModel> beladungen) {
        this.beladungen = beladungen;
    }

    public void setChangeStateOnStackchange(boolean changeStateOnStackchange) {
        this.changeStateOnStackchange = changeStateOnStackchange;
    }

    public void setEntladungen(List<TourOrderModel> entladungen) {
        this.entladungen = entladungen;
    }

    @SuppressWarnings("unchecked")
    public void setFormularHuellen(Map<String, List<FormularHuelle>> formularHuellen) {
        this.formular_huellen = formularHuellen;
    }

    public void setGroupActionsAllowed(boolean groupActionsAllowed) {
        this.groupActionsAllowed = groupActionsAllowed;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setLadungshuelle(boolean ladungshuelle) {
        this.ladungshuelle = ladungshuelle;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpenFormularOnBeladen(boolean openFormularOnBeladen) {
        this.openFormularOnBeladen = openFormularOnBeladen;
    }

    public void setOpenFormularOnEntladen(boolean openFormularOnEntladen) {
        this.openFormularOnEntladen = openFormularOnEntladen;
    }

    public void setOrders(List<TourOrderModel> orders) {
        this.orders = orders;
    }

    public void setPlainTournummer(String plainTournummer) {
        this.plainTournummer = plainTournummer;
    }

    public void setSubTour(boolean isSubTour) {
        this.isSubTour = isSubTour;
    }

    public void setTourController(TourController tourController) {
        this.tourController = tourController;
    }

    public void setTourUpdateViewListener(ActionController tum) {
    }

    public void setTournummer(int tournummer) {
        this.tournummer = tournummer;
    }

    /**
     * Replaces this tour's uploads and, with an identifier set, records them under that
     * identifier. A sub-tour also writes them into its superior tour's map, lets the superior
     * adopt its own entry, then merges every identifier's uploads into one map and gives it to the
     * superior as its full upload list; when the superior is this tour itself, the merge is added
     * into the map that was passed in.
     */
    @Override
    public void setUploadedForms(Map<Integer, FormularUpload> uploadedFormsList) {
        this.uploadedFormsList = uploadedFormsList;
        if (getIdentifier() != null) {
            this.uploadedHaltepunktFormsMap.put(getIdentifier(), uploadedFormsList);
            if (this.isSubTour) {
                TourModel superiorTour = getSuperiorTour();
                Map<String, Map<Integer, FormularUpload>> uploadedFormsMap = superiorTour.getUploadedHaltepunktFormsMap();
                uploadedFormsMap.put(getIdentifier(), uploadedFormsList);
                if (superiorTour != this) {
                    superiorTour.setAllUploadedHaltepunktForms(uploadedFormsMap);
                }
                // putAll in key order means that for the same upload id the entry under a later
                // identifier replaces an earlier one.
                Map<Integer, FormularUpload> tmp = new LinkedHashMap<>();
                Set<String> ufks = uploadedFormsMap.keySet();
                for (String key : ufks) {
                    tmp.putAll(uploadedFormsMap.get(key));
                }
                if (superiorTour != this) {
                    superiorTour.setUploadedForms(tmp);
                } else {
                    this.uploadedFormsList.putAll(tmp);
                }
            }
        }
    }

    public void updateView() {
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Builds a TourModel in steps because Gson skips transient fields: plain fields and
     * FormularUpload values come from one Gson pass, then orders, their status logs and the
     * uploaded forms are read by hand.
     */
    public static class TourDeserializer implements JsonDeserializer<TourModel> {

        @Override
        public TourModel deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(FormularUpload.class, new FormularUploadDeserializer())
                    .create();
            TourModel result = gson.fromJson(jsonElement, TourModel.class);

            // Each order gets its own deserializer, each entry of a non-null orderStatusLog is
            // decoded separately and appended, and addOrder then fills orders and the
            // Beladung/Entladung lists in JSON order.
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            if (jsonObject.has("orders")) {
                JsonArray oas = jsonObject.getAsJsonArray("orders");
                for (int i = 0; i < oas.size(); i++) {
                    JsonElement orderElement = oas.get(i);
                    TourOrderModel toom = new GsonBuilder()
                            .registerTypeAdapter(TourOrderModel.class, new TourOrderModel.TourOrderDeserializer())
                            .create().fromJson(orderElement, TourOrderModel.class);
                    JsonObject orderJson = orderElement.getAsJsonObject();
                    if (orderJson.has("orderStatusLog") && orderJson.get("orderStatusLog") != null && !(orderJson.get("orderStatusLog") instanceof JsonNull)) {
                        JsonArray osls = orderJson.getAsJsonArray("orderStatusLog");
                        for (int n = 0; n < osls.size(); n++) {
                            JsonElement oslElement = osls.get(n);
                            AbstractOrderModel.OrderStatusLog orderStatusLog = new GsonBuilder()
                                    .registerTypeAdapter(AbstractOrderModel.OrderStatusLog.class,
                                            new AbstractOrderModel.OrderStatusLog.OrderStatusLogDeserializer())
                                    .create().fromJson(oslElement, AbstractOrderModel.OrderStatusLog.class);

                            toom.addStatusLog(orderStatusLog);
                        }
                    }
                    result.addOrder(toom);
                }
            }

            // Uploads are read only when uploadedForms is a JSON array; the parser yields the flat
            // map, which setUploadedForms installs under whatever identifier the Gson pass set.
            if (jsonObject.has("uploadedForms")) {
                if (jsonObject.get("uploadedForms").isJsonArray()) {
                    JsonArray uploadedFormsArray = jsonObject.getAsJsonArray("uploadedForms");
                    UploadedFormParser parser = new UploadedFormParser(uploadedFormsArray.toString());
                    Map<Integer, FormularUpload> uploadedForms = parser.parse();

                    result.setUploadedForms(uploadedForms);

                    // The same parsed uploads are regrouped by each entry's tourIdentifier and
                    // keyed by its id parsed as an int; each entry needs both fields and an
                    // integer id, or parsing throws.
                    Map<String, Map<Integer, FormularUpload>> uploadedFormsMap = new LinkedHashMap<>();
                    for (int i = 0; i < uploadedFormsArray.size(); i++) {
                        JsonElement uploadedFormsElement = uploadedFormsArray.get(i);
                        JsonObject uploadedFormsObject = uploadedFormsElement.getAsJsonObject();
                        String tmpIdentifier = uploadedFormsObject.get("tourIdentifier").getAsString();
                        int primaryKey = Integer.parseInt(uploadedFormsObject.get("id").getAsString());

                        if (!uploadedFormsMap.containsKey(tmpIdentifier)) {
                            uploadedFormsMap.put(tmpIdentifier, new LinkedHashMap<>());
                        }
                        Map<Integer, FormularUpload> tmp = uploadedFormsMap.get(tmpIdentifier);
                        Objects.requireNonNull(tmp).put(primaryKey, uploadedForms.get(primaryKey));
                    }
                    // The grouped map becomes the tour's per-identifier map and, when the session
                    // has a form controller, is registered there under this tour's plain tour
                    // number.
                    result.setAllUploadedHaltepunktForms(uploadedFormsMap);
                    if (AppSession.getInstance().getFormController() != null)
                        AppSession.getInstance().getFormController().getTourFormStore()
                            .putFormsForTour(result.getPlainTournummer(), uploadedFormsMap);
                }
            }
            return result;
        }
    }
}

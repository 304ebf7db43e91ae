/*
 * Models one order status as a node in a status graph. Each status holds the statuses that may
 * follow it: a base list, plus lists keyed by an order type string. It also holds ordered chains
 * of actions to run before a status change, after it, and once it has succeeded. Successor checks
 * use equals, which compares ids, so list membership means "same id". Nested Modifier objects
 * carry their own successor lists per order type and decide when a toggle is offered.
 * TimeRestriction entries make a move to this status wait some seconds after an earlier status was
 * logged.
 */
package com.bosch.app.cosa.model;

import android.util.ArrayMap;

import de.adac.porta.II.R;

import app.model.ReflectiveObservable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.login.ResourceStrings;

public class StatusModel extends ReflectiveObservable {

    /**
     * Option attached to a status. Its successor map, keyed by order type, decides where the
     * toggle applies, and its default can be forced to true for listed numeric order types.
     */
    public static class Modifier {
        private List<Integer> orderTypesWhereTrueIsDefault;
        private String title = "";
        private String type = "";
        private String confirmation = "";
        private boolean defaultValue    = false;
        /**
         * Keyed by order type string. A key with no entry means this modifier offers no successors
         * for that type, and getNachfolger then returns null rather than an empty list.
         */
        private final Map<String, ArrayList<StatusModel>> nachfolgerExtended = new ArrayMap<>();

        /**
         * Replaces any list already stored for the same order type; the list object is stored by
         * reference.
         */
        public void addNachfolger(String orderType,ArrayList<StatusModel> nachfolger) {
            this.nachfolgerExtended.put(orderType, nachfolger);
        }

        /**
         * Gives false when the order type has no entry. Otherwise membership uses
         * StatusModel.equals, so a different object with the same id counts as contained.
         */
        public boolean containsNachfolger(String nachfolgerExtended, StatusModel statusModel) {
            ArrayList<StatusModel> nachfolger = this.nachfolgerExtended.get(nachfolgerExtended);
            return ((nachfolger != null) && nachfolger.contains(statusModel));
        }

        /**
         * Shallow copy: only the map is new. The order type list and every successor list are the
         * same objects as in the source, so changing one of those lists affects both modifiers.
         */
        public Modifier copy() {
            Modifier result = new Modifier();
            result.setTitle(this.title);
            result.setType(this.type);
            result.setConfirmation(this.confirmation);
            result.setDefaultValue(this.defaultValue);
            result.setOrderTypesWhereTrueIsDefault(this.orderTypesWhereTrueIsDefault);
            result.nachfolgerExtended.putAll(this.nachfolgerExtended);

            return result;
        }


        public String getConfirmation() {
            return this.confirmation;
        }

        public ArrayList<StatusModel> getNachfolger(String nachfolgerExtended) {
            return this.nachfolgerExtended.get(nachfolgerExtended);
        }

        public String getTitle() {
            return this.title;
        }

        public String getType() {
            return this.type;
        }

        public boolean isDefaultValue() {
            return this.defaultValue;
        }

        /**
         * returns true if order type is set to true default
         * @param abstractOrderModel -> order model to fetch order type
         */
        public boolean isOrderTypeDefaultTrue(AbstractOrderModel abstractOrderModel) {
            // Only OrderModel carries an order type here, so any other model, or an unset order
            // type list, yields false.
            if (!(abstractOrderModel instanceof OrderModel) || orderTypesWhereTrueIsDefault == null)
                return false;
            String orderType = ((OrderModel) abstractOrderModel).getOrderType();
            // The order type string must be a decimal number. "3" matches a list holding 3, while
            // a non-numeric or null value makes Integer.parseInt throw NumberFormatException.
            if (orderTypesWhereTrueIsDefault.contains(Integer.parseInt(orderType)))
                return true;
            else
                return false;
        }

        public void setConfirmation(String confirmation) {
            this.confirmation = confirmation;
        }

        public void setDefaultValue(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

        public void setOrderTypesWhereTrueIsDefault(List<Integer> orderTypesWhereTrueIsDefault) {
            this.orderTypesWhereTrueIsDefault = orderTypesWhereTrueIsDefault;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * checks if move to the status has *any* option to show the modifier toggle
         */
        public boolean showToggle(String orderType) {
            boolean result = false;

            // A null or empty order type never shows the toggle. Otherwise it shows only when that
            // type has a non-empty successor list: one entry stored for "2" gives true for "2" and
            // false for "5".
            if (orderType == null || orderType.equals(""))
                return result;

            ArrayList<StatusModel> tmpNextStatus = this.nachfolgerExtended.get(orderType);

            if (tmpNextStatus != null && tmpNextStatus.size() > 0)
                result = true;

            return result;
        }
    }

    /**
     * Time restriction for the status
     */
    public static class TimeRestriction {
        /**
         * Order type ids this restriction applies to. The check in StatusModel skips a restriction
         * whose list lacks the given order type, unless the caller passes null.
         */
        private List<Integer> orderTypes = new ArrayList<>();
        private Integer previousStatusId;
        /**
         * Unboxed to int when checked, as is previousStatusId, so both must be set before the
         * restriction is evaluated. addTimeRestriction always sets both.
         */
        private Integer seconds;

        public void addOrderType() {

        }

        public List<Integer> getOrderTypes() {
            return this.orderTypes;
        }

        public Integer getPreviousStatusId() {
            return this.previousStatusId;
        }

        public Integer getSeconds() {
            return this.seconds;
        }

        /**
         * set order types
         */
        public void setOrderTypes(List<Integer> orderTypes) {
            this.orderTypes = orderTypes;
        }

        /**
         * Set Id of previous status
         */
        public void setPreviousStatusId(Integer id) {
            this.previousStatusId = id;
        }

        /**
         * Seconds until transition is allowed (after setting status to previous status)
         */
        public void setSeconds(Integer seconds) {
            this.seconds = seconds;
        }
    }

    private boolean dateRequired = false;
    private boolean isTargetArrival = false;
    private boolean undoState;

    private boolean appLocalDelete                       = false;
    private boolean is_dispo_status;
    private boolean is_picked_up;
    private boolean is_collected;
    private boolean pickup;

    private boolean dropoff;
    private boolean is_start_status;

    private boolean textRequired;
    private boolean confirmChange       = false;

    private boolean forceSendFormular   = false;
    private String  appIdentifier;
    private String  appLabel;

    private String  bezeichnung;
    private String  color;
    private String  guiAdditionalText   = "";

    private boolean guiEnabled          = true;

    /**
     * Identity of the status: equals compares only this value.
     */
    private Integer id;
    /**
     * Base successor list, used when no order type is given, or for "default" when that key has no
     * entry of its own. It may stay null until setNachfolger; getNachfolger() hides this by
     * returning a fresh empty list.
     */
    private ArrayList<StatusModel> nachfolger;
    // Weitere Stati anhängen, je nachdem was als order_type mit gesendet wird
    private final Map<String, ArrayList<StatusModel>> nachfolgerExtended = new ArrayMap<>();
    /**
     * Modifiers in insertion order. getModifiers exposes this list directly, and copy hands the
     * same Modifier objects to the new status.
     */
    private final ArrayList<Modifier> modifiers = new ArrayList<>();

    /**
     * Lists of actions linked to the status change
     */
    private final ArrayList<StatusActionModel> postActions = new ArrayList<>();
    /**
     * Each action list is also a doubly linked chain: the add methods link a new action to the
     * current last element before appending it.
     */
    private final ArrayList<StatusActionModel> preActions = new ArrayList<>();
    private final ArrayList<StatusActionModel> afterStatusChangeActions = new ArrayList<>();
    /**
     * Checked in insertion order; the first unmet restriction decides the wait that is returned.
     */
    private final List<TimeRestriction> timeRestrictions = new ArrayList<>();

    /**
     * Kept in step with smsText by setSmsText: non-empty text turns it on and empty or null text
     * turns it off.
     */
    private boolean sendSms;
    private String smsText;
    private int reminderTimeOut;
    private int sortierung;

    /**
     * Lookup order: null or "" returns the base list, and a stored entry for the type comes next.
     * For "default" with no entry it falls back to the base list. Any other type with no entry
     * gets a new empty list, so an unknown type "7" has no successors even when the base list has
     * some. The result is never null.
     */
    public ArrayList<StatusModel>getNachfolger(String orderType) {
        ArrayList<StatusModel> nachfolger = null;

        if (orderType == null || orderType.equals(""))
            return getNachfolger();

        // successors registered for this order type
        nachfolger = nachfolgerExtended.get(orderType);

        // Only the literal key "default" falls back to the base list; other missing keys do not.
        if (nachfolger == null && orderType.equals("default"))
            return getNachfolger();

        if (nachfolger == null) {
            nachfolger = new ArrayList<>();
        }

        return nachfolger;
    }

    /**
     * Looks only at the base successors; the lists per order type are not consulted here.
     */
    public boolean isEndStatus() {
        return getNachfolger() == null || getNachfolger().size() == 0;
    }

    /**
     * A null target is accepted only when there are no base successors. Otherwise the target must
     * equal, by id, one of the base successors.
     */
    public boolean isValidNachfolger(StatusModel status) {

        if (status == null && (getNachfolger() == null || getNachfolger().size() <= 0))
            return true;

        return getNachfolger() != null && getNachfolger().contains(status);
    }

    /**
     * Same rule as isEndStatus(), but on the list resolved by getNachfolger(orderType). So an
     * order type with no entry, other than "default", counts as an end status.
     */
    public boolean isEndStatus(String orderType) {
        return getNachfolger(orderType) == null || getNachfolger(orderType).size() == 0;
    }

    /**
     * Version of isValidNachfolger per order type: null is accepted when the resolved list is
     * empty, otherwise membership is checked by id.
     */
    public boolean isValidNachfolger(String orderType, StatusModel status) {

        if (status == null && (getNachfolger(orderType) == null || getNachfolger(orderType).size() <= 0))
            return true;

        return getNachfolger(orderType) != null && getNachfolger(orderType).contains(status);
    }

    /**
     * Returns a new empty list when unset, so adding to the result changes this status only if the
     * base list was set.
     */
    public ArrayList<StatusModel> getNachfolger() {
        if (nachfolger == null)
            return new ArrayList<>();

        return nachfolger;
    }

    /**
     * add node to the linked list of all status nodes
     */
    private void connectStatusActions(ArrayList<StatusActionModel> list, StatusActionModel action) {
        // Must run before the action is appended: the last element is then its true predecessor,
        // whereas after appending the action would be linked to itself. The first action in an
        // empty list gets no links.
        if (action != null && list != null && list.size() > 0) {
            // get last element first and append current action
            StatusActionModel predecessor = list.get(list.size() - 1);
            action.setPredecessor(predecessor);
            predecessor.setSuccessor(action);
        }
    }

    /**
     * starts after change of the status was successful
     */
    public void addAfterStatusChangeAction(StatusActionModel action) {
        if (action != null) {
            // set successor and predecessor if possible
            connectStatusActions(this.afterStatusChangeActions, action);
            // add action
            this.afterStatusChangeActions.add(action);
            // remove reference to unused address space
            this.afterStatusChangeActions.trimToSize();
        }
    }

    /**
     * Add modifier
     */
    public void addModifier(Modifier modifier) {
        this.modifiers.add(modifier);
        // trim capacity to used values instead of "true capacity"
        this.modifiers.trimToSize();
    }

    public void addNachfolger(String orderType,ArrayList<StatusModel> nachfolger) {
        // trim capacity to used values instead of "true capacity"
        nachfolger.trimToSize();
        this.nachfolgerExtended.put(orderType, nachfolger);
    }

    public void addPostAction(StatusActionModel action) {
        if (action != null ) {
            // set successor and predecessor if possible
            connectStatusActions(this.postActions, action);
            // add action
            this.postActions.add(action);
            // remove reference to unused address space
            this.postActions.trimToSize();
        }
    }

    public void addPreAction(StatusActionModel action) {
        if (action != null) {
            // set successor and predecessor if possible
            connectStatusActions(this.preActions, action);
            // add action
            this.preActions.add(action);
            // remove reference to unused address space
            this.preActions.trimToSize();
        }
    }

    /**
     * Adds a time restriction to the status (to restrict the possibility of status changes)
     */
    public void addTimeRestriction(int statusId, int seconds, List<Integer> orderTypes) {
        // Restrictions accumulate: a second one for the same previous status is kept beside the
        // first, and both are checked. The order type list is stored as passed.
        TimeRestriction timeRestriction = new TimeRestriction();
        timeRestriction.setPreviousStatusId(statusId);
        timeRestriction.setSeconds(seconds);
        timeRestriction.setOrderTypes(orderTypes);
        this.timeRestrictions.add(timeRestriction);
    }

    public boolean containsNachfolger(String nachfolgerExtended, StatusModel statusModel) {
        // Checks only the map keyed by order type, with no fallback to the base list, so a missing
        // key gives false even for "default".
        ArrayList<StatusModel> nachfolger = this.nachfolgerExtended.get(nachfolgerExtended);
        return ((nachfolger != null) && nachfolger.contains(statusModel));
    }

    /**
     * create a new copy of the status
     */
    public StatusModel copy() {
        // The new status shares the base successor list, every list per order type, the action
        // objects and the modifier objects with the source. A null base list becomes a new empty
        // list, because getNachfolger() is used.
        StatusModel statusModel = new StatusModel();
        statusModel.setId(getId());
        statusModel.setBezeichnung(getBezeichnung());
        statusModel.setColor(getColor());
        statusModel.setIs_start_status(is_start_status());
        statusModel.setNachfolger(getNachfolger());
        // setSmsText overwrites sendSms, so the flag is set after it to keep the original value.
        statusModel.setSmsText(getSmsText());
        statusModel.setSendSms(isSendSms());
        statusModel.setTextRequired(isTextRequired());
        statusModel.setReminderTimeOut(getReminderTimeOut());
        statusModel.setUndoState(isUndoState());

        // Re-adding through addPostAction links each action to the one added before it, which
        // keeps the source order in the new chain.
        for (StatusActionModel action : this.postActions) {
            statusModel.addPostAction(action);
        }

        for (StatusActionModel action : this.preActions) {
            statusModel.addPreAction(action);
        }

        for (StatusActionModel action : this.afterStatusChangeActions) {
            statusModel.addAfterStatusChangeAction(action);
        }

        // copy all modifiers
        for (Modifier modifier : this.modifiers) {
            statusModel.addModifier(modifier);
        }
        // copy nachfolger extended
        for (String key : this.nachfolgerExtended.keySet()) {
            // addNachfolger trims the shared source list in place and stores that same object.
            statusModel.addNachfolger(key, this.nachfolgerExtended.get(key));
        }

        return statusModel;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by id only, and successor checks through contains rely on it. The id of o
        // must be non-null or getId().equals throws; a null id on this side just gives false.
        if (o instanceof StatusModel)
            return ((StatusModel)o).getId().equals(this.getId());
        else
            return false;
    }

    /**
     * Returns the live list. Adding to it directly skips the predecessor and successor linking
     * done by addAfterStatusChangeAction.
     */
    public ArrayList<StatusActionModel> getAfterStatusChangeActions() {
        return this.afterStatusChangeActions;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    /**
     * Known German labels map to resource strings, with several spellings sharing one string:
     * "Beladen" and "Geladen" both give the picking_up text.
     */
    public String getBezeichnungTranslated() {

        // A null label is returned as null without any lookup.
        if (bezeichnung != null) {
            String translation = "";

            if (bezeichnung.equals("Beladen") || bezeichnung.equals("Geladen")) {
                translation = ResourceStrings.getInstance().getString(R.string.picking_up);
            } else if (bezeichnung.equals("Endladen") || bezeichnung.equals("Entladen")) {
                translation = ResourceStrings.getInstance().getString(R.string.drop_off);
            } else if (bezeichnung.equals("Nicht beladen") || bezeichnung.equals("Nicht geladen")) {
                translation = ResourceStrings.getInstance().getString(R.string.no_picking_up);
            } else if (bezeichnung.equals("Nicht entladen")) {
                translation = ResourceStrings.getInstance().getString(R.string.no_drop_off);
            } else if (bezeichnung.equals("Offen")) {
                translation = ResourceStrings.getInstance().getString(R.string.open);
            } else if (bezeichnung.equals("Geplant")) {
                translation = ResourceStrings.getInstance().getString(R.string.scheduled);
            } else if (bezeichnung.equals("Fertig")) {
                translation = ResourceStrings.getInstance().getString(R.string.ready);
            }

            // An empty or blank translation, as for any label not listed above, falls back to the
            // stored label unchanged.
            if (translation.trim().length() > 0) {
                return translation;
            } else {
                return bezeichnung;
            }
        } else {
            return bezeichnung;
        }
    }

    public String getColor() {
        return color;
    }

    public String getGuiAdditionalText() {
        return guiAdditionalText;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Returns the live list, so callers see and can change the modifiers of this status.
     */
    public List<Modifier> getModifiers() {
        return this.modifiers;
    }

    /**
     * Returns the live list; adding to it directly skips the linking done by addPostAction.
     */
    public ArrayList<StatusActionModel> getPostActions() {
        return this.postActions;
    }

    /**
     * Returns the live list; adding to it directly skips the linking done by addPreAction.
     */
    public ArrayList<StatusActionModel> getPreActions() {
        return this.preActions;
    }

    public int getReminderTimeOut() {
        return reminderTimeOut;
    }

    public String getSmsText() {
        return smsText;
    }

    public int getSortierung() {
        return sortierung;
    }

    public boolean isAppLocalDelete() {
        return appLocalDelete;
    }

    public boolean isCollected() {
        return is_collected;
    }

    public boolean isConfirmChange() {
        return confirmChange;
    }

    public boolean isDateRequired() {
        return dateRequired;
    }

    public boolean isDispoStatus() {
        return this.is_dispo_status;
    }

    public boolean isDropoff() {
        return dropoff;
    }

    public boolean isForceSendFormular() {
        return forceSendFormular;
    }

    public boolean isGuiEnabled() {
        return guiEnabled;
    }

    public boolean isPickedUp() {
        return is_picked_up;
    }

    public boolean isPickup() {
        return pickup;
    }

    /**
     * checks predecessor time restriction, returns the seconds still to wait or 0
     */
    public long isPredecssorTimeRestrictionFulfilled(List<AbstractOrderModel.OrderStatusLog> orderStatusLogs, Integer orderTypeId) {
        // are there time restrictions available
        if (this.timeRestrictions != null && this.timeRestrictions.isEmpty() == false) {
            // check each restriction
            for (TimeRestriction timeRestriction : this.timeRestrictions) {
                // Both values are unboxed here. A null orderTypeId applies every restriction
                // whatever its order type list holds, and every log entry for the previous status
                // is checked, not only the latest.
                int statusId = timeRestriction.getPreviousStatusId();
                int seconds = timeRestriction.getSeconds();

                // With a non-null orderTypeId, a restriction counts only if this list contains
                // that id.
                List<Integer> orderTypes = timeRestriction.getOrderTypes();

                // if we found a restriction for that order type
                if (orderTypeId == null || orderTypes.contains(orderTypeId)) {
                    // check the order status logs if we found corresponding status id
                    for (AbstractOrderModel.OrderStatusLog orderStatusLog : orderStatusLogs) {
                        // found right status change
                        if (orderStatusLog.getStatusId() == statusId) {
                            // check done seconds ago
                            Date currentDate = new Date();
                            // Integer division truncates to whole seconds, so a change 119.9 s ago
                            // counts as 119. The first unmet wait found is returned, in
                            // restriction order and then log order, not the largest: with 300
                            // seconds and a log 120 s old it returns 180.
                            long secondsSinceChange = (currentDate.getTime()  - orderStatusLog.getTimestamp().getTime()) / 1000;
                            // restriction still valid?
                            if (secondsSinceChange < seconds) return seconds - secondsSinceChange;
                        }
                    }
                }
            }
        }

        // everything is fine, we can proceed
        return 0;
    }

    public boolean isSendSms() {
        return sendSms;
    }

    public boolean isTargetArrival() {
        return this.isTargetArrival;
    }

    public boolean isTextRequired() {
        return textRequired;
    }

    public boolean isUndoState() {
        return undoState;
    }

    public boolean is_start_status() {
        return is_start_status;
    }

    public void setAppIdentifier(String appIdentifier) {
        // Null is stored as an empty string, so this getter returns null only before any set.
        this.appIdentifier = appIdentifier == null? "" : appIdentifier;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public void setAppLocalDelete(boolean appLocalDelete) {
        this.appLocalDelete = appLocalDelete;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public void setColor(String color) {
        // Normalises to a leading "#": "ff0000" becomes "#ff0000", "#00ff00" is kept as is, and
        // null becomes "#000000".
        if (color != null && color.startsWith("#")) {
            this.color = color;
        } else if (color != null) {
            this.color = "#" + color;
        } else {
            this.color = "#000000";
        }
    }

    public void setConfirmChange(boolean confirmChange) {
        this.confirmChange = confirmChange;
    }

    public void setDateRequired(boolean dateRequired) {
        this.dateRequired = dateRequired;
    }

    public void setDispoStatus(boolean is_dispo_status) {
        this.is_dispo_status = is_dispo_status;
    }

    public void setDropoff(boolean dropoff) {
        this.dropoff = dropoff;
    }

    public void setForceSendFormular(boolean forceSendFormular) {
        this.forceSendFormular = forceSendFormular;
    }

    public void setGuiAdditionalText(String guiAdditionalText) {
        this.guiAdditionalText = guiAdditionalText;
    }

    public void setGuiEnabled(boolean guiEnabled) {
        this.guiEnabled = guiEnabled;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setIsCollected(boolean collected) {
        this.is_collected = collected;
    }

    public void setIs_start_status(boolean is_start_status) {
        this.is_start_status = is_start_status;
    }

    /**
     * Must not be null: trimToSize runs after the field is assigned. The list is stored by
     * reference.
     */
    public void setNachfolger(ArrayList<StatusModel> nachfolger) {
        this.nachfolger = nachfolger;
        // reduce capacity of array list to the really used capacity
        nachfolger.trimToSize();
    }

    public void setPickedUp(boolean isPickedUp) {
        this.is_picked_up = isPickedUp;
    }

    public void setPickup(boolean pickup) {
        this.pickup = pickup;
    }

    public void setReminderTimeOut(int reminderTimeOut) {
        this.reminderTimeOut = reminderTimeOut;
    }

    public void setSendSms(boolean sendSms) {
        this.sendSms = sendSms;
    }

    /**
     * Any non-empty text switches sendSms on, and null or empty text switches it off, so a later
     * setSendSms call is needed to override that.
     */
    public void setSmsText(String smsText) {
        this.smsText = smsText;
        // if text is provided we use sms per default
        if (smsText != null && smsText.length() > 0) {
            setSendSms(true);
        } else {
            setSendSms(false);
        }
    }

    public void setSortierung(int sortierung) {
        this.sortierung = sortierung;
    }

    public void setTargetArrival(boolean isTargetArrival) {
        this.isTargetArrival = isTargetArrival;
    }

    public void setTextRequired(boolean textRequired) {
        this.textRequired = textRequired;
    }

    public void setUndoState(boolean undoState) {
        this.undoState = undoState;
    }
}

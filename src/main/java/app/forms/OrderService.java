/*
 * Single shared service that builds ApiRequests against the ORDERS URL from the session parameters
 * and hands them to the background service to confirm, update, annotate, create, dispatch and load
 * orders. Replies that reach the service itself go through publishResult and are routed by result
 * code. Uploaded-form maps are pushed to Observers. Dispatchable orders are parsed with the
 * service as callback, so onResult leads to onOrdersLoaded, which applies status models and
 * forwards the result to the listener stored by loadDispatchableOrders. Status updates also cancel
 * and reschedule reminders, and their replies may change the location tracking settings. The
 * service also builds a built-in new-order form when the session offers none, and keeps per-key
 * update timestamps that callers can age.
 */
package app.forms;

import app.forms.ResultCallback;

import android.content.Context;
import android.location.Location;
import android.util.ArrayMap;

import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.ResultListener;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.NotizModel;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrderRejectOptionModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.ReminderModel;
import com.bosch.app.cosa.model.StatusModel;
import com.bosch.app.cosa.model.TelefonModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.model.axa.VehicleDestinationModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.bosch.app.cosa.model.forms.elements.DateElementModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.LabelElementModel;
import com.bosch.app.cosa.model.forms.elements.MitgliedsnummerElementModel;
import com.bosch.app.cosa.model.forms.elements.NumberElementModel;
import com.bosch.app.cosa.model.forms.elements.SelectElementModel;
import com.bosch.app.cosa.model.forms.elements.TextElementModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;

import de.adac.porta.II.R;

import app.model.ResponseData;
import app.model.SecurityHeader;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.config2.UploadedFormParser;
import app.config2.JsonMessages;
import app.config2.OrderJsonMapper;
import app.config2.StatusParser;

import app.data.OrderFeed;

import app.session.AppSession;

/**
 * Implementing all these callbacks lets the single instance act as a request listener, a parser
 * callback and an OrderFeed observer. Extending Observable lets screens watch it for form maps and
 * feed refreshes.
 */
public class OrderService extends Observable implements StatusCallback, FormEventListener, Observer, ResultListener, ResultCallback {


    /**
     * Created lazily by getInstance and dropped by clearInstance; the next getInstance then starts
     * with empty timestamps and no listener.
     */
    private static OrderService instance;
    /**
     * Starts as an empty string rather than null, so getSelectedOrderId never returns null unless
     * null is set.
     */
    private String selectedOrderId = "";
    /**
     * Receives dispatchable-order results and failure notices; each loadDispatchableOrders call
     * replaces it, so only the most recent caller is told.
     */
    private ResultCallback listener;
    /**
     * Set as the request code of the dispatchable-orders request; publishResult compares the
     * reply's result code with it to choose the OrderJsonMapper path.
     */
    private static int dispatchableRequestCode = 47110815;
    /**
     * A reply whose result code equals this value is parsed as an uploaded form map. It is
     * package-visible so other classes in app.forms can tag their requests with it.
     */
    static int mapRequestCode = 2345234;

    /**
     * Maps "type_id" keys to epoch milliseconds from System.currentTimeMillis; it is read back
     * only by getUpdateAge.
     */
    private Map updateTimes = new ArrayMap();

    /**
     * Private so that instances come only from getInstance.
     */
    private OrderService() {

    }

    /**
     * Builds the key the same way as getUpdateAge, for example type "order" and id "42" give
     * "order_42"; both must keep this format or ages are never found.
     */
    private void recordUpdate(String type, String id, long time) {
        String key = type + "_" + id;
        updateTimes.put(key, time);
    }

    /**
     * Synchronized so that concurrent calls do not interleave their status assignments. A null
     * array falls back to the session's orders. The method returns unchanged when there are no
     * orders or no StatusChangeDialog to look statuses up in; otherwise each non-null order gets
     * the status matching its status_id.
     */
    private synchronized void applyStatuses(OrderModel[] orders) {

        if (orders == null)
            orders = AppSession.getInstance().getOrders();

        if (orders == null)
            return;

        StatusChangeDialog statusChanges = AppSession.getInstance().getStatusChangeDialog();
        if (statusChanges == null)
            return;

        for (AbstractOrderModel orderModel : orders) {
            if (orderModel != null) {
                orderModel.setCurrentStatus(statusChanges.getStatusById(orderModel.getStatus_id()));
            }
        }
    }

    /**
     * Only drops the reference; observers and pending requests keep the old instance.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Posts a driver event to ORDERS/{ta_id}/confirm, for example ta_id 123 gives
     * ".../123/confirm", and the listener receives the reply. The tag must not be null because
     * equals is called on it; rejectOrder checks this before calling.
     */
    private void confirmOrder(final OrderModel orderModel, final ResultListener resultListener, String tag, int reject_option) {

        String confirmBody = JsonMessages.driverEvent(AppSession.getInstance().getDriver(), tag, reject_option);
        ApiRequest request = new ApiRequest();
        request.setUrl(AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS) + "/" + orderModel.getTa_id() + "/confirm");
        // As in every request this class builds, the JSON body is carried in the request tag.
        request.setTag(confirmBody);
        // Only accept confirmations are marked cacheable; rejections are not.
        if (tag.equals("accept"))
            request.setCacheable(true);
        // Without retry, a failed confirmation goes to the listener instead of being sent again.
        request.setRetryOnFailure(false);
        request.setMethod(NetworkTask.HttpMethod.POST);
        request.setListener(resultListener);
        BackgroundService service = BackgroundServiceConnection.getInstance().getService();
        service.sendRequest(request);
    }

    /**
     * Required date input, width 7 and one line, preset to the current date and time from
     * Calendar.getInstance.
     */
    private FormElementModel createDateElement(String id, String title, FormDocumentModel formDocumentModel, FormPageModel formPageModel, FormGroupModel formGroupModel) {
        DateElementModel dateElement = new DateElementModel(formDocumentModel, formPageModel, formGroupModel);
        dateElement.setIdentifier(id);
        dateElement.setWidth(7);
        dateElement.setLines(1);
        dateElement.setText(title);
        dateElement.setRequired(true);
        Calendar cal = Calendar.getInstance();
        dateElement.setDate(cal, false);
        return dateElement;
    }

    /**
     * One builder serves both free text and numeric input; every caller in this class passes
     * maxLength 0 and isInt false.
     */
    private FormElementModel createTextElement(String id, String title, FormDocumentModel formDocumentModel, FormPageModel formPageModel,
                                              FormGroupModel formGroupModel, String pattern, String hint, boolean makeUpper, int maxLength, boolean isInt) {
        TextElementModel textElement = new TextElementModel(formDocumentModel, formPageModel, formGroupModel);

        // For numeric input the first element is replaced by a NumberElementModel, which the
        // TextElementModel variable can hold, and all the setters below then apply to it.
        if (isInt)
            textElement = new NumberElementModel(formDocumentModel, formPageModel, formGroupModel);


        textElement.setHint(hint);
        textElement.setUpperCase(makeUpper);
        textElement.setMatchPattern(pattern);
        textElement.setIdentifier(id);
        textElement.setWidth(7);
        textElement.setLines(1);
        textElement.setTitle(title);
        textElement.setRequired(true);
        textElement.setMaxLength(maxLength);
        return textElement;
    }

    /**
     * Labels take width 5 and inputs width 7, which together equal the divider of 12 set in
     * createNewOrderForm.
     */
    private FormElementModel createLabelElement(String id, String title, FormDocumentModel formDocumentModel, FormPageModel formPageModel,
                                               FormGroupModel formGroupModel) {
        FormElementModel labelElement = new LabelElementModel(formDocumentModel, formPageModel, formGroupModel);
        labelElement.setIdentifier(id);
        labelElement.setWidth(5);
        labelElement.setLines(1);
        labelElement.setText(title);
        return labelElement;
    }

    /**
     * Configured like a text input, but the title goes through setText instead of setTitle.
     */
    private FormElementModel createMembershipElement(String id, String title, FormDocumentModel formDocumentModel, FormPageModel formPageModel,
                                                    FormGroupModel formGroupModel, String pattern, String hint, boolean makeUpper, int maxLength) {
        MitgliedsnummerElementModel textElement = new MitgliedsnummerElementModel(formDocumentModel, formPageModel, formGroupModel);
        textElement.setHint(hint);
        textElement.setUpperCase(makeUpper);
        textElement.setMatchPattern(pattern);
        textElement.setIdentifier(id);
        textElement.setWidth(7);
        textElement.setLines(1);
        textElement.setText(title);
        textElement.setRequired(true);
        textElement.setMaxLength(maxLength);
        return textElement;
    }

    /**
     * The map must hold String keys and values, because the raw entry set is read as String pairs.
     * Options follow the map's iteration order, after a leading blank choice.
     */
    private FormElementModel createSelectElement(String id, Map values, FormDocumentModel formDocumentModel, FormPageModel formPageModel,
                                                 FormGroupModel formGroupModel, Context context) {
        SelectElementModel selectElement = new SelectElementModel(formDocumentModel, formPageModel, formGroupModel);
        selectElement.setIdentifier(id);
        selectElement.setWidth(7);
        selectElement.setLines(1);

        // For a map {"1": "Tow"}, the options become the please-select text and then "Tow", and
        // addKey receives "1"; options and keys are added in step.
        selectElement.addOption("", context.getString(R.string.please_select_dots));
        Set<Map.Entry<String, String>> set = values.entrySet();
        for (Map.Entry<String, String> entry : set) {
            selectElement.addOption(entry.getValue());
            selectElement.addKey(entry.getKey());
        }

        selectElement.setRequired(true);

        return selectElement;
    }

    /**
     * Lazy creation without locking; clearInstance resets it.
     */
    public static OrderService getInstance() {
        if (instance == null)
            instance = new OrderService();
        return instance;
    }

    /**
     * Handles the replies to status updates. It can change the GPS frequency and flush interval
     * and rebinds the location service when it does.
     */
    private void applyGeoSettings(ResponseData data, SecurityHeader securityHeader) {
        // On HTTP 412 (Precondition Failed) the session data is reloaded through OrderFeed and the
        // reply is not read any further.
        if (data != null && data.getStatusCode() == 412) {
            refreshSession();
            return;
        }
        if (data != null && data.isSuccessful()) {
            String message = data.getMessage();
            // Skips an empty JSON array reply, which JSONObject could not parse anyway.
            if (message != null && !message.equals("[]")) {
                try {
                    JSONObject obj = new JSONObject(message);
                    if (obj.has(StatusParser.START_TRACKING)) {
                        // Tracking values are applied only when START_TRACKING is present and
                        // true; a false or non-boolean value leaves the parameters as they are.
                        if (obj.optBoolean(StatusParser.START_TRACKING, false)) {
                            ParameterModel params = AppSession.getInstance().getParameters();
                            if (params != null && obj.has("geoLocatingFrequency") && obj.has("geoLocatingFlush")) {
                                // Both keys are known to exist, so the fallback of 30 applies only
                                // when a value cannot be read as an int.
                                int gps = obj.optInt("geoLocatingFrequency", 30);
                                int flush = obj.optInt("geoLocatingFlush", 30);
                                params.setGeoLocatingFrequency(gps);
                                params.setGeoLocationFlush(flush);
                                // The location service is bound again so the new frequency and
                                // flush values take effect.
                                AppSession.getInstance().bindLocationService();
                            }
                        }
                    }
                } catch (JSONException e) {
                    //Ungültige Antworten werden ignoriert
                }
            }
        }
    }

    /**
     * Each call creates a new feed and registers the service as its observer, so the feed's
     * notification arrives in update.
     */
    public void refreshSession() {
        OrderFeed orderFeed = new OrderFeed();
        orderFeed.addObserver(this);
        orderFeed.requestData();
    }

    /**
     * GET ORDERS/{taId}; the request code passes through so that the listener can tell the replies
     * to different callers apart.
     */
    public void fetchOrder(String taId, ResultListener resultListener, int requestCode) {
        ApiRequest request = new ApiRequest();
        request.setUrl(AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS) + "/" + taId);
        request.setMethod(NetworkTask.HttpMethod.GET);
        request.setListener(resultListener);
        request.setRequestCode(requestCode);
        BackgroundServiceConnection.getInstance().getService().sendRequest(request);
    }

    public void setSelectedOrderId(String selectedOrderId) {
        this.selectedOrderId = selectedOrderId;
    }

    /**
     * Without a security header nothing happens, not even reminder handling. Otherwise the method
     * sends the status PUT, clears old reminders and schedules a new one if the status has a
     * timeout.
     */
    void updateStatus(AbstractOrderModel orderModel, StatusModel statusModel, long time, List activities, Context context) {
        AppSession instance = AppSession.getInstance();

        if (instance.getSecurityHeader() == null)
            return;

        String baseUrl = instance.getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS);
        ApiRequest request = new ApiRequest();
        // ta_id must be numeric, for example "1234" gives queue key 1234; anything else throws
        // NumberFormatException before a request is built.
        request.setQueueKey(Integer.parseInt(orderModel.getTa_id()));
        request.setUrl(baseUrl + "/" + orderModel.getTa_id() + "/status");
        request.setDriverUserId(instance.getDriver().getUserId());
        // The MtId is sent only for tour orders and null otherwise; the undo flag comes from the
        // status.
        String payload = JsonMessages.statusToJson(statusModel.getId(), time, activities, (orderModel instanceof TourOrderModel ? ((TourOrderModel)orderModel).getMtId() : null), statusModel.isUndoState());
        request.setTag(payload);
        request.setMethod(NetworkTask.HttpMethod.PUT);
        // The reply goes to applyGeoSettings, so a status update can also reconfigure tracking or
        // reload the session.
        request.setListener(this::applyGeoSettings);
        BackgroundService backgroundService = BackgroundServiceConnection.getInstance().getService();
        // With no bound service the request is dropped, but the reminders below are still updated
        // on the order model.
        if (backgroundService != null)
            backgroundService.sendRequest(request);

        //Wenn schon ein Reminder vorhanden ist, wird dieser immer gelöscht
        ReminderModel reminderModel = orderModel.getReminderModel();
        // After cancelling, the order's reminder field is cleared and then refilled with whatever
        // findReminder still returns for the order.
        if (reminderModel != null) {
            reminderModel.cancelReminder();
            orderModel.setReminderModel(null);
            if (backgroundService != null) {
                backgroundService.cancelReminder(reminderModel);
                ReminderModel dbReminderModel = backgroundService.findReminder(orderModel);
                if (dbReminderModel != null)
                    orderModel.setReminderModel(dbReminderModel);
            }
        }

        if (backgroundService != null) {
            // Also cancels the active stored reminder for this ta_id, which need not be the one
            // the order held.
            ReminderModel dbReminderModel = backgroundService.findActiveReminder(orderModel.getTa_id());
            if (dbReminderModel != null) {
                backgroundService.cancelReminder(dbReminderModel);
            }
        }

        /*
        Danach wird ggf. ein neuer Reminder gesetzt.
         */
        if (statusModel.getReminderTimeOut() > 0) {
            // The timeout is in seconds: 300 gives a reminder 300000 ms from now, and the message
            // shows 300. Both id and taId are the ta_id.
            ReminderModel remiderModel = new ReminderModel(true);
            remiderModel.setMessage(String.format(context.getString(R.string.reminder_text), statusModel.getReminderTimeOut()));
            remiderModel.setReferObject(orderModel);
            remiderModel.setRemindAtTime(System.currentTimeMillis() + statusModel.getReminderTimeOut() * 1000);
            remiderModel.setId(orderModel.getTa_id());
            remiderModel.setTaId(orderModel.getTa_id());
            remiderModel.setStatus_id(statusModel.getId());
            orderModel.setReminderModel(remiderModel);
            if (backgroundService != null) {
                backgroundService.addReminder(remiderModel);
            }
        }
    }

    /**
     * PUT to ORDERS/{taId}/axamax/vehicle_destination with no listener, so the reply is not
     * handled here.
     */
    public void updateVehicleDestination(VehicleDestinationModel destinationModel, String taId) {

        AppSession instance = AppSession.getInstance();

        if (instance.getSecurityHeader() == null)
            return;

        String baseUrl = instance.getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS);
        ApiRequest request = new ApiRequest();
        request.setUrl(baseUrl + "/" + taId + "/axamax/vehicle_destination");
        String body = JsonMessages.destinationToJson(destinationModel);
        request.setTag(body);
        request.setMethod(NetworkTask.HttpMethod.PUT);
        BackgroundServiceConnection.getInstance().getService().sendRequest(request);

    }

    /**
     * Records the current time under the context_id key that getUpdateAge reads.
     */
    public void markUpdated(String context, String id) {
        recordUpdate(context, id, System.currentTimeMillis());
    }

    /**
     * Ignores its argument and reapplies status models to the session's orders.
     */
    @Override
    public void onDataChanged(Object object) {
        applyStatuses(null);
    }

    /**
     * -1 is the reject-option value used when no option applies.
     */
    public void acceptOrder(OrderModel order, final ResultListener listener) {
         confirmOrder(order, listener, "accept", -1);
    }

    /**
     * Returns early for the app whose name is checked here, and when there is no security header;
     * otherwise it posts the call log to ORDERS/{ta_id}/calllog without a listener.
     */
    public void logCall(AbstractOrderModel orderModel, TelefonModel callLog) {
        if ("PORTA".equals(AppSession.appName)) {
            return;
        }
        AppSession instance = AppSession.getInstance();

        if (instance.getSecurityHeader() == null)
            return;

        String baseUrl = instance.getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS);
        ApiRequest request = new ApiRequest();
        request.setUrl(baseUrl + "/" + orderModel.getTa_id() + "/calllog");
        String payload = JsonMessages.phoneToJson(callLog);
        request.setTag(payload);
        request.setMethod(NetworkTask.HttpMethod.POST);
        BackgroundServiceConnection.getInstance().getService().sendRequest(request);
    }

    /**
     * PUT to ORDERS/{taId}/auslieferprognose with a body built from the forecast Calendar; no
     * listener is set.
     */
    public void updateDeliveryForecast(String taId, Calendar forecast) {
        AppSession instance = AppSession.getInstance();

        if (instance.getSecurityHeader() == null)
            return;

        String baseUrl = instance.getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS);
        ApiRequest request = new ApiRequest();
        request.setUrl(baseUrl + "/" + taId + "/auslieferprognose");
        String body = JsonMessages.deliveryForecast(forecast);
        request.setTag(body);
        request.setMethod(NetworkTask.HttpMethod.PUT);
        BackgroundServiceConnection.getInstance().getService().sendRequest(request);
    }

    /**
     * Sends the whole order as JSON with a PUT to ORDERS/{ta_id}; no listener is set.
     */
    public void updateOrder(OrderModel orderModel) {
        AppSession instance = AppSession.getInstance();

        if (instance.getSecurityHeader() == null)
            return;

        String baseUrl = instance.getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS);
        ApiRequest request = new ApiRequest();
        request.setUrl(baseUrl + "/" + orderModel.getTa_id());

        String payload = JsonMessages.orderToJson(orderModel);
        request.setTag(payload);
        request.setMethod(NetworkTask.HttpMethod.PUT);
        BackgroundServiceConnection.getInstance().getService().sendRequest(request);

    }

    /**
     * Reached through OrderJsonMapper. The object must be an OrderModel array, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onResult(Object object) {
        onOrdersLoaded((OrderModel[]) object);
    }


    /**
     * Has the same app-name and security-header guards as logCall, and posts to
     * ORDERS/{ta_id}/note.
     */
    public void addNote(AbstractOrderModel orderModel, NotizModel noteModel) {
        if ("PORTA".equals(AppSession.appName)) {
            return;
        }
        AppSession instance = AppSession.getInstance();

        if (instance.getSecurityHeader() == null)
            return;

        String baseUrl = instance.getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS);
        ApiRequest request = new ApiRequest();
        request.setUrl(baseUrl + "/" + orderModel.getTa_id() + "/note");
        String payload = JsonMessages.noteToJson(noteModel);
        request.setTag(payload);
        request.setMethod(NetworkTask.HttpMethod.POST);
        BackgroundServiceConnection.getInstance().getService().sendRequest(request);
    }

    /**
     * The element ids must match those of the new-order form. The values are the form elements
     * themselves, and mapToJson serializes them; only the date is converted with toString, which
     * throws if that element is missing.
     */
    public void createOrder(FormDocumentModel formDocumentModel, ResultListener resultListener) {

        Map<String, Object> orderMap = new ArrayMap<>(8);
        orderMap.put("ta_id", 0);
        orderMap.put("mitgliedsnummer", formDocumentModel.getFormElement("input_mitgliedsnummer"));
        orderMap.put("datum", formDocumentModel.getFormElement("input_schadensdatum").toString());
        orderMap.put("kennzeichen", formDocumentModel.getFormElement("input_kennzeichen"));
        orderMap.put("havarist", formDocumentModel.getFormElement("input_havarist"));
        orderMap.put("clientId", formDocumentModel.getFormElement("input_auftraggeber"));

        Location currentLocation = AppSession.getInstance().getLocation();
        // Coordinates are sent only when the session knows a location; otherwise both keys are
        // left out.
        if(currentLocation != null) {
            orderMap.put("einsatzort_lon", currentLocation.getLongitude());
            orderMap.put("einsatzort_lat", currentLocation.getLatitude());
        }
        orderMap.put("orderTypeId", formDocumentModel.getFormElement("input_auftragsart"));
        String payload = JsonMessages.mapToJson(orderMap);
        String url = AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS);
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setListener(resultListener);
        request.setMethod(NetworkTask.HttpMethod.POST);
        // A new order is not resent after failure, so a retry cannot create it twice.
        request.setRetryOnFailure(false);
        request.setTag(payload);
        BackgroundServiceConnection.getInstance().getService().sendRequest(request);
    }

    /**
     * Successful replies with a message are routed by result code, and other codes are ignored.
     * Every failure or empty reply tells the listener with an empty array, including failures of
     * form-map requests.
     */
    @Override
    public void publishResult(ResponseData data, SecurityHeader securityHeader) {
        if (data != null && data.isSuccessful() && data.getMessage() != null) {
            if (data.getResultCode() == mapRequestCode) {
                UploadedFormParser parser = new UploadedFormParser(data.getMessage());
                Map parsedObject = parser.parse();
                // Observable notifies only after setChanged; the parsed map is the argument,
                // unlike the argument-less notification in update.
                super.setChanged();
                super.notifyObservers(parsedObject);
            } else if (data.getResultCode() == dispatchableRequestCode){
                new OrderJsonMapper(data.getMessage()).parse(this);
            }
        } else {
            if (listener != null)
                listener.onResult(new OrderModel[]{});
        }
    }

    /**
     * PUT to ORDERS/{orderId}/dispatch?id={callMeBackId} with an empty JSON object as body, for
     * example "7" and "abc" give ".../7/dispatch?id=abc"; failures are not retried.
     */
    public void dispatchOrder(String orderId, String callMeBackId, ResultListener resultListener) {
        String url = AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS) + "/" + orderId + "/dispatch?id=" + callMeBackId;
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setTag("{}");
        request.setRetryOnFailure(false);
        request.setMethod(NetworkTask.HttpMethod.PUT);
        request.setListener(resultListener);
        BackgroundServiceConnection.getInstance().getService().sendRequest(request);
    }

    /**
     * The listener is stored before sending so that the reply, which comes back to this service,
     * can be forwarded. The session's background service is used here, not
     * BackgroundServiceConnection.
     */
    public void loadDispatchableOrders(ResultCallback listener) {
        this.listener = listener;
        ApiRequest request = new ApiRequest();
        request.setUrl(AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS) + "?filter=dispatchable");
        request.setRequestCode(dispatchableRequestCode);
        request.setMethod(NetworkTask.HttpMethod.GET);
        request.setListener(this);
        BackgroundService backgroundService = AppSession.getInstance().getBackgroundService();
        backgroundService.sendRequest(request);
    }

    /**
     * Status models are applied before the listener sees the orders. A null array makes
     * applyStatuses use the session's orders, but null is still what the listener receives.
     */
    public void onOrdersLoaded(OrderModel[] orders) {
        applyStatuses(orders);

        if (listener != null)
            listener.onResult(orders);
    }

    /**
     * A form supplied by the form controller wins and is returned as a copy. Otherwise one page is
     * built with three groups: order data (type, membership number, name, client), damage
     * information (date) and vehicle (licence plate).
     */
    public  FormDocumentModel createNewOrderForm(Context context) {
        FormController formController = AppSession.getInstance().getFormController();
        if (formController != null && formController.getForm() != null && formController.getForm().getCreateOrderForm() != null) {
            return formController.getForm().getCreateOrderForm().copy();
        }

        FormDocumentModel formDocumentModel = new FormDocumentModel();
        formDocumentModel.setDivider(12);
        formDocumentModel.setTitle(context.getString(R.string.new_order));

        FormPageModel formPageModel = new FormPageModel(formDocumentModel);
        formDocumentModel.addFormPage(formPageModel);
        formPageModel.setPage(0);
        // Page index and page count are both set to 0 for this single page.
        formPageModel.setAllpages(0);

        FormGroupModel formGroupModel = new FormGroupModel(formDocumentModel, formPageModel);
        formPageModel.addFormGroup(formGroupModel);
        formGroupModel.setTitle(context.getString(R.string.order_data));

        FormElementModel orderElement = createLabelElement("label_auftragsart", context.getString(R.string.order_type), formDocumentModel, formPageModel, formGroupModel);
        formGroupModel.addFormElement(orderElement);

        ParameterModel parameterModel = AppSession.getInstance().getParameters();

        // The order type is a select list when the parameters provide a map, and otherwise free
        // text with no pattern or length limit.
        if (parameterModel != null && parameterModel.getOrderType() != null) {
            FormElementModel typeElement = createSelectElement("input_auftragsart", parameterModel.getOrderType(), formDocumentModel, formPageModel, formGroupModel, context);
            formGroupModel.addFormElement(typeElement);
        } else {
            FormElementModel typeElement = createTextElement("input_auftragsart", "", formDocumentModel, formPageModel, formGroupModel, null, "", false, 0, false);
            formGroupModel.addFormElement(typeElement);
        }

        FormElementModel elementModel = createLabelElement("label_mitgliedsnummer", context.getString(R.string.club_no), formDocumentModel, formPageModel, formGroupModel);
        formGroupModel.addFormElement(elementModel);

        // Membership numbers are limited to 9 characters, with an empty pattern and no
        // upper-casing.
        FormElementModel numberElement = createMembershipElement("input_mitgliedsnummer", "", formDocumentModel, formPageModel, formGroupModel, "", "", false, 9);
        formGroupModel.addFormElement(numberElement);

        FormElementModel nameElement = createLabelElement("label_havarist", context.getString(R.string.havaristName), formDocumentModel, formPageModel, formGroupModel);
        formGroupModel.addFormElement(nameElement);

        nameElement = createTextElement("input_havarist", "", formDocumentModel, formPageModel, formGroupModel, "", "", false, 0, false);
        formGroupModel.addFormElement(nameElement);

        nameElement = createLabelElement("label_auftraggeber", context.getString(R.string.client_small_letter), formDocumentModel, formPageModel, formGroupModel);
        formGroupModel.addFormElement(nameElement);

        // The client field uses the same select-or-free-text choice as the order type.
        if (parameterModel != null && parameterModel.getAuftraggeber() != null) {
            Map<String,String> map = parameterModel.getAuftraggeber();
            FormElementModel orderTypeElement = createSelectElement("input_auftraggeber", map , formDocumentModel, formPageModel, formGroupModel, context);
            formGroupModel.addFormElement(orderTypeElement);
        } else {
            FormElementModel orderTypeElement = createTextElement("input_auftraggeber", "", formDocumentModel, formPageModel, formGroupModel, null, "", false, 0, false);
            formGroupModel.addFormElement(orderTypeElement);
        }

        // Die Elemente der weiteren Gruppen werden mit der ersten Gruppe erzeugt
        FormGroupModel damageGroupModel = new FormGroupModel(formDocumentModel, formPageModel);
        // Unlike the other titles, this one is a literal rather than a string resource.
        damageGroupModel.setTitle("Schadensinformationen");

        damageGroupModel.addFormElement(createLabelElement("label_schadensdatum", context.getString(R.string.break_down_date), formDocumentModel, formPageModel, formGroupModel));
        damageGroupModel.addFormElement(createDateElement("input_schadensdatum", "", formDocumentModel, formPageModel, formGroupModel));
        // The group is added to the page only after its elements.
        formPageModel.addFormGroup(damageGroupModel);


        FormGroupModel vehicleGroupModel = new FormGroupModel(formDocumentModel, formPageModel);
        vehicleGroupModel.setTitle(context.getString(R.string.vehicle_lower_case));

        vehicleGroupModel.addFormElement(createLabelElement("label_kennzeichen", context.getString(R.string.license_plate), formDocumentModel, formPageModel, formGroupModel));
        // Plate input is upper-cased, and its hint is the localized "e.g." followed by a sample
        // plate.
        vehicleGroupModel.addFormElement(createTextElement("input_kennzeichen", context.getString(R.string.license_plate), formDocumentModel, formPageModel, formGroupModel, "", context.getString(R.string.eg) + " BB-AA11", true, 0, false));
        formPageModel.addFormGroup(vehicleGroupModel);

        return formDocumentModel;
    }

    public String getSelectedOrderId() {
        return selectedOrderId;
    }

    /**
     * Called by the OrderFeed started in refreshSession. Observers are notified with a null
     * argument, which tells them apart from a form-map result, and the form controller then
     * refreshes its forms if it exists.
     */
    @Override
    public void update(Observable o, Object arg) {

        super.setChanged();
        super.notifyObservers();
        FormController formController = AppSession.getInstance().getFormController();
        if (formController != null) {
            formController.refreshForms();
        }
    }

    /**
     * Returns Long.MAX_VALUE for a key never marked, so any age threshold treats it as stale. A
     * key marked 10000 ms ago gives 10000.
     */
    public long getUpdateAge(String context, String id) {
        String key = context + "_" + id;
        Long time = (Long) updateTimes.get(key);

        if (time == null)
            return Long.MAX_VALUE;

        return (System.currentTimeMillis() - time);
    }

    /**
     * The quality value travels in the request code, the field other requests use to route
     * replies.
     */
    public void fetchRouteDistance(String taId, ResultListener listener, int quality) {
        ApiRequest request = new ApiRequest();
        request.setUrl(AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS) + "/" + taId + "/route_distance");
        request.setMethod(NetworkTask.HttpMethod.GET);
        request.setListener(listener);
        request.setRequestCode(quality);
        BackgroundServiceConnection.getInstance().getService().sendRequest(request);
    }

    /**
     * A null tag or order returns without calling the listener. A missing reject option sends -1,
     * as acceptOrder does.
     */
    public void rejectOrder(OrderModel orderModel, ResultListener resultListener, OrderRejectOptionModel orderRejectOption, String tag) {
        if (tag == null || orderModel == null)
            return;

        int id = orderRejectOption != null ? orderRejectOption.getId() : -1;

        confirmOrder(orderModel, resultListener, tag, id);
    }
}

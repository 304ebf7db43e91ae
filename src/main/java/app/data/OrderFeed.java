/*
 * Fetches the orders for the selected order hash, parses them and publishes them to the session,
 * and takes part in status loading through StatusListener. Before initialization every successful
 * response is parsed at once. Once setInitialized(true) has been called, responses are only cached
 * until a status callback arrives, and that callback then parses the cached response. Reads and
 * writes of the cached response happen under respLock, so storing a body and deciding whether to
 * parse it do not interleave with a status callback.
 */
package app.data;

import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;

import app.forms.ResultCallback;
import app.config2.OrderJsonMapper;
import app.forms.OrderService;
import app.forms.StatusChangeDialog;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.NetworkTask;
import app.session.AppSession;

public class OrderFeed extends JsonFormBase implements StatusListener {

    private OrderModel[] orders = null;
    private boolean initialized = false;
    private boolean statusUpdate = false;
    private String response = null;
    /**
     * Guards response, so that storing a new body and parsing it form one step relative to
     * handleStatusUpdate.
     */
    private final Object respLock = new Object();

    public OrderFeed() {
        this.urlType = ParameterModel.URL_TYPE.ORDERS;
    }

    private void notifyDataChanged() {
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Turns a null parse result into an empty array, stores it in the session and then notifies
     * observers.
     */
    private void applyOrders(OrderModel[] o) {
        orders = o;
        if (orders == null)
            orders = new OrderModel[]{};
        AppSession.getInstance().setOrders(orders);
        notifyDataChanged();
    }

    private void parseResponse() {
        // Active reminders are cancelled before every parse, whatever the parse later yields.
        BackgroundService backservice = AppSession.getInstance().getBackgroundService();
        if (backservice != null)
            backservice.cancelActiveReminders();
        OrderJsonMapper parser = new OrderJsonMapper(response);
        parser.parse(new ResultCallback() {
            @Override
            public void onResult(Object object) {
                applyOrders((OrderModel[]) object);
            }
        });
    }

    private void handleStatusUpdate() {
        // The flag is set outside the lock and never reset in this class, so after the first
        // status callback every later response is parsed immediately.
        statusUpdate = true;
        synchronized (respLock) {
            if (isInitialized() && response != null)
                parseResponse();
        }
    }

    @Override
    public void onStatusLoaded(StatusChangeDialog dialog) {
        handleStatusUpdate();
    }

    @Override
    public void onStatusFailed() {
        handleStatusUpdate();
    }

    @Override
    public void requestData() {
        ParameterModel pm = AppSession.getInstance().getParameters();
        if (pm != null) {
            String base = pm.getUrl(urlType);
            // A question mark is appended only if one is missing; for example, base "x" yields
            // "x?type=object&hash=h", while "x?" yields "x?type=object&hash=h" without doubling
            // it.
            if (base != null && !base.endsWith("?"))
                base += "?";
            OrderService localsettngs = AppSession.getInstance().getOrderService();
            String hash = "";
            if (localsettngs != null)
                hash = localsettngs.getSelectedOrderId();
            sendRequest(
                    base + "type=object&hash=" + hash,
                    NetworkTask.HttpMethod.GET);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public void publishResult(ResponseData result, SecurityHeader plainheader) {
        if (result != null && result.getStatusCode() == 200 && result.getMessage() != null && plainheader != null) {
            synchronized (respLock) {
                response = result.getMessage();
                // once initialized, the response is only parsed after a status update
                if (!isInitialized() || statusUpdate)
                    parseResponse();
            }
        } else {
            // A 304 or -2 keeps the previously published orders and only notifies observers; any
            // other failure sets the session orders to null first.
            if (result != null && (result.getStatusCode() == 304 || result.getStatusCode() == -2)) {
                notifyDataChanged();
            } else {
                AppSession.getInstance().setOrders(null);
                notifyDataChanged();
            }
        }
    }

}

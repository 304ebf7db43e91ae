package testsupport;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

import com.bosch.app.cosa.view.FormViewFragment;
import com.bosch.app.cosa.view.OrderDetailsFragment;
import com.bosch.app.cosa.view.OrderDetailsFragmentView;

import app.config2.StatusParser;
import app.forms.OrderService;
import app.model.ResponseData;
import app.session.AppSession;
import de.adac.porta.II.R;

/** Steps on an order for the job tests: its details page from the main menu, and the order as the stand-in has it. */
public final class OrderSteps {

    private OrderSteps() {
    }

    /** From the main menu: the orders tile, the order with this ta_id; returns its details page (rows, buttons). */
    public static OrderDetailsFragmentView detailsPage(AppRule app, String taId) {
        OrderDetailsFragment details = FormSteps.openOrder(app, taId);
        OrderDetailsFragmentView[] page = new OrderDetailsFragmentView[1];
        app.waitFor("the details page", () -> {
            for (Fragment child : details.getChildFragmentManager().getFragments()) {
                if (child instanceof OrderDetailsFragmentView && child.getView() != null) {
                    page[0] = (OrderDetailsFragmentView) child;
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    /**
     * On the details page of the order, whose status becomes the first of the statuses (JSON) and
     * whose first successor opens a form: the successor picked, the form filled (km, signature).
     */
    public static FormViewFragment changeStatusToAForm(AppRule app, String taId, String statuses) throws JSONException {
        View page = detailsPage(app, taId).getView();
        AppSession.getInstance().getCurrentOrder().setCurrentStatus(new StatusParser(statuses).parse()[0]);
        page.findViewById(R.id.orderDetailsChangeStatusButton).performClick();
        app.idle(0);
        ListView rows = AppRule.dialog().findViewById(R.id.listView2);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        FormViewFragment form = app.waitForScreen(FormViewFragment.class);
        FormSteps.type(form, "km", "12345");
        FormSteps.sign(app, form, "unterschrift");
        return form;
    }

    /** The body of the first status change (PUT orders/{taId}/status) that the stand-in got for the order, once it has one. */
    public static Map<?, ?> statusPut(AppRule app, String taId) {
        app.waitFor("the status change of " + taId + " at the stand-in", () -> !app.backend().received("status/" + taId).isEmpty());
        return (Map<?, ?>) ((Map<?, ?>) app.backend().received("status/" + taId).get(0)).get("body");
    }

    /**
     * The stand-in's reply to GET orders/{taId} for this truck, now. After a request whose answer
     * the app has not waited for (the queue sends it later), use orderAtServer(app, taId, test).
     */
    public static ResponseData orderAtServer(AppRule app, String taId) {
        ResponseData[] reply = new ResponseData[1];
        OrderService.getInstance().fetchOrder(taId, (response, header) -> reply[0] = response, 1);
        app.waitFor("order " + taId + " fetched", () -> reply[0] != null);
        return reply[0];
    }

    /** The order as the stand-in has it, fetched again until it passes the test (what the app sent has arrived). */
    public static JSONObject orderAtServer(AppRule app, String taId, Predicate<JSONObject> test) {
        long end = System.currentTimeMillis() + AppRule.TIMEOUT_MILLIS;
        while (true) {
            JSONObject order;
            try {
                order = new JSONObject(orderAtServer(app, taId).getMessage());
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            if (test.test(order)) {
                return order;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("order " + taId + " at the stand-in: " + order);
            }
            app.idle(100);
        }
    }
}

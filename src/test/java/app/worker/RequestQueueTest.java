package app.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SecurityHeader;
import app.push.ApiRequest;
import app.push.NetworkTask;
import stub.backend.StubBackend;
import testsupport.AppRule;

import static testsupport.StatusChange.changeStatus;

/** The request queue: POST/PUT kept on disk until the server takes them, one order's requests in turn. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {
    private static final long HOUR = 3_600_000;

    @Rule
    public final AppRule app = new AppRule();

    /** A status change made while the server is down arrives once it answers again, before the next one. */
    @Test
    public void aStatusChangeMadeWhileTheServerIsDownArrivesOnceItAnswersAgain() throws Exception {
        // the truck's own password (a rescue code's registration would be lost with the server's state)
        MainActivity.saveCredentials(app.context(), "demo", "lkw1", "demo");
        app.loginToMainMenu();
        app.waitFor("the menu's own posts sent", () -> app.backend().received("app_settings").size() == 1);
        OrderModel order = (OrderModel) app.service().findOrderById("4712");
        int port = app.backend().port();
        app.backend().stop();

        changeStatus(app, order, 4);
        File queue = new File(app.context().getFilesDir(), "requests");
        app.idle(2500);
        // the status change waits on disk (beside whatever else the app posted meanwhile)
        long kept = 0;
        for (File request : queue.listFiles()) {
            String json = new String(java.nio.file.Files.readAllBytes(request.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            kept += json.contains("4712") && json.contains("status") ? 1 : 0;
        }
        assertEquals(1, kept);

        StubBackend again = StubBackend.start(port, null);
        try {
            changeStatus(app, order, 7);
            app.waitFor("both status changes at the server", 20_000, () -> again.received("status/4712").size() == 2);
            assertEquals("4", ((Map<?, ?>) ((Map<?, ?>) again.received("status/4712").get(0)).get("body")).get("status_id"));
            app.waitFor("the queue empty", () -> queue.list().length == 0);
        } finally {
            again.stop();
        }
    }

    /** While the first request of an order fails, the later ones of that order wait; other orders' do not. */
    @Test
    public void aFailingRequestHoldsBackOnlyTheLaterRequestsOfItsOrder() {
        BackgroundService service = app.login("lkw1", "demo");
        String log = service.getParameters().getUrl(ParameterModel.URL_TYPE.LOG);
        service.sendRequest(post(log, 4711, "first of 4711", 0, new SecurityHeader("demo", "lkw1", "wrong", false)));
        service.sendRequest(post(log, 4711, "second of 4711", 0, null));
        service.sendRequest(post(log, 4712, "first of 4712", 0, null));

        app.waitFor("the other order's request", () -> !app.backend().received("log").isEmpty());
        app.idle(2500);
        List<Object> bodies = new ArrayList<>();
        for (Object r : app.backend().received("log")) bodies.add(((Map<?, ?>) r).get("body"));
        assertEquals(List.of(Map.of("text", "first of 4712")), bodies);
    }

    /** 401 is given up after maxAge401 (1 h), a server error after maxAge500 (1 day), 412 at once. */
    @Test
    public void failedRequestsAreGivenUpAfterTheDelayOfTheirStatus() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            BackgroundService service = app.login("lkw1", "demo");
            String log = service.getParameters().getUrl(ParameterModel.URL_TYPE.LOG);
            String error = "http://127.0.0.1:" + failing.getAddress().getPort() + "/api/log";
            ApiRequest unauthorized2h = post(log, 1, "401, 2 h", 2 * HOUR, new SecurityHeader("demo", "lkw1", "wrong", false));
            ApiRequest serverError2h = post(error, 2, "500, 2 h", 2 * HOUR, null);
            ApiRequest serverError25h = post(error, 3, "500, 25 h", 25 * HOUR, null);
            ApiRequest refused = post(service.getParameters().getUrl(ParameterModel.URL_TYPE.ORDERS) + "/4711/status", 4, "{\"status_id\":\"5\"}", 0, null);
            refused.setMethod(NetworkTask.HttpMethod.PUT);
            for (ApiRequest request : new ApiRequest[] {unauthorized2h, serverError2h, serverError25h, refused}) {
                service.sendRequest(request);
            }

            app.waitFor("the expired and refused requests dropped", 20_000,
                    () -> !stored(unauthorized2h) && !stored(serverError25h) && !stored(refused));
            assertTrue(stored(serverError2h));
        } finally {
            failing.stop(0);
        }
    }

    private boolean stored(ApiRequest request) {
        return new File(new File(app.context().getFilesDir(), "requests"), request.getRequestId()).exists();
    }

    /** A queued POST of an order (the key the app gives status changes: the ta_id), made age ms ago. */
    private static ApiRequest post(String url, int order, String text, long age, SecurityHeader header) {
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setMethod(NetworkTask.HttpMethod.POST);
        request.setTag(text.startsWith("{") ? text : "{\"text\":\"" + text + "\"}");
        request.setQueueKey(order);
        request.setTimestamp(String.valueOf(System.currentTimeMillis() - age));
        request.setSecurityHeader(header);
        return request;
    }
}

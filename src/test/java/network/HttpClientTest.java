/*
 * Checks the app's request path through BackgroundService.sendRequest after a truck login without
 * screens. send builds a GET ApiRequest with a given SecurityHeader, or none, sends it and waits
 * until the listener has been called. It returns the response and target pairs collected so far. A
 * request's own header that differs from the login's gets 401. Without one, the session's header
 * is used, the reply is 200 with a JSON array, and the listener's target is the service's session.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;


import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ApiRequest;
import app.push.NetworkTask;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    @Rule public final AppRule app = new AppRule();

    /** A request carries its own SecurityHeader, or else the session's, and its listener gets the reply with that header. */
    @Test
    public void sendsTheRequestsOrTheSessionsHeaderAndHandsTheReplyBack() throws Exception {
        BackgroundService service = app.login("lkw1", "demo");
        String states = service.getParameters().getUrl(ParameterModel.URL_TYPE.STATES);

        // The header's credentials differ from the login's, and the 401 shows the request's own
        // header is sent instead of the session's.
        List<Object[]> own = send(service, states, new SecurityHeader("demo", "lkw1", "wrong", false));
        assertEquals(401, ((ResponseData) own.get(0)[0]).getStatusCode());

        List<Object[]> session = send(service, states, null);
        ResponseData reply = (ResponseData) session.get(0)[0];
        assertEquals(200, reply.getStatusCode());
        // The JSONArray constructor throws if the body is not a JSON array, which fails the test.
        new JSONArray(reply.getMessage());
        assertSame(service.getSession(), session.get(0)[1]);
    }

    private List<Object[]> send(BackgroundService service, String url, SecurityHeader header) {
        List<Object[]> replies = new ArrayList<>();
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setMethod(NetworkTask.HttpMethod.GET);
        request.setSecurityHeader(header);
        // The listener may run on one of the app's threads; each call adds one pair, which the
        // wait below polls for.
        request.setListener((response, target) -> replies.add(new Object[] {response, target}));
        service.sendRequest(request);
        app.waitFor("reply", () -> !replies.isEmpty());
        return replies;
    }
}

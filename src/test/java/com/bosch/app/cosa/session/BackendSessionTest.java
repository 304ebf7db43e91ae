/*
 * Drives a logged-in session against the test backend through AppRule. It waits for the message
 * store to fill, checks order 4711 as loaded, accepts it through OrderService and changes its
 * status through ActionController. After each write it reads the session again with reread. reread
 * registers a one-off observer on the OrderService singleton, calls refreshSession and waits until
 * that observer has fired before looking the order up in the service.
 */
package com.bosch.app.cosa.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.bosch.app.cosa.model.MessageModel;
import com.bosch.app.cosa.model.OrderModel;

import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.forms.ActionController;
import app.forms.OrderService;
import app.model.ResponseData;
import testsupport.AppRule;

/** The app's session against the stand-in backend: what it loads, and what it posts showing in the next read. */
@RunWith(RobolectricTestRunner.class)
public class BackendSessionTest {
    @Rule public final AppRule app = new AppRule();

    @Test
    public void loadsTheSessionAndSeesAnAcceptedOrderAndAStatusChangeInTheNextRead() {
        app.loginToMainMenu();
        BackgroundService service = app.service();
        // Messages arrive after login, so the store is polled before anyMatch searches it for the
        // expected reply.
        app.waitFor("messages", () -> service.getMessageStore().getMessages().size() > 1);
        assertTrue(service.getMessageStore().getMessages().stream().anyMatch(m -> "Verstanden.".equals(((MessageModel) m).getContents())));
        OrderModel order = (OrderModel) service.findOrderById("4711");
        assertEquals("Disponiert", order.getCurrentStatus().getBezeichnung());

        // accepted as AlarmFragment does: on 201 the session is read again
        AtomicReference<ResponseData> accepted = new AtomicReference<>();
        OrderService.getInstance().acceptOrder(order, (response, header) -> accepted.set(response));
        app.waitFor("accept", () -> accepted.get() != null);
        assertEquals(201, accepted.get().getStatusCode());
        // The status id is checked on a fresh read, so it reflects what the server now holds: 2
        // after the accept.
        assertEquals(2, reread(service).getStatus_id());

        // a status change as the status dialog applies it
        order = reread(service);
        // Status 3 is taken from the service's status provider and applied the same way the status
        // dialog does it.
        new ActionController(service, order, order.getCurrentStatus(), service.getStatusProvider().getStatusById(3)).applyStatusChange(service);
        // Each poll of this wait calls reread, which itself refreshes the session, and the wait is
        // given 20 s for the change to show.
        app.waitFor("status on the server", 20_000, () -> reread(service).getStatus_id() == 3);
    }

    private OrderModel reread(BackgroundService service) {
        // The observer is added before refreshSession so a notification caused by that refresh
        // cannot be missed. It is removed once the count is above zero, so counters from earlier
        // rereads do not pile up on the singleton.
        AtomicInteger told = new AtomicInteger();
        Observer counter = (o, arg) -> told.incrementAndGet();
        OrderService.getInstance().addObserver(counter);
        OrderService.getInstance().refreshSession();
        app.waitFor("orders read", () -> told.get() > 0);
        OrderService.getInstance().deleteObserver(counter);
        return (OrderModel) service.findOrderById("4711");
    }
}

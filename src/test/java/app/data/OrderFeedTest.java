/*
 * Logs in through AppRule and then loads the order feed three times, reading the orders from
 * AppSession after each load. The first load gets two orders, the second leaves the very same
 * array, and after the session is swapped for a header the server refuses, the third leaves none.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;


import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.session.BackgroundService;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SecurityHeader;
import app.session.AppSession;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class OrderFeedTest {
    @Rule public final AppRule app = new AppRule();

    /** The feed sends the hash of its last list: unchanged (304) keeps the orders, a refused read clears them. */
    @Test
    public void unchangedOrdersAreKeptAndARefusedReadClearsThem() {
        BackgroundService service = app.login("lkw1", "demo");
        OrderModel[] first = load();
        assertEquals(2, first.length);

        // assertSame, not equals: getting the same array object back shows the unchanged reply
        // left the stored orders untouched.
        assertSame(first, load());

        service.setSession(new SecurityHeader("demo", "lkw1", "wrong", false));
        assertEquals(0, load().length);
    }

    private OrderModel[] load() {
        AtomicInteger told = new AtomicInteger();
        // A new feed for each load, so the counter only sees notifications from this load.
        OrderFeed feed = new OrderFeed();
        feed.addObserver((o, arg) -> told.incrementAndGet());
        feed.load();
        // Blocks until the observer has been told at least once before the stored orders are read.
        app.waitFor("orders", () -> told.get() > 0);
        return AppSession.getInstance().getOrders();
    }
}

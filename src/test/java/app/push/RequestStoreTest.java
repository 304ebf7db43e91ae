/*
 * Checks the on-disk request queue. With the active network removed through the
 * ConnectivityManager shadow, three messages sent through the session's MessageStore become three
 * files in the "requests" folder. After restartProcess the network is restored, the user logs in
 * again and a connectivity broadcast lets the queue drain. A MessageFeed load then shows the three
 * texts as the last entries of the list, in send order.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bosch.app.cosa.model.MessageModel;
import com.bosch.app.cosa.session.BackgroundService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.MessageFeed;
import app.session.AppSession;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class RequestStoreTest {
    @Rule public final AppRule app = new AppRule();

    /** POSTs made offline stay on disk through a restart and go out in order once the network is back. */
    @Test
    public void postsMadeOfflineAreSentInOrderAfterARestart() {
        ConnectivityManager connectivity = (ConnectivityManager) app.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the restart.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        app.login("lkw1", "demo");
        // A null active network puts the app offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (String text : new String[] {"first", "second", "third"}) {
            MessageModel message = new MessageModel();
            message.setContents(text);
            message.setTimestamp(System.currentTimeMillis());
            AppSession.getInstance().getMessageStore().sendMessage(message);
        }
        File queue = new File(app.context().getFilesDir(), "requests");
        // Each queued POST is one file, so three messages give three entries.
        assertEquals(3, queue.list().length);

        app.restartProcess();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        BackgroundService service = app.login("lkw1", "demo");
        // The connectivity change broadcast is what prompts the queue to be sent.
        app.context().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // An empty folder means every queued request has gone out; this is allowed up to 20 s.
        app.waitFor("queue sent", 20_000, () -> queue.list().length == 0);

        List<String> sent = new ArrayList<>();
        MessageFeed feed = new MessageFeed();
        // Each notification copies the whole message list, and only its last three entries are
        // compared.
        feed.addObserver((o, arg) -> {
            for (Object m : service.getMessageStore().getMessages()) sent.add(((MessageModel) m).getContents());
        });
        feed.load();
        app.waitFor("messages", () -> !sent.isEmpty());
        assertEquals(List.of("first", "second", "third"), sent.subList(sent.size() - 3, sent.size()));
    }
}

/*
 * Tests the messages screen: the unread badge on the main menu, sending a chat message, finding it
 * at the server, and the badge clearing once the chat has been seen. lists searches the session's
 * MessageStore for a text with a server id. badge reads the messages tile's badge text whether or
 * not it is shown.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.app.cosa.model.MessageModel;

import app.forms.MessageStore;
import app.session.AppSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** The store lists this text as a message with a server id. */
    private static boolean lists(MessageStore store, String contents) {
        for (Object entry : store.getMessages()) {
            // A positive id is required, so the entry must have come back from the server with an
            // id.
            if (contents.equals(((MessageModel) entry).getContents()) && ((MessageModel) entry).getId() > 0) {
                return true;
            }
        }
        return false;
    }

    private String badge() {
        return ((TextView) app.tile("messages").findViewById(R.id.mainMenuButtonBadge)).getText().toString();
    }

    /** The unread badge, the chat with dispatch, a message sent to the stand-in; reading clears the badge. */
    @Test
    public void messageIsSentToDispatchAndReadingClearsTheBadge() {
        app.loginToMainMenu();
        app.waitFor("one unread message from dispatch", () -> "1".equals(badge()));

        app.openTile("messages");
        MessagesFragment chat = app.waitForScreen(MessagesFragment.class);
        ListView list = chat.getView().findViewById(R.id.messagesListView);
        // The chat holds three entries before anything is sent.
        assertEquals(3, list.getCount());
        ((EditText) chat.getView().findViewById(R.id.messageContentEditText)).setText("Bin in 10 Minuten da");
        chat.getView().findViewById(R.id.messageSendButton).performClick();
        // Right after the click the sent message is the last list entry, so its status can be
        // polled until the server's answer sets SUCCESS.
        MessageModel sent = (MessageModel) list.getAdapter().getItem(list.getCount() - 1);
        app.waitFor("the stand-in answers", () -> sent.getCurrentStatus() == MessageModel.STATUS.SUCCESS);

        MessageStore store = AppSession.getInstance().getMessageStore();
        // fetchMessages reloads from the server, so lists then sees the server's copy with its id.
        store.fetchMessages();
        app.waitFor("the message is on the server", () -> lists(store, "Bin in 10 Minuten da"));
        app.activity().onBackPressed();
        app.waitForScreen(MainMenuFragment.class);
        // Unlike the badge helper in MainMenuFragmentTest, this one reads the text whatever its
        // visibility, so a cleared badge must have empty text.
        assertEquals("", badge());
    }
}

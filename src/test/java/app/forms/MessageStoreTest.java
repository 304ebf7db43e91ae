/*
 * Tests the MessageStore singleton directly, without AppRule, using messages built by the message
 * helper. The layout helper renders the list as a string in which each separator is "|" and each
 * message is its contents. One test traces day separators through setMessages and addMessage. The
 * other traces the unread count through loadReadIds, markIncomingAsRead and saveReadIds for two
 * users who share the same default SharedPreferences.
 */
package app.forms;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bosch.app.cosa.model.MessageModel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the message list: day separators, unread count and read marks kept per user. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    /**
     * The contents "m" plus id identify the message in layout's output; toVehicle true marks a
     * message as incoming, and those are the ones countUnread counts in the second test.
     */
    private static MessageModel message(int id, boolean toVehicle, String timestamp) {
        MessageModel message = new MessageModel();
        message.setId(id);
        message.setToVehicle(toVehicle);
        message.setContents("m" + id);
        message.setTimestamp(timestamp);
        return message;
    }

    /**
     * Every entry is cast to MessageModel, separators included, and trim drops the trailing space
     * after the last entry.
     */
    private static String layout(List<?> entries) {
        StringBuilder text = new StringBuilder();
        for (Object entry : entries) {
            text.append(((MessageModel) entry).isSeperator() ? "|" : ((MessageModel) entry).getContents()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void aSeparatorStartsEachDayOfTheListAndOfLaterMessages() {
        MessageStore store = MessageStore.getInstance();

        store.setMessages(new MessageModel[] {
                message(1, true, "2024-05-10T12:00:00+0000"),
                message(2, false, "2024-05-10T13:00:00+0000"),
                message(3, true, "2024-05-11T12:00:00+0000")});
        // Messages from 10 May get one separator followed by m1 and m2; the 11 May message starts
        // a new day, so another separator comes before m3.
        assertEquals("| m1 m2 | m3", layout(store.getMessages()));

        // m4 falls on the same day as m3 and adds no separator, while m5 is on 12 May and brings
        // one before it.
        store.addMessage(message(4, false, "2024-05-11T14:00:00+0000"));
        store.addMessage(message(5, false, "2024-05-12T12:00:00+0000"));
        assertEquals("| m1 m2 | m3 m4 | m5", layout(store.getMessages()));
    }

    @Test
    public void readMarksAreKeptPerTenantAndUser() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        MessageStore store = MessageStore.getInstance();
        store.setMessages(new MessageModel[] {
                message(1, true, "2024-05-10T12:00:00+0000"),
                message(2, false, "2024-05-10T13:00:00+0000"),
                message(3, true, "2024-05-10T14:00:00+0000")});
        store.loadReadIds(preferences, "demo", "lkw1");
        // Messages 1 and 3 are incoming, and no read marks have been saved under demo/lkw1, so
        // both count as unread.
        assertEquals(2, store.countUnread());

        store.markIncomingAsRead();
        store.saveReadIds(preferences, "demo", "lkw1");
        assertEquals(0, store.countUnread());

        // lkw2 has no saved marks, so both incoming messages are unread again; reloading lkw1
        // restores the marks saved above.
        store.loadReadIds(preferences, "demo", "lkw2");
        assertEquals(2, store.countUnread());
        store.loadReadIds(preferences, "demo", "lkw1");
        assertEquals(0, store.countUnread());
        // The new incoming message 4 has no read mark, so the count goes from 0 to 1.
        store.addMessage(message(4, true, "2024-05-10T15:00:00+0000"));
        assertEquals(1, store.countUnread());
    }
}

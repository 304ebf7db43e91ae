/*
 * Keeps the chat messages of one order in memory, with separator entries inserted wherever the day
 * changes, and a list of message ids already read. The read ids are saved to and loaded from
 * SharedPreferences under a key built from a URL and an order number. The store is an Observable:
 * addMessage, setMessages and any notification from a MessageFeed it observes all trigger its own
 * observers. Sending posts the message through the background service and appends it locally at
 * once. The messages list and the read ids each have their own lock.
 */
package app.forms;

import android.content.SharedPreferences;
import android.util.Log;

import app.config2.JsonMessages;
import app.data.MessageFeed;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.session.AppSession;
import app.util.DateUtils;

import com.bosch.app.cosa.model.MessageModel;
import com.bosch.app.cosa.model.ParameterModel;

import com.bosch.app.cosa.session.BackgroundServiceConnection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class MessageStore extends Observable implements Observer {
    /**
     * messageLock guards messages and readLock guards readIds. Methods that need both always take
     * messageLock first, so two of them can never each hold one lock while waiting for the other.
     */
    private final Object messageLock = new Object();
    private final Object readLock = new Object();
    private static MessageStore instance;
    private ArrayList messages;
    /**
     * Holds Integer ids parsed by loadReadIds, or message ids copied in by markIncomingAsRead.
     */
    private ArrayList readIds;

    /**
     * Creates the store on the first call and returns that same object on every later call.
     */
    public static MessageStore getInstance() {
        if (MessageStore.instance == null) {
            MessageStore.instance = new MessageStore();
        }

        return MessageStore.instance;
    }

    private MessageStore() {
        this.readIds = new ArrayList();
        this.messages = new ArrayList();
    }

    /**
     * Compares year, month and day of month of the two parsed timestamps. For example, 23:50 on
     * one day and 00:05 on the next differ in day of month, so the result is false. When both
     * timestamps fail to parse the result is true, so no separator is added; when only one fails
     * it is false.
     */
    private static boolean isSameDay(MessageModel m1, MessageModel m2) {
        Calendar c1 = DateUtils.parseCalendar(m1.getTimestamp());
        Calendar c2 = DateUtils.parseCalendar(m2.getTimestamp());

        if (c1 == null && c2 == null)
            return true;

        if (c1 == null || c2 == null)
            return false;

        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Appends a separator carrying the new message's timestamp when the last entry lies on another
     * day. For example, with the last entry on Monday and the new message on Tuesday, the result
     * is a Tuesday separator followed by the message. An empty list gets no leading separator,
     * unlike in setMessages.
     */
    public void addMessage(MessageModel message) {
        synchronized (this.messageLock) {
            if (this.messages != null && this.messages.size() > 0) {
                MessageModel prev = (MessageModel)this.messages.get(this.messages.size()-1);
                if (!MessageStore.isSameDay(prev, message)) {
                    MessageModel separator = new MessageModel();
                    separator.setSeperator(true);
                    separator.setTimestamp(message.getTimestamp());
                    this.messages.add(separator);
                }
            }

            if (this.messages != null) {
                this.messages.add(message);
            }

        }

        // Observers are notified after messageLock is released, so the lock is not held during
        // their callbacks.
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Empties both lists in place. Observers are not notified, and the read ids saved in
     * preferences stay as they are.
     */
    public void clearMessages() {
        synchronized (this.messageLock) {
            if (this.messages != null) {
                this.messages.clear();
            }
        }

        synchronized (this.readLock) {
            if (this.readIds != null) {
                this.readIds.clear();
            }
        }
    }

    /**
     * Returns the store's own list rather than a copy, so callers see later additions. The lock
     * covers only reading the field.
     */
    public ArrayList getMessages() {
        synchronized (this.messageLock) {
            return this.messages;
        }
    }

    /**
     * Counts messages that are marked as going to the vehicle and whose id is not in readIds.
     * getMessages takes messageLock again, which Java allows because the thread already holds it.
     */
    public int countUnread() {
        int result = 0;

        synchronized (this.messageLock) {
            synchronized (this.readLock) {
                ArrayList messages = this.getMessages();
                if (messages != null) {
                    for (MessageModel message : (ArrayList<MessageModel>)this.getMessages()) {
                        if (!this.readIds.contains(message.getId()) && message.isToVehicle()) {
                            result += 1;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Replaces readIds with the ids of every message currently marked as going to the vehicle. Ids
     * held before but absent from the list are dropped. Nothing is saved until saveReadIds is
     * called.
     */
    public void markIncomingAsRead() {
        synchronized (this.messageLock) {
            synchronized (this.readLock) {
                this.readIds = new ArrayList();
                for (MessageModel message : (ArrayList<MessageModel>)this.getMessages()) {
                    if (message.isToVehicle()) {
                        this.readIds.add(message.getId());
                    }
                }
            }
        }
    }

    /**
     * Does nothing when preferences is null. Otherwise it rebuilds readIds from the stored string,
     * read in the format that saveReadIds writes.
     */
    public void loadReadIds(SharedPreferences preferences, String url, String orderNo) {
        if (preferences == null) {
            return;
        }

        synchronized (this.readLock) {
            this.readIds = new ArrayList();

            // The key combines URL and order number, for example url "x" and order "42" give
            // "read_messages_x_42". Java's split drops trailing empty pieces, so "3;7;" gives "3"
            // and "7".
            String[] split = preferences.getString("read_messages_" + url + "_" + orderNo, "").split(";");
            if (split.length > 0) {
                for (String idStr : split) {
                    try {
                        this.readIds.add(Integer.parseInt(idStr));
                    } catch(NumberFormatException e) {
                        Log.e("Mc", e.toString());
                    }
                }
            }
        }
    }

    /**
     * Registers the store on a new feed before loading it, so the feed's notification reaches
     * update and is passed on to this store's observers.
     */
    public void fetchMessages() {
        MessageFeed feed = new MessageFeed();
        feed.addObserver(this);
        feed.load();
    }

    /**
     * Does nothing when the session has no security header; in that case the message is neither
     * sent nor added.
     */
    public void sendMessage(MessageModel message) {
        AppSession session = AppSession.getInstance();
        if (session.getSecurityHeader() != null) {
            String url = session.getParameters().getUrl(ParameterModel.URL_TYPE.MESSAGES);

            ApiRequest requestTask = new ApiRequest();
            requestTask.setUrl(url);
            requestTask.setTag(JsonMessages.messageToJson(message));
            requestTask.setMethod(NetworkTask.HttpMethod.POST);
            requestTask.setListener(message);

            BackgroundServiceConnection conn = BackgroundServiceConnection.getInstance();
            // The request goes to the background service, and the message itself is the request's
            // listener.
            conn.getService().sendRequest(requestTask);

            // The message is marked SENT and shown right away, without waiting for the request's
            // result. After that, every incoming message counts as read.
            message.setCurrentStatus(MessageModel.STATUS.SENT);
            this.addMessage(message);
            this.markIncomingAsRead();
        }
    }

    /**
     * Rebuilds the list from the array. For example, A and B on Monday and C on Tuesday give a
     * Monday separator, A, B, a Tuesday separator, then C. A null or empty array leaves the list
     * empty.
     */
    public void setMessages(MessageModel[] messages) {
        synchronized (this.messageLock) {
            this.messages = new ArrayList();

            if (messages != null && messages.length > 0) {
                // A separator precedes the first message and every change of day.
                MessageModel start = new MessageModel();
                start.setTimestamp(messages[0].getTimestamp());
                start.setSeperator(true);
                this.messages.add(start);

                for (int i = 1; i < messages.length; i++) {
                    MessageModel prev = messages[i-1];
                    MessageModel current = messages[i];

                    this.messages.add(prev);

                    if (!MessageStore.isSameDay(prev, current)) {
                        MessageModel separator = new MessageModel();
                        separator.setTimestamp(current.getTimestamp());
                        separator.setSeperator(true);

                        this.messages.add(separator);
                    }
                }

                // The loop adds only each previous message, so the last one is appended here and
                // every message appears exactly once.
                this.messages.add(messages[messages.length-1]);
            }
        }

        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Writes every read id followed by ';', for example ids 3 and 7 become "3;7;". loadReadIds
     * reads this back under the same key. Does nothing when preferences is null.
     */
    public void saveReadIds(SharedPreferences preferences, String url, String orderNo) {
        if (preferences == null) {
            return;
        }

        StringBuilder returnVal = new StringBuilder();

        synchronized (this.readLock) {
            for (Integer i : (ArrayList<Integer>)this.readIds) {
                returnVal.append(i).append(";");
            }

            // apply() updates the preferences in memory at once and writes them to disk in the
            // background.
            preferences.edit().putString("read_messages_" + url + "_" + orderNo, returnVal.toString()).apply();
        }
    }

    /**
     * Passes any notification from an observed MessageFeed on to this store's own observers.
     */
    @Override
    public void update(Observable observable, Object o) {
        this.setChanged();
        this.notifyObservers();
    }
}

/*
 * Receives message-feed responses, parses the JSON into message models, hands them to the
 * session's message store and notifies observers. The URL type set in the constructor selects
 * which endpoint the inherited request logic uses. A failed or incomplete response replaces the
 * store's contents with an empty array, so old messages are not kept.
 */
package app.data;

import com.bosch.app.cosa.model.MessageModel;
import com.bosch.app.cosa.model.ParameterModel;

import app.forms.ResultCallback;
import app.config2.MessageParser;
import app.forms.MessageStore;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.session.AppSession;

public class MessageFeed extends JsonFormBase {
    private MessageModel messages[] = null;

    public MessageFeed() {
        this.urlType = ParameterModel.URL_TYPE.MESSAGES;
    }

    private void notifyDataChanged() {
        this.setChanged();
        this.notifyObservers();
    }

    @Override
    public void publishResult(ResponseData result, SecurityHeader header) {
        // Only a 200 response that has a body and a security header is parsed; every other case
        // goes to the clearing branch.
        if (result != null && result.getStatusCode() == 200 && result.getMessage() != null && header != null) {
            String json = result.getMessage();
            MessageParser parser = new MessageParser(json);
            parser.parse(new ResultCallback() {
                public void onMessagesLoaded(MessageModel clazz[]) {
                    messages = clazz;
                    // A null parser result becomes an empty array, so the store and the messages
                    // field never hold null.
                    if (messages == null)
                        messages = new MessageModel[]{};
                    MessageStore msgstore = AppSession.getInstance().getMessageStore();
                    if (msgstore != null) {
                        msgstore.setMessages(messages);
                    }

                    notifyDataChanged();
                }

                @Override
                public void onResult(Object object) {
                    onMessagesLoaded((MessageModel[])object);
                }
            });

        } else {
            MessageStore msgstore = AppSession.getInstance().getMessageStore();
            // Observers are notified only when a store exists, so a failure with no store notifies
            // nobody.
            if (msgstore != null) {
                msgstore.setMessages(new MessageModel[0]);
                notifyDataChanged();

            }
        }
    }
}

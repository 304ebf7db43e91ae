/*
 * Maps a JSON array into MessageModel objects, keeping array order. It reads id, source, the
 * toVehicle flag, contents and timestamp from each element.
 */
package app.config2;

import app.util.DateUtils;

import com.bosch.app.cosa.model.MessageModel;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageParser extends JsonModelParser {
    private MessageModel[] messages;

    public MessageParser(String json) {
        super(json);
    }

    @Override
    public MessageModel[] parse() throws JSONException {
        JSONArray ary = new JSONArray(json);
        // The array is stored in the messages field as well as returned, and each call replaces
        // it.
        messages = new MessageModel[ary.length()];

        for (int i = 0; i < ary.length(); i++) {
            MessageModel model = new MessageModel();
            model.setId(readId(ary.getJSONObject(i), "id"));
            model.setSource(readString(ary.getJSONObject(i), "source"));
            model.setToVehicle(readBoolean(ary.getJSONObject(i), "toVehicle"));
            model.setContents(readString(ary.getJSONObject(i), "contents"));
    		model.setTimestamp(readString(ary.getJSONObject(i), "timestamp"));
    		// The raw timestamp is set first and then overwritten by DateUtils.normalizeIsoTime's
    		// result, so the model keeps only the normalized form.
    		model.setTimestamp(DateUtils.normalizeIsoTime(model.getTimestamp()));
            messages[i] = model;
        }

        return messages;
    }
}

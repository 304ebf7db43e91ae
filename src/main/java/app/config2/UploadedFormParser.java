package app.config2;

import android.util.Log;

import com.bosch.app.cosa.model.FormularUpload;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a list of uploaded forms: [{id, name, identifier, uploadedAt, tourIdentifier,
 * intermediateStates:[string]}], keyed by id in list order. "id" may be a number or numeric text,
 * "uploadedAt" is an ISO time.
 */
public class UploadedFormParser extends JsonModelParser {

    public UploadedFormParser(String json) {
        super(json);
    }

    /**
     * Malformed text gives the uploads read up to that point, never null.
     */
    @Override
    public Map<Integer, FormularUpload> parse() {
        Map<Integer, FormularUpload> uploads = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                FormularUpload upload = parse(array.getJSONObject(i));
                uploads.put(upload.getId(), upload);
            }
        } catch (JSONException e) {
            Log.e("cosa", e.toString());
        }
        return uploads;
    }

    public FormularUpload parse(JSONObject obj) throws JSONException {
        FormularUpload upload = new FormularUpload(readInt(obj, "id"), readString(obj, "name"), readString(obj, "identifier"),
                readTimestamp(obj, "uploadedAt"), readString(obj, "tourIdentifier"));
        JSONArray states = readArray(obj, "intermediateStates");
        if (states != null) {
            for (int i = 0; i < states.length(); i++) {
                upload.addIntermediateState(states.getString(i));
            }
        }
        return upload;
    }
}

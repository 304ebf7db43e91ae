/*
 * Converts a JSON array of garages into an ArrayList of GarageModel, one per object element. The
 * "name" key is stored as the model's text, and lat, lon and distanz are read as doubles. The text
 * is passed through decodeJson before it is parsed.
 */
package app.config2;

import com.bosch.app.cosa.model.GarageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarageParser extends JsonModelParser {

    public GarageParser(String json) {
        super(json);
    }

    @Override
    public ArrayList parse() throws JSONException {
        final ArrayList garages = new ArrayList();
        // Null input, or a bare empty object "{}" with or without surrounding whitespace, returns
        // an empty list instead of failing on a value that is not a JSON array.
        if (this.json == null || this.json.trim().equals("{}")) {
            return garages;
        }
        JSONArray ary = new JSONArray(decodeJson());
        for (int i = 0; i < ary.length(); i++) {
            JSONObject obj = ary.getJSONObject(i);
            if (obj != null) {
                GarageModel model = new GarageModel();
                model.setText(readString(obj, "name"));
                model.setStrasse(readString(obj, "strasse"));
                model.setPlz(readString(obj, "plz"));
                model.setStadt(readString(obj, "stadt"));
                model.setLand(readString(obj, "land"));
                model.setTel(readString(obj, "tel"));
                model.setLatitude(readDouble(obj, "lat"));
                model.setLongitude(readDouble(obj, "lon"));
                model.setDistance(readDouble(obj, "distanz"));
                garages.add(model);
            }
        }
        return garages;
    }
}

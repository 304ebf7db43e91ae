/*
 * Turns a JSON array of destination objects into an ArrayList of DestinationModel, one per object
 * element, in array order. Each element's string fields are copied by key, and lat and lon are
 * read as doubles. The list is stored in the destinations field and rebuilt on every parse call.
 */
package app.config2;

import com.bosch.app.cosa.model.DestinationModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationParser extends JsonModelParser {
    private ArrayList destinations;

    public DestinationParser(String json) {
        super(json);
    }

    @Override
    public ArrayList parse() throws JSONException {
        // Nothing is caught in this method, so a malformed array or an element that cannot be read
        // as an object throws JSONException out of parse.
        JSONArray ary = new JSONArray(json);
        destinations = new ArrayList();
        for (int i = 0; i < ary.length(); i++) {
            JSONObject obj = ary.getJSONObject(i);
            if (obj != null) {
                DestinationModel model = new DestinationModel();
                model.setKuerzel(readString(obj, "kuerzel"));
                model.setLand(readString(obj, "land"));
                model.setLatitude(readDouble(obj, "lat"));
                model.setLongitude(readDouble(obj, "lon"));
                model.setName(readString(obj, "name"));
                model.setPlz(readString(obj, "plz"));
                model.setStadt(readString(obj, "stadt"));
                model.setStrasse(readString(obj, "strasse"));
                model.setSuchbegriff(readString(obj, "suchbegriff"));
                destinations.add(model);
            }
        }
        return destinations;
    }
}

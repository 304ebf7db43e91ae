/*
 * Reads driver records from JSON. parseDriver maps a single object, and parse maps an array into a
 * DriverModel array of the same length. Both copy user id, names, user name (from the "benutzer"
 * key), pin hash and strictName. Only parse also reads pin_hash2.
 */
package app.config2;

import com.bosch.app.cosa.model.DriverModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverParser extends JsonModelParser {
    private DriverModel[] drivers = null;

    public DriverParser(String json) {
        super(json);
    }

    /**
     * Returns null when the text cannot be built into a JSON object, because the model is created
     * only after that step succeeds; the stack trace is printed rather than rethrown.
     */
    public DriverModel parseDriver() {
        DriverModel driver = null;
        try {
            JSONObject obj = new JSONObject(json);
            driver = new DriverModel();
            driver.setUser_id(readString(obj, "user_id"));
            driver.setNachname(readString(obj, "nachname"));
            driver.setVorname(readString(obj, "vorname"));
            driver.setBenutzername(readString(obj, "benutzer"));
            driver.setPin_hash(readString(obj, "pin_hash"));
            driver.setStrictName(readString(obj, "strictName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return driver;
    }

    @Override
    public DriverModel[] parse() throws JSONException {
        JSONArray ary = new JSONArray(json);
        // Slots match array indexes one to one. An element that is not an object throws out of
        // parse, and the partly filled array is lost.
        drivers = new DriverModel[ary.length()];
        for (int i = 0; i < ary.length(); i++) {
            DriverModel model = new DriverModel();
            model.setUser_id(readString(ary.getJSONObject(i), "user_id"));
            model.setNachname(readString(ary.getJSONObject(i), "nachname"));
            model.setVorname(readString(ary.getJSONObject(i), "vorname"));
            model.setBenutzername(readString(ary.getJSONObject(i), "benutzer"));
            model.setPin_hash(readString(ary.getJSONObject(i), "pin_hash"));
            model.setPinHash2(readString(ary.getJSONObject(i), "pin_hash2"));
            model.setStrictName(readString(ary.getJSONObject(i), "strictName"));
            drivers[i] = model;
        }
        return drivers;
    }
}

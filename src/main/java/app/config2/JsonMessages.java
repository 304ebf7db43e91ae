/*
 * Static helpers that serialize app events and models into JSON strings. Most builders fill one
 * JSONObject and append a timestamp of the current time. addLocation also adds the device latitude
 * and longitude from AppSession, but only when the session parameters enable geolocation on state
 * change. JSONException is caught inside each method, so callers usually get whatever fields were
 * set before the failure; controlMessage returns null instead. Order and phone serialization
 * delegate to OrderJsonMapper, and the GPS track is filtered by provider before it is written.
 */
package app.config2;

import android.location.Location;
import android.util.Log;
import android.util.Pair;

import app.session.AppSession;
import app.util.DateUtils;

import com.bosch.app.cosa.model.ControlMessageModel;
import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.MessageModel;
import com.bosch.app.cosa.model.NotizModel;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.StatusActionModel;
import com.bosch.app.cosa.model.TelefonModel;
import com.bosch.app.cosa.model.axa.UnknownModel;
import com.bosch.app.cosa.model.axa.VehicleDestinationModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is abstract and every member is static, so it is used without creating instances.
 */
public abstract class JsonMessages {
    /**
     * Adds lat and lon only when parameters are loaded and isGeoLocationOnStateChange is true.
     * With no known location the pair is still sent, as 0 and 0, rather than left out.
     */
    private static void addLocation(JSONObject parent) throws JSONException {
        final Location location = AppSession.getInstance().getLocation();
        final ParameterModel params = AppSession.getInstance().getParameters();
        if (params != null && params.isGeoLocationOnStateChange()) {
            double lat = 0;
            double lon = 0;
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }
            parent.put("lat", lat);
            parent.put("lon", lon);
        }
    }

    /**
     * Writes the current wall-clock time, formatted by DateUtils as an ISO date-time with
     * milliseconds.
     */
    private static void addTimestamp(JSONObject parent) throws JSONException {
        parent.put("timestamp", DateUtils.formatIsoDateTimeMillis(System.currentTimeMillis()));
    }

    /**
     * Reports the driver as on break, with their user id. The driver must not be null, because
     * only JSONException is caught here.
     */
    public static String breakEvent(DriverModel driver) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("status", "on_break");
            obj.put("id", driver.getUser_id());
            addTimestamp(obj);
            addLocation(obj);
        } catch (JSONException e1) {
            Log.e("cosa", e1.toString());
        }
        return obj.toString();
    }

    /**
     * Wraps one control result in a single-element JSON array. The value is sent as its string
     * form. A null value is put as null, which org.json treats as removing the key, so "result" is
     * then left out.
     */
    public static String controlMessage(ControlMessageModel message) {
        JSONArray messages = null;
        try {
            messages = new JSONArray();
            final JSONObject obj = new JSONObject();
            obj.put("identifier", message.getIdentifier());
            obj.put("result", message.getValue() != null ? message.getValue().toString() : null);
            addLocation(obj);
            addTimestamp(obj);
            messages.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return messages.toString();
    }

    /**
     * A null driver sends driverId 0. The order id is added only when it is positive, so 0 or a
     * negative value means the event carries no order. Timestamp and location are added before the
     * type field.
     */
    public static String driverEvent(DriverModel driver, String type, int orderId) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("driverId", driver != null ? driver.getUser_id() : 0);
            addTimestamp(obj);
            addLocation(obj);
            obj.put("type", type);
            if (orderId > 0) {
                obj.put("id", orderId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Reports the driver as logged in, with their user id plus location and timestamp. The driver
     * must not be null.
     */
    public static String loginEvent(DriverModel driver) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("status", "logged_in");
            obj.put("id", driver.getUser_id());
            addLocation(obj);
            addTimestamp(obj);
        } catch (JSONException e1) {
            Log.e("cosa", e1.toString());
        }
        return obj.toString();
    }

    /**
     * new_pw is added only for a non-blank value, so "  " is left out. pw and pw_iso_fallback are
     * put as given, so a null for either drops that key.
     */
    public static String loginRequest(String user, String pwEnc, String pwEncNew, String pwIsoFallback) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("user", user);
            obj.put("pw", pwEnc);
            obj.put("pw_iso_fallback", pwIsoFallback);
            if (pwEncNew != null && !pwEncNew.trim().equals("")) {
                obj.put("new_pw", pwEncNew);
            }
            addLocation(obj);
            addTimestamp(obj);
        } catch (JSONException e1) {
            Log.e("cosa", e1.toString());
        }
        return obj.toString();
    }

    /**
     * Same shape as loginEvent, with status logged_out.
     */
    public static String logoutEvent(DriverModel driver) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("status", "logged_out");
            obj.put("id", driver.getUser_id());
            addLocation(obj);
            addTimestamp(obj);
        } catch (JSONException e1) {
            Log.e("cosa", e1.toString());
        }
        return obj.toString();
    }

    /**
     * Returns null for a null address. destinationToJson puts that null, which removes the
     * "address" key from its output.
     */
    private static JSONObject locationToJson(OrtModel address) {
        if (address == null) {
            return null;
        }
        final JSONObject obj = new JSONObject();
        try {
            obj.put("location_info", address.getText());
            obj.put("first_name", address.getFirstName());
            obj.put("last_name", address.getLastName());
            obj.put("street", address.getStrasse());
            obj.put("zip_code", address.getPlz());
            obj.put("city", address.getStadt());
            obj.put("country", address.getLand());
            obj.put("lat", address.getLatitude());
            obj.put("lon", address.getLongitude());
        } catch (JSONException e) {
            Log.e("cosa", e.toString());
        }
        return obj;
    }

    /**
     * Returns null for a null input, so the "unknown" key is then left out of the destination
     * JSON.
     */
    private static JSONObject unknownToJson(final UnknownModel unknown) {
        if (unknown == null) {
            return null;
        }
        final JSONObject obj = new JSONObject();
        try {
            obj.put("explanation", unknown.getExplanation());
            obj.put("explanationFreeText", unknown.getExplanationFreeText());
        } catch (JSONException e) {
            Log.e("cosa", e.toString());
        }
        return obj;
    }

    /**
     * Combines the selected garage id, the optional unknown explanation and the optional address
     * with a timestamp. A JSONException is swallowed without logging, and the fields set so far
     * are returned.
     */
    public static String destinationToJson(final VehicleDestinationModel vehicleDestinationModel) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("selectedGarageId", vehicleDestinationModel.getSelectedGarageId());
            obj.put("unknown", unknownToJson(vehicleDestinationModel.getUnknown()));
            obj.put("address", locationToJson(vehicleDestinationModel.getAddress()));
            addTimestamp(obj);
        } catch (JSONException e) {
        }

        return obj.toString();
    }

    /**
     * Flattens a map into a JSON object string, storing each value by its toString form. A nested
     * map is turned into JSON text by the recursive call and stored as a string value. For
     * example, a map from a to a map from b to 1 gives {"a":"{\"b\":\"1\"}"}. A null value throws
     * here, because only JSONException is caught.
     */
    public static String mapToJson(Map map) {
        final JSONObject obj = new JSONObject();
        final Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Object value;
            Object entry = it.next();
            if (entry instanceof Map.Entry) {
                final Map.Entry e = (Map.Entry) entry;
                final Object key = e.getKey();
                value = e.getValue();
                if (value instanceof Map) {
                    try {
                        obj.put(key.toString(), mapToJson((Map) value));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    continue;
                }
                try {
                    // A form element contributes the string form of its current value, or falls
                    // back to the element's own toString when it has no value.
                    if (value instanceof FormElementModel) {
                        final FormElementModel elem = (FormElementModel) value;
                        if (elem.getValue() != null) {
                            value = elem.getValue().toString();
                        } else {
                            value = value.toString();
                        }
                        obj.put(key.toString(), value);
                    } else {
                        obj.put(key.toString(), value.toString());
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return obj.toString();
    }

    /**
     * Builds a JSON array of track points. The method is synchronized on the class, so concurrent
     * calls run one at a time. Every point gets the same accuracy pair, taken from the first entry
     * of accuracies, or 0 and 0 when that list is null or empty.
     */
    public static synchronized String gpsTrackToJson(final ConcurrentLinkedQueue<Location> locations, ArrayList accuracies) {
        JSONArray arry = new JSONArray();
        boolean found = false;
        for (Location l : locations) {
            if (l != null && l.getProvider().equals("gps")) {
                found = true;
                break;
            }
        }
        // once a GPS fix is present, fixes from other providers are left out
        for (Location l : locations) {
            // For example, a queue of network, gps, gps yields two points, while network, network
            // yields both points because found stays false.
            if (l.getProvider().equals("gps") || !found) {
                final JSONObject obj = new JSONObject();
                try {
                    obj.put("lon", l.getLongitude());
                    obj.put("lat", l.getLatitude());
                    obj.put("timestamp", DateUtils.formatIsoDateTimeMillis(correctedTime(l)));
                    obj.put("altitude", l.getAltitude());
                    if (accuracies == null || accuracies.isEmpty()) {
                        obj.put("horizontalAccuracy", 0);
                        obj.put("verticalAccuracy", 0);
                    } else {
                        // Entries in accuracies must be android.util.Pair instances, or the cast
                        // throws ClassCastException.
                        obj.put("horizontalAccuracy", ((Pair) accuracies.get(0)).first);
                        obj.put("verticalAccuracy", ((Pair) accuracies.get(0)).second);
                    }
                    obj.put("heading", l.getBearing());
                    obj.put("speed", l.getSpeed());
                    arry.put(obj);
                } catch (JSONException e) {
                    Log.e("cosa", e.toString());
                }
            }
        }
        return arry.toString();
    }

    // replaces fix times older than 30 days with the current time when correction is allowed
    private static long correctedTime(Location l) {
        long timestamp = l.getTime();
        final ParameterModel params = AppSession.getInstance().getParameters();
        if (params == null || !params.isAllowGpsTimeCorrection()) {
            return timestamp;
        }
        Calendar cal2 = Calendar.getInstance();
        cal2.add(Calendar.DATE, -30);
        // The fix time is formatted as a dot date and parsed back, so only its calendar date is
        // compared with now minus 30 days. A fix 31 days old is replaced by the current time,
        // while one 29 days old keeps its own time. If parsing fails, the original time is kept.
        Calendar cal = DateUtils.parseCalendar(DateUtils.formatDotDate(timestamp));
        if (cal == null || !cal.before(cal2)) {
            return timestamp;
        }
        return System.currentTimeMillis();
    }

    /**
     * Copies the message's timestamp string unchanged, along with source, contents and the
     * toVehicle flag. No location or new timestamp is added.
     */
    public static String messageToJson(MessageModel message) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("timestamp", message.getTimestamp());
            obj.put("source", message.getSource());
            obj.put("contents", message.getContents());
            obj.put("toVehicle", message.isToVehicle());
        } catch (JSONException e1) {
            Log.e("cosa", e1.toString());
        }
        return obj.toString();
    }

    /**
     * Sends the forecast date under the key auslieferprognose, formatted by
     * DateUtils.formatCalendarDate, together with the current timestamp.
     */
    public static String deliveryForecast(Calendar forecast) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("auslieferprognose", DateUtils.formatCalendarDate(forecast));
            addTimestamp(obj);
        } catch (JSONException e) {
            Log.e("cosa", e.toString());
        }

        return obj.toString();
    }

    /**
     * Delegates all order fields to an OrderJsonMapper constructed with an empty string.
     */
    public static String orderToJson(OrderModel order) {
        return new OrderJsonMapper("").toJsonString(order);
    }

    /**
     * Uses the note's creation time, in ISO format without milliseconds, as the timestamp instead
     * of the current time. Location is added only under the geolocation parameter.
     */
    public static String noteToJson(NotizModel note) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("ersteller", note.getErsteller());
            obj.put("ersteller_id", note.getErstellerId());
            obj.put("timestamp", DateUtils.formatIsoDateTime(note.getErstelltAm()));
            obj.put("notiz", note.getNotiz());
            addLocation(obj);
        } catch (JSONException e) {
            Log.e("cosa", e.toString());
        }

        return obj.toString();
    }

    /**
     * Starts from the phone object built by OrderJsonMapper, then appends location and the current
     * timestamp to it.
     */
    public static String phoneToJson(TelefonModel phone) {
        final OrderJsonMapper m = new OrderJsonMapper("");
        final JSONObject obj = m.phoneToJson(phone);
        try {
            addLocation(obj);
            addTimestamp(obj);
        } catch (JSONException e) {
            Log.e("cosa", e.toString());
        }
        return obj.toString();
    }

    /**
     * The caller supplies the timestamp. The status id is sent as a string, so 5 becomes "5".
     * mt_id is included only when it is non-null. Actions without a JSON value are skipped, and
     * action_values is present whenever actions is non-null, even as an empty array.
     */
    public static String statusToJson(int statusId, long timestamp, List<StatusActionModel> actions, String mtId, boolean isUndo) {
        JSONArray jAry = null;
        final JSONObject obj = new JSONObject();
        try {
            obj.put("timestamp", DateUtils.formatIsoDateTimeMillis(timestamp));
            addLocation(obj);
            obj.put("status_id", "" + statusId);
            obj.put("isUndo", isUndo);
            if (mtId != null) {
                obj.put("mt_id", mtId);
            }
            if (actions != null) {
                jAry = new JSONArray();
                for (final StatusActionModel model : actions) {
                    if (model.getJSONValue() != null) {
                        final JSONObject jObj = new JSONObject();
                        jObj.put("action_id", model.getActionId());
                        jObj.put("value", model.getJSONValue());
                        jObj.put("value_id", model.getJSONValueId());
                        jAry.put(jObj);
                    }
                }
                obj.put("action_values", jAry);
            }
        } catch (JSONException e) {
            Log.e("cosa", e.toString());
        }
        return obj.toString();
    }
}

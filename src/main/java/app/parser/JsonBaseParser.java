package app.parser;

import android.util.Log;

import app.forms.ResultCallback;
import app.util.DateUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the org.json parsers: holds the text to parse and the lenient readers of single values.
 * The get* readers follow org.json's opt* rules (a missing key gives "", 0, false or NaN); the
 * read* readers also accept a null object, and give "" for a missing or null string, null for a
 * missing object or array and Double.MAX_VALUE for a missing double.
 */
public abstract class JsonBaseParser {

    /**
     * The text to parse.
     */
    protected String json;

    public JsonBaseParser(String json) {
        this.json = json;
    }

    public abstract Object parse() throws JSONException;

    /**
     * Parses at once and hands the result to the callback: null when the text could not be parsed.
     */
    public void parse(ResultCallback callback) {
        Object result = null;
        try {
            result = parse();
        } catch (Exception e) {
            Log.e("cosa", "parse failed: " + e);
        }
        callback.onResult(result);
    }

    public String getContent() {
        return json;
    }

    public String decodeJson() {
        return json;
    }

    protected String getString(JSONObject obj, String key) {
        return obj.optString(key);
    }

    protected int getInt(JSONObject obj, String key) {
        return obj.optInt(key);
    }

    protected Integer getInteger(JSONObject obj, String key) {
        return obj.optInt(key);
    }

    protected long getLong(JSONObject obj, String key) {
        return obj.optLong(key);
    }

    protected double getDouble(JSONObject obj, String key) {
        return obj.optDouble(key);
    }

    protected double getDoubleOrDefault(JSONObject obj, String key, double def) {
        return obj.optDouble(key, def);
    }

    protected boolean getBoolean(JSONObject obj, String key) {
        return obj.optBoolean(key);
    }

    protected boolean getBooleanOrDefault(JSONObject obj, String key, boolean def) {
        return obj.optBoolean(key, def);
    }

    protected String readString(JSONObject obj, String key) {
        return obj == null || obj.isNull(key) ? "" : obj.optString(key);
    }

    protected int readInt(JSONObject obj, String key) {
        return obj == null ? 0 : obj.optInt(key);
    }

    protected int readId(JSONObject obj, String key) {
        return readInt(obj, key);
    }

    protected boolean readBoolean(JSONObject obj, String key) {
        return readBooleanOrDefault(obj, key, false);
    }

    protected boolean readBooleanOrDefault(JSONObject obj, String key, boolean def) {
        return obj == null ? def : obj.optBoolean(key, def);
    }

    protected double readDouble(JSONObject obj, String key) {
        return readDoubleOrDefault(obj, key, Double.MAX_VALUE);
    }

    protected double readDoubleOrDefault(JSONObject obj, String key, double def) {
        return obj == null ? def : obj.optDouble(key, def);
    }

    protected JSONObject readObject(JSONObject obj, String key) {
        return obj == null ? null : obj.optJSONObject(key);
    }

    protected JSONArray readArray(JSONObject obj, String key) {
        return obj == null ? null : obj.optJSONArray(key);
    }

    /**
     * An ISO time (yyyy-MM-dd'T'HH:mm:ssZ); null when missing or not in that form.
     */
    protected Date readTimestamp(JSONObject obj, String key) {
        return DateUtils.parseIsoDate(obj == null || obj.isNull(key) ? null : obj.optString(key));
    }
}

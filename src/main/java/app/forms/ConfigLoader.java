package app.forms;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bosch.app.cosa.model.ConfigModel;

import network.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;

import app.config2.ConfigParser;
import app.login.Base64Options;
import app.model.ResponseData;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.session.AppSession;

/**
 * Loads the app configuration from the address in the setting "CONFIG_URL" (the debug key goes
 * along as "key"), and keeps the last good one in the preferences as the offline fallback.
 */
public class ConfigLoader {
    public static final String CONFIG_URL = "CONFIG_URL";

    /**
     * Blocks while the request runs. Null without an address, or when the reply is not a
     * configuration.
     */
    public ConfigModel load(String debugKey, SharedPreferences preferences, Context context) {
        String url = preferences.getString(CONFIG_URL, "");
        if (url == null || url.trim().equals("")) {
            return null;
        }
        try {
            if (debugKey != null && !debugKey.equals("")) {
                url += (url.contains("?") ? "&" : "?") + "key=" + URLEncoder.encode(debugKey, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        ApiRequest request = new ApiRequest();
        request.setUrl(url);
        request.setMethod(NetworkTask.HttpMethod.GET);
        ResponseData response = HttpClient.create(context, new Base64Options()).execute(request);
        if (response == null || response.getStatusCode() != 200) {
            return null;
        }
        return parse(response.getMessage(), preferences);
    }

    /**
     * With preferences the JSON is stored there once it parsed, for the next offline start.
     */
    public ConfigModel parse(String json, SharedPreferences preferences) {
        try {
            ConfigModel config = new ConfigParser(json).parse();
            if (preferences != null) {
                preferences.edit().putString(AppSession.productName + "_CONFIG", json).apply();
            }
            return config;
        } catch (JSONException | NullPointerException e) {
            Log.e("cosa", "config: " + e);
            return null;
        }
    }
}

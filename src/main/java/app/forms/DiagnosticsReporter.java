/*
 * Assembles a JSON status report of the device and app (permissions, send queue, last position,
 * background service, build and phone data, user settings) and posts it to the app-settings URL.
 * buildReport calls each build method once and nests its object under a fixed key. sendSettings
 * throttles unforced sends with an ISO timestamp kept in the given preferences under
 * SETTINGS_LAST_SENT. It writes that timestamp after handing the request to the background
 * service. A JSONException from any builder is rethrown unchecked from sendSettings.
 */
package app.forms;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import app.login.DeviceChecker;
import app.login.NotificationHelper;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.session.AppSession;
import app.util.DateUtils;

import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.view.SettingsFragment;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticsReporter {
    public JSONObject buildBackgroundState() throws JSONException {
        JSONObject json = new JSONObject();
        BackgroundService service = AppSession.getInstance().getBackgroundService();
        // Without a background service, the report flags access as restricted and counts zero
        // reminders.
        if (service == null) {
            json.put("access_restricted", true);
            json.put("reminders", 0);
        } else {
            json.put("restricted", false);
            // A null reminder list counts as zero, so the field is a number in every branch.
            if (service.getReminderCopies() != null) {
                json.put("reminders", service.getReminderCopies().size());
            } else {
                json.put("reminders", 0);
            }
        }
        return json;
    }

    public JSONObject buildPermissions(DeviceChecker deviceChecker, Context context) throws JSONException {
        JSONObject json = new JSONObject();
        // Checked in order, so a device passing the first check reports "background" even if fine
        // location is also granted; "no" is written only when both checks fail.
        if (deviceChecker.hasLocationPermission(context)) {
            json.put("location", "background");
        } else if (deviceChecker.hasFineLocationPermission(context)) {
            json.put("location", "foreground");
        } else {
            json.put("location", "no");
        }
        json.put("camera", deviceChecker.hasCameraPermission(context));
        json.put("phone", deviceChecker.hasCallPhonePermission(context));

        JSONObject notifications = new JSONObject();
        notifications.put("enabled", NotificationHelper.areNotificationsEnabled(context));
        // The alarm-and-orders channel id comes from channelIdForType, the default channel id from
        // buildChannelId on its display name.
        notifications.put("alarm_and_orders", NotificationHelper.isChannelEnabled(context, NotificationHelper.channelIdForType(context, "Alarm und Aufträge", NotificationHelper.NotificationType.ALARMIERUNG)));
        notifications.put("default", NotificationHelper.isChannelEnabled(context, NotificationHelper.buildChannelId("Normale Benachrichtigungen")));
        json.put("notifications", notifications);
        return json;
    }

    public JSONObject buildDeviceInfo() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("vendor", Build.BRAND);
        json.put("model", Build.MODEL);
        json.put("android", Build.VERSION.RELEASE);
        json.put("sdk", Build.VERSION.SDK_INT);
        json.put("user_agent", AppSession.getInstance().getUserAgent());
        return json;
    }

    public JSONObject buildPositionInfo() throws JSONException {
        JSONObject json = new JSONObject();
        Location location = AppSession.getInstance().getLocation();
        // Without a known location, each numeric field holds Double.MAX_VALUE and the timestamp
        // holds the character '-'.
        json.put("lat", location == null ? Double.MAX_VALUE : location.getLatitude());
        json.put("lon", location == null ? Double.MAX_VALUE : location.getLongitude());
        json.put("alt", location == null ? Double.MAX_VALUE : location.getAltitude());
        json.put("acc", location == null ? Double.MAX_VALUE : location.getAccuracy());
        json.put("timestamp", location == null ? '-' : DateUtils.formatIsoDateTimeMillis(location.getTime()));
        return json;
    }

    public JSONObject buildQueueInfo() throws JSONException {
        JSONObject json = new JSONObject();
        // Count of requests still waiting, plus the next send attempt time as an ISO string.
        json.put("unsent_items", AppSession.getInstance().getPendingRequestCount());
        json.put("next_send_timestamp", DateUtils.formatIsoCalendar(AppSession.getInstance().getNextRetryTime()));
        return json;
    }

    public JSONObject buildReport(SharedPreferences preferences, DeviceChecker deviceChecker, Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("permissions", buildPermissions(deviceChecker, context));
        json.put("queue", buildQueueInfo());
        json.put("position", buildPositionInfo());
        json.put("background", buildBackgroundState());
        // Version name and build number are fixed literals here, not read from the package.
        json.put("app_version", "1.13.0");
        json.put("app_build", 126);
        json.put("phone", buildDeviceInfo());
        json.put("user_preferences", buildUserPreferences(preferences, context));
        json.put("created_at", DateUtils.formatIsoDateTime(new Date()));
        return json;
    }

    public JSONObject buildUserPreferences(SharedPreferences preferences, Context context) throws JSONException {
        JSONObject json = new JSONObject();
        // Missing preferences fall back to defaults: false for flags, -1 for the volume, an empty
        // string for the debug key.
        json.put("autostart", preferences.getBoolean(SettingsFragment.autostartKey, false));
        json.put("crashlytics", preferences.getBoolean(SettingsFragment.crashlyticsEnabledKey, false));
        json.put("ignore_mute_settings", preferences.getBoolean(SettingsFragment.ignoreMuteSettingsKey, false));
        json.put("ignore_mute_settings_volume", preferences.getInt(SettingsFragment.systemVolumeSettingsKey, -1));
        json.put("debug_key", preferences.getString(SettingsFragment.debugKeyPreference, ""));
        // Only the first locale of the current configuration is reported.
        json.put("locale", context.getResources().getConfiguration().getLocales().get(0));
        // AUTO_TIME reads as 1 when automatic time is on; a missing setting reads as 0 and so
        // reports false.
        json.put("automatic_time", Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1);
        json.put("timezone", TimeZone.getDefault().getDisplayName());
        // Daylight saving offset in milliseconds, 0 for zones without it.
        json.put("daylight_saving", TimeZone.getDefault().getDSTSavings());
        return json;
    }

    public void sendSettings(BackgroundService service, SharedPreferences preferences, DeviceChecker deviceChecker, boolean forceSend, long sendInterval) {
        try {
            // A forced send skips both the interval check and the timestamp check.
            if (!forceSend) {
                // A non-positive interval turns off all unforced sending.
                if (sendInterval <= 0L) {
                    return;
                }
                String lastSent = preferences.getString("SETTINGS_LAST_SENT", null);
                // With no stored timestamp the report goes out at once. Example: with an interval
                // of 3,600,000 ms and a last send 20 minutes ago, the gap is 1,200,000 ms, under
                // the interval, so nothing is sent.
                if (lastSent != null) {
                    Date lastSentDate = DateUtils.parseIsoDate(lastSent);
                    Date now = new Date();
                    if (now.getTime() - lastSentDate.getTime() < sendInterval) {
                        return;
                    }
                }
            }
            JSONObject payload = buildReport(preferences, deviceChecker, service.getContext());
            ApiRequest request = new ApiRequest();
            request.setUrl(AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.APP_SETTINGS));
            request.setMethod(NetworkTask.HttpMethod.POST);
            // The JSON payload travels as the request tag, and with no listener nothing here
            // handles the reply.
            request.setTag(payload.toString());
            request.setListener(null);
            service.sendRequest(request);
            // Written only after sendRequest returns, so the throttle counts from the hand-off to
            // the service.
            preferences.edit().putString("SETTINGS_LAST_SENT", DateUtils.formatIsoDateTime(new Date())).apply();
        } catch (JSONException e) {
            // JSON errors reach the caller as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }
}

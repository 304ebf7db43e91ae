/*
 * Builds a read-only diagnostics screen at runtime. After loading a base preference XML,
 * onCreatePreferences checks device permissions, notification channels, the AppSession request
 * queue, the last known location, the background service and build data, and adds one category per
 * topic with one row per check. Every row passes through addPreference, addTextPreference or
 * addTitledPreference into createPreference and configurePreference. These set the title, the
 * summary and a red or blue text color from an error flag, then attach the row to a category made
 * by addCategory. Several rows carry click listeners that open the app or notification settings.
 * The shared preferenceScreen field must be set before any helper runs, because every new row and
 * category takes its context and parent from it.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.bosch.app.cosa.model.ReminderModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.view.custom.DiagnosticsPreference;

import de.adac.porta.II.R;
import app.login.DeviceChecker;
import app.login.NotificationHelper;
import app.session.AppSession;
import app.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Also serves as a TabPage, supplying its label through getTitle and the fixed id 0 through
 * getTabId.
 */
public class DiagnosticsSettingsFragment extends PreferenceFragmentCompat implements TabPage {

    /**
     * Root screen of the loaded XML, assigned in onCreatePreferences and read by addCategory and
     * createPreference for context and parent.
     */
    PreferenceScreen preferenceScreen;

    @Override
    public String getTitle(Context context) {
        // With no context, an empty title is returned instead of resolving the resource.
        if (context != null)
            return context.getString(R.string.main_diagnostics);
        else
            return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // Replaces the list's default background with white.
        root.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public int getTabId() {
        return 0;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.diagnostics, rootKey);
        // Kept final so the send-now click listener further down can reach the session.
        final AppSession session = AppSession.getInstance();
        preferenceScreen = getPreferenceScreen();

        // detailTitle and error are reused for every row. Each later check resets error to false
        // first, because a failed earlier check would otherwise turn the following rows red.
        int detailTitle = R.string.none;
        boolean error = false;

        PreferenceCategory category = addCategory(R.string.permission);

        // When location permission is missing, the hint depends on fine location: if it is held,
        // the background-access hint is shown; otherwise the general location-access hint is
        // shown.
        if (DeviceChecker.getInstance().hasLocationPermission(getContext())) {
            detailTitle = R.string.yes;
        } else {
            error = true;
            if (DeviceChecker.getInstance().hasFineLocationPermission(preferenceScreen.getContext()))
                detailTitle = R.string.enable_location_access_background;
            else
                detailTitle = R.string.enable_location_access;
        }
        DiagnosticsPreference preference =
                addPreference(category, R.string.position, detailTitle, error);
        // The click opens the app settings whatever the check result. Returning false reports the
        // click as not consumed.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DeviceChecker.openAppSettings(getActivity());
                return false;
            }
        });

        error = false;
        if (DeviceChecker.getInstance().hasCameraPermission(getContext())) {
            detailTitle = R.string.yes;
        } else {
            error = true;
            detailTitle = R.string.enable_camera_access;
        }
        preference = addPreference(category, R.string.access_camera, detailTitle, error);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DeviceChecker.openAppSettings(getActivity());
                return false;
            }
        });

        error = false;
        if (DeviceChecker.getInstance().hasCallPhonePermission(getContext())) {
            detailTitle = R.string.yes;
        } else {
            error = true;
            detailTitle = R.string.enable_phone_access;
        }
        preference = addPreference(category, R.string.phone_access, detailTitle, error);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DeviceChecker.openAppSettings(getActivity());
                return false;
            }
        });

        error = false;
        if (NotificationHelper.areNotificationsEnabled(getContext())) {
            detailTitle = R.string.yes;
        } else {
            error = true;
            detailTitle = R.string.notifications_disabled;
        }
        category = addCategory(R.string.notifications);
        preference = addPreference(category, R.string.notifications, detailTitle, error);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NotificationHelper.openNotificationSettings(getContext(), null);
                return false;
            }
        });

        error = false;
        // Checks the channel id built for the ALARMIERUNG type. The row is labelled with the part
        // of that id before the first underscore; for example, an id "X_2" gives the label "X",
        // and an id without an underscore is used whole.
        if (NotificationHelper.isChannelEnabled(getContext(), NotificationHelper.channelIdForType(getContext(), "Alarm und Auftr\u00e4ge", NotificationHelper.NotificationType.ALARMIERUNG))) {
            detailTitle = R.string.yes;
        } else {
            error = true;
            detailTitle = R.string.notifications_high_prio_disabled;
        }
        preference = addTitledPreference(category, NotificationHelper.channelIdForType(getContext(), "Alarm und Auftr\u00e4ge", NotificationHelper.NotificationType.ALARMIERUNG).split("_")[0], detailTitle, error);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NotificationHelper.openNotificationSettings(getContext(), null);
                return false;
            }
        });

        error = false;
        // The general channel is checked and labelled the same way, but its id comes from
        // buildChannelId.
        if (NotificationHelper.isChannelEnabled(getContext(), NotificationHelper.buildChannelId("Normale Benachrichtigungen"))) {
            detailTitle = R.string.yes;
        } else {
            error = true;
            detailTitle = R.string.notifications_general_disabled;
        }
        preference = addTitledPreference(category, NotificationHelper.buildChannelId("Normale Benachrichtigungen").split("_")[0], detailTitle, error);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NotificationHelper.openNotificationSettings(getContext(), null);
                return false;
            }
        });

        category = addCategory(R.string.queue);
        // The next retry time may be null, and then the retry row shows an empty summary.
        Calendar calendar = session.getNextRetryTime();
        String date = "";
        if (calendar != null)
            date = DateUtils.formatDateTime(calendar.getTime());
        // One flag, set when requests are pending, colors both queue rows and gates the
        // send-now row.
        error = session.getPendingRequestCount() > 0;
        // The count becomes text through concatenation with an empty string.
        addTextPreference(category, R.string.number_elements, session.getPendingRequestCount() + "",
                error);
        addTextPreference(category, R.string.next_send_retry, date, error);

        // The send-now row appears only when requests are pending and the session reports its
        // service ready.
        if (error && session.isServiceReady()) {
            preference = addPreference(category, R.string.send_now, R.string.start_new_retry, error);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // After the retry starts, the row shows the started text and is disabled, so
                    // this screen cannot trigger the same retry twice.
                    session.getBackgroundService().retryLogin();
                    preference.setSummary(R.string.startet_retry);
                    preference.setEnabled(false);
                    return false;
                }
            });
        }

        // The position category is left out when the app name is PORTA.
        if (!"PORTA".equals(AppSession.appName)) {
            category = addCategory(R.string.position);
            Location lastLocation = session.getLocation();
            // With no location, both rows show the none text in the error color and have no click
            // action.
            if (lastLocation == null) {
                detailTitle = R.string.none;
                preference =
                        addPreference(category, R.string.current_position, detailTitle, true);
                preference =
                        addPreference(category, R.string.last_postion_timestamp, detailTitle, true);
            } else {
                // Latitude, longitude, altitude and accuracy, joined by " / ".
                addTextPreference(category, R.string.current_position,
                        lastLocation.getLatitude() + " / " + lastLocation.getLongitude() + " / "
                                + lastLocation.getAltitude() + " / " + lastLocation.getAccuracy(),
                        false);
                // Location.getTime is epoch milliseconds, so it is wrapped in a Date for
                // formatting.
                addTextPreference(category, R.string.last_postion_timestamp,
                        DateUtils.formatDateTime(new Date(lastLocation.getTime())), false);
            }
        }
        category = addCategory(R.string.background_service);
        BackgroundService backgroundService = AppSession.getInstance().getBackgroundService();
        // If a service object exists, the restricted row shows "no" in blue and the reminders are
        // listed. If not, the row turns red and opens the app settings when clicked.
        if (backgroundService != null) {
            addPreference(category, R.string.background_restricted,
                    R.string.no, false );
            // Each reminder becomes a line starting with "* " followed by its toString. An empty
            // list shows the none text instead.
            List<ReminderModel> reminders = backgroundService.getReminderCopies();
            StringBuilder detailMessage = new StringBuilder();
            if (!reminders.isEmpty()) {
                for (ReminderModel model : reminders ) {
                    detailMessage.append("* ").append(model.toString()).append("\n");
                }
            } else detailMessage.append(getString(R.string.none));
            addTextPreference(category, R.string.reminder, detailMessage.toString(), false);
        } else
        addPreference(category, R.string.background_restricted,
                R.string.background_restricted_details, true).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DeviceChecker.openAppSettings(getActivity());
                return false;
            }
        });

        // Reset so the information rows are drawn in blue.
        error = false;
        category = addCategory(R.string.further_information);


        addTextPreference(category, R.string.app_version_number,
                "1.13.0", error);
        // Device line made of brand, model, "Android", release and SDK level, e.g. "Brand Model
        // Android 13 (SDK 33)".
        addTextPreference(category, R.string.phone_information, Build.BRAND
                + ' ' + Build.MODEL + ' ' + "Android" + ' '
                + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")",
                error);

    }

    /**
     * Variant with a resource detail: an id of 0 leaves the summary empty instead of being
     * resolved.
     */
    private DiagnosticsPreference addPreference(PreferenceCategory category, int title,
                                                int detailMessage, boolean error) {
        String detailTitle = "";
        if (detailMessage != 0)
            detailTitle = getString(detailMessage);

        DiagnosticsPreference retval = addTextPreference(category, title, detailTitle, error);
        return retval;

    }

    /**
     * Resolves the title resource and passes the detail text through unchanged.
     */
    private DiagnosticsPreference addTextPreference(PreferenceCategory category, int title,
                                                    String detailTitle, boolean error) {
        DiagnosticsPreference retval;
        retval = createPreference(category, getString(title), detailTitle, error);
        return retval;
    }

    /**
     * Like addPreference but takes a literal title, used for channel labels that are not string
     * resources.
     */
    private DiagnosticsPreference addTitledPreference(PreferenceCategory category, String title,
                                                      int detailMessage, boolean error) {
        String detailTitle = "";
        if (detailMessage != 0)
            detailTitle = getString(detailMessage);
        DiagnosticsPreference retval = createPreference(category, title, detailTitle, error);
        return retval;
    }

    /**
     * All row builders end here: a new DiagnosticsPreference in the screen's context is configured
     * and attached.
     */
    private DiagnosticsPreference createPreference(PreferenceCategory category, String title,
                                                   String detailTitle, boolean error) {
        DiagnosticsPreference retval;

        retval = new DiagnosticsPreference(preferenceScreen.getContext());
        configurePreference(retval, category, title, detailTitle, error);
        return retval;
    }

    private void configurePreference(DiagnosticsPreference retval, PreferenceCategory category,
                                     String title, String detailTitle, boolean error) {
        retval.setTitle(title);
        // A null detail leaves the summary unset.
        if (detailTitle != null)
            retval.setSummary(detailTitle);
        // Red marks a failed check; dark holo blue marks a passing or informational row.
        if (error)
            retval.setTextColorRes(R.color.colorRed);
        else
            retval.setTextColorRes(android.R.color.holo_blue_dark);
        // No icon space is reserved, so row text lines up with the category titles, which do the
        // same.
        retval.setIconSpaceReserved(false);
        category.addPreference(retval);
    }

    /**
     * Categories are appended to the root in call order, so the order of addCategory calls in
     * onCreatePreferences is the order on screen.
     */
    private PreferenceCategory addCategory(int title) {
        PreferenceCategory retval = new PreferenceCategory(preferenceScreen.getContext());
        retval.setTitle(title);
        retval.setIconSpaceReserved(false);
        preferenceScreen.addPreference(retval);
        return retval;
    }
}

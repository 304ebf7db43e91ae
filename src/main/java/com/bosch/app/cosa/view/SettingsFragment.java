/*
 * Builds a settings page in code on top of an XML preference layout, adding categories and rows
 * through small helpers that attach each row to a category on a shared screen. Most rows either
 * store a value through the preference framework or through MainActivity's preference methods, or
 * open another fragment or dialog when tapped. When the product qualifies, an mTAN session is
 * created and observed, and its dialogs let the user pick a branch, request an mTAN or edit and
 * save one. The activity theme is switched to a preference theme on attach and restored on detach,
 * where any sound preview player is also released.
 */
package com.bosch.app.cosa.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.MTanModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.session.BackgroundServiceConnection;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.adac.porta.II.R;

import app.forms.MtanSession;
import app.login.NotificationHelper;
import app.login.DeviceChecker;
import ptv.PtvDeviceIdManager;
import ptv.PtvDeviceIdRequest;
import app.session.AppSession;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Settings page built in code. Which sections appear depends on the app and product name, on
 * whether the service is ready, on the parameter model's flags and on whether mTAN data is available.
 */
public class SettingsFragment  extends PreferenceFragmentCompat implements TabPage
{
    /**
     * Key of the switch whose stored boolean decides whether the volume seek bar is enabled; it is
     * read once when the page is built and then tracked by the switch's change listener.
     */
    public static String ignoreMuteSettingsKey = "IGNORE_MUTE_SETTINGS";
    /**
     * Holds the same literal that is passed directly to MainActivity's string preference methods
     * for the debug key, so the two must stay equal.
     */
    public static String debugKeyPreference    = "DEBUGKEY";
    /**
     * Key of the seek bar that stores a volume between 0 and 100, defaulting to 50.
     */
    public static String systemVolumeSettingsKey = "SYSTEM_VOLUME_SETTINGS";
    /**
     * Despite the name, used as the complete key of the sound list; the stored value is the name
     * of a raw sound resource.
     */
    public static String soundFilePrefix         = "SOUND_FILE_";
    public static String crashlyticsEnabledKey  = "ENABLE_CRASHLYTICS";
    /**
     * Stored value is a short language code taken from the list built in addLanguagePreference,
     * for example "de".
     */
    public static String languageKey             = "LANGUAGE";
    /**
     * Only the key is set here; the switch's value is stored by the preference framework and no
     * listener reacts to it on this page.
     */
    public static String autostartKey            = "AUTOSTART";

    /**
     * At most one preview player is referenced at a time; it is stopped and released when the
     * sound row is tapped and when the fragment detaches.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Assigned at the start of onCreatePreferences; every add and create helper takes its context
     * from it, so they can only run after that assignment.
     */
    PreferenceScreen preferenceScreen;
    /**
     * Non-null only after setupMtanRequest has returned true; the mTAN dialogs dereference it and
     * are reachable only from rows added in that case.
     */
    private MtanSession mtanRequest = null;


    /**
     * Helper-Methode: Fügt eine neue Kategorie (title) in die preferenceScreen ein
     */
    private PreferenceCategory addCategory(int title) {
        // The category is added to the screen at once, so the order of addCategory calls is the
        // order of sections on the page.
        PreferenceCategory category = new PreferenceCategory(preferenceScreen.getContext());
        category.setTitle(title);
        // Turning off reserved icon space removes the blank indent to the left of titles.
        category.setIconSpaceReserved(false);
        preferenceScreen.addPreference(category);
        return category;
    }

    /**
     * Fügt in einer Kategorie (category) ein neues Preference-Element (Überschrift title, kleine Zeile unter der Überschrift = summary
     */
    private Preference addPreference(PreferenceCategory category, int title, int summary) {
        // A summary id of 0 means no summary and yields an empty string rather than null, so
        // initPreference still sets it and the row shows no second line.
        return createPreference(category, title, summary != 0 ? getString(summary):"");
    }

    /**
     * Fügt in einer Kategorie (category) ein neues Preference-Element (Überschrift title, kleine Zeile unter der Überschrift = summary
     */
    private Preference createPreference(PreferenceCategory category, int title, String summary) {
        // erzeuge das neue Preferenzmenü-Element
        Preference pref = new Preference(preferenceScreen.getContext());
        // The plain Preference gets no key, so it stores nothing and serves only as a clickable or
        // informational row.
        initPreference(pref, category, title, summary);
        return pref;
    }

    /**
     * Setzt die Title- und Summary-Strings in das preference-Objekt
     */
    private void initPreferenceWithSummary(Preference pref, PreferenceCategory category, int title, int summary) {
        pref.setTitle(title);
        // Resource id 0 is used as the "no summary" marker; any other value is treated as a string
        // resource.
        if (summary != 0){
            pref.setSummary(summary);
        }
        pref.setIconSpaceReserved(false);
        category.addPreference(pref);
    }

    /**
     * String-based twin of initPreferenceWithSummary; a null summary leaves the summary unset,
     * which matters for the debug key row when no value is stored yet.
     */
    private void initPreference(Preference pref, PreferenceCategory category, int title, String summary) {
        pref.setTitle(title);
        if (summary != null) {
            pref.setSummary(summary);
        }
        pref.setIconSpaceReserved(false);
        category.addPreference(pref);
    }

    /**
     * The display names and the language codes are parallel arrays: the position found in one
     * selects the entry in the other, so both must keep the same length and order.
     */
    private void addLanguagePreference(PreferenceCategory category) {
        String[] translationArray = new String[] {getString(R.string.german), getString(R.string.greek), getString(R.string.english),
                getString(R.string.russian), getString(R.string.serbian), getString(R.string.polish),
                getString(R.string.croatian), getString(R.string.romanian), getString(R.string.bulgarian), getString(R.string.hungarian),
                getString(R.string.italien), getString(R.string.spanish), getString(R.string.turkish)};

        // Example: the stored code "ru" sits at position 3, so the summary becomes the string for
        // R.string.russian.
        String[] languageCodes = new String[] { "de",      "el", "en", "ru", "sr", "pl", "hr", "ro", "bg", "hu", "it", "es", "tr"};

        // füge das Sprachauswahl-Element hinzu
        final ListPreference languagePreference = new ListPreference(preferenceScreen.getContext());
        languagePreference.setKey(languageKey);
        // The default only applies when the preference framework has no value stored under
        // languageKey.
        languagePreference.setDefaultValue("de");
        languagePreference.setDialogTitle(R.string.sprache);
        languagePreference.setEntries(translationArray);
        languagePreference.setEntryValues(languageCodes);

        /* Finde den entsprechenden Namen aus der Liste heraus und setzt diesen als Untertitel */
        int index = 0;
        // If the stored code is missing, null or not in the list, no match is found and the index
        // stays 0, so the summary shows the first name in the list.
        for (int i = 0; i < languageCodes.length; ++i){
            if (languageCodes[i].equals(getSetting(languageKey))){
                index = i;
                break;
            }
        }

        // Persistence lets the preference framework also store the chosen code under languageKey,
        // alongside the explicit save in the listener.
        languagePreference.setPersistent(true);
        // The summary is the display name of the current language, not a fixed description.
        initPreference(languagePreference, category, R.string.sprache, translationArray[index]);

        // On a change the new code is mapped back to its position, the summary is updated, the
        // code is saved and the locale is applied; returning true lets the framework accept and
        // persist the value.
        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same lookup as above; an unknown value falls back to position 0.
                int index = 0;
                for (int i = 0; i < languageCodes.length; ++i){
                    if (languageCodes[i].equals(newValue.toString())){
                        index = i;
                        break;
                    }
                }

                /* Die Summary in den Spracheinstellungen anpassen */
                languagePreference.setSummary(translationArray[index]);

                /* Im System die Sprache umstellen */
                saveSetting("language", languageCodes[index]);
                // Locale.setDefault changes the process-wide default, and updateConfiguration
                // applies it to MainActivity's base context resources, so only strings loaded
                // afterwards use the new language; rows already built keep their text.
                Locale locale = new Locale(languageCodes[index]);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                MainActivity.getInstance().getBaseContext().getResources().updateConfiguration(config,
                        MainActivity.getInstance().getBaseContext().getResources().getDisplayMetrics());
                return true;
            }
        });
    }

    /**
     * Offers the raw sound used by the app and plays a preview whenever the choice changes; no row
     * is added when the value array has one entry or none.
     */
    private void addSoundPreference(PreferenceCategory category) {
        final ListPreference soundPreference = new ListPreference(preferenceScreen.getContext());
        soundPreference.setKey(soundFilePrefix);
        soundPreference.setDefaultValue("sound_incomingordercaf");
        soundPreference.setDialogTitle(R.string.tone);
        soundPreference.setEntries(R.array.sound_selection_array_names);
        soundPreference.setEntryValues(R.array.sound_selection_array_values);

        // Read again as plain arrays because the summary and the change listener need to map
        // values to names by position; both arrays must line up.
        final String[] names  = getResources().getStringArray(R.array.sound_selection_array_names);
        final String[] values = getResources().getStringArray(R.array.sound_selection_array_values);

        // With zero or one value there is nothing to choose, so the method returns before the
        // preference is attached to the category.
        if (values.length <= 1) {
            return;
        }

        // An unknown or missing stored value leaves the index at 0, so the summary shows the first
        // name even if the default value differs from the first entry.
        int index = 0;
        for (int i = 0; i < values.length; ++i)
        {
            if (values[i].equals(getSetting(soundFilePrefix))) {
                index = i;
                break;
            }
        }
        // füge das Sound-Element hinzu, nach dem Anklicken auf das Element, öffnet sich ein ListPreference Menu (ähnlich wie beim Android Settings Menu)
        soundPreference.setPersistent(true);
        initPreference(soundPreference, category, R.string.sound, names[index]);
        // Tapping the row stops and frees any preview still playing from a previous selection.
        soundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                return true;
            }
        });
        // After mapping the new value to its name for the summary, the value is resolved as a raw
        // resource name and played as a preview.
        soundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int index = 0;
                for (int i = 0; i < values.length; ++i)
                {
                    if (values[i].equals(newValue.toString())) {
                        index = i;
                        break;
                    }
                }
                soundPreference.setSummary(names[index]);
                
                // getIdentifier looks the sound up by name in the raw folder of this package; for
                // example the value "sound_incomingordercaf" resolves to the id of that raw file,
                // and an unknown name yields 0.
                int soundResource = getContext().getResources().getIdentifier(newValue.toString(), "raw", getContext().getPackageName());
                // MediaPlayer.create returns null when the resource cannot be opened, which
                // includes an id of 0, so the null branch below covers unknown names.
                mediaPlayer = MediaPlayer.create(getContext(), soundResource);

                if (mediaPlayer != null) {
                    mediaPlayer.start();
                } else {
                    // The toast is posted through ViewUtils so it is shown from the UI thread.
                    ViewUtils.runOnUiThread(this::showPlaybackError);
                }
                return true;
            }

            private void showPlaybackError() {
                Toast.makeText(getContext(), R.string.could_not_play_sound, Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * Diese Methode dient der Positionierung der Elemente auf dem Menu-Panel
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML entries are loaded first, so all categories added in code appear below them.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        final AppSession appSession = AppSession.getInstance();
        final ParameterModel pModel = appSession.getParameters();

        /* Eltern-Container */
        preferenceScreen = getPreferenceScreen();

        /* Bei Porta werden Autostart und Crash-Reporting nicht angeboten */
        if (!"PORTA".equals(AppSession.appName)) {
            // The general section holds the autostart and crash reporting switches.
            PreferenceCategory  sound_settings = addCategory(R.string.general);
            SwitchPreference brun = new SwitchPreference(preferenceScreen.getContext());
            brun.setKey(autostartKey);
            initPreferenceWithSummary(brun, sound_settings, R.string.auto_boot, R.string.auto_boot_summary);

            Preference crashlytics = new SwitchPreference(preferenceScreen.getContext());
            crashlytics.setKey(crashlyticsEnabledKey);
            // The switch's new value is passed straight to Crashlytics so collection follows the
            // toggle at once; its checked state on later visits comes from the value stored under
            // its key.
            crashlytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A SwitchPreference delivers its new state as a Boolean, so the cast unboxes
                    // it.
                    boolean enabled = (boolean)newValue;
                    if (enabled) {
                        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
                    } else {
                        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
                    }
                    return true;
                }
            });
            initPreferenceWithSummary(crashlytics, sound_settings, R.string.crash_reporting, R.string.crash_reporting_info);
        }


        // setupMtanRequest both decides whether the section is shown and creates the session the
        // two rows rely on, so it must run before they are added.
        if (setupMtanRequest()) {
            PreferenceCategory sound_settings = addCategory(R.string.mtan);

            Preference mtanpref1 = addPreference(sound_settings, R.string.mtan_hinterlegen, 0);
            mtanpref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Passing true prefills the input with the first branch's mTAN; the pending
                    // flag is then cleared so the session observer does not open a second dialog
                    // for the same request.
                    showMtanDialog(true);
                    // loescht die anstehende Bestaetigung fuer die MTAN
                    mtanRequest.setPendingDialog(false);
                    return false;
                }
            });

            Preference mtanpref2 = addPreference(sound_settings, R.string.mtan_anfordern, 0);
            mtanpref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Lets the user pick one branch and request a new mTAN for it through the
                    // session.
                    showBranchSelectionDialog();
                    return false;
                }
            });

        }

        /* Spracheinstellungen */
        if (!"PORTA".equals(AppSession.appName) && appSession.isServiceReady() && !pModel.isHideLanguageButton()) {
            // Shown only when the app name differs from the fixed literal, the service is ready
            // and the parameter model does not hide the language button.
            PreferenceCategory  sound_settings = addCategory(R.string.sprache);
            addLanguagePreference(sound_settings);
        }

        /* Bereich, der den globalen Sound regelt */
        PreferenceCategory  sound_settings = addCategory(R.string.sound_settings);

        // Both are created before the listener is attached so the switch's listener can capture
        // the seek bar and enable or disable it.
        final SwitchPreference   useGlobalSoundSettings = new SwitchPreference(preferenceScreen.getContext());
        final SeekBarPreference  systemVolumeControl    = new SeekBarPreference(preferenceScreen.getContext());

        useGlobalSoundSettings.setKey(ignoreMuteSettingsKey);
        initPreferenceWithSummary(useGlobalSoundSettings, sound_settings, R.string.system_sound, 0);
        useGlobalSoundSettings.setSummaryOn(R.string.system_sound_bypass);
        useGlobalSoundSettings.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The seek bar is enabled only while the switch is on; returning true lets the
                // switch store its new state.
                boolean enableVolume = (boolean)newValue;
                systemVolumeControl.setEnabled(enableVolume);
                return true;
            }


        });

        systemVolumeControl.setDefaultValue(50);
        systemVolumeControl.setMin(0);
        systemVolumeControl.setMax(100);
        systemVolumeControl.setKey(systemVolumeSettingsKey);
        // Initial enabled state comes from the stored switch value, so it matches the switch when
        // the page is rebuilt.
        systemVolumeControl.setEnabled(isSettingEnabled(ignoreMuteSettingsKey));
        initPreferenceWithSummary(systemVolumeControl, sound_settings, R.string.volume, 0);


        /* Bereich, der den Sound regelt */
        addSoundPreference(sound_settings);

        /* Bereich, der die Berechtigungen regelt */
        if (appSession.isServiceReady() && pModel != null) {
            // The permission section needs a ready service and a parameter model, since each of
            // its two rows is hidden by a flag from that model.
            PreferenceCategory  permission_settings = addCategory(R.string.permission);

            if (!pModel.isHideBenachrichtigungsButton()) {
                Preference settings1 = addPreference(permission_settings, R.string.open_notification_settings,
                        R.string.open_permission_system_settings);
                settings1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the system notification settings through NotificationHelper; the
                        // second argument is passed as null.
                        NotificationHelper.openNotificationSettings(getContext(), null);
                        return false;
                    }
                });
            }

            if (!pModel.isHidePermissionButton()) {
                Preference settings2 = addPreference(permission_settings, R.string.open_permission_settings,
                        R.string.open_permission_system_settings);
                settings2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the app's system settings page via DeviceChecker with the hosting
                        // activity.
                        DeviceChecker.openAppSettings(getActivity());
                        return false;
                    }
                });
            }
        }

        // This section is always added, whatever the app name or service state.
        PreferenceCategory  further_settings = addCategory(R.string.further_settings);

        Preference diagnosticSettings = addPreference(further_settings, R.string.main_diagnostics, 0);
        diagnosticSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DiagnosticsSettingsFragment fragment = new DiagnosticsSettingsFragment();
                MainActivity activity = MainActivity.getInstance();
                // The current fragment is pushed first so back navigation returns here after the
                // new fragment is shown; the same two-step pattern is used by the other rows that
                // open fragments.
                activity.pushCurrentFragment();
                activity.showFragmentWithStack(fragment, false);
                return false;
            }
        });

        if (appSession.isServiceReady()) {
            Preference pushNotifications = addPreference(further_settings, R.string.show_push_notifications, 0);
            pushNotifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MainActivity activity = MainActivity.getInstance();
                    activity.pushCurrentFragment();
                    // The base app theme is reapplied before the log page opens, because onAttach
                    // switched the activity theme to the preference theme.
                    MainActivity.getInstance().getTheme().applyStyle(R.style.AppTheme, true);
                    activity.showFragmentWithStack(new LogFragment(), false);
                    return false;
                }
            });
        }

        if (appSession.isServiceReady() && !"PORTA".equals(AppSession.appName)) {
            Preference ptvSettings = addPreference(further_settings, R.string.logout, 0);
            ptvSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The logout row only opens the PIN dialog; what happens after the PIN is
                    // entered is handled there.
                    MainMenuFragment.showPinDialog(getContext());
                    return false;
                }
            });
        }

        // Shown only when the service is ready and the parameters ask for the device id button.
        if (appSession.isServiceReady() && appSession.getParameters().isShowPTVDeviceIdBtn()) {
            Preference ptvSettings = addPreference(further_settings, R.string.get_ptv_device_id, 0);
            ptvSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PtvDeviceIdManager ptvDeviceIdManager = PtvDeviceIdManager.getInstance();
                    PtvDeviceIdRequest ptvDeviceIdRequest = new PtvDeviceIdRequest();

                    ptvDeviceIdRequest.setCallback(new PtvDeviceIdRequest.PtvDeviceIdCallback() {

                        @Override
                        public void onDeviceIdReceived(String ptvDeviceId) {
                            // On success the row's summary is replaced by the received id.
                            preference.setSummary(ptvDeviceId);
                        }

                        @Override
                        public void onDeviceIdFailed() {
                            Activity activity = MainActivity.getInstance();

                            // The failure toast is shown only while the activity exists, is not
                            // finishing or destroyed, and the app is resumed, so no toast is
                            // attempted on a dead window.
                            if (activity != null && !activity.isFinishing() && MainActivity.isAppResumed() && !activity.isDestroyed()) {
                                Toast infoToast = Toast.makeText(activity, R.string.get_ptv_device_id_failed, Toast.LENGTH_LONG);
                                infoToast.show();
                            }
                        }

                    });

                    // The summary is set to the wait text before the request is handed to the
                    // manager, so it stays visible until a callback replaces it or the failure
                    // toast appears.
                    preference.setSummary(R.string.please_wait_dots);
                    ptvDeviceIdManager.sendRequest(ptvDeviceIdRequest);
                    ptvDeviceIdManager.requestDeviceId(getActivity());
                    return false;
                }
            });
        }

        // The current debug value comes from MainActivity's string store and is used both to seed
        // the edit field and as the initial summary.
        String debug = MainActivity.getInstance().getStringPreference("DEBUGKEY");
        EditTextPreference debugKey = new EditTextPreference(preferenceScreen.getContext());
        debugKey.setKey(debugKeyPreference);
        debugKey.setText(debug);

        debugKey.setDialogTitle(R.string.debugkey);

        debugKey.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is written through MainActivity and read back to build the summary
                // with a restart hint; returning false stops the preference itself from storing
                // the value or updating its text.
                MainActivity.getInstance().setStringPreference("DEBUGKEY", newValue.toString());
                String newDebug = MainActivity.getInstance().getStringPreference("DEBUGKEY");

                debugKey.setSummary(newDebug + " - " + getString(R.string.restart_app));

                BackgroundService service = BackgroundServiceConnection.getInstance().getService();
                if (service != null) {
                    // If the background service is bound, its configuration is reloaded
                    // asynchronously so the new debug key takes effect; with no service bound, the
                    // change waits for a restart.
                    service.loadConfigAsync(null);
                }
                return false;
            }
        });

        // When no debug value is stored, the null summary leaves the row without a second line.
        initPreference(debugKey, further_settings, R.string.debugkey, debug);

        /* Bereich, der Angaben über die App gibt */
        PreferenceCategory  about_category = addCategory(R.string.about);

        String appVersionNumber = "1.13.0 (126)";

        // Informational row only: the version text is its summary and it has no click listener.
        createPreference(about_category, R.string.app_version_number, appVersionNumber);

        Preference imprint = addPreference(about_category, R.string.impressum, 0);
        imprint.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String impressumText = appSession.getConfig().getImpressum();
                // Windows line endings are replaced before lone newlines; in the other order
                // "\r\n" would leave a stray "\r" in front of the tag. Example: "A\r\nB\nC"
                // becomes "A</br>B</br>C".
                impressumText = impressumText.replace("\r\n", "</br>");
                impressumText = impressumText.replace("\n", "</br>");
                // The text is handed to the web view as inline data in UTF-8, not as a URL.
                WebViewFragment fragment = WebViewFragment.newInstanceWithData(impressumText, "UTF-8");
                MainActivity activity = MainActivity.getInstance();
                activity.pushCurrentFragment();
                activity.showFragmentWithStack(fragment, false);
                return false;
            }
        });

        Preference privacyPoliceURL = addPreference(about_category, R.string.privacy_police, 0);
        // The lambda passes the session along and returns the helper's false result as the click
        // result.
        privacyPoliceURL.setOnPreferenceClickListener(preference -> openPrivacyPolicy(appSession, preference));

        Preference openSourcePreference = addPreference(about_category, R.string.open_source_libraries, 0);
        openSourcePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                WebViewFragment fragment =
                        WebViewFragment.newInstanceWithUrl("file:///android_asset/lizenzen.html", "UTF-8");
                MainActivity activity = MainActivity.getInstance();
                activity.pushCurrentFragment();
                activity.showFragmentWithStack(fragment, false);
                return false;
            }
        });
    }

    /**
     * Returns true only when the product name matches the fixed literal, the background service is
     * bound with parameters, and at least one connected SDI exists; only in that case is the mTAN
     * session created and observed.
     */
    private boolean setupMtanRequest() {
        if ("PORTA".equals(AppSession.productName)) {
            BackgroundService backgroundService = BackgroundServiceConnection.getInstance().getService();
            if (backgroundService == null || backgroundService.getParameters() == null ) {
                return false;
            }
            ArrayList<String> connectedSdis = backgroundService.getParameters().getConnectedSdis();
            if (connectedSdis == null || connectedSdis.isEmpty()){
                return false;
            }

            // The session is built from an array copy of the connected SDI list.
            String[] connectedSdisStrings = connectedSdis.toArray(new String[0]);

            mtanRequest = new MtanSession(connectedSdisStrings);
            // The session notifies this observer on changes; all dialog work is posted to the UI
            // thread because the notification may come from another thread.
            mtanRequest.addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg)
                {
                    if (o instanceof MtanSession)
                    {
                        ViewUtils.runOnUiThread( new Runnable() {

                            @Override
                            public void run()
                            {
                                // State 3 shows the error with a close button that only dismisses;
                                // state 5 shows the same text, and closing it reopens the mTAN
                                // input dialog without prefilling it.
                                if (mtanRequest.getState() == 3) {
                                    showMessageDialog("Ihre Anfrage konnte nicht korrekt bearbeitet werden. \n" +
                                            mtanRequest.getErrorMessage(), "");
                                }
                                else if (mtanRequest.getState() == 5) {
                                    showMessageDialog("Ihre Anfrage konnte nicht korrekt bearbeitet werden. \n" +
                                            mtanRequest.getErrorMessage(), "showInputDialog");
                                }
                                // If the session marks a pending dialog, a fresh prefilled mTAN
                                // dialog is opened and the flag is cleared so the next update does
                                // not open it again.
                                if (o == mtanRequest && mtanRequest.hasPendingDialog()) {
                                    showMtanDialog(/*createsNewDialog*/true);
                                    mtanRequest.setPendingDialog(false);
                                }
                            }
                        });
                    }
                }});

            return true;
        }

        else {
            return false;
        }
    }

    private boolean isSettingEnabled(String settingKey) {
        // Reads the flag from MainActivity's boolean store, the same store used for the other
        // values this page reads directly.
        return MainActivity.getInstance().getBooleanPreference(settingKey);
    }

    /**
     * Static so it can be used from the lambda without capturing the fragment; returning false
     * leaves the click unconsumed, like the other navigation rows.
     */
    private static boolean openPrivacyPolicy(AppSession appSession, Preference preference) {
        WebViewFragment fragment =
                WebViewFragment.newInstanceWithUrl(appSession.getConfig().getPrivacyPolicyUrl(), "UTF-8");
        MainActivity activity = MainActivity.getInstance();
        activity.pushCurrentFragment();
        activity.showFragmentWithStack(fragment, false);
        return false;
    }

    private void saveSetting(String key, String value) {
        // Writes through MainActivity's string store rather than the preference framework.
        MainActivity.getInstance().setStringPreference(key, value);
    }

    private String getSetting(String settingKey) {
        return MainActivity.getInstance().getStringPreference(settingKey);
    }

    @Override
    public void onAttach(Context context) {
        // Paired with onDetach: the preference theme is applied to MainActivity's theme while this
        // page is attached and replaced by the base theme when it detaches.
        super.onAttach(context);
        // setzt das PreferenceTheme
        MainActivity.getInstance().getTheme().applyStyle(R.style.AppTheme_PreferenceTheme, true);
    }


    /**
     * Ein allgemeiner Dialog, um Nachrichten anzuzeigen
     *
     * @param message der anzuzeigende Text des Dialogs
     * @param action der Name der Methode, die nach dem Anklicken des Schliessen-Buttons (Positive-Button) ausgefuehrt wird
     */
    public void showMessageDialog(final String message, final String action) {
        // Only the action "showInputDialog" triggers a follow-up; any other string, including the
        // empty one, just closes the dialog.
        MainActivity activity  = MainActivity.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (action.equals("showInputDialog")) {
                            showMtanDialog(false);
                        }
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button color is set in onShow because an AlertDialog creates its buttons
                // only when it is shown, so getButton would return null earlier.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.lawa_color));
            }
        });
        dialog.show();
    }

    /**
     * Anzeigetitel in der oberen Titelarea
     */
    @Override
    public String getTitle(Context context) {
        return context.getString(de.adac.porta.II.R.string.settings);
    }

    /**
     * wird beim ersten Erscheinen des Fragmentes aufgerufen
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
    {
        View v = super.onCreateView(inflater, container, b);
        // Hintergrundfarbe der Preferenz-Seite auf weiss setzen
        v.setBackgroundColor(getResources().getColor(de.adac.porta.II.R.color.colorWhite));
        return v;
    }

    /**
     * Öffnet den Eingabedialog für die mTan
     *
     */
    public void showMtanDialog(boolean createsNewDialog) {
        // Requires mtanRequest to be set; fields are first filled from the model at position 0,
        // which matches the spinner's first entry.
        MainActivity activity  = MainActivity.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final MTanModel defaultModel = mtanRequest.getModel(0);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(de.adac.porta.II.R.layout.sd_cl_mtan_dialog, null);
        final EditText mtaninput            = (EditText) dialogView.findViewById(de.adac.porta.II.R.id.mtaninput);
        final TextView lastContactValue           = (TextView) dialogView.findViewById(R.id.labelLastContactAngabe);
        final TextView lastSaveValue              = (TextView) dialogView.findViewById(R.id.labelLastSaveAngabe);
        final TextView lastNewValue               = (TextView) dialogView.findViewById(R.id.labelLastNewAngabe);

        // Nur beim ersten Mal soll die Mtan fuer die Filiale angezeigt werden !
        if (createsNewDialog) {
            // Only a new dialog gets the stored mTAN in the input; the reopened dialog after an
            // error does not get this prefill.
            mtaninput.setText(defaultModel.getMtan());
        }
        lastContactValue.setText(defaultModel.getLastContactAsString());
        lastSaveValue.setText(defaultModel.getLastSaved());
        lastNewValue.setText(defaultModel.getLastNewed());
        // A status of 2 shows the last-new value in red; any other status shows it in black.
        if(defaultModel.getStatus() == 2){
            lastNewValue.setTextColor(getResources().getColor(R.color.colorRed));
        } else {
            lastNewValue.setTextColor(getResources().getColor(de.adac.porta.II.R.color.colorBlack));
        }

        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.filialeSpinner);

        // Spinner Drop down elements
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity.getApplicationContext(),
                R.layout.spinner_item, mtanRequest.getBranchNames());
        // Drop down layout style
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setGravity(Gravity.CENTER);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String branch = (String) parent.getItemAtPosition(position);
                // Picking a branch refreshes all three labels and overwrites the input with that
                // branch's stored mTAN.
                MTanModel selectedModel = mtanRequest.getModel(position);
                if (selectedModel != null) {
                    lastContactValue.setText(selectedModel.getLastContactAsString());
                    lastSaveValue.setText(selectedModel.getLastSaved());
                    lastNewValue.setText(selectedModel.getLastNewed());
                    mtaninput.setText(selectedModel.getMtan());

                    if(selectedModel.getStatus() == 2){
                        lastNewValue.setTextColor(getResources().getColor(R.color.colorRed));
                    }else{
                        lastNewValue.setTextColor(getResources().getColor(de.adac.porta.II.R.color.colorBlack));
                    }
                }else {
                    Log.e("MTAN_ERROR", "onItemSelected: Für Filiale " + branch + "konnte keine MTAN gefunden werden");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Keine Handlung
            }
        });

        // The positive button only closes; saving is placed on the negative button and reads the
        // branch at the spinner's current position.
        builder.setTitle(Html.fromHtml("<font color='#41647A'>PORTA-Zugangsdaten</font>"))
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.saveBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int pos = spinner.getSelectedItemPosition();
                        MTanModel sModel = mtanRequest.getModel(pos);
                        // The SDI of the selected branch's model identifies which branch the
                        // entered mTAN is saved for.
                        String sdi = sModel.getSdi();
                        mtanRequest.saveMtan(mtaninput.getText().toString(), sdi);

                        dialog.dismiss();

                    }
                });


        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Both visible buttons are recolored once the dialog is shown, for the same reason
                // as in showMessageDialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.lawa_color));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.lawa_color));
            }
        });
        dialog.show();
    }

    /**
     * Dialog zum Waehlen der Filiale, fuer die eine mTan angefordert wird
     */
    public void showBranchSelectionDialog() {

        final Activity activity  = MainActivity.getInstance();
        LayoutInflater inflater = activity.getLayoutInflater();

        // layout for checkboxes
        final LinearLayout ll = new LinearLayout(getContext());
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // LayoutParams margins are in pixels, so the left and right inset does not scale with
        // screen density.
        lp.setMargins(20, 0, 20, 0);

        ll.setOrientation(ll.VERTICAL);
        final String[] sdiList = mtanRequest.getBranchSdis();
        final ArrayList<CheckBox> checkboxes = new ArrayList<>();

        // fuege alle Checkboxen mit ihrem Text hinzu
        for(int i = 0; i < sdiList.length; i++) {
            // Each row is inflated with the container as parent for layout params but not
            // attached; it is added explicitly below with the shared params.
            View item = inflater.inflate(de.adac.porta.II.R.layout.sd_cl_mtan_filiale_dialog, ll,  false);
            CheckBox checkBox = (CheckBox) item.findViewById(R.id.filialeZeile);
            MTanModel subModel = mtanRequest.getModel(i);
            if (subModel != null) {
                // The label ends with the SDI in parentheses, which the request button later
                // checks for.
                checkBox.setText(subModel.getFilialname() + " (" + sdiList[i] + ")");
                checkBox.setTextColor(getResources().getColor(de.adac.porta.II.R.color.colorBlack));

                //Checkbox bauen, nach dem Anklicken durchsucht sie die Liste und setzt alle anderen Checkboxes auf false
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (isChecked)
                        {
                            for (CheckBox cb : checkboxes)
                            {
                                if (cb != buttonView)
                                    cb.setChecked(false);
                            }
                        }

                    }
                });
                ll.addView(item, lp);
                checkboxes.add(checkBox);
            }
        }
        AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
        builder.setTitle(Html.fromHtml("<font color='#41647A'>Filialenauswahl</font>"));
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The request is sent from the neutral button; selectedSdi is a field of this listener and
        // is recomputed on every click.
        builder.setNeutralButton(R.string.mtan_anfordern, new DialogInterface.OnClickListener() {
            String selectedSdi = "";

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Checke, ob eine Checkbox selektiert ist. Wenn ja, hole mir den Wert von der SDI
                checkloop:
                {
                    for (int i = 0; i < checkboxes.size(); i++) {
                        CheckBox cb = (CheckBox) checkboxes.get(i);
                        if (cb.isChecked()) {
                            MTanModel subModel = mtanRequest.getModel(i);
                            selectedSdi = subModel.getSdi();
                            if (cb.getText().toString().contains(selectedSdi)) {
                                break checkloop;
                            }
                            break;
                        }
                    }
                    selectedSdi = "";
                }

                // Wenn fuer die SDi (das ist die Filiale) ein Wert ungleich "" vorhanden ist, wird die mTan angefordert
                if (!selectedSdi.equals("")) {
                    mtanRequest.requestMtan(selectedSdi);
                    dialog.dismiss();
                }

            }
        });
        builder.setView(ll);
        final AlertDialog dialog2 = builder.create();
        dialog2.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // The cancel and request buttons are recolored after the dialog is shown, since
                // the buttons exist only then.
                dialog2.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.lawa_color));
                dialog2.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.lawa_color));
            }
        });

        dialog2.show();

    }

    @Override
    public void onDetach() {
        // setzt zum Verlassen der Seite das ursprüngliche Theme
        MainActivity.getInstance().getTheme().applyStyle(R.style.AppTheme, true);
        // Stops and frees the preview player so playback does not continue after the page is left.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDetach();
    }

    @Override
    public int getTabId() {
        // Returns 0 as this page's tab id.
        return 0;
    }
}

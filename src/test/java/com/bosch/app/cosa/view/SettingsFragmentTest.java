/*
 * Checks the settings screen against what the app stores. openSettings opens it through the
 * activity's menu item 1. One test changes a checkbox, a list, the language and an edit-text
 * preference, then reads them back from the activity's preferences and from a reopened screen; the
 * other walks the mTAN dialogs of a branch. The static row and find helpers look preferences up by
 * title, and WebViewFragmentTest reuses row. preferenceDialog and choose drive the dialogs that
 * androidx preferences open as a DialogFragment.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import app.login.NotificationHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    private SettingsFragment openSettings() {
        shadowOf(app.activity()).clickMenuItem(1);
        return app.waitForScreen(SettingsFragment.class);
    }

    /** The row with this title (the rows are built in code, most without a key). */
    static Preference row(PreferenceGroup group, String title) {
        Preference row = find(group, title);
        // A missing row fails at once with its title, rather than with a NullPointerException at
        // the first click.
        if (row == null) {
            throw new AssertionError("no settings row " + title);
        }
        return row;
    }

    /** The preference with this title, in the group or below it. */
    static Preference find(PreferenceGroup group, String title) {
        // Depth first: a nested group is searched before the next sibling, so the first match in
        // that order wins, and null means no match anywhere below.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            Preference found = title.equals(String.valueOf(preference.getTitle())) ? preference
                    : preference instanceof PreferenceGroup ? find((PreferenceGroup) preference, title) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list or text dialog that a preference opens. */
    private androidx.appcompat.app.AlertDialog preferenceDialog(SettingsFragment settings) {
        // idle(0) runs what the click posted, so the dialog fragment is attached before it is
        // looked up by the tag androidx preferences give their dialogs.
        app.idle(0);
        DialogFragment dialog = (DialogFragment) settings.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (androidx.appcompat.app.AlertDialog) dialog.getDialog();
    }

    private void choose(SettingsFragment settings, String key, String entry) {
        settings.findPreference(key).performClick();
        ListView list = preferenceDialog(settings).getListView();
        // Each list entry's text is compared in turn and the first equal one is clicked; an entry
        // that is not in the list fails the test with its text.
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                // The click's result is posted, and idle(0) lets it be stored before the caller
                // goes on.
                app.idle(0);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Settings changed on the screen are stored where the app reads them again. */
    @Test
    public void changedSettingsAreStoredAndReadBack() {
        app.loginToMainMenu();
        SettingsFragment settings = openSettings();

        // The system volume row is disabled until ignore-mute is checked, and that one click
        // enables it.
        assertFalse(settings.findPreference(SettingsFragment.systemVolumeSettingsKey).isEnabled());
        settings.findPreference(SettingsFragment.ignoreMuteSettingsKey).performClick();
        assertTrue(settings.findPreference(SettingsFragment.systemVolumeSettingsKey).isEnabled());
        settings.findPreference(SettingsFragment.crashlyticsEnabledKey).performClick();
        // The sound list's entry at index 1 is picked, and the later check expects the alarm
        // notification to use the sound named "sound_signal".
        choose(settings, SettingsFragment.soundFilePrefix, settings.getResources().getStringArray(R.array.sound_selection_array_names)[1]);
        choose(settings, SettingsFragment.languageKey, settings.getString(R.string.english));
        settings.findPreference(SettingsFragment.debugKeyPreference).performClick();
        androidx.appcompat.app.AlertDialog debug = preferenceDialog(settings);
        ((EditText) debug.findViewById(android.R.id.edit)).setText("test-42");
        // The positive button stores the typed text, which the test then reads back as DEBUGKEY.
        debug.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle(0);

        assertTrue(app.activity().getBooleanPreference(SettingsFragment.ignoreMuteSettingsKey));
        assertTrue(app.activity().getBooleanPreference(SettingsFragment.crashlyticsEnabledKey));
        assertEquals("sound_signal", NotificationHelper.getSoundName(app.context(), NotificationHelper.NotificationType.ALARMIERUNG));
        assertEquals("en", app.activity().getStringPreference("LANGUAGE"));
        assertEquals("test-42", app.activity().getStringPreference("DEBUGKEY"));
        // Leaving for the main menu and opening settings again makes the summary and the text come
        // from the stored values, not from the first screen's objects.
        app.activity().onBackPressed();
        app.waitForScreen(MainMenuFragment.class);
        settings = openSettings();
        assertEquals(settings.getString(R.string.english), settings.findPreference(SettingsFragment.languageKey).getSummary());
        assertEquals("test-42", ((androidx.preference.EditTextPreference) settings.findPreference(SettingsFragment.debugKeyPreference)).getText());
    }

    /** The mTAN of a branch: shown from the server, a changed one saved, a requested one shown again for input. */
    @Test
    public void mtanIsSavedAndRequestedForABranch() {
        app.loginToMainMenu();
        SettingsFragment settings = openSettings();
        // No condition marks the end of this load, so it just gets 500 ms of real time.
        app.idle(500); // the branches' mTANs load as the screen opens
        row(settings.getPreferenceScreen(), settings.getString(R.string.mtan_hinterlegen)).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText mtan = input.findViewById(R.id.mtaninput);
        // The input dialog is filled with the branch's mTAN from the server after it opens, so the
        // test waits for that value before overwriting it.
        app.waitFor("mTAN loaded", () -> "483920".equals(mtan.getText().toString()));
        mtan.setText("777777");
        // In this dialog the negative button keeps the typed mTAN, as the 777777 read back at the
        // end shows.
        input.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.idle(0);

        row(settings.getPreferenceScreen(), settings.getString(R.string.mtan_anfordern)).performClick();
        AlertDialog branches = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox branch = branches.findViewById(R.id.filialeZeile);
        assertEquals("Filiale München (SDI-101-A)", branch.getText().toString());
        branch.setChecked(true);
        // The neutral button requests the mTAN for the checked branch. The wait takes any newer
        // dialog that is showing, and that dialog must offer the 777777 saved before.
        branches.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        app.waitFor("input dialog again", () -> ShadowDialog.getLatestDialog() != branches && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("777777", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.mtaninput)).getText().toString());
    }
}

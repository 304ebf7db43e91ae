/*
 * A Robolectric test picks English on the language screen and follows that choice through four
 * places: the main menu's texts, the LANGUAGE preference, the list's checked row, and the locale
 * after a process restart.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class LanguageFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /** The language picked from the menu is saved under LANGUAGE, shown in its texts, shown as chosen again and applied at the next start. */
    @Test
    public void chosenLanguageIsKeptAndAppliedAtTheNextStart() {
        app.loginToMainMenu();
        app.openTile("language");
        ListView languages = app.waitForScreen(LanguageFragment.class).getView().findViewById(R.id.languageListView);
        // Before any choice, position 0 is the checked row.
        assertEquals(0, languages.getCheckedItemPosition());
        // English sits at position 2; the next assertion pins its label, so a changed list order
        // fails there instead of picking another language.
        int english = 2;
        assertEquals(app.activity().getString(R.string.english), languages.getItemAtPosition(english));
        languages.performItemClick(languages.getAdapter().getView(english, null, languages), english, english);

        app.waitForScreen(MainMenuFragment.class);
        assertEquals("Orders", ((TextView) app.tile("orders").findViewById(R.id.mainMenuButtonTitle)).getText().toString());
        assertEquals("en", app.activity().getStringPreference("LANGUAGE"));
        app.openTile("language");
        languages = app.waitForScreen(LanguageFragment.class).getView().findViewById(R.id.languageListView);
        assertEquals(english, languages.getCheckedItemPosition());

        // The process is restarted and the app launched again, so the locale read afterwards comes
        // from the saved preference rather than from the earlier screen state.
        app.restartProcess();
        app.launch();
        assertEquals("en", app.activity().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}

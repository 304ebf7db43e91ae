package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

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

    /** The language picked from the menu is saved under LANGUAGE, shown as chosen again and applied at the next start. */
    @Test
    public void chosenLanguageIsKeptAndAppliedAtTheNextStart() {
        app.loginToMainMenu();
        app.openTile("language");
        ListView languages = app.waitForScreen(LanguageFragment.class).getView().findViewById(R.id.languageListView);
        assertEquals(0, languages.getCheckedItemPosition());
        int italian = 10;
        assertEquals(app.activity().getString(R.string.italien), languages.getItemAtPosition(italian));
        languages.performItemClick(languages.getAdapter().getView(italian, null, languages), italian, italian);

        app.waitForScreen(MainMenuFragment.class);
        assertEquals("it", app.activity().getStringPreference("LANGUAGE"));
        app.openTile("language");
        languages = app.waitForScreen(LanguageFragment.class).getView().findViewById(R.id.languageListView);
        assertEquals(italian, languages.getCheckedItemPosition());

        app.restartProcess();
        app.launch();
        assertEquals("it", app.activity().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}

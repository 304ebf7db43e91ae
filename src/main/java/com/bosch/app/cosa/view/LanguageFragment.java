/*
 * Shows a single-choice list of thirteen languages, preselects the one stored under the activity's
 * "LANGUAGE" preference, and on a tap saves the chosen code, switches the app locale and closes
 * the page. Names and codes are two parallel arrays built in onViewCreated, and a list row's
 * position indexes both of them. The hosting context must implement LanguageListener, which
 * onAttach checks.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;

import de.adac.porta.II.R;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must
 * implement the {@link LanguageListener} interface.
 */
public class LanguageFragment extends Fragment implements TabPage {

    private LanguageListener listener;
    private String[] languageNames;
    private String[] languageCodes;
    private ListView languageList;

    public LanguageFragment() {
        // Required empty public constructor
    }

    public interface LanguageListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any context that is not a LanguageListener fails at once with a
        // RuntimeException.
        if (context instanceof LanguageListener) {
            listener = (LanguageListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitle(Context context) {
        // Without a context the string resource cannot be resolved, so a fixed German title is
        // returned instead.
        return (null != context) ? context.getString(R.string.sprache) : "Spracheinstellung";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_language, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public int getTabId() {
        return 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MainActivity activity = MainActivity.getInstance();

        int i;
        // The stored code is written by the click handler below and compared against languageCodes
        // to find the row to preselect.
        String currentSelection = activity.getStringPreference("LANGUAGE");

        languageNames = new String[] {getString(R.string.german), getString(R.string.greek), getString(R.string.english), getString(R.string.russian), getString(R.string.serbian),
                getString(R.string.polish), getString(R.string.croatian), getString(R.string.romanian), getString(R.string.bulgarian), getString(R.string.hungarian),
                getString(R.string.italien), getString(R.string.spanish), getString(R.string.turkish)
                };
        // Must keep the same order and length as languageNames, because a row position picks from
        // both arrays; index 6, for example, is "hr" and the croatian name.
        languageCodes = new String[] {"de", "el", "en", "ru", "sr", "pl", "hr", "ro", "bg", "hu", "it", "es", "tr"};
        // Stays 0, the "de" row, when the stored code matches no entry.
        int languageIndex = 0;

        languageList = (ListView) view.findViewById(R.id.languageListView);
        // Linear search that stops at the first match; a stored "pl" stops it at i = 5.
        for (i = 0; i < languageCodes.length;i++) {
            if (currentSelection.equals(languageCodes[i])) {
                languageIndex = i;
                break;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, languageNames);
        languageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        languageList.setSelector(R.color.colorAccent);
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                String selectedLanguage = languageCodes[position];
                if (!selectedLanguage.equals("") && null != activity) {
                    // The code is written both to the default shared preferences under "language"
                    // and through the activity under "LANGUAGE", the key read back when the page
                    // opens.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("language", selectedLanguage).apply();
                    activity.setStringPreference("LANGUAGE", selectedLanguage);
                    // Changes the JVM default locale and the base context's resource
                    // configuration, so strings resolved afterwards use the chosen language.
                    Locale locale = new Locale(selectedLanguage);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.setLocale(locale);
                    activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
                    activity.onBackPressed();
                }
            }
        });

        // The adapter is set before selecting and checking, so the row at languageIndex exists
        // when it is highlighted.
        languageList.setAdapter(adapter);
        languageList.requestFocusFromTouch();
        languageList.setSelection(languageIndex);
        languageList.setItemChecked(languageIndex, true);
    }

}

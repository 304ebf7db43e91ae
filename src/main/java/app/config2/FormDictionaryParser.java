/*
 * Builds a FormDictionary from a JSON object keyed by language. Each language maps to a flat
 * object of translation strings, which is copied into a HashMap and added to the dictionary as one
 * entry.
 */
package app.config2;

import app.parser.JsonBaseParser;

import com.bosch.app.cosa.model.FormDictionary;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FormDictionaryParser extends JsonBaseParser {
    /**
     * The dictionary is created once per parser instance, so a second parse call adds the
     * translations to the same dictionary again.
     */
    private final FormDictionary dict = new FormDictionary();

    public FormDictionaryParser(String json) {
        super(json);
    }

    @Override
    public FormDictionary parse() throws JSONException {
        JSONObject json = new JSONObject(this.json);
        Iterator it = json.keys();
        while (it.hasNext()) {
            String lang = (String) it.next();
            HashMap<String, String> translations = new HashMap<>();
            // A language value that is not a JSON object makes getJSONObject throw, which aborts
            // the whole parse.
            JSONObject j = json.getJSONObject(lang);
            Iterator it2 = j.keys();
            while (it2.hasNext()) {
                String key = (String) it2.next();
                translations.put(key, j.getString(key));
            }
            dict.addTranslation(lang, translations);
        }
        return dict;
    }
}

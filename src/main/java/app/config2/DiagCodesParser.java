/*
 * Parses a JSON object of diagnostic code groups into a list of DiagCodesEntryModel trees. Each
 * top-level key becomes a root entry titled by its "name" field. buildEntry walks the root's
 * "codes" object recursively, so nested "codes" objects become successors. JSON errors are logged
 * under the "cosa" tag and the affected entry or level is skipped. parse falls back to an empty
 * list, so callers get a list rather than an exception.
 */
package app.config2;

import android.util.Log;

import com.bosch.app.cosa.model.DiagCodesEntryModel;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagCodesParser extends JsonModelParser {
    private ArrayList entries;

    public DiagCodesParser(String json) {
        super(json);
    }

    private void loadEntries() {
        JSONObject json = null;
        try {
            json = new JSONObject(this.json);
        } catch (JSONException e1) {
            Log.e("cosa", e1.toString());
        }
        // If the text is not a JSON object, no new list is built here and entries keeps its
        // earlier value; the check below supplies an empty list when there was none.
        if (json != null) {
            Iterator iterator = json.keys();

            entries = new ArrayList();
            while (iterator.hasNext()) {

                String key = (String) iterator.next();
                JSONObject entry = null;
                try {
                    entry = json.getJSONObject(key);
                } catch (JSONException e) {
                    Log.e("cosa", e.toString());
                }
                if (entry != null) {
                    try {
                        // A root without a "codes" key throws here, so the whole root is logged
                        // and dropped. A successor without "codes" is handled differently in
                        // buildEntry: it becomes a leaf.
                        entries.add(buildEntry(key, readString(entry, "name"), entry.getJSONObject("codes")));
                    } catch (JSONException e) {
                        Log.e("cosa", e.toString());
                    }
                }
            }
        }

        // Ensures parse returns a non-null list even when the JSON could not be read at all.
        if (entries == null) {
            entries = new ArrayList<>();
        }
    }

    /**
     * Recursively builds an entry whose successors come from a codes object keyed by id; passing
     * null yields a leaf. A JSONException in any child stops the loop at this level, but
     * successors already added are kept, and trimSuccessors still runs before the entry is
     * returned.
     */
    private DiagCodesEntryModel buildEntry(String id, String title, JSONObject successors) {
        DiagCodesEntryModel entry = new DiagCodesEntryModel(id, title);
        if (successors != null) {
            try {
                Iterator iterator = successors.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    JSONObject successor = successors.getJSONObject(key);
                    if (successor != null) {
                        String name = readString(successor, "name");
                        DiagCodesEntryModel successorEntry = null;
                        if (successor.has("codes")) {
                            successorEntry = buildEntry(key, name, successor.getJSONObject("codes"));
                        } else {
                            successorEntry = buildEntry(key, name, null);
                        }
                        if (successorEntry != null) {
                            entry.addSuccessor(successorEntry);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("cosa", e.toString());
            }
        }
        entry.trimSuccessors();
        return entry;
    }

    @Override
    public ArrayList parse() {
        try {
            loadEntries();
            return entries;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}

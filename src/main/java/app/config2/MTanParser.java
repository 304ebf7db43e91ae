/*
 * Parses a JSON array of mTAN records into an array ordered like the given sdi list, placing each
 * record at the index of its sdi in sdiList. Slots with no matching record stay null. Records
 * whose saved time falls before DateUtils.daysAgo(1) are given status 2.
 */
package app.config2;

import app.util.DateUtils;

import com.bosch.app.cosa.model.MTanModel;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTanParser extends JsonModelParser {
    private final ArrayList sdiList;

    public MTanParser(String json, ArrayList sdiList) {
        super(json);
        this.sdiList = sdiList;
    }

    @Override
    public MTanModel[] parse() {
        // The array is sized from sdiList, not from the JSON, so result positions follow sdiList.
        MTanModel[] list = new MTanModel[sdiList.size()];

        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject json = jsonArray.getJSONObject(i);

                String mtan = readString(json, "mtan");
                String sdi = readString(json, "sdi");
                String lastPing = readString(json, "last_ping");
                String filiale = readString(json, "filialname");
                String storedAt = readString(json, "stored_at");
                String savedAt = readString(json, "saved_at");
                Date d = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", lastPing);
                // Only the text before the first " (" in saved_at is parsed in yyyy-MM-dd HH:mm:ss
                // format; the full saved_at string is still passed to the model.
                Date sa = DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", savedAt.substring(0, savedAt.indexOf(" (")));
                list[sdiList.indexOf(sdi)] = new MTanModel(0, mtan, sdi, filiale, d, storedAt, savedAt);

                if (sa.before(DateUtils.daysAgo(1))) {
                    list[sdiList.indexOf(sdi)].setStatus(2);
                }
            }
        } catch (JSONException e) {
            // Any JSONException returns null rather than a partly filled array.
            e.printStackTrace();
            return null;
        }
        return list;
    }
}

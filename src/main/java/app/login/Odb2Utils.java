package app.login;

import com.bosch.app.cosa.model.DiagCodesEntryModel;

import java.util.ArrayList;

/**
 * Reads an OBD/diagnosis code against the tree of code entries: the code is the ids of the
 * entries along one path joined directly (ids "P0" and "12" give "P012").
 */
public abstract class Odb2Utils {

    /**
     * The entries from the root down that the code spells, as far as it matches; empty for a
     * null code or tree.
     */
    public static ArrayList<DiagCodesEntryModel> matchCodes(String code, ArrayList entries) {
        ArrayList<DiagCodesEntryModel> path = new ArrayList<>();
        String rest = code != null ? code : "";
        ArrayList level = entries;
        while (level != null && !rest.isEmpty()) {
            DiagCodesEntryModel next = null;
            for (Object entry : level) {
                if (entry instanceof DiagCodesEntryModel) {
                    DiagCodesEntryModel model = (DiagCodesEntryModel) entry;
                    if (model.getId() != null && !model.getId().isEmpty() && rest.startsWith(model.getId())) {
                        next = model;
                        break;
                    }
                }
            }
            if (next == null) {
                break;
            }
            path.add(next);
            rest = rest.substring(next.getId().length());
            level = next.getSuccessors();
        }
        return path;
    }

    /**
     * True when the code is not empty and spelled in full by a path of entries (ids "P0", "12"
     * match "P012", not "P01").
     */
    public static boolean matchesCode(String code, ArrayList entries) {
        if (code == null || code.isEmpty()) {
            return false;
        }
        StringBuilder ids = new StringBuilder();
        for (DiagCodesEntryModel entry : matchCodes(code, entries)) {
            ids.append(entry.getId());
        }
        return ids.toString().equals(code);
    }

    /**
     * The names along the path, e.g. "A-> B-> C".
     */
    public static String describe(ArrayList entries) {
        StringBuilder text = new StringBuilder();
        if (entries != null) {
            for (Object entry : entries) {
                if (text.length() > 0) {
                    text.append("-> ");
                }
                text.append(((DiagCodesEntryModel) entry).getName());
            }
        }
        return text.toString();
    }
}

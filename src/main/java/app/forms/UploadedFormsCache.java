/*
 * Caches uploaded forms in two levels: first the plain tour number, then the tour identifier, or
 * the plain number when the identifier is null or empty, mapping to the forms map. A read never
 * fails: a missing level gives a new empty map that is not stored.
 */
package app.forms;

import com.bosch.app.cosa.model.TourModel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UploadedFormsCache {
    private final Map cache = new LinkedHashMap();

    public final Map getUploadedForms(TourModel tourModel) {
        String plainTourNumber = tourModel.getPlainTournummer();
        String tours = tourModel.getIdentifier();
        // Here, as in setUploadedForms, a null identifier is treated as empty.
        if (tours == null || tours.length() == 0) {
            tours = plainTourNumber;
        }

        // Example: plain number "4711" and a null identifier; setUploadedForms stores at
        // cache["4711"]["4711"], and this lookup reads the same slot.
        if (!cache.containsKey(plainTourNumber)) {
            return new LinkedHashMap();
        }

        Map tmpUploadedForms = (Map) this.cache.get(plainTourNumber);
        if (tmpUploadedForms != null) {
            Map uploadedForms = (Map) tmpUploadedForms.get(tours);
            if (uploadedForms != null) {
                return uploadedForms;
            }
        }
        return new LinkedHashMap();
    }

    /**
     * Copies each entry of forms into the second-level map of the tour number, overwriting equal
     * keys and keeping the others; a value that is not a Map makes the cast throw
     * ClassCastException.
     */
    public final void putFormsForTour(String tourNummer, Map forms) {
        Map tmpUploadedForms;
        if (!cache.containsKey(tourNummer)) {
            tmpUploadedForms = new LinkedHashMap();
            cache.put(tourNummer, tmpUploadedForms);

        }
        tmpUploadedForms = (Map)cache.get(tourNummer);
        for (Object entry : forms.entrySet()) {
            String key = ((Map.Entry<String, Object>) entry).getKey();
            Map singleForm = (Map) ((Map.Entry<String, Object>) entry).getValue();
            if (tmpUploadedForms != null) {
                tmpUploadedForms.put(key, singleForm);
            }
        }
    }

    public final void setUploadedForms(TourModel tourModel, Map forms) {
        String tourNummer = tourModel.getPlainTournummer();
        String tours = tourModel.getIdentifier();
        if (tours == null || tours.length() == 0) {
            tours = tourNummer;
        }

        Map tmpUploadedForms;
        if (!cache.containsKey(tourNummer)) {
            tmpUploadedForms = new LinkedHashMap();
            cache.put(tourNummer, tmpUploadedForms);
        }

        tmpUploadedForms = (Map)cache.get(tourNummer);
        if (tmpUploadedForms != null) {
            // The forms map is stored as given, without a copy, and replaces any earlier map for
            // the same identifier.
            tmpUploadedForms.put(tours, forms);
        }

    }
}

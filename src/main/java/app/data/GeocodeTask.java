/*
 * Runs a platform Geocoder lookup off the main thread and turns each Address it finds into an
 * OrtModel. The caller sets the mode, the coordinates or address parts, and the limit before
 * execute, because doInBackground reads those fields. onPostExecute then delivers on the main
 * thread: one place or null for REVERSE, and the whole list for ADDRESS. A missing Geocoder or a
 * failed lookup gives an empty result instead of an error.
 */
package app.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.bosch.app.cosa.model.OrtModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Geocodes with the platform Geocoder: ADDRESS finds places for the typed address (listener gets
 * the list), REVERSE finds the place at the coordinates (listener gets one place, or null).
 */
public class GeocodeTask extends AsyncTask<OrtModel, Void, List<OrtModel>> {

    public enum Mode { ADDRESS, REVERSE }

    private final Context context;
    private final MapDataListener listener;
    private Mode mode = Mode.ADDRESS;
    private double latitude, longitude;
    private String address = "";
    private int limit = 1;

    public GeocodeTask(Context context, MapDataListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The non-empty parts are joined into one query: "text, street, zip city, country".
     */
    public void setAddress(String text, String plz, String ort, String street, String country) {
        StringBuilder query = new StringBuilder();
        // Zip and city form one part: zip "12345" and city "Town" give "12345 Town". When both are
        // empty the trimmed part is empty and is skipped.
        for (String part : new String[]{text, street, (plz + " " + ort).trim(), country}) {
            if (part != null && !part.trim().isEmpty()) {
                if (query.length() > 0) query.append(", ");
                query.append(part.trim());
            }
        }
        this.address = query.toString();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    protected List<OrtModel> doInBackground(OrtModel... ortModels) {
        List<OrtModel> result = new ArrayList<>();
        if (!Geocoder.isPresent()) return result;
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // The limit is raised to at least 1, so a limit of 0 or below still asks for one
            // result. An empty address query skips the lookup and yields an empty list.
            List<Address> found = mode == Mode.REVERSE
                    ? geocoder.getFromLocation(latitude, longitude, Math.max(1, limit))
                    : address.isEmpty() ? null : geocoder.getFromLocationName(address, Math.max(1, limit));
            if (found != null) {
                for (Address a : found) {
                    result.add(toOrt(a));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // The Geocoder throws these on network or service errors or on invalid coordinates.
            // The error is logged and the list, still empty at that point, is returned.
            Log.e("cosa", "geocoding: " + e);
        }
        return result;
    }

    private static OrtModel toOrt(Address a) {
        OrtModel ort = new OrtModel();
        String street = a.getThoroughfare() == null ? "" : a.getThoroughfare();
        // The house number is added after the street, so "Main St" and "5" give "Main St 5". With
        // no street name the result is just "5".
        if (a.getSubThoroughfare() != null) street = (street + " " + a.getSubThoroughfare()).trim();
        ort.setText(a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : street);
        ort.setStrasse(street);
        ort.setPlz(a.getPostalCode());
        ort.setStadt(a.getLocality());
        ort.setLand(a.getCountryCode());
        ort.setLatitude(a.getLatitude());
        ort.setLongitude(a.getLongitude());
        return ort;
    }

    @Override
    protected void onPostExecute(List<OrtModel> result) {
        if (listener == null) return;
        if (mode == Mode.REVERSE) {
            listener.onModelLoaded(result.isEmpty() ? null : result.get(0));
        } else {
            listener.onListLoaded(result);
        }
    }
}

package app.login;

import android.graphics.Bitmap;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Markers and camera moves on a Google map.
 */
public abstract class MapUtils {

    /**
     * Marker in the default pin of the given hue (0 red, 60 yellow, 120 green, 240 blue); the
     * camera moves to it at the given zoom.
     */
    public static Marker addMarker(GoogleMap map, double latitude, double longitude, float zoom, String title, float hue) {
        return addMarkerWithSnippet(map, latitude, longitude, zoom, title, null, hue);
    }

    public static Marker addMarkerWithSnippet(GoogleMap map, double latitude, double longitude, float zoom, String title, String snippet, float hue) {
        Marker marker = add(map, latitude, longitude, title, snippet, BitmapDescriptorFactory.defaultMarker(hue));
        moveCamera(map, latitude, longitude, zoom);
        return marker;
    }

    public static Marker addCenteredMarker(GoogleMap map, double latitude, double longitude, float zoom, String title, String snippet) {
        return addMarkerWithSnippet(map, latitude, longitude, zoom, title, snippet, BitmapDescriptorFactory.HUE_RED);
    }

    /**
     * Marker in the default pin; with center the camera moves to it, keeping the zoom.
     */
    public static Marker addMarker(GoogleMap map, double latitude, double longitude, String title, String snippet, boolean center) {
        return addTruckMarker(map, latitude, longitude, title, snippet, center, null);
    }

    /**
     * Marker drawn with the given picture (the default pin without one).
     */
    public static Marker addTruckMarker(GoogleMap map, double latitude, double longitude, String title, String snippet, boolean center, Bitmap icon) {
        Marker marker = add(map, latitude, longitude, title, snippet,
                icon != null ? BitmapDescriptorFactory.fromBitmap(icon) : BitmapDescriptorFactory.defaultMarker());
        if (center) {
            moveCamera(map, latitude, longitude, map.getCameraPosition().zoom);
        }
        return marker;
    }

    public static void moveCamera(GoogleMap map, double latitude, double longitude, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
    }

    private static Marker add(GoogleMap map, double latitude, double longitude, String title, String snippet, BitmapDescriptor icon) {
        return map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title(title)
                .snippet(snippet)
                .icon(icon));
    }
}

/*
 * Builds Google Maps Static API image URLs for a place and loads them into an ImageView with
 * Glide. loadMapDefaultSize derives a size from the view and delegates to loadMap. loadMap has
 * requestGoogleImageURL check the coordinates, clamp the size to maxSize, add the API key from the
 * session parameters and, when a signing secret is configured, add an HMAC-SHA1 signature over
 * path and query. If no URL can be built, the view's background is set to color 0 instead.
 */
package app.data;

import android.content.Context;
import android.util.Base64;
import android.widget.ImageView;

import app.push.ResultListener;
import app.session.AppSession;

import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hilfsklasse zum Handling von statischen Karten über die Google Maps Static API.
 */
public abstract class StaticMapUrls implements ResultListener {
    // maximale Kantenlaenge des angeforderten Kartenbildes
    public static double maxSize = 640;

    /**
     * Returns true only for latitude in -90..90 and longitude in -180..180 and, unless ignoreZero
     * is set, with neither value within 0.00001 of zero; for example (48.1, 0.000005) is rejected,
     * but it is accepted when ignoreZero is true.
     */
    private static boolean coordNoZero(double latitude, double longitude, boolean ignoreZero) {
        if (!(latitude >= -90 && latitude <= 90 && longitude >= -180
                && longitude <= 180))
            return false;

        if (!ignoreZero && (latitude <= 0.00001 && latitude >= -0.00001
                || longitude <= 0.00001 && longitude >= -0.00001)) {

            return false;
        } else {
            return true;
        }
    }

    /**
     *
     * @return Token fuer Google Static Maps
     */
    private static String getGoogleToken() {
        ParameterModel parameters = AppSession.getInstance().getParameters();
        // A blank or whitespace-only key counts as missing, which makes requestGoogleImageURL
        // return null; a non-blank key is returned untrimmed.
        if (parameters == null || parameters.getGmApiKey() == null
                || parameters.getGmApiKey().trim().equals(""))
            return null;

        return parameters.getGmApiKey();
    }

    /**
     * Signatur der URL; null ohne Signierschluessel, leer bei einem Fehler.
     */
    private static String signUrl(URL url) {
        ParameterModel parameters = AppSession.getInstance().getParameters();
        if (parameters == null || parameters.getGms() == null || parameters.getGms().equals(""))
            return null;

        String secretkey = parameters.getGms();
        // The secret is held in URL-safe Base64, so '-' and '_' are mapped back to '+' and '/'
        // before standard decoding.
        byte[] mykey = Base64.decode(secretkey.replace('-', '+').replace('_', '/'), Base64.DEFAULT);

        try {
            // The signature covers exactly the path and query of the URL built so far, so it must
            // be appended after all other parameters.
            String sig = hmacSign(mykey, url.getPath(), url.getQuery());
            return sig;
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        // An empty result on failure is treated by the caller like a missing secret, and the URL
        // goes out unsigned.
        return "";
    }

    /**
     * Baut die (ggf. signierte) Static-Maps-URL; null bei ungueltigen Koordinaten oder fehlendem Token.
     */
    private static String requestGoogleImageURL(boolean fixZoom, double longitude,
                                         double latitude, double zoom, int width, int height, boolean ignoreZero) {
        if (!coordNoZero(latitude, longitude, ignoreZero))
            return null;
        // limit size
        if (height > maxSize && width <= height) {
            // Scales the longer side down to maxSize and keeps the aspect ratio; for example,
            // 400x1000 becomes 256x640, and a square 800x800 becomes 640x640 here.
            width = (int) ((float) width * maxSize / (float) height);
            height = (int) maxSize;
        }
        if (width > maxSize && height < width ) {
            // Handles wide images in the same way; for example, 1000x400 becomes 640x256.
            height = (int) ((float) height * maxSize / (float) width);
            width = (int) maxSize;
        }

        String token = getGoogleToken();
        if (token == null) {
            return null;
        }
        // The center is latitude first, then longitude, and the zoom is truncated to an int.
        String url = "https://maps.googleapis.com/maps/api/staticmap?center=" + latitude + "," + longitude
                + "&zoom=" + (int) zoom + "&size=" + width + "x" + height + "&key=" + token;

        try {
            URL u = new URL(url);
            String sign = signUrl(u);
            // Only a non-empty signature is appended; on a MalformedURLException the unsigned
            // string is still returned.
            if (sign != null && !sign.equals(""))
                url += "&signature=" + sign;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }



    public static void loadMapDefaultSize(Context ctx, OrtModel ort, ImageView imageview,
                                          boolean rounded, boolean fixZoom, boolean ignoreZero) {
        if (imageview == null) return;
        // A view that has not been measured yet (size 0) falls back to 400 pixels per side.
        int width = imageview.getMeasuredWidth()!= 0 ? imageview.getMeasuredWidth() : 400;
        int height = imageview.getMeasuredHeight()!= 0 ? imageview.getMeasuredHeight() : 400;
        loadMap(ctx, ort, imageview, rounded, fixZoom, ignoreZero, width, height);
    }


    public static void loadMap(Context ctx, OrtModel ort,
                               ImageView imageview, boolean rounded, boolean fixZoom, boolean ignoreZero, int width, int height) {
        // A non-positive size or a missing view ends silently; a missing place or context sets the
        // background to color 0, which is transparent.
        if (imageview == null || width <= 0 || height <= 0)
            return;

        if (ort == null || ctx == null) {
            imageview.setBackgroundColor(0);
            return;
        }

        // Zoom is always 14 here.
        final String url = requestGoogleImageURL(fixZoom, ort.getLongitude(), ort.getLatitude(), 14, width, height, ignoreZero);

        if (url != null) {
            if (rounded){
                // The corner radius is 10% of the height and at least 1; for example, a height of
                // 400 gives 40, and a height of 5 gives 0, which is raised to 1.
                int radius = (int) (height * 0.1);
                if (radius <= 0) radius =1;
                Glide.with(ctx).load(url).apply(RequestOptions.bitmapTransform(new RoundedCorners(radius)))
                        .into(imageview);
            }
            else
                Glide.with(ctx).load(url).into(imageview);
        }
        else {
            imageview.setBackgroundColor(0);
        }
    }

    /**
     * https server uri should be signed with the google maps api url signing secret key
     *
     * @param decodedKey
     *            Secret decoded key
     * @param path
     *            the path section of your original url, eg /myurl/path
     * @param query
     *            the query section of your original url, eg query=hello&world=1
     */
    private static String hmacSign(byte[] decodedKey, String path, String query)
            throws InvalidKeyException, NoSuchAlgorithmException {
        String algorithm = "HmacSHA1";
        // The signed content is the path, then '?', then the query, for example
        // "/maps/api/staticmap?center=...".
        String content = path + "?" + query;

        SecretKeySpec sks = new SecretKeySpec(decodedKey, algorithm);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(sks);
        byte[] digest = mac.doFinal(content.getBytes());
        // NO_WRAP keeps the signature on one line so it can sit in the query string; the following
        // replace makes it URL-safe.
        String signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        // convert to URL-safe Base64
        return signature.replace('+', '-').replace('/', '_');
    }
}

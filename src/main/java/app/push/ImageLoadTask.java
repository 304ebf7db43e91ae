/*
 * Downloads one image off the main thread and gives the decoded Bitmap to an ImageListener back on
 * the main thread. The first argument is the URL; an optional second is an ETag sent as
 * If-None-Match, letting the server answer 304 with no body. The result is null for any failure or
 * any status other than 200, and the listener also receives the tag, index and the ETag the server
 * returned.
 */
package app.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoadTask extends AsyncTask {

    private Object tag = null;
    private String etag;
    private int index = 0;
    private int retryCount = 0;
    private int errorCount = 0;

    private final ImageListener listener;

    public ImageLoadTask(ImageListener listener) {
        this.listener = listener;
    }

    protected Bitmap downloadBitmap(String... params) {
        Bitmap bitmap = null;
        if (params != null && params.length > 0) {
            String urlString = params[0];

            try {
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {

                if (params.length > 1) {
                    String currentETag = params[1];
                    if (currentETag != null) {
                        urlConnection.setRequestProperty("If-None-Match", currentETag);
                    }
                }

                // Reading a header sends the request, so If-None-Match must be set before this
                // point; the returned ETag may be null.
                etag = urlConnection.getHeaderField("ETag");

                int responseCode = urlConnection.getResponseCode();
                // A 304 Not Modified, like any non-200 status, leaves the bitmap null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream urlStream = urlConnection.getInputStream();
                    if (urlStream != null) {
                        try {
                            bitmap = BitmapFactory.decodeStream(urlStream);
                        } finally {
                            urlStream.close();
                        }
                    }
                }
                } finally {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                // I/O failures are logged and end in a null bitmap instead of an exception.
                Log.e("cosa", e.toString());
            }
        }
        return bitmap;
    }

    protected void deliverBitmap(Bitmap x) {
        super.onPostExecute(x);
        // Listeners get null when the download or decoding failed.
        if (listener != null) {
            listener.publishResult(tag, x, index, etag);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The raw AsyncTask hands the String arguments over in an Object[], so they are copied
        // into a String[].
        return downloadBitmap(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        Bitmap b = (Bitmap) o;
        deliverBitmap(b);
    }
}

/*
 * Callback receiving a decoded bitmap with its tag, image type and ETag.
 */
package app.push;

import android.graphics.Bitmap;

public interface ImageListener {
    void publishResult(Object tag, Bitmap bitmap, int imageType, String etag);
}

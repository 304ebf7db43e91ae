/*
 * Writes a BitmapDrawable resource to a file. It takes the drawable's Bitmap, wraps it in a
 * BitmapResource tied to the bitmap pool, and passes that to the wrapped encoder. The wrapped
 * encoder's encode strategy is reported unchanged.
 */
package app.image;

import android.graphics.drawable.BitmapDrawable;

import java.io.File;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class b_2 implements ResourceEncoder {
    private final BitmapPool bitmapPool;
    private final ResourceEncoder encoder;

    public b_2(BitmapPool bitmapPool, ResourceEncoder encoder) {
        this.bitmapPool = bitmapPool;
        this.encoder = encoder;
    }

    @Override
    public boolean encode(Object data, File file, Options options) {
        // The data must be a Resource holding a BitmapDrawable; anything else fails with a
        // ClassCastException in the casts.
        return encodeDrawable((Resource) data, file, options);
    }

    @Override
    public EncodeStrategy getEncodeStrategy(Options options) {
        return encoder.getEncodeStrategy(options);
    }

    public boolean encodeDrawable(Resource resource, File file, Options options) {
        BitmapDrawable drawable = (BitmapDrawable) resource.get();

        Resource bitmapResource = new BitmapResource(drawable.getBitmap(), bitmapPool);
        return encoder.encode(bitmapResource, file, options);
    }
}

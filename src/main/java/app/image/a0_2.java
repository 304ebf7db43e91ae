/*
 * Glide decoder for android.resource Uris. It decodes the Uri to a Drawable through
 * ResourceDrawableDecoder, then converts that Drawable to a bitmap resource of the requested size
 * using the shared BitmapPool. handles accepts a Uri only when its scheme is exactly
 * android.resource.
 */
package app.image;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder;

public class a0_2 implements ResourceDecoder {

    private final ResourceDrawableDecoder resourceLoader;
    private final BitmapPool bitmapPool;

    public a0_2(ResourceDrawableDecoder resourceLoader, BitmapPool bitmapPool) {
        this.resourceLoader = resourceLoader;
        this.bitmapPool = bitmapPool;
    }

    @Override
    public Resource decode(Object model, int width, int height, Options options) {
        // Casts the model to Uri; any other model type throws a ClassCastException.
        return loadUri((Uri) model, width, height, options);
    }

    @Override
    public boolean handles(Object model, Options options) {
        return isAndroidResource((Uri) model, options);
    }

    public Resource loadUri(Uri uri, int width, int height, Options options) {
        Resource resource = resourceLoader.decode(uri, width, height, options);
        // A null from the resource decoder is passed straight back, and the bitmap conversion is
        // skipped.
        if (resource == null) {
            return null;
        }
        Drawable transformed = (Drawable) resource.get();
        return DrawableToBitmapConverter.convert(bitmapPool, transformed, width, height);
    }

    public boolean isAndroidResource(Uri uri, Options options) {
        return "android.resource".equals(uri.getScheme());
    }

}

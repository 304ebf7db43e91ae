/*
 * Wraps another decoder so that its result comes back as a LazyBitmapDrawableResource bound to the
 * given Resources. handles simply defers to the wrapped decoder.
 */
package app.image;

import android.content.res.Resources;

import java.io.IOException;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

public class a_2 implements ResourceDecoder {

    private final Resources resources;
    private final ResourceDecoder delegate;

    public a_2(Resources resources, ResourceDecoder delegate) {
        // Both arguments are required, so a null fails here at construction rather than during a
        // later decode.
        this.resources = Preconditions.checkNotNull(resources);
        this.delegate = Preconditions.checkNotNull(delegate);
    }


    @Override
    public Resource decode(Object data, int width, int height, Options options)
            throws IOException {
        Resource wrapped = delegate.decode(data, width, height, options);
        return LazyBitmapDrawableResource.obtain(resources, wrapped);
    }

    @Override
    public boolean handles(Object model, Options options)
            throws IOException {
        return delegate.handles(model, options);
    }
}

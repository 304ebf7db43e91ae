package app.image;

import android.graphics.drawable.BitmapDrawable;

import java.io.File;

import m3.EncodeStrategy;
import m3.Options;
import m3.ResourceEncoder;
import o3.Resource;
import p3.BitmapPool;

/**
 * Encodes a BitmapDrawable resource by wrapping its bitmap in a BitmapResource and passing that to
 * encoder; the strategy also comes from encoder.
 */
public class b_2 implements ResourceEncoder {
    private final BitmapPool bitmapPool;
    private final ResourceEncoder encoder;

    public b_2(BitmapPool bitmapPool, ResourceEncoder encoder) {
        this.bitmapPool = bitmapPool;
        this.encoder = encoder;
    }

    @Override
    public boolean encode(Object data, File file, Options options) {
        return encodeDrawable((Resource) data, file, options);
    }

    @Override
    public EncodeStrategy getEncodeStrategy(Options options) {
        return encoder.getEncodeStrategy(options);
    }

    public boolean encodeDrawable(Resource resource, File file, Options options) {
        // Any other drawable type fails this cast with ClassCastException.
        BitmapDrawable drawable = (BitmapDrawable) resource.get();

        Resource bitmapResource = new BitmapResource(drawable.getBitmap(), bitmapPool);
        return encoder.encode(bitmapResource, file, options);
    }
}

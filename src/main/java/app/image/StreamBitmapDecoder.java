/*
 * Decodes a bitmap from an InputStream by handing it to a Glide Downsampler. decodeStream reuses
 * the caller's stream if it is already a RecyclableBufferedInputStream, and otherwise wraps it in
 * one backed by the array pool. It then layers an exception-capturing stream and a mark-enforcing
 * stream on top. The nested callbacks fix the buffer's mark limit once the bounds are read, and
 * after decoding they rethrow any IOException the capturing stream held back.
 */
package app.image;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.util.MarkEnforcingInputStream;
import com.bumptech.glide.util.ExceptionPassthroughInputStream;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class StreamBitmapDecoder implements ResourceDecoder {
    private final Downsampler downsampler;
    private final ArrayPool byteArrayPool;

    public StreamBitmapDecoder(Downsampler downsampler, ArrayPool byteArrayPool) {
        this.downsampler = downsampler;
        this.byteArrayPool = byteArrayPool;
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) throws IOException {
        // The generic entry points cast the source to InputStream, so any other source type fails
        // with a ClassCastException.
        return decodeStream((InputStream) source, width, height, options);
    }

    @Override
    public boolean handles(Object source, Options options) {
        return handles((InputStream) source, options);
    }

    /**
     * 将输入流包装为带缓冲的流后交给 Downsampler 解码，结束后释放包装流
     */
    public Resource decodeStream(InputStream source, int width, int height, Options options) throws IOException {
        final RecyclableBufferedInputStream is;
        // Records whether this call created the buffered wrapper. Only a wrapper created here is
        // released afterwards, because a caller-supplied one stays the caller's to manage.
        final boolean ownsStream;
        if (source instanceof RecyclableBufferedInputStream) {
            is = (RecyclableBufferedInputStream) source;
            ownsStream = false;
        } else {
            is = new RecyclableBufferedInputStream(source, byteArrayPool);
            ownsStream = true;
        }

        ExceptionPassthroughInputStream exceptionCatcher = ExceptionPassthroughInputStream.obtain(is);
        MarkEnforcingInputStream imageReader = new MarkEnforcingInputStream(exceptionCatcher);
        a_2 callbacks = new a_2(is, exceptionCatcher);
        try {
            return downsampler.decode(imageReader, width, height, options, callbacks);
        } finally {
            exceptionCatcher.release();
            if (ownsStream) {
                is.release();
            }
        }
    }

    public boolean handles(InputStream source, Options options) {
        // The raw source is checked as given; no buffering wrapper is built for this test.
        return downsampler.handles(source);
    }

    /**
     * Callbacks passed to the downsampler, holding the stream and the ExceptionPassthroughInputStream built for this decode.
     */
    static class a_2 implements Downsampler.DecodeCallbacks {
        private final RecyclableBufferedInputStream stream;
        private final ExceptionPassthroughInputStream exceptionCatcher;

        a_2(RecyclableBufferedInputStream is, ExceptionPassthroughInputStream exceptionCatcher) {
            this.stream = is;

            this.exceptionCatcher = exceptionCatcher;
        }

        @Override
        public void onDecodeComplete(BitmapPool bitmapPool, Bitmap downsampled) throws IOException {
            // If getException() reports an IOException, the decoded bitmap goes back to the pool before
            // rethrowing, so it isn't lost.
            IOException e = exceptionCatcher.getException();
            if (e != null) {
                if (downsampled != null) {
                    bitmapPool.put(downsampled);
                }
                throw e;
            }
        }

        @Override
        public void onObtainBounds() {
            // Called by the downsampler when it obtains the image bounds; fixes the buffered
            // stream's mark limit at that point.
            stream.fixMarkLimit();
        }
    }
}

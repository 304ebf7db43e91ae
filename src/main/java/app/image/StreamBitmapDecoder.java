package app.image;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

import i4.MarkEnforcingInputStream;
import i4.d_2;
import m3.Options;
import m3.ResourceDecoder;
import o3.Resource;
import p3.ArrayPool;
import p3.BitmapPool;

public class StreamBitmapDecoder implements ResourceDecoder {
    private final Downsampler downsampler;
    private final ArrayPool byteArrayPool;

    public StreamBitmapDecoder(Downsampler downsampler, ArrayPool byteArrayPool) {
        this.downsampler = downsampler;
        this.byteArrayPool = byteArrayPool;
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) throws IOException {
        // Source must be an InputStream; other types throw ClassCastException.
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
        // Only a stream this method wraps is released here; a caller's
        // RecyclableBufferedInputStream is left for the caller.
        final RecyclableBufferedInputStream is;
        final boolean ownsStream;
        if (source instanceof RecyclableBufferedInputStream) {
            is = (RecyclableBufferedInputStream) source;
            ownsStream = false;
        } else {
            is = new RecyclableBufferedInputStream(source, byteArrayPool);
            ownsStream = true;
        }

        d_2 exceptionCatcher = d_2.c(is);
        MarkEnforcingInputStream imageReader = new MarkEnforcingInputStream(exceptionCatcher);
        a_2 callbacks = new a_2(is, exceptionCatcher);
        try {
            return downsampler.decode(imageReader, width, height, options, callbacks);
        } finally {
            exceptionCatcher.g();
            if (ownsStream) {
                is.g();
            }
        }
    }

    public boolean handles(InputStream source, Options options) {
        return downsampler.handles(source);
    }

    /**
     * Callbacks passed to the downsampler, holding the stream and the d_2 built for this decode.
     */
    static class a_2 implements Downsampler.DecodeCallbacks {
        private final RecyclableBufferedInputStream stream;
        private final d_2 exceptionCatcher;

        a_2(RecyclableBufferedInputStream is, d_2 exceptionCatcher) {
            this.stream = is;

            this.exceptionCatcher = exceptionCatcher;
        }

        @Override
        public void onDecodeComplete(BitmapPool bitmapPool, Bitmap downsampled) throws IOException {
            // If a() reports an IOException, the decoded bitmap goes back to the pool before
            // rethrowing, so it isn't lost.
            IOException e = exceptionCatcher.a();
            if (e != null) {
                if (downsampled != null) {
                    bitmapPool.put(downsampled);
                }
                throw e;
            }
        }

        @Override
        public void onObtainBounds() {
            stream.c();
        }
    }
}

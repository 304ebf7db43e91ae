package app.login;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.LruCache;

/**
 * In-memory store of decoded pictures by key (the hash of their content), and the text pictures
 * that stand in for a signature not yet drawn.
 */
public abstract class BitmapCache {

    /**
     * Holds at most an eighth of the heap, counted in bytes.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Keeps the picture under the key; an entry already there stays unless replace is set.
     */
    public static void put(Bitmap bitmap, String key, boolean replace) {
        if (bitmap == null || key == null) {
            return;
        }
        if (replace || cache.get(key) == null) {
            cache.put(key, bitmap);
        }
    }

    public static Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    public static boolean contains(String key) {
        return get(key) != null;
    }

    /**
     * A mutable white picture of the given size with the text centred in black; blank without
     * text.
     */
    public static Bitmap createTextBitmap(int width, int height, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (text != null && !text.trim().isEmpty()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(height / 8f);
            // shrink long texts to the width
            float textWidth = paint.measureText(text);
            if (textWidth > width * 0.9f) {
                paint.setTextSize(paint.getTextSize() * width * 0.9f / textWidth);
            }
            canvas.drawText(text, width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
        }
        return bitmap;
    }

    public static Bitmap createBitmap(int width, int height, String text) {
        return createTextBitmap(width, height, text);
    }
}

package app.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bosch.app.cosa.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.session.AppSession;

/**
 * Disk cache of downloaded pictures (pictogram backgrounds) under a key, e.g. the MD5 of their
 * URL, in the app's cache folder; and scaling of pictures to a bounding size.
 */
public class BitmapHelper {

    private static final String FOLDER = "bitmap_cache";

    public Bitmap loadFromCache(String key) {
        File file = fileFor(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public Bitmap loadBitmap(String key) {
        return loadFromCache(key);
    }

    /**
     * Writes the picture as PNG; a failed write leaves no file behind.
     */
    public void saveToCache(String key, Bitmap bitmap) {
        File file = fileFor(key);
        if (file == null || bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            file.delete();
        }
    }

    public void save(String key, Bitmap bitmap) {
        saveToCache(key, bitmap);
    }

    /**
     * Scales the picture to fit into maxWidth x maxHeight, keeping its aspect ratio; a smaller
     * one is returned as it is.
     */
    public static Bitmap scale(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        float ratio = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    public static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
        return scale(bitmap, maxWidth, maxHeight);
    }

    private static File fileFor(String key) {
        Context context = MainActivity.getInstance();
        if (context == null) {
            context = AppSession.getInstance().getContext();
        }
        if (context == null || key == null) {
            return null;
        }
        File folder = new File(context.getCacheDir(), FOLDER);
        folder.mkdirs();
        return new File(folder, key);
    }
}

/*
 * Reads a whole file into memory, as bytes or as Base64 text, and reports read failures through an
 * optional ErrorCallback.
 */
package app.util;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class FileUtils
{
    /**
     * A null or missing file, or an IOException, yields an empty array. When no callback is given,
     * the exception is printed. The buffer is sized from file.length().
     */
    public static byte[] readBytes(File file, ErrorCallback callback) {
        if (file == null) return new byte[0];
        if (!file.exists()) return new byte[0];

        byte[] array = new byte[(int) file.length()];
        BufferedInputStream bif = null;

        try {
            bif = new BufferedInputStream(new FileInputStream(file));
            bif.read(array, 0, array.length);
            bif.close();
        } catch (IOException e) {
            if (callback != null) callback.onError(e);
            else e.printStackTrace();
            return new byte[0];
        } finally {
            if (bif != null) {
                try {
                    bif.close();
                } catch (IOException ignored) {
                }
            }
        }
        return array;
    }

    public static String readBase64(File file, ErrorCallback callback) {
        // A failure encodes the empty array, which gives an empty string.
        return Base64.encodeToString(readBytes(file, callback), Base64.DEFAULT);
    }
}

/*
 * Computes message digests of strings, files and bitmaps and renders them as lowercase hex. The
 * public methods pick the algorithm and pass the work to private helpers. Strings are encoded as
 * UTF-8 or ISO-8859-1 and go through bytesDigestQuiet, files are streamed by fileDigest, and
 * bitmaps are compressed first and go through bytesDigest. Failures are logged or printed, not
 * thrown, and the helpers signal them differently: an empty string or null.
 */
package app.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("unused")
public abstract class HashUtils
{
    /**
     * Each byte is masked to 0..255 and padded to two digits, so 0x0A gives "0a" and -1 gives
     * "ff".
     */
    public static String toHex(byte[] bytes)
    {
        StringBuilder stringBuilder = new StringBuilder();

        for(byte b : bytes)
        {
            String hx = Integer.toHexString(0xFF & b);

            if(hx.length() == 1)
                hx = '0' + hx;

            stringBuilder.append(hx);
        }

        return stringBuilder.toString();
    }

    /**
     * The hash covers the compressed bytes, not the pixels. The same bitmap hashed with another
     * format or quality therefore gives a different digest.
     */
    private static String bitmapDigest(Bitmap bitmap, String algo, Bitmap.CompressFormat format, int quality)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        try
        {
            byteArrayOutputStream.close();
        }
        catch(IOException e)
        {
            Log.e("COSA", e.toString());
        }

        return bytesDigest(byteArray, algo);
    }

    /**
     * Reads in 4096-byte chunks until read returns -1, and updates the digest only with the bytes
     * actually read. Returns null when the file cannot be opened or read, or when the algorithm is
     * unknown.
     */
    private static String fileDigest(File file, String algo)
    {
        try(FileInputStream inputStream = new FileInputStream(file))
        {
            MessageDigest md = MessageDigest.getInstance(algo);
            byte[] bytes = new byte[4096];
            int read;

            do
            {
                read = inputStream.read(bytes, 0, 4096);

                if(read > 0)
                    md.update(bytes, 0, read);
            }
            while(read > 0);

            byte[] result = md.digest();
            return toHex(result);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * latin1 selects ISO-8859-1 encoding, so any character above U+00FF hashes differently than
     * under UTF-8.
     */
    private static String stringDigest(String text, String algo, boolean latin1)
    {
        if(latin1)
            return bytesDigestQuiet(text.getBytes(StandardCharsets.ISO_8859_1), algo);
        else
            return bytesDigestQuiet(text.getBytes(StandardCharsets.UTF_8), algo);
    }

    /**
     * An unknown algorithm leaves the empty digest in place, so the result is an empty string.
     */
    private static String bytesDigest(byte[] bytes, String algo)
    {
        byte[] digest = new byte[0];

        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance(algo);
            digest = messageDigest.digest(bytes);
        }
        catch(NoSuchAlgorithmException e)
        {
            Log.e("cosa", e.toString());
        }

        StringBuilder sb = new StringBuilder(digest.length * 2);

        for(byte b : digest)
        {
            StringBuilder hex = new StringBuilder(Integer.toHexString(b & 0xff));

            while (hex.length() < 2)
                hex.insert(0, "0");

            sb.append(hex);
        }

        return sb.toString();
    }

    /**
     * Produces the same hex output as bytesDigest, and returns an empty string when the algorithm
     * is unavailable.
     */
    private static String bytesDigestQuiet(byte[] bytes, String algo)
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance(algo);
            byte[] digest = messageDigest.digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);

            for(byte b : digest)
            {
                StringBuilder hex = new StringBuilder(Integer.toHexString(b & 0xff));

                while (hex.length() < 2)
                    hex.insert(0, "0");

                sb.append(hex);
            }

            return sb.toString();
        }
        catch(NoSuchAlgorithmException e)
        {
            Log.e("cosa", e.toString());
        }

        return "";
    }

    public static String md5(String text)
    {
        return stringDigest(text, "MD5", false);
    }

    /**
     * Returns the raw 20-byte digest of the ISO-8859-1 bytes, or null if SHA-1 is unavailable.
     */
    public static byte[] sha1Bytes(String text)
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            return messageDigest.digest(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        catch(NoSuchAlgorithmException e)
        {
            Log.e("cosa", e.toString());
        }

        return null;
    }

    public static String sha256Bitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality)
    {
        return bitmapDigest(bitmap, "SHA-256", format, quality);
    }

    public static String sha256File(File file)
    {
        return fileDigest(file, "SHA-256");
    }

    public static String sha256(String text)
    {
        return stringDigest(text, "SHA-256", false);
    }

    /**
     * With latin1 false, this gives the same result as sha256.
     */
    public static String sha256Charset(String text, boolean latin1)
    {
        return stringDigest(text, "SHA-256", latin1);
    }
}

/*
 * Pulls the JPEG bytes out of a camera image's first plane and repairs a buffer that holds a
 * broken stream. needsTrim reports whether the device is a Samsung A24, judged by brand and
 * upper-cased device name. trimJpeg walks the segment headers from the start, and if no Start of
 * Scan marker is reached it looks for a later Start of Image marker and returns the bytes from
 * there.
 */
package app.quirk;

import android.os.Build;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import feature.Feature;

public final class JpegTrimmer implements Feature {
    private static final Set<String> samsungA24Devices = new HashSet<>(Arrays.asList(
        "A24"
    ));

    private boolean hasScanStart(byte[] jpeg) {
        // Starts past the two-byte SOI at offset 0. Each segment is 0xFF, a type byte and a
        // two-byte big-endian length that counts itself but not the marker.
        int i = 2;
        while (i + 4 <= jpeg.length) {
            int marker = jpeg[i] & 0xFF;
            if (marker != 0xFF)
                break; // malformed, bail

            int next = jpeg[i + 1] & 0xFF;

            if (next == 0xDA) {
                return true; // SOS (Start of Scan)
            }

            // Skip segment
            int length = ((jpeg[i + 2] & 0xFF) << 8 | (jpeg[i + 3] & 0xFF));
            // For example, FF E0 00 10 gives a length of 16, so i moves 18 bytes to the next
            // marker.
            i += 2 + length;
        }

        return false;
    }

    private int findSoi(byte[] jpeg) {
        // Starting at 2 skips the SOI at offset 0, so this finds a second, embedded image start,
        // or returns -1 when there is none.
        for (int i = 2; i + 1 < jpeg.length; i++) {
            if ((jpeg[i] & 0xFF) == 0xFF && (jpeg[i + 1] & 0xFF) == 0xD8) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isSamsungA24() {
        return "Samsung".equalsIgnoreCase(Build.BRAND) && samsungA24Devices.contains(Build.DEVICE.toUpperCase(Locale.US));
    }

    static boolean needsTrim () {
        return isSamsungA24();
    }

    public byte[] trimJpeg(ImageProxy image) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // The array is sized by capacity and filled after a rewind, but the copy below stops at
        // limit.
        byte[] jpeg = new byte[buffer.capacity()];
        buffer.rewind();
        buffer.get(jpeg);
        int soi = 0;
        if (!hasScanStart(jpeg)) {
            soi = findSoi(jpeg);
            if (soi == -1) return jpeg; // unmodified, bail
        }
        // When a scan start was found, soi stays 0, so only the bytes past the limit are dropped.
        return Arrays.copyOfRange(jpeg, soi, buffer.limit());
    }

}

/*
 * Reports whether the device brand and model, both upper-cased in the US locale, match the single
 * listed brand-model pair.
 */
package app.quirk;

import android.os.Build;
import android.util.Pair;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import feature.Feature;

public class SpecialDeviceQuirks implements Feature {
    private static final Set<Pair<String, String>> supportedDevices;
    static {
        supportedDevices = new HashSet<>(Collections.singletonList(Pair.create("SAMSUNG", "SM-G981U1")));
    }

    static boolean isQuirkDevice() {
        String brand = Build.BRAND.toUpperCase(Locale.US);
        String model = Build.MODEL.toUpperCase(Locale.US);
        // Pair equality compares both members, so the listed model under another brand does not
        // match.
        return supportedDevices.contains(Pair.create(brand, model));
    }

}

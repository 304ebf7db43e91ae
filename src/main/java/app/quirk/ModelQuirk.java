/*
 * Reports whether the device model, upper-cased in the US locale, is one of the two listed models.
 */
package app.quirk;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import feature.Feature;

public class ModelQuirk implements Feature {
    private static final Set<String> quirkModels = new HashSet<>(Arrays.asList(
            "SM-A520W",
            "MOTOG3"
    ));

    static boolean isQuirkModel() {
        String model = Build.MODEL.toUpperCase(Locale.US);
        return quirkModels.contains(model);
    }
}

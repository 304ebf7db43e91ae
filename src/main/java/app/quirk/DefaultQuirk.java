/*
 * Feature whose package-level enabled check always returns true.
 */
package app.quirk;

import feature.Feature;

public class DefaultQuirk implements Feature {
    static boolean isEnabled () {
        return true;
    }
}

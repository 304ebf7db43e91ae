/*
 * Builds one shared FeatureRegistry from QuirkLoader.load() at class initialisation and looks
 * features up in it by class.
 */
package app.quirk;

import feature.Feature;
import feature.FeatureRegistry;

public abstract class Registry {
    private static final FeatureRegistry registry;

    static {
        registry = new FeatureRegistry(QuirkLoader.load());
    }

    public static Feature lookup (Class key) {
        return registry.get(key);
    }

    public static FeatureRegistry getRegistry () {
        return registry;
    }
}

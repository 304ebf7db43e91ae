/*
 * Feature subtype with no members of its own, serving as a tag.
 */
package app.quirk;

import feature.Feature;

public interface QuirkTagH extends Feature {
    // tag interface
}

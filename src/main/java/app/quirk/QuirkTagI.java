/*
 * Feature subtype with no members of its own, serving as a tag.
 */
package app.quirk;

import feature.Feature;

public interface QuirkTagI extends Feature {
    // tag interface
}

package app.api;

import function.Combinable;

/**
 * Merges two values into one and exposes the Source it reads from.
 */
public interface Combiner extends Lifecycle, Combinable {
    Source getSource();
    Object combine (Object s1, Object s2);
    interface Source extends Reporter, Combinable {

    }
}

/*
 * Declares a two-argument combining property whose source is a reporting two-argument function.
 */
package app.api;

import kotlin.jvm.functions.Function2;
import kotlin.reflect.KProperty;

public interface Combiner extends KProperty, Function2 {
    Source getSource();
    Object combine (Object s1, Object s2);
    interface Source extends Reporter, Function2 {

    }
}

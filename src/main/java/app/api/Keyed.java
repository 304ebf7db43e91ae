/*
 * Declares a Kotlin annotated element with a name, a key and an object matcher.
 */
package app.api;

import kotlin.reflect.KAnnotatedElement;

public interface Keyed extends KAnnotatedElement {
    String getName();
    boolean matches(Object obj);
    String getKey();
}

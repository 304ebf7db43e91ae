/*
 * Declares a Kotlin property that is also a no-argument function, with a get method.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KProperty;

public interface ValueSupplier extends KProperty, Function0 {
    Object get();
}

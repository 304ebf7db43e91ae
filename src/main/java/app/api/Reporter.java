/*
 * Joins a Kotlin property accessor and a Kotlin function into one reporter type.
 */
package app.api;

import kotlin.reflect.KFunction;
import kotlin.reflect.KProperty;

public interface Reporter extends KProperty.Accessor, KFunction {
}

/*
 * Declares one handler taking a map, two two-argument functions and a Continuation.
 */
package app.sessions;

import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface ConfigHandler {

    Object handle(Map map, Function2 first, Function2 second, Continuation continuation);
}

/*
 * Supplies session settings where null means not set, plus a cache refresh taking a Continuation;
 * DefaultImpls gives a refresh that returns Unit at once.
 */
package app.sessions;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

public interface SessionConfigProvider {
    Boolean getSessionEnabled();

    Double getSamplingRate();

    Duration getRestartTimeout();

Object refreshCache(Continuation completion);

  // Default refresh does nothing
  abstract class DefaultImpls {
      public static Object refreshCache(SessionConfigProvider provider, Continuation completion) {
         return Unit.INSTANCE;
   }
}
}

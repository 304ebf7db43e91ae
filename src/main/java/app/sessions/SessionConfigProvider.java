package app.sessions;

import app.async.SuspendCallback;
import app.common.EmptyResult;
import app.time.TimeSpan;

/**
 * Each getter returns null when its source has no value for that setting.
 */
public interface SessionConfigProvider {
    Boolean getSessionEnabled();

    Double getSamplingRate();

    TimeSpan getRestartTimeout();

Object refreshCache(SuspendCallback completion);

  // Default refresh does nothing
  abstract class DefaultImpls {
      /**
       * For providers with nothing to refresh; it returns at once with EmptyResult.INSTANCE.
       */
      public static Object refreshCache(SessionConfigProvider provider, SuspendCallback completion) {
         return EmptyResult.INSTANCE;
   }
}
}

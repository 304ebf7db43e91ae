/*
 * Reads session settings from the application's manifest metadata, fetched once in the
 * constructor. Each getter returns null when its key is absent, so callers can tell an unset value
 * from false or zero. refreshCache uses the interface default, which completes at once, since the
 * bundle is never reloaded.
 */
package app.sessions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.time.TimeSpan;
import app.time.TimeSpanUnit;
import app.time.TimeSpans;

public final class ManifestSessionConfig implements SessionConfigProvider {

    private final Bundle metadata;
    private static final ConstructorMarker DEFAULT_MARKER;

    @Override
    public Boolean getSessionEnabled() {
      return this.metadata.containsKey("firebase_sessions_enabled") ? this.metadata.getBoolean("firebase_sessions_enabled") : null;
   }

   @Override
   public Double getSamplingRate() {
      return this.metadata.containsKey("firebase_sessions_sampling_rate") ? this.metadata.getDouble("firebase_sessions_sampling_rate") : null;
   }

   @Override
   public TimeSpan getRestartTimeout() {
      TimeSpan res = null;
      if (this.metadata.containsKey("firebase_sessions_sessions_restart_timeout")) {
         // The value is whole seconds: 1800 becomes a span of 1800 seconds, thirty minutes.
         int seconds = this.metadata.getInt("firebase_sessions_sessions_restart_timeout");
         res = TimeSpan.of(TimeSpans.fromAmount(seconds, TimeSpanUnit.SECONDS));
       }

      return res;
   }

   @Override
   public Object refreshCache(Continuation completion) {
      return SessionConfigProvider.DefaultImpls.refreshCache(this, completion);
   }

   static {
      DEFAULT_MARKER = new ConstructorMarker((DefaultConstructorMarker)null);
   }

public ManifestSessionConfig(Context context) {
     try {
         Intrinsics.checkNotNullParameter(context, "context");
         android.content.pm.PackageManager packageManager = context.getPackageManager();
         String packageName = context.getPackageName();
         // 128 is PackageManager.GET_META_DATA; without that flag metaData would not be filled in.
         ApplicationInfo info = packageManager.getApplicationInfo(packageName, 128);

         Bundle bundle;
         if(info.metaData != null){
             bundle = info.metaData;
         } else {
             // An app with no metadata gets an empty bundle, so every getter returns null rather
             // than failing.
             bundle = Bundle.EMPTY;
         }

         this.metadata = bundle;
     } catch (Throwable error) {
         // A missing package, reported as a checked exception, is rethrown unchecked so the
         // constructor need not declare it.
         throw sneakyThrow(error);
     }
  }

  // Rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
     throw (T) thrown;
  }

private static final class ConstructorMarker {

    private ConstructorMarker() {
   }

  public ConstructorMarker(DefaultConstructorMarker marker) {
     this();
   }
}
}

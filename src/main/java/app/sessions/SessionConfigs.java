/*
 * Immutable value holding session settings plus cache metadata, where a null field means not set.
 * Equality, hashing and text form cover all five fields, so two instances built from the same
 * values compare equal and can be used to detect a changed configuration.
 */
package app.sessions;

import kotlin.jvm.internal.Intrinsics;

public final class SessionConfigs {
    private final Boolean sessionEnabled;
    private final Double samplingRate;
    private final Integer restartTimeout;
    private final Integer cacheDuration;
    private final Long cacheUpdatedTime;

    public final Boolean getSessionEnabled() {
    return this.sessionEnabled;
 }

    public final Double getSamplingRate() {
    return this.samplingRate;
 }

   public final Integer getRestartTimeout() {
    return this.restartTimeout;
 }

    public final Integer getCacheDuration() {
    return this.cacheDuration;
 }

    public final Long getCacheUpdatedTime() {
        return this.cacheUpdatedTime;
    }


   public SessionConfigs(Boolean sessionEnabled, Double samplingRate, Integer restartTimeout, Integer cacheDuration, Long cacheUpdatedTime) {
      this.sessionEnabled = sessionEnabled;
      this.samplingRate = samplingRate;
      this.restartTimeout = restartTimeout;
      this.cacheDuration = cacheDuration;
      this.cacheUpdatedTime = cacheUpdatedTime;
   }

   @Override
   public boolean equals(Object other) {
      // Identity short-cuts to true; otherwise every field is compared with a null-safe equality,
      // so two nulls match.
      if (this != other) {
         if (other instanceof SessionConfigs) {
            SessionConfigs that = (SessionConfigs)other;
            if (Intrinsics.areEqual(this.sessionEnabled, that.sessionEnabled) && Intrinsics.areEqual(this.samplingRate, that.samplingRate) && Intrinsics.areEqual(this.restartTimeout, that.restartTimeout) && Intrinsics.areEqual(this.cacheDuration, that.cacheDuration) && Intrinsics.areEqual(this.cacheUpdatedTime, that.cacheUpdatedTime)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }



    @Override
    public String toString() {
        // Labels the rate and timeout as sessionSamplingRate and sessionRestartTimeout rather than
        // by their field names.
        return "SessionConfigs(sessionEnabled=" + this.sessionEnabled + ", sessionSamplingRate=" + this.samplingRate + ", sessionRestartTimeout=" + this.restartTimeout + ", cacheDuration=" + this.cacheDuration + ", cacheUpdatedTime=" + this.cacheUpdatedTime + ')';
    }

   /**
    * Each field's hash, 0 for null, is added and the sum multiplied by 31, except the last field,
    * which is added without the multiply; with only sessionEnabled true (hash 1231) the result is
    * 1231 × 31⁴ = 1136854351.
    */
   @Override
   public int hashCode() {
      Boolean enabled = this.sessionEnabled;
      int last = 0;
      int result = (enabled == null ? 0 : enabled.hashCode()) * 31;
      Double rate = this.samplingRate;
      result = (result + (rate == null ? 0 : rate.hashCode())) * 31;
      Integer value = this.restartTimeout;
      result = (result + (value == null ? 0 : value.hashCode())) * 31;
      value = this.cacheDuration;
      result = (result + (value == null ? 0 : value.hashCode())) * 31;
      Long updated = this.cacheUpdatedTime;
      if (updated != null) {
         last = updated.hashCode();
      }

      return result + last;
   }


}

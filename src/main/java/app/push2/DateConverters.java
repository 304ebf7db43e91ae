/*
 * Converts between Date and epoch milliseconds, passing null through in both directions so
 * nullable dates store as longs.
 */
package app.push2;

import java.util.Date;

public abstract class DateConverters {
  public static Long toMillis(Date date) {
    if (date == null) {
      return null;
    }
    return date.getTime();
  }

  public static Date fromMillis(Long timestamp) {
    if (timestamp == null) {
      return null;
    }
    return new Date(timestamp);
  }
}

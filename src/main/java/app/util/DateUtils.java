package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every method builds its own SimpleDateFormat, because instances cannot be shared across threads.
 * Unless a Locale or UTC is set, parsing and formatting use the default locale and time zone.
 */
public abstract class DateUtils {

	public static String currentMonth() {
		return formatMonth(System.currentTimeMillis());
	}

	public static String formatMonth(long millis) {
		// Negative millis, meaning before 1970, yield "" rather than a month. The other millis
		// formatters that guard this behave the same.
		if (millis < 0) return "";
		Date date = new Date(millis);
		DateFormat format = new SimpleDateFormat("MM");
		String formated = format.format(date);
		return formated;
	}

	/**
	 * Dispays a time
	 *
	 * @param millis
	 * @return
	 */
	public static String formatHourMinuteMillis(long millis) {
		if (millis < 0) return "";
		Date date = new Date(millis);
		DateFormat format = new SimpleDateFormat("HH:mm");
		String formated = format.format(date);
		return formated;
	}

	/**
	 * Dispays a time
	 *
	 * @param date
	 * @return
	 */
	public static String formatHourMinuteString(String date) {
		Date d = parseIsoDate(date);
		if (d == null) return "";
		DateFormat format = new SimpleDateFormat("HH:mm");
		String formated = format.format(d);
		return formated;
	}

	/**
	 * Dispays a time
	 *
	 * @param date
	 * @return
	 */
	public static String formatHourMinuteDate(Date date) {
		return formatWithPattern("HH:mm", date);
	}

	/**
	 * Dispays a time, interpreting the date/time as UTC
	 *
	 * @param millis
	 * @return
	 */
	public static String formatUtcHourMinute(long millis) {
		if (millis < 0) return "";
		Date d = new Date(millis);

		DateFormat sdf = new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		String text = sdf.format(d);
		return text;
	}

	/**
	 * Unlike the other millis formatters, this has no negative guard.
	 */
	public static String formatMillis(String pattern, long millis) {

		Date date = new Date(millis);
		DateFormat format = new SimpleDateFormat(pattern);
		String formated = format.format(date);
		return formated;
	}

	public static String currentYear() {
		return formatYear(System.currentTimeMillis());
	}

	public static String formatYear(long millis) {
		if (millis < 0) return "";
		Date date = new Date(millis);
		DateFormat format = new SimpleDateFormat("yyyy");
		String formated = format.format(date);
		return formated;
	}

	/**
	 * Converts the text to a calendar
	 *
	 * @param text
	 * @return
	 */
	public static Calendar parseCalendar(String text) {
		// Order matters because parse(String) may stop before the end of the text. "dd.MM.yyyy"
		// would accept "10.05.2020 15:29:00" and silently drop the time, so the longer patterns
		// are tried first.
		Date date = null;
		date = parseIsoDate(text);
		if (date == null) {
			date = parseDate("dd.MM.yyyy HH:mm:ss", text);
			if (date == null) {
				date = parseDate("dd.MM.yyyy, HH:mm:ss", text);
				if (date == null) {
					date = parseDate("dd.MM.yyyy", text);
					if (date == null) {
						date = parseDate("yyyy-MM-dd", text);
					}
				}
			}
		}
		// Null or text matching none of the patterns gives null.
		if (date == null) return null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * Parses a date as date (yyyy-MM-dd).
	 *
	 * @param text
	 * @return
	 * @throws ParseException
	 */
	public static Calendar parseDateCalendar(String text) throws ParseException {

		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = format.parse(text);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	public static Calendar parseTimeCalendar(String text) throws ParseException {
		DateFormat format = null;
		Date time = null;
		// More than five chars selects the seconds pattern. The result carries the epoch day in
		// the default zone, not today's date. Null text throws.
		if (text.length() > 5) {
			//13:50:10
			format = new SimpleDateFormat("HH:mm:ss");
			time = format.parse(text);
		} else {
			//13:50
			format = new SimpleDateFormat("HH:mm");
			time = format.parse(text);
		}
		Calendar timeCal = Calendar.getInstance();
		if (time != null) {
			timeCal.setTime(time);
		}
		return timeCal;
	}

	/**
	 * Parses a date in the form yyyy-MM-dd'T'HH:mm:ssZ.
	 *
	 * @param text
	 * @return
	 */
	public static Date parseIsoDate(String text) {
		// 'Z' matches a numeric offset such as +0200. Unparseable or null text gives null.
		return parseDate("yyyy-MM-dd'T'HH:mm:ssZ", text);
	}

	public static String formatDotDate(long millis) {
		return formatMillis("dd.MM.yyyy", millis);
	}

	public static Date parseDate(String pattern, String text) {
		if (text == null) return null;
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		try {
			Date date = format.parse(text);
			return date;
		} catch (ParseException e) {
		}
		return null;
	}

	/**
	 * Returns the date the given number of days before now.
	 *
	 * @param days
	 * @return
	 */
	public static Date daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		// Calendar handles month and year rollover. A negative count gives a future date.
		c.add(Calendar.DAY_OF_MONTH, days * -1);
		return c.getTime();
	}

	/**
	 * Converts an ISO date into a normal date
	 *
	 * @param isoDate
	 * @return
	 * @throws ParseException
	 */
	public static String isoToDotDate(String isoDate) throws ParseException {

		// Parse failures propagate to the caller, while null gives "".
		if (isoDate != null) {
			DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
			Date date = isoFormat.parse(isoDate);
			DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
			String formated = format.format(date);
			return formated;
		}
		return "";
	}

	/**
	 * Formats a date with the given pattern
	 *
	 * @param pattern
	 * @param date
	 * @return
	 */
	public static String formatWithPattern(String pattern, Date date) {
		if (date != null) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			return format.format(date);
		}
		return "";
	}

	public static String formatDotDateTime(Date date) {
		return formatWithPattern("dd.MM.yyyy", date);
	}

	/**
	 * Parses a date (yyyy-MM-dd) and formats it as dd.MM.yyyy.
	 *
	 * @param text
	 * @return
	 * @throws ParseException
	 */
	public static String isoDateToDotDate(String text) throws ParseException {
		if (text != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date = format.parse(text);

			format = new SimpleDateFormat("dd.MM.yyyy");
			String dateStr = format.format(date);
			return dateStr;
		}
		return "";
	}

	/**
	 * Normalizes an ISO time
	 *
	 * @param isoDate
	 * @return
	 */
	public static String normalizeIsoTime(String isoDate) {
		// Re-formatting with the same pattern rewrites the offset into the default zone, so
		// "...+0000" may come back with a local offset. Null input throws, and only a
		// ParseException returns "".
		SimpleDateFormat format = null;
		try {
			format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
			Date date = format.parse(isoDate);
			String formated = format.format(date);
			return formated;
		} catch (ParseException e) {
		}
		return "";
	}

	/**
	 * Formats an ISO date into a dd.MM.yyyy, HH:mm:ss format
	 *
	 * @param text
	 * @return
	 */
	public static String formatIsoDefault(String text) {
		return formatIsoWithPattern(text, "");
	}

	/**
	 * Formats an ISO date based on the given pattern
	 *
	 * @param text
	 * @return
	 */
	public static String formatIsoWithPattern(String text, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
		try {
			if (text == null) {
				return "";
			}
			Date date = format.parse(text);
			// An empty pattern selects "dd.MM.yyyy, HH:mm:ss".
			if (pattern.equals(""))
				return formatDateTime(date);
			return formatDateWith(date, pattern);
		} catch (ParseException e) {
		}
		return "";
	}

	/**
	 * Formats a date into dd.MM.yyyy, HH:mm:ss format
	 *
	 * @param date
	 * @return
	 */
	public static String formatDateTime(Date date) {
		return formatDateWith(date, "dd.MM.yyyy, HH:mm:ss");
	}

	/**
	 * Generic method to format a date given the pattern
	 * @param date
	 * @param pattern
	 * @return
	 */
	public static String formatDateWith(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat f2 = new SimpleDateFormat(pattern);
		String target = f2.format(date);
		return target;
	}

	public static String currentDay() {
		return formatDay(System.currentTimeMillis());
	}

	public static String formatDay(long millis) {
		if (millis < 0) return "";
		Date date = new Date(millis);
		DateFormat format = new SimpleDateFormat("dd");
		String formated = format.format(date);
		return formated;
	}

	public static String formatDuration(long difference) {
		long days;
		long hours;
		long minutes;
		long seconds;

		// Days and hours are removed first, so under an hour remains and minutes = seconds / 60.
		// 90061000 ms: 1 day leaves 3661000, 1 hour leaves 61000, giving "1d 1h 1m". Leftover
		// seconds appear only when nothing else was printed, e.g. 45000 gives "45s". Zero or
		// negative gives "".
		days = difference / 1000 / 60 / 60 / 24;
		difference -= days * 86400000;
		hours = difference / 1000 / 60 / 60;
		difference -= hours * 3600000;
		seconds = difference / 1000;
		minutes = seconds / 60;

		String duration = "";
		if (days > 0) {
			duration = days + "d ";
		}
		if (hours > 0) {
			duration += hours + "h ";
		}
		if (minutes > 0) {
			duration += minutes + "m";
		}
		if (duration.isEmpty() && difference > 0)
			duration += seconds + "s";
		duration = duration.trim();
		return duration;
	}


	public static String formatIsoDateMillis(long millis) {
		if (millis < 0) return "";
		Date date = new Date(millis);
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String formated = format.format(date);
		return formated;
	}

	public static String formatCalendarDate(Calendar cal) {
		if (cal == null) return "";
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String formated = format.format(cal.getTime());
		return formated;
	}

	public static String formatIsoDateTimeMillis(long millis) {
		Date date = new Date(millis);
		SimpleDateFormat c = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
		String d = c.format(date);
		return d;
	}

	public static String formatIsoCalendar(Calendar cal) {
		if (cal == null) return "";
		SimpleDateFormat c = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
		String d = c.format(cal.getTime());
		return d;
	}

	public static String formatIsoDateTime(Date date) {
		if (date == null) return "";
		SimpleDateFormat c = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
		String d = c.format(date);
		return d;
	}

	public static long currentTimestamp() {
		Date date = new Date();
		// The 14 local digits fit in a long and order chronologically within one time zone.
		SimpleDateFormat c = new SimpleDateFormat("yyyyMMddHHmmss");
		String d = c.format(date);
		return Long.parseLong(d);
	}

	/**
	 * Parses an ISO-8601-date/time, with or without timezone
	 *
	 * @param isoDate e.g. <code>2020-05-10T15:29:00Z</code>
	 * @return the millis since January 1, 1970 or <code>0</code> if parsing didn't work
	 */
	public static long parseIsoMillis(String isoDate) {
		// A trailing literal "Z" (UTC) is tried first, then a numeric offset. Any other shape
		// returns 0.
		SimpleDateFormat formatZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		formatZ.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = formatZ.parse(isoDate);
			return date.getTime();
		} catch (ParseException e) {
		}
		SimpleDateFormat formatTimeZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
		try {
			Date date = formatTimeZone.parse(isoDate);
			return date.getTime();
		} catch (ParseException e) {
		}
		return 0;
	}
}

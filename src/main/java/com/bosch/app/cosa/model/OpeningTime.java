package com.bosch.app.cosa.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Detaillierte Oeffnungszeiten eines Ortes, von Gson aus "openingTimes" gelesen:
 * {hints, holidays:["yyyy-MM-dd"], openingTimes:[{weekday, from, to}]}.
 */
public class OpeningTime {

	/**
	 * Anliefermodalitaeten.
	 */
	private String hints;

	/**
	 * Feiertage (yyyy-MM-dd).
	 */
	private List<String> holidays = new ArrayList<>();

	/**
	 * Oeffnungszeiten je Wochentag.
	 */
	private List<OpenTime> openingTimes = new ArrayList<>();

	public String getHints() {
		return hints;
	}

	public Iterable<String> getHolidays() {
		return holidays;
	}

	public Iterable<OpenTime> getOpeningTimes() {
		return openingTimes;
	}

	/**
	 * Eine Oeffnungszeit: Wochentag, von, bis.
	 */
	public static class OpenTime {

		private String weekday;

		private String from;

		private String to;

		public String getWeekday() {
			return weekday;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}
	}
}

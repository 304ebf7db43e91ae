/*
 * Pairs a raw date string with its parsed Date and a number. Setting the raw string parses it with
 * the pattern "yyyy-MM-dd". toString formats the parsed value.
 */
package com.bosch.app.cosa.model;

import app.util.DateUtils;

import java.util.Date;

public class CargoDateModel {

	private Date parsedDate;

	private String rawDate;

	private Integer number;

	public Integer getNumber() {
		return number;
	}

	public Date getParsedDate() {
		return parsedDate;
	}

	public String getRawDate() {
		return rawDate;
	}

	public void setNumber(Integer orderNumber) {
		this.number = orderNumber;
	}

	public void setParsedDate(Date parsedDate) {
		this.parsedDate = parsedDate;
	}

	/**
	 * Keeps parsedDate derived from rawDate; rawDate must follow yyyy-MM-dd, and a later
	 * setParsedDate call can make the two disagree.
	 */
	public void setRawDate(String rawDate) {
		this.rawDate = rawDate;
		setParsedDate(DateUtils.parseDate("yyyy-MM-dd", rawDate));
	}

	@Override
	public String toString() {
		return DateUtils.formatDotDateTime(parsedDate);
	}
}

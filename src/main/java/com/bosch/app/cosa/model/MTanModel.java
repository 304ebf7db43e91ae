/*
 * Record built in one constructor call with status, mtan, sdi, branch name, last contact time and
 * two strings for last saved and last renewed. Only status and mtan can be changed afterwards; the
 * contact time is the only value formatted on output.
 */
package com.bosch.app.cosa.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MTanModel {
	public MTanModel(int status, String mtan, String sdi, String filialname, Date lastContact, String lastSaved, String lastNewed) {
		this.status = status;
		this.mtan = mtan;
		this.sdi = sdi;
		this.filialname = filialname;
		this.lastContact = lastContact;
		this.lastSaved = lastSaved;
		this.lastNewed = lastNewed;
	}

	public String getFilialname() {
		return this.filialname;
	}

	/**
	 * A new SimpleDateFormat is created on every call with the default locale, giving
	 * year-month-day and 24-hour time to the second.
	 */
	public String getLastContactAsString() {
		return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).format(this.lastContact);
	}

	public String getLastNewed() {
		return this.lastNewed;
	}

	public String getLastSaved() {
		return this.lastSaved;
	}

	public String getMtan() {
		return this.mtan;
	}

	public String getSdi() {
		return this.sdi;
	}

	public int getStatus() {
		return this.status;
	}

	public void setMtan(String mtan) {
		this.mtan = mtan;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	private final String filialname;
	private final Date lastContact;
	private final String lastNewed;
	private final String lastSaved;
	private final String sdi;
	/**
	 * Only status and mtan lack final, so these two are the only values that can change after
	 * construction.
	 */
	private int status;
	private String mtan;

}

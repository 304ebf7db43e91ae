/*
 * Holds driver data with PIN checking and a key-based value lookup. The user and name setters also
 * fill formattedData, which getValue consults first after reducing the key with
 * StringUtils.extractName. If nothing is found there, getValue falls back to the inherited lookup
 * and returns "" instead of null. A PIN is checked against an MD5 hash, or against a SHA-256 of
 * the PIN plus an extra string when pinHash2 is set.
 */
package com.bosch.app.cosa.model;

import android.util.ArrayMap;

import app.model.ReflectiveObservable;

import app.util.HashUtils;
import app.util.StringUtils;

import java.util.Map;

/**
 * Modell des Fahrers
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class DriverModel extends ReflectiveObservable {

	private String user_id;
	private String benutzername;
	private String vorname;
	private String nachname;
	private String strictName;
	private String pin_hash;
	private String pinHash2;
	// Entries exist only for setters that have run; if fields are filled without these setters,
	// the map stays empty and getValue falls back to the parent.
	private final Map<String, String> formattedData = new ArrayMap<>();

	// Compares pin_hash with the MD5 of the entered PIN; pin_hash must be non-null here.
	public boolean isValidPin(String enteredPin) {
		return pin_hash.equals(HashUtils.md5(enteredPin));
	}

	/**
	 * Checks a pin against the supplied hash in the driverModel.
	 * Falls back to the older hash if no second hash is set.
	 *
	 * @param enteredPin      the pin to check.
	 * @param overwriteString appended to the pin before hashing
	 * @return Returns if the pin hash matches.
	 */
	public boolean isValidPin(String enteredPin, String overwriteString) {
		// A null or empty second hash falls back to the single-argument MD5 check, ignoring
		// overwriteString.
		if (pinHash2 == null || pinHash2.equals("")) {
			return isValidPin(enteredPin);
		}


		// The extra string is appended before hashing, e.g. PIN "1234" with "x" hashes "1234x".
		String checkableSHA = HashUtils.sha256(enteredPin + overwriteString);

		return pinHash2.equals(checkableSHA);
	}

	public String getBenutzername() {
		return benutzername;
	}

	// First name plus a space, then the last name, skipping blank parts; a first name alone keeps
	// its trailing space, and both blank gives "".
	public String getFormattedName() {
		String result = "";
		if (vorname != null && !vorname.trim().equals("")) {
			result += vorname + " ";
		}
		if (nachname != null && !nachname.trim().equals("")) {
			result += nachname;
		}

		return result;
	}

	public String getNachname() {
		return nachname;
	}

	public String getPinHash2() {
		return pinHash2;
	}

	public String getPin_hash() {
		return pin_hash;
	}

	public String getStrictName() {
		return strictName;
	}

	// A null or non-numeric user_id makes parseInt throw NumberFormatException, which is mapped to
	// 0.
	public int getUserId() {
		try {
			return Integer.parseInt(getUser_id());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getUser_id() {
		return user_id;
	}

	public String getVorname() {
		return vorname;
	}

	public void setBenutzername(String benutzername) {
		this.benutzername = benutzername;
		formattedData.put("formattedBenutzername", benutzername);
	}

	public void setNachname(String nachname) {
		this.nachname = nachname;
		formattedData.put("formattedNachname", nachname);
		// "formattedName" is "last, first" and is rebuilt by both name setters; e.g.
		// setNachname("Muster") before any first name stores "Muster, null".
		formattedData.put("formattedName", this.nachname + ", " + getVorname());
	}

	public void setPinHash2(String pinHash2) {
		this.pinHash2 = pinHash2;
	}

	public void setPin_hash(String pin_hash) {
		this.pin_hash = pin_hash;
	}

	public void setStrictName(String strictName) {
		this.strictName = strictName;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
		// Concatenating with "" turns a null id into the text "null".
		formattedData.put("formattedUser_id", user_id + "");
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
		formattedData.put("formattedVorname", vorname);
		formattedData.put("formattedName", this.getNachname() + ", " + this.vorname);
	}

	@Override
	public String getValue(String key) {
		// The reduced key is looked up in formattedData first; a null result falls back to the
		// parent's lookup with the original key, and a final null becomes "".
		String keyname = StringUtils.extractName(key);

		String value = formattedData.get(keyname);

		if (value == null) {
			value = super.getValue(key);
		}

		return value != null ? value : "";
	}

}

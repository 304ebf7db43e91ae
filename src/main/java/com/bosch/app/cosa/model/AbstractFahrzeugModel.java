/*
 * Holds a vehicle's descriptive data as plain strings. Gson maps the JSON key "fin" onto the
 * chassis number field. getAbmessungen combines the three dimensions into one display string.
 * getValue answers both "fin" and "vin" from that same field and hands every other key to the
 * inherited lookup. Manufacturer and model are the only getters that turn null into "".
 */
package com.bosch.app.cosa.model;

import app.model.ReflectiveObservable;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AbstractFahrzeugModel extends ReflectiveObservable {

	private String laenge;

	private String breite;

	private String hoehe;

	private String gewicht;

	private String hersteller;

	private String modell;

	private String radstand;

	// Gson reads and writes this field under the JSON name "fin" instead of its field name; the
	// other fields keep their own names.
	@SerializedName("fin")
	private String fahrgestellnummer;

	private String farbe;

	// Joins length, width and height in that order with " / ", using "-" for each null part; e.g.
	// laenge "4.5", breite null, hoehe "1.6" gives "4.5 / - / 1.6".
	public String getAbmessungen() {
		StringBuilder result = new StringBuilder();
		result.append(laenge == null ? "-" : laenge).append(" / ");
		result.append(breite == null ? "-" : breite).append(" / ");
		result.append(hoehe == null ? "-" : hoehe);
		return result.toString();
	}

	public String getBreite() {
		return breite;
	}

	public String getFahrgestellnummer() {
		return fahrgestellnummer;
	}

	public String getFarbe() {
		return farbe;
	}

	public String getGewicht() {
		return gewicht;
	}

	// Returns "" instead of null; getModell does the same, while the other getters return the raw
	// field.
	public String getHersteller() {
		return hersteller == null ? "" : hersteller;
	}

	public String getHoehe() {
		return hoehe;
	}

	public String getKennzeichen() {
		return kennzeichen;
	}

	public String getLaenge() {
		return laenge;
	}

	public String getModell() {
		return modell == null ? "" : modell;
	}

	public String getRadstand() {
		return radstand;
	}

	public String getSonderausstattung() {
		return sonderausstattung;
	}

	// Both "fin" and "vin" resolve to the chassis number, and any other key goes to the parent's
	// lookup; key must be non-null because equals is called on it.
	@Override
	public String getValue(String key) {
		if (key.equals("fin") || key.equals("vin")) {
			return fahrgestellnummer;
		} else {
			return super.getValue(key);
		}
	}

	public void setBreite(String breite) {
		this.breite = breite;
	}

	public void setFahrgestellnummer(String fahrgestellnummer) {
		this.fahrgestellnummer = fahrgestellnummer;
	}

	public void setFarbe(String farbe) {
		this.farbe = farbe;
	}

	public void setGewicht(String gewicht) {
		this.gewicht = gewicht;
	}

	public void setHersteller(String hersteller) {
		this.hersteller = hersteller;
	}

	public void setHoehe(String hoehe) {
		this.hoehe = hoehe;
	}

	public void setKennzeichen(String kennzeichen) {
		this.kennzeichen = kennzeichen;
	}

	public void setLaenge(String laenge) {
		this.laenge = laenge;
	}

	public void setModell(String modell) {
		this.modell = modell;
	}

	public void setRadstand(String radstand) {
		this.radstand = radstand;
	}

	public void setSonderausstattung(String sonderausstattung) {
		this.sonderausstattung = sonderausstattung;
	}

	// Declared after the methods but an ordinary field like the others, so Gson maps it under its
	// own name.
	private String kennzeichen;

	private String sonderausstattung;

}

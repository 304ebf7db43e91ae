/*
 * Holds trailer data on a ReflectiveObservable parent through plain getters and setters, with no
 * validation in this class. Identifying data such as plate, manufacturer, type and build year are
 * strings. Length, width, height and weight are doubles, and rollfaehig is a boolean.
 */
package com.bosch.app.cosa.model;

import app.model.ReflectiveObservable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AnhaengerModel extends ReflectiveObservable {

	private String kennzeichen;

	private String hersteller;

	private String typ;

	// masse is kept as text alongside the numeric gewicht; nothing here links or converts the two.
	private String masse;

	private String baujahr;

	// Defaults to false until set, and is read through the is-prefixed getter isRollfaehig.
	private boolean rollfaehig;

	private String art;

	// The four double fields default to 0.0, so an unset dimension reads the same as a real zero.
	private double laenge;

	private double breite;

	private double hoehe;

	private double gewicht;

	public String getArt() {
		return art;
	}

	public String getBaujahr() {
		return baujahr;
	}

	public double getBreite() {
		return breite;
	}

	public double getGewicht() {
		return gewicht;
	}

	public String getHersteller() {
		return hersteller;
	}

	public double getHoehe() {
		return hoehe;
	}

	public String getKennzeichen() {
		return kennzeichen;
	}

	public double getLaenge() {
		return laenge;
	}

	public String getMasse() {
		return masse;
	}

	public String getTyp() {
		return typ;
	}

	public boolean isRollfaehig() {
		return rollfaehig;
	}

	public void setArt(String art) {
		this.art = art;
	}

	public void setBaujahr(String baujahr) {
		this.baujahr = baujahr;
	}

	public void setBreite(double breite) {
		this.breite = breite;
	}

	public void setGewicht(double gewicht) {
		this.gewicht = gewicht;
	}

	public void setHersteller(String hersteller) {
		this.hersteller = hersteller;
	}

	public void setHoehe(double hoehe) {
		this.hoehe = hoehe;
	}

	public void setKennzeichen(String kennzeichen) {
		this.kennzeichen = kennzeichen;
	}

	public void setLaenge(double laenge) {
		this.laenge = laenge;
	}

	public void setMasse(String masse) {
		this.masse = masse;
	}

	public void setRollfaehig(boolean rollfaehig) {
		this.rollfaehig = rollfaehig;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}
}

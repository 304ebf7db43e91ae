/*
 * Mutable bean that adds nine String properties to AbstractFahrzeugModel, each with a plain getter
 * and setter; nothing is parsed, converted or checked, so callers read back exactly what they
 * stored.
 */
package com.bosch.app.cosa.model;

public class FahrzeugModel extends AbstractFahrzeugModel {
	/**
	 * Every field starts as null and stays null until its setter runs, so every getter can return
	 * null.
	 */
	private String kfzart;
	private String kfztoenung;
	private String schadensursache;
	private String anzahlPersonen;
	private String masse;
	private String zgg;
	private String rollfaehig;
	private String automatik;
	private String zulassungsdatum;

	public String getAnzahlPersonen() {
		return anzahlPersonen;
	}

	public String getAutomatik() {
		return automatik;
	}

	public String getKfzart() {
		return kfzart;
	}

	public String getKfztoenung() {
		return kfztoenung;
	}

	public String getMasse() {
		return masse;
	}

	public String getRollfaehig() {
		return rollfaehig;
	}

	public String getSchadensursache() {
		return schadensursache;
	}

	public String getZgg() {
		return zgg;
	}

	public String getZulassungsdatum() {
		return zulassungsdatum;
	}

	/**
	 * Setters store the value as given, with no trimming or format checks, so values such as masse
	 * or zulassungsdatum stay free text.
	 */
	public void setAnzahlPersonen(String anzahlPersonen) {
		this.anzahlPersonen = anzahlPersonen;
	}

	public void setAutomatik(String automatik) {
		this.automatik = automatik;
	}

	public void setKfzart(String kfzart) {
		this.kfzart = kfzart;
	}

	public void setKfztoenung(String kfztoenung) {
		this.kfztoenung = kfztoenung;
	}

	public void setMasse(String masse) {
		this.masse = masse;
	}

	public void setRollfaehig(String rollfaehig) {
		this.rollfaehig = rollfaehig;
	}

	public void setSchadensursache(String schadensursache) {
		this.schadensursache = schadensursache;
	}

	public void setZgg(String zgg) {
		this.zgg = zgg;
	}

	public void setZulassungsdatum(String zulassungsdatum) {
		this.zulassungsdatum = zulassungsdatum;
	}
}

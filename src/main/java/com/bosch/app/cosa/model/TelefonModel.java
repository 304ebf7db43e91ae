package com.bosch.app.cosa.model;

/**
 * Eine Telefonnummer mit Name und Rolle (z.B. "havarist"). Die Felder name, phone und role
 * entsprechen den JSON-Schluesseln, mit denen Gson die "tels" eines Ortes liest.
 */
public class TelefonModel {

	private String name;

	private String phone;

	private String role;

	/**
	 * True, wenn die Nummer zum Auftrag gehoert (und nicht aus den Parametern stammt).
	 */
	private boolean orderNumber;

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getRole() {
		return role;
	}

	public boolean isOrderNumber() {
		return orderNumber;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setOrderNumber(boolean orderNumber) {
		this.orderNumber = orderNumber;
	}
}

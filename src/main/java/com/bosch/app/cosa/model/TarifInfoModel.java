/*
 * Holds one tariff entry: title and price are fixed at construction, while route and spur can
 * still be changed later.
 */
package com.bosch.app.cosa.model;

public class TarifInfoModel {
	private String title;
	private double route;
	private double spur;
	private double price;
	
	/**
	 * The Spur parameter fills the spur field.
	 */
	public TarifInfoModel(String title, double route, double Spur, double price) {
		super();
		this.title = title;
		this.route = route;
		this.spur = Spur;
		this.price = price;
	}
	
	public double getPrice() {
		return price;
	}
	
	public double getRoute() {
		return route;
	}
	
	public double getSpur() {
		return spur;
	}

	public String getTitle() {
		return title;
	}

	public void setRoute(double route) {
		this.route = route;
	}
	
	public void setSpur(double spur) {
		this.spur = spur;
	}
}

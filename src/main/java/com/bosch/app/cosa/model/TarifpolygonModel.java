/*
 * Describes a tariff area as an ordered list of geographic points, with title, outline and fill
 * colours and a filiale value. Points are added one latitude and longitude pair at a time.
 */
package com.bosch.app.cosa.model;

import android.location.Location;

import app.model.ReflectiveObservable;

import java.util.ArrayList;

public class TarifpolygonModel extends ReflectiveObservable {
	private String title;
	private String color;
	private String fillColor;
	private String filiale;
	private final ArrayList<Location> points = new ArrayList<Location>();

	/**
	 * Only latitude and longitude are set on the new Location. Points keep call order, and
	 * getPoints returns this live list.
	 */
	public void addPoint(double latitude, double longitude) {
		Location loc = new Location("");
		loc.setLongitude(longitude);
		loc.setLatitude(latitude);
		points.add(loc);
	}

	public String getColor() {
		return color;
	}

	public String getFiliale() {
		return filiale;
	}

	public String getFillColor() {
		return fillColor;
	}

	public ArrayList<Location> getPoints() {
		return points;
	}

	public String getTitle() {
		return title;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setFiliale(String filiale) {
		this.filiale = filiale;
	}

	public void setFillColor(String fillColor) {
		this.fillColor = fillColor;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}

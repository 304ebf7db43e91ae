/*
 * Holds one computed route, with its destination, start coordinates, distance, travel time and
 * encoded path. It is stamped with the time it was created so callers can judge its age.
 */
package com.bosch.app.cosa.model;

public class RouteModel {
	private OrtModel destination;
	private double startLon;
	private double startLat;
	private double distance;
	private double time;
	private String encodedRoute;
	private final long timeCalculated;

	public RouteModel() {
		super();
		// Set once here; no setter changes it.
		timeCalculated = System.currentTimeMillis();
	}
	
	public OrtModel getDestination() {
		return destination;
	}
	public double getDistance() {
		return distance;
	}
	public long getElapsedTimeSinceCalculation() {
		// Whole seconds, truncated by integer division: 2500 ms elapsed give 2.
		return (System.currentTimeMillis() - getTimeCalculated())/1000;
	}
	public String getEncodedRoute() {
		return encodedRoute;
	}
	public double getStartLat() {
		return startLat;
	}
	public double getStartLon() {
		return startLon;
	}
	public double getTime() {
		return time;
	}
	public long getTimeCalculated() {
		return timeCalculated;
	}
	public void setDestination(OrtModel destination) {
		this.destination = destination;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public void setEncodedRoute(String encodedRoute) {
		this.encodedRoute = encodedRoute;
	}
	/**
	 * Latitude is the first argument.
	 */
	public void setStart(double startLat, double startLon) {
		this.startLat = startLat;
		this.startLon = startLon;
	}

	public void setTime(double time) {
		this.time = time;
	}
	
}

package com.bosch.app.cosa.model;

/**
 * Eine Werkstatt: ein Ort mit seiner Entfernung (aus der Werkstattliste des Servers).
 */
public class GarageModel extends OrtModel
{
	/**
	 * Entfernung.
	 */
	private double distance;

	public double getDistance()
	{
		return distance;
	}

	public void setDistance(final double distance)
	{
		this.distance = distance;
	}
}

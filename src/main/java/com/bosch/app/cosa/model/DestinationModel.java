package com.bosch.app.cosa.model;

/**
 * Ein vorgegebenes Ziel (aus der Zielliste des Servers): ein Ort mit Name und Suchbegriff, nach
 * dem die Zielauswahl filtert.
 */
public class DestinationModel extends OrtModel
{
	/**
	 * Name des Ziels.
	 */
	private String name;

	/**
	 * Suchbegriff.
	 */
	private String suchbegriff;

	public String getName()
	{
		return name;
	}

	public String getSuchbegriff()
	{
		return suchbegriff;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public void setSuchbegriff(final String suchbegriff)
	{
		this.suchbegriff = suchbegriff;
	}
}

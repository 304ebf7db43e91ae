package com.bosch.app.cosa.model;

import android.graphics.Bitmap;

import app.model.ReflectiveObservable;

import app.util.DateUtils;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Repraesentiert eine Mapadresse.
 * </p>
 */
public class OrtModel extends ReflectiveObservable
{
	/**
	 * Strasse.
	 */
	private String strasse;

	/**
	 * Postleitzahl.
	 */
	private String plz;

	/**
	 * Stadtname.
	 */
	private String stadt;

	/**
	 * Land.
	 */
	private String land;

	/**
	 * Latitude.
	 */
	@SerializedName(value = "lat", alternate = "latitude")
	private double latitude;

	/**
	 * Longitude.
	 */
	@SerializedName(value = "lon", alternate = {"lng", "longitude", "long"})
	private double longitude;

	/**
	 * Name bzw. Text des Ortes.
	 */
	@SerializedName("name")
	private String text;

	/**
	 * Situationstext.
	 */
	private String situationstext;

	/**
	 * Eine eindeutige ID (mit der der ort identifiziert werden kann.
	 */
	@SerializedName("id")
	private String haltepunktId;

	/**
	 * Oeffnungszeiten.
	 */
	private String oeffnungszeiten;

	/**
	 * Detaillierte Oeffnungszeiten.
	 */
	private OpeningTime openingTimes;

	/**
	 * Telefonnummer.
	 */
	private String tel;

	/**
	 * Array von Telefonnummern
	 */
	private List<TelefonModel> tels;

	/**
	 * Kuerzel als String.
	 */
	private String kuerzel = "";

	/**
	 * Routenmodell.
	 */
	private RouteModel routeModel;

	/**
	 * Hintergrundbild des Ortes.
	 */
	private Bitmap backgroundBitmap;

	/**
	 * True, wenn das Backgroundbild angefragt worden ist.
	 */
	private boolean isRequestingBackgroundBitmap = false;

	/**
	 * Vorschaubild des Ortes.
	 */
	private Bitmap previewBitmap;

	/**
	 * True, wenn das PreviewBitmap angefragt worden ist.
	 */
	private boolean isRequestingPreviewBitmap = false;

	private String suchbegriff;

	private String ansprechpartner;

	private String email;

	private String firstName = "";

	private String lastName = "";

	/**
	 * Navigon-Url.
	 */
	@SerializedName("navigonurl")
	private String navigonUrl;

	/**
	 * Aufbereitete Adresse, bestehend aus
	 * Stadt und Plz.
	 *
	 * @return aufbereiteter String
	 */
	private String getPLZStadt()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append(plz == null ? "" : plz);
		builder.append(" ");
		builder.append(stadt == null ? "" : stadt);

		return builder.toString().trim();
	}

	public boolean containsContent()
	{
		if (null != strasse && strasse.length() > 0) return true;
		if (null != stadt && stadt.length() > 0) return true;
		if (null != land && land.length() > 0) return true;
		if (null != plz && plz.length() > 0) return true;

		return false;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (o instanceof OrtModel)
		{
			final OrtModel m = (OrtModel) o;

			return m.getStrasse().equalsIgnoreCase(getStrasse()) && m.getStadt().equalsIgnoreCase(getStadt()) && m.getPlz().equalsIgnoreCase(getPlz()) && m.getLand().equalsIgnoreCase(getLand());
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		int hash = 0;
		for (final char c : (getStrasse() + "\n" + getStadt() + "\n" + getPlz() + "\n" + getLand()).toCharArray())
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(c));
		return hash;
	}

	/**
	 * Ruft die Anliefermodalitaeten ab.
	 *
	 * @return Die Anliefermodalitaeten
	 */
	public String getAnliefermodilaeten()
	{
		if (null == openingTimes)
			return "";
		else
			return openingTimes.getHints();
	}

	/**
	 * Rufe den Ansprechpartner ab.
	 *
	 * @return Ansprechpartner
	 */
	public String getAnsprechpartner()
	{
		if (ansprechpartner != null && !ansprechpartner.trim().equals(""))
			return ansprechpartner;
		else
			return "";
	}

	/**
	 * @return the backgroundBitmap
	 */
	public Bitmap getBackgroundBitmap()
	{
		return backgroundBitmap;
	}

	/**
	 * Liefert einen String mit allen Adressbestandteilen.
	 *
	 * @return String
	 */
	public String getCompleteAddressString()
	{
		final StringBuilder completeAddressString = new StringBuilder(text != null ? text : "");

		// Falls Text vorhanden, newline anfuegen
		if (!completeAddressString.toString().trim().equals("") && !getStrasse().equals("")) completeAddressString.append("\n");

		completeAddressString.append(getStrasse());
		final String plzStadt = getPLZStadt();

		// Falls Strasse vorhanden, newline anfuegen
		if (!completeAddressString.toString().trim().equals("") && !plzStadt.equals("")) completeAddressString.append("\n");

		completeAddressString.append(plzStadt);

		// Falls Adresse vorhanden, newline anfuegen
		if (!completeAddressString.toString().trim().equals("") && !getLand().equals("")) completeAddressString.append("\n");

		completeAddressString.append(getLand());

		return completeAddressString.toString().trim();
	}

	/**
	 * Erzeugt eine Kopie eines OrtModels (Text, Adresse, Koordinaten und Kuerzel).
	 *
	 * @return copied OrtModel
	 */
	public OrtModel getCopy()
	{
		final OrtModel model = new OrtModel();

		model.setText(getText());
		model.setStrasse(getStrasse());
		model.setPlz(getPlz());
		model.setStadt(getStadt());
		model.setLand(getLand());
		model.setLatitude(getLatitude());
		model.setLongitude(getLongitude());

		model.setKuerzel(getKuerzel());

		return model;
	}

	public String getEmail()
	{
		return email;
	}

	public String getFirstName()
	{
		return firstName;
	}

	/**
	 * @return the haltepunktId
	 */
	public String getHaltepunktId()
	{
		return haltepunktId;
	}

	/**
	 * Holt die Feiertage ab.
	 *
	 * @return Feiertage als String
	 */
	public String getHolidays()
	{
		if (null == openingTimes)
			return "";

		final StringBuilder dates = new StringBuilder();
		for (final String date : openingTimes.getHolidays())
		{
			final int length = dates.length();
			if (!dates.toString().equals(""))
				dates.append(", ");

			try
			{
				dates.append(DateUtils.isoDateToDotDate(date));
			}
			catch (final ParseException e)
			{
				dates.setLength(length);
				e.printStackTrace();
			}
		}
		return dates.toString();
	}

	/**
	 * Erzeugt ein HTML mit der Adresse, Titel und Bemerkung.
	 *
	 * @param title
	 *            Titel
	 * @param notice
	 *            Bemerkung
	 * @return {@link String}
	 */
	public String getHtml(final String title, final String notice)
	{
		final StringBuilder builder = new StringBuilder("<html>");
		if (title != null && !title.equals(""))
			builder.append("<b>" + title + "</b><br>");
		builder.append("<b>" + getText() + "</b><br>");
		builder.append(getStrasse() + "<br>");
		builder.append(getPlz() + " " + getStadt());
		if (notice != null && !notice.equals(""))
			builder.append("<br>" + notice);
		builder.append("</html>");

		return builder.toString();
	}

	/**
	 * Liefert die Loc-Daten
	 *
	 * @param prefix
	 *            JSON-Praefix
	 * @return JSON-Repraesentation der Location
	 */
	public JSONObject getJSONRepresentation(String prefix)
	{
		if (prefix == null)
			prefix = "";
		final JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put(prefix + "text", getText());
			jsonObject.put(prefix + "strasse", getStrasse());
			jsonObject.put(prefix + "plz", getPlz());
			jsonObject.put(prefix + "stadt", getStadt());
			jsonObject.put(prefix + "land", getLand());
			jsonObject.put(prefix + "lat", getLatitude());
			jsonObject.put(prefix + "lon", getLongitude());

			return jsonObject;
		}
		catch (final JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Liefert das Kuerzel.
	 *
	 * @return Kuerzel
	 */
	public String getKuerzel()
	{
		return kuerzel;
	}

	/**
	 * Liefert das Land.
	 *
	 * @return Land
	 */
	public String getLand()
	{
		if (land == null)
			land = "";
		return land;
	}

	public String getLastName()
	{
		return lastName;
	}

	public double getLatitude()
	{
		return this.latitude;
	}

	public double getLongitude()
	{
		return this.longitude;
	}

	public String getNavigonUrl()
	{
		return navigonUrl;
	}

	/**
	 * @return the oeffnungszeiten
	 */
	public String getOeffnungszeiten()
	{
		return oeffnungszeiten;
	}

	/**
	 * Holt die erweiterten Oeffnungszeiten ab.
	 *
	 * @return Erweiterte oeffentnungszeiten
	 */
	public String getOeffnungszeitenExt()
	{
		if (openingTimes == null)
			return this.getOeffnungszeiten();
		else
		{
			final StringBuilder times = new StringBuilder();

			for (final OpeningTime.OpenTime openingTime : openingTimes.getOpeningTimes())
			{
				if (!times.toString().equals(""))
					times.append(", ");

				times.append(openingTime.getWeekday());
				times.append(": ");
				times.append(openingTime.getFrom());
				times.append(" - ");
				times.append(openingTime.getTo());
			}

			return times.toString();
		}
	}

	/**
	 * Ermittelt das OpeningTime Objekt.
	 *
	 * @return Objekt der Oeffnungszeiten
	 */
	public OpeningTime getOpeningTimes()
	{
		return openingTimes;
	}

	/**
	 * Liefert die Postleitzahl.
	 *
	 * @return Postleitzahl
	 */
	public String getPlz()
	{
		return plz == null ? "" : plz;
	}

	/**
	 * @return the previewBitmap
	 */
	public Bitmap getPreviewBitmap()
	{
		return previewBitmap;
	}

	/**
	 * @return the routeModel
	 */
	public RouteModel getRouteModel()
	{
		return routeModel;
	}

	/**
	 * @return the situationstext
	 */
	public String getSituationstext()
	{
		return situationstext;
	}

	/**
	 * Liefert die Stadt.
	 *
	 * @return Stadt
	 */
	public String getStadt()
	{
		return stadt == null ? "" : stadt;
	}

	/**
	 * Liefert die Strasse.
	 *
	 * @return Strasse
	 */
	public String getStrasse()
	{
		return strasse == null ? "" : strasse;
	}

	/**
	 * Liefert die Adressdaten als ein
	 * String.
	 *
	 * @return String mit den Adressdaten.
	 */
	public String getStringExtended()
	{
		final StringBuilder builder = new StringBuilder(toString());

		if (!builder.toString().equals("") && !getStrasse().equals(""))
			builder.append(", ");

		builder.append(getStrasse());

		return builder.toString();
	}

	/**
	 * Liefert eine Telefonnummer.
	 *
	 * @return Telefonnummer
	 */
	public String getTel()
	{
		return tel;
	}

	/**
	 * @return List
	 */
	public List<TelefonModel> getTelefonNumbers()
	{
		return tels;
	}

	/**
	 * Liefert einen String mit allen Nummern.
	 *
	 * @return Telefonnummmern
	 */
	public String getTelefonString()
	{
		final StringBuilder nummernString = new StringBuilder();

		if (tels == null)
			return "";

		for (final TelefonModel model : tels)
		{
			nummernString.append(model.getPhone());
			nummernString.append(" ");
		}
		if (nummernString.toString().trim().equals(""))
			return "-";

		return nummernString.toString();
	}

	/**
	 * Liefert den Text, der zu der {@link OrtModel}
	 * gehoert.
	 *
	 * @return Text
	 */
	public String getText()
	{
		return text;
	}

	@Override
	public String getValue(final String key)
	{
		if (key.equals("first_name"))
			return getFirstName();
		else if (key.equals("last_name"))
			return getLastName();
		else if (key.equals("street"))
			return getStrasse();
		else if (key.equals("zip_code"))
			return getPlz();
		else if (key.equals("city"))
			return getStadt();
		else if (key.equals("country"))
			return getLand();
		else if (key.equals("completeAddress"))
			return getCompleteAddressString();
		else if (key.equals("modalities"))
			return getAnliefermodilaeten();
		else
			return super.getValue(key);
	}

	/**
	 * True, wenn die ortModel Longitude bzw. Latitude Werte besitzt.
	 * <p>
	 * WICHTIG: Es gibt Standorte die auf Latitude=0 bzw. Longitude=0 sind, aber welche werden wohl weniger vorkommen...
	 *
	 * @return True wenn ein Standort Werte ungleich 0 besitzt
	 */
	public boolean isLatLonValid()
	{
		return (longitude != 0 || latitude != 0);
	}

	public boolean isRequestingBackgroundBitmap()
	{
		return isRequestingBackgroundBitmap;
	}

	public boolean isRequestingPreviewBitmap()
	{
		return isRequestingPreviewBitmap;
	}

	/**
	 * @param backgroundBitmap
	 *            the backgroundBitmap to set
	 */
	public void setBackgroundBitmap(final Bitmap backgroundBitmap)
	{
		this.backgroundBitmap = backgroundBitmap;
		setChanged();
		notifyObservers();
	}

	/**
	 * Setzt die E-Mail-Adresse.
	 *
	 * @param email
	 *            E-Mail-Adresse
	 */
	public void setEmail(final String email)
	{
		this.email = email;
	}

	public void setFirstName(final String firstName)
	{
		this.firstName = firstName;
	}

	/**
	 * @param haltepunktId
	 *            the haltepunktId to set
	 */
	public void setHaltepunktId(final String haltepunktId)
	{
		this.haltepunktId = haltepunktId;
	}

	public void setIsRequestingBackgroundBitmap(final boolean isRequestingBackgroundBitmap)
	{
		this.isRequestingBackgroundBitmap = isRequestingBackgroundBitmap;
	}

	public void setIsRequestingPreviewBitmap(final boolean isRequestingPreviewBitmap)
	{
		this.isRequestingPreviewBitmap = isRequestingPreviewBitmap;
	}

	/**
	 * Setzt das Kuerzel.
	 *
	 * @param kuerzel
	 *            Kuerzel
	 */
	public void setKuerzel(final String kuerzel)
	{
		this.kuerzel = kuerzel;
	}

	/**
	 * Setzt das Land.
	 *
	 * @param land
	 *            Land
	 */
	public void setLand(final String land)
	{
		this.land = land;
	}

	public void setLastName(final String lastName)
	{
		this.lastName = lastName;
	}

	public void setLatitude(final double latitude)
	{
		if (latitude >= -180 && latitude <= 180)
			this.latitude = latitude;
		else
			this.latitude = 0;
	}

	public void setLongitude(final double longitude)
	{
		if (longitude >= -180 && longitude <= 180)
			this.longitude = longitude;
		else
			this.longitude = 0;
	}

	/**
	 * @param navigonUrl
	 *            the navigonUrl to set
	 */
	public void setNavigonUrl(final String navigonUrl)
	{
		this.navigonUrl = navigonUrl;
	}

	/**
	 * @param oeffnungszeiten
	 *            the oeffnungszeiten to set
	 */
	public void setOeffnungszeiten(final String oeffnungszeiten)
	{
		this.oeffnungszeiten = oeffnungszeiten;
	}

	/**
	 * Setzt das OpeningTime Objekt.
	 *
	 * @param openingTimes
	 *            Oeffnungszeiten
	 */
	public void setOpeningTimes(final OpeningTime openingTimes)
	{
		this.openingTimes = openingTimes;
	}

	/**
	 * Setzt die Postleitzahlt.
	 *
	 * @param plz
	 *            Postleitzahl
	 */
	public void setPlz(final String plz)
	{
		this.plz = plz;
	}

	/**
	 * @param previewBitmap
	 *            the previewBitmap to set
	 */
	public void setPreviewBitmap(final Bitmap previewBitmap)
	{
		this.previewBitmap = previewBitmap;
		setChanged();
		notifyObservers();
	}

	/**
	 * @param routeModel
	 *            the routeModel to set
	 */
	public void setRouteModel(final RouteModel routeModel)
	{
		this.routeModel = routeModel;
	}

	/**
	 * @param situationstext
	 *            the situationstext to set
	 */
	public void setSituationstext(final String situationstext)
	{
		this.situationstext = situationstext;
	}

	/**
	 * Setzt die Stadt.
	 *
	 * @param stadt
	 *            Stadt
	 */
	public void setStadt(final String stadt)
	{
		this.stadt = stadt;
	}

	/**
	 * Setzt die Strasse.
	 *
	 * @param strasse
	 *            Strasse
	 */
	public void setStrasse(final String strasse)
	{
		this.strasse = strasse;
	}

	/**
	 * Setzt eine Telefonnummer.
	 *
	 * @param tel
	 *            Telefonnummer
	 */
	public void setTel(final String tel)
	{
		this.tel = tel;
	}

	/**
	 * Setzt den Text fuer die {@link OrtModel}.
	 *
	 * @param text
	 *            Text
	 */
	public void setText(final String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		final StringBuilder returnbuilder = new StringBuilder(text != null ? text : "");

		if (!returnbuilder.toString().trim().equals("") && !getLand().equals(""))
			returnbuilder.append(", ");

		returnbuilder.append(getLand());

		final String plzStadt = getPLZStadt();

		if (!returnbuilder.toString().trim().equals("") && !plzStadt.equals(""))
			returnbuilder.append(", ");

		returnbuilder.append(plzStadt);

		return returnbuilder.toString().trim();
	}
}

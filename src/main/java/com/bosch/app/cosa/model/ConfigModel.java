/*
 * Holds appearance and link settings: colors, images, name, imprint and URLs. The whole object is
 * persisted with Java serialization to the app-private file "cmodel.cnf"; saveConfigModel writes
 * it and loadConfigModel reads it back. Deserialization restores the stored fields, so a loaded
 * model keeps the lastUpdated time of the instance that was saved. Failures are printed or logged
 * rather than thrown, and loading then yields null.
 */
package com.bosch.app.cosa.model;

import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Modell für die Konfigurationsdaten
 */
public class ConfigModel implements Serializable {

	/**
	 * Colors, offset and image references are stored as free text; no format is checked here.
	 */
	private String backgroundColor;
	private String accentColor;
	private String textColor;
	private String listColor;
	private String shadowColor;
	private String shadowOffset;
	private String backgroundImage;
	private String logo;
	private String impressum;
	private String name;
	private String parmeterUrl;
	/**
	 * The URL fields start null; registrationUrl only ever changes to a value that passes URL
	 * validation.
	 */
	private String registrationUrl = null;
	private String rescueUrl = null;
	private String privacyPolicyUrl = null;

	/**
	 * Set when an instance is constructed; neither the setters nor saving refresh it.
	 */
	private long lastUpdated = System.currentTimeMillis();

	/**
	 * lädt ein ConfigModel aus einem Context heraus
	 *
	 * @param context Context zu dem die Daten gespeichert wurden
	 * @return ein Model oder Null, sollte keins gespeichert sein
	 */
	public static ConfigModel loadConfigModel(Context context) {
		// Stays null when context is null, the file is missing or unreadable, or it holds another
		// type. No serialVersionUID is declared, so after the fields change an older file can fail
		// to load and this returns null.
		ConfigModel model = null;
		if (context != null) {
			try (FileInputStream fileIn = context.openFileInput("cmodel.cnf");
				 ObjectInputStream in = new ObjectInputStream(fileIn)) {
				Object obj = in.readObject();
				// The instanceof check makes a file holding some other object yield null instead
				// of a ClassCastException.
				if (obj instanceof ConfigModel) {
					model = (ConfigModel) obj;
				}
				in.close();
				fileIn.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// Any other I/O failure, such as a corrupt stream, is logged under the tag
				// "Configmodel" and model stays null.
				Log.e("Configmodel", "Fehler beim Schreiben.");
			}
		}
		return model;
	}

	public String getAccentColor() {
		return accentColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getBackgroundImage() {
		return backgroundImage;
	}

	public String getImpressum() {
		return impressum;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public String getListColor() {
		return listColor;
	}

	public String getLogo() {
		return logo;
	}

	public String getName() {
		return name;
	}

	public String getParmeterUrl() {
		return parmeterUrl;
	}

	public String getPrivacyPolicyUrl() {
		return privacyPolicyUrl;
	}

	public String getRegistrationUrl() {
		return registrationUrl;
	}

	public String getRescueUrl() {
		return rescueUrl;
	}

	public String getShadowColor() {
		return shadowColor;
	}

	public String getShadowOffset() {
		return shadowOffset;
	}

	public String getTextColor() {
		return textColor;
	}

	/**
	 * speichert das Model in den Context
	 *
	 * @param context Context für den Speicherort
	 */
	public void saveConfigModel(Context context) {

		// A null context does nothing. Opening with MODE_PRIVATE replaces any existing file, so
		// each save overwrites the previous model completely.
		if (context != null) {
			try (FileOutputStream fileOut = context.openFileOutput("cmodel.cnf", Context.MODE_PRIVATE);
				 ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
				// Serializes this object with all its fields, which are only Strings and a long.
				out.writeObject(this);
				out.close();
				fileOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();

			} catch (IOException e) {
				Log.e("Configmodel", "Fehler beim Schreiben.");
			}
		}
	}

	public void setAccentColor(String accentColor) {
		this.accentColor = accentColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public void setImpressum(String impressum) {
		this.impressum = impressum;
	}

	public void setListColor(String listColor) {
		this.listColor = listColor;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParmeterUrl(String parmeterUrl) {
		this.parmeterUrl = parmeterUrl;
	}

	public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
		this.privacyPolicyUrl = privacyPolicyUrl;
	}

	public void setRegistrationUrl(String registrationUrl) {
		// A value that fails URLUtil.isValidUrl is ignored and the previous value is kept; the
		// other URL setters accept anything.
		if (URLUtil.isValidUrl(registrationUrl))
			this.registrationUrl = registrationUrl;
	}

	public void setRescueUrl(String rescueUrl) {
		this.rescueUrl = rescueUrl;
	}

	public void setShadowColor(String shadowColor) {
		this.shadowColor = shadowColor;
	}

	public void setShadowOffset(String shadowOffset) {
		this.shadowOffset = shadowOffset;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}
}

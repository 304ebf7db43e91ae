package com.bosch.app.cosa.view;

/**
 * Java-Interface zum Absenden, Zurücksetzen und Prüfen
 *
 */
public interface SessionCallback
{
    /**
     * Führt das Absenden durch
     */
    void onSubmit();

    /**
     * Setzt zurück
     */
    void onReset();

    /**
     * Gibt zurück, ob die Eingaben valide sind
     */
    boolean isValid();
}

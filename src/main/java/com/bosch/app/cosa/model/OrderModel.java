/*
 * Holds one order's data as typed fields: vehicle, trailer, locations, havarist and billing
 * details. Most setters also copy their value into the inherited key/value store through setValue.
 * getValue resolves a key in three stages: first the attached TueroeffnungModel, then a fixed set
 * of vehicle and diagnosis keys, then the superclass. The class both notifies observers and
 * observes: changes to locations, the diagnosis code and some vehicle attributes notify this
 * model's observers, and changes of the attached TueroeffnungModel are passed on through update.
 * Equality and hash code rest on ta_id alone, and uploaded forms are kept in a map keyed by
 * integer.
 */
package com.bosch.app.cosa.model;

import android.util.Log;

import com.bosch.app.cosa.model.axa.Axa;

import app.util.StringUtils;
import app.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import app.login.Odb2Utils;
import app.session.AppSession;

public class OrderModel extends AbstractOrderModel implements Observer {

    /**
     * Keys matched by the switch in getValue after the incoming key is simplified. FIN and
     * FAHRGESTELLNUMMER both return fahrzeug.getFahrgestellnummer().
     */
    private static final String FIN = "fin";
    private static final String ZGG = "zgg";
    private static final String HAVARIST = "havarist";
    private static final String VORNAME = "vorname";
    private static final String DIAG_CODE_TEXT = "diagCodeText";
    private static final String AUFTRAGSNUMMER = "auftragsnummer";
    private static final String FORMATTED_DATUM = "formattedDatum";
    private static final String FAHRGESTELLNUMMER = "fahrgestellnummer";
    private static final String ZULASSUNGSDATUM = "zulassungsdatum";
    private static final String MODELL = "modell";
    private static final String KENNZEICHEN = "kennzeichen";
    private static final String FARBE = "farbe";
    private static final String DIAG_CODE = "diagCode";
    private boolean hatAuslieferprognose = false;

    private boolean selbstzahler;
    private String kundenart;
    private OrtModel zielOrt;
    private OrtModel einsatzOrt;

    private String zusatz;

    private String firma;

    private String abs_auftragsarten_id;

    private String tarifkm;

    private String termin;
    private String annahme;
    private String eta;

    /**
     * Starts as "" rather than null, so getLnart returns "" until setLnart is called.
     */
    private String lnart = "";

    private String kd_tel;
    private String vpNummer;
    private String einsatzort_text;

    private boolean is_fahrrad;
    private String fahrer_name;
    private String fahrerKennzeichen;
    private String terminAuftragKnz;
    private boolean freigabe300DM;
    private String schleppzielOrtsteil;
    private String pannenOrtErg;

    private String club;
    private String mandant;
    private String orderType;
    private String schadensursache;
    private boolean zweitschleppen;
    private AnhaengerModel anhaengerModel;
    private FahrzeugModel fahrzeug;
    /**
     * May stay null; getUploadedForms then returns an empty map instead.
     */
    private Map<Integer, FormularUpload> uploadedForms;
    private Axa axa;

    private String halter_name;
    private String halter_knz;
    private String odb2code;
    private boolean swa_folgeauftrag;

    private TueroeffnungModel tueroeffnungModel;
    /**
     * Stays 0 until setRadiusWidthAroundEinsatzort is called.
     */
    private int radiusWidthAroundEinsatzort = 0;

    private String havaristNachname;
    private String havaristVorname;
    private String havarist;
    private String havaristFirma;

    private String havarist_plz;
    private String havarist_stadt;
    private String havarist_strasse;
    private String havarist_hausnummer;
    private String anzPersonen;

    private String mitgliedsnummer;

    private boolean adac = false;
    /**
     * setToolbarColor may store null; getToolbarColor maps that back to "".
     */
    private String toolbarColor = "";
    private boolean tueroeffnung = false;
    /**
     * Defaults to true, unlike the other boolean flags, which start false.
     */
    private boolean use_eu_license_plate = true;
    /**
     * NaN means no radius has been set. Test it with Double.isNaN, because NaN == NaN is false.
     */
    private double radiusNaechstGeeigneteWerkstattKm = Double.NaN;
    private String festpreisgebietMax = "";


    @Override
    public boolean containsUpload(String id, String state) {
        // Three lookup modes. A null or "" state matches any upload with the id. "COMPLETE"
        // matches only uploads with no intermediate states. Any other state also matches uploads
        // whose intermediate states include it. Example: an upload "A" with states ["SIGNED"]
        // matches ("A", null) and ("A", "SIGNED"), but not ("A", "COMPLETE").
        if (state != null && !state.equals("")) {
            if (state.equals("COMPLETE")) {
                for (FormularUpload formularUpload : getUploadedForms().values()) {
                    if (formularUpload.getIdentifier().equals(id)) {
                        if (formularUpload.getIntermediateStates().isEmpty()) {
                            return true;
                        }
                    }
                }
            } else {
                for (FormularUpload formularUpload : getUploadedForms().values()) {
                    // An upload with no intermediate states counts as having passed every state,
                    // so it matches whichever state is asked for.
                    if (formularUpload.getIdentifier().equals(id) && (formularUpload.getIntermediateStates().contains(state) || formularUpload.getIntermediateStates().isEmpty())) {
                        return true;
                    }
                }
            }
        } else {
            for (FormularUpload formularUpload : getUploadedForms().values()) {
                if (formularUpload.getIdentifier().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on ta_id, and hashCode parses the same value, so two OrderModel
        // instances with the same ta_id count as one in sets and as map keys.
        if (o instanceof OrderModel) {
            return ((OrderModel) o).getTa_id().equals(this.getTa_id());
        }
        return false;
    }

    public String getAbs_auftragsarten_id() {
        return abs_auftragsarten_id;
    }

    public AnhaengerModel getAnhaengerModel() {
        return anhaengerModel;
    }

    public String getAnnahme() {
        return annahme;
    }

    public String getAnzPersonen() {
        return anzPersonen;
    }

    public Axa getAxa() {
        return axa;
    }

    public String getClub() {
        return club;
    }

    public OrtModel getEinsatzOrt() {
        return einsatzOrt;
    }

    public String getEinsatzort_text() {
        return einsatzort_text;
    }

    /**
     * Voraussichtliche Ankunftszeit im ISO Format.
     */
    public String getEta() {
        return eta;
    }

    public Date getEtaDate() {
        String dateString = getEta();
        // Parses the raw eta string, which setAttribute fills when the incoming attribute is named
        // "ETA" or "eta".
        return DateUtils.parseIsoDate(dateString);
    }

    public String getFahrerKennzeichen() {
        return fahrerKennzeichen;
    }

    public String getFahrer_name() {
        return fahrer_name;
    }

    public FahrzeugModel getFahrzeug() {
        return fahrzeug;
    }

    public String getFestpreisgebietMax() {
        return festpreisgebietMax;
    }

    public String getFirma() {
        return firma;
    }

    public String getHalter_knz() {
        return halter_knz;
    }

    public String getHalter_name() {
        return halter_name;
    }

    public String getHavarist() {
        return havarist;
    }

    public String getHavaristFirma() {
        return havaristFirma;
    }

    public String getHavaristNachname() {
        return havaristNachname;
    }

    public String getHavaristVorname() {
        return havaristVorname;
    }

    public String getKd_tel() {
        return kd_tel;
    }

    public String getKundenart() {
        return kundenart;
    }

    public String getLnart() {
        return lnart;
    }

    public String getMandant() {
        return mandant;
    }

    public String getMarkerInformationString() {
        return "Auftragsnummer: " + getAuftragsnummer();
    }

    public String getMitgliedsnummer() {
        return mitgliedsnummer;
    }

    public String getMitgliedsnummerClub() {
        // Joins the trimmed member number with the club in parentheses. Example: " 123 " and "XY"
        // give "123 (XY)". A number alone gives "123", and a club alone gives "XY" with no
        // parentheses. Both empty or null give "". The club is tested trimmed but appended as
        // stored.
        String mitgliedsnrClub = "";

        if (mitgliedsnummer != null && mitgliedsnummer.trim().length() > 0) {
            mitgliedsnrClub += mitgliedsnummer.trim();
        }

        if (club != null && club.trim().length() > 0) {
            String suffix = "";
            if (mitgliedsnrClub.length() > 0) {
                mitgliedsnrClub += " (";
                suffix = ")";
            }
            mitgliedsnrClub += club + suffix;
        }

        return mitgliedsnrClub;
    }

    public String getOdb2code() {
        return odb2code;
    }

    public String getOrderType() {
        return orderType;
    }

    public Integer getOrderTypeInt() {
        try {
            // Integer.parseInt also throws NumberFormatException for a null string. An unset or
            // non-numeric order type therefore yields null, never an exception, so callers must
            // check for null before unboxing.
            return Integer.parseInt(getOrderType());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getPannenOrtErg() {
        return pannenOrtErg;
    }

    public double getRadiusNaechstGeeigneteWerkstattKm() {
        return radiusNaechstGeeigneteWerkstattKm;
    }

    public int getRadiusWidthAroundEinsatzort() {
        return radiusWidthAroundEinsatzort;
    }

    @Override
    public AbstractOrderModel getRelatedOrderModel() {
        return this;
    }

    public String getSchadensursache() {
        return schadensursache;
    }

    public String getSchleppzielOrtsteil() {
        return schleppzielOrtsteil;
    }

    /**
     * Kilometersatz für den Auftrag.
     */
    public String getTarifkm() {
        return tarifkm;
    }

    public ArrayList<TelefonModel> getTelefonModel(String role) {
        // Returns a new list of the models whose role equals the given role, in the order
        // getTelefonModels yields them. The list is empty when nothing matches.
        ArrayList<TelefonModel> matches = new ArrayList<TelefonModel>();
        for (TelefonModel model : getTelefonModels()) {
            if (model.getRole().equals(role)) {
                matches.add(model);
            }
        }
        return matches;
    }

    /**
     * Termin des Auftrags.
     */
    public String getTermin() {
        return termin;
    }

    public String getTerminAuftragKnz() {
        return terminAuftragKnz;
    }

    public String getToolbarColor() {
        return toolbarColor != null ? toolbarColor : "";
    }

    public TueroeffnungModel getTueroeffnungModel() {
        return tueroeffnungModel;
    }

    @Override
    public int getUploadedFormCount() {
        return getUploadedForms().size();
    }

    @Override
    public Map<Integer, FormularUpload> getUploadedForms() {
        // When no map has been set, a new empty map is returned on each call. Entries put into it
        // are not kept, so new uploads must go through setUploadedForms.
        return uploadedForms != null ? uploadedForms : new HashMap<>();
    }

    @Override
    public String getValue(String key) {
        // The switch below compares the simplified key, but the final fallback passes the original
        // key to the superclass.
        String simplifiedKey = StringUtils.extractName(key);

        // Schluessel der Tueroeffnung werden an deren Modell weitergereicht
        if (simplifiedKey.startsWith("order.tueroeffnung.") && getTueroeffnungModel() != null) {
            // Strips the prefix before delegating. Example: "order.tueroeffnung.xyz" is looked up
            // as "xyz" in the TueroeffnungModel. Without an attached model, such keys fall through
            // to the switch and the superclass.
            String key2 = simplifiedKey.replace("order.tueroeffnung.", "");
            return getTueroeffnungModel().getValue(key2);
        }

        switch (simplifiedKey) {
            case FORMATTED_DATUM:
                // If the date cannot be converted, the parse error is logged and "" is returned,
                // so form fields show nothing instead of failing.
                String result = "";
                try {
                    result = DateUtils.isoToDotDate(getDatum());
                } catch (ParseException e) {
                    Log.e("cosa", "zeitformat");
                }

                return result;
            case AUFTRAGSNUMMER:
                return getAuftragsnummer();
            case VORNAME:
                return getHavaristVorname();
            case HAVARIST:
                return getHavaristNachname();
            case KENNZEICHEN:
                // The vehicle keys read fahrzeug directly, so they rely on setFahrzeug having been
                // called with a non-null model.
                return fahrzeug.getKennzeichen();
            case FAHRGESTELLNUMMER:
                return fahrzeug.getFahrgestellnummer();
            case ZULASSUNGSDATUM:
                try {
                    return DateUtils.isoToDotDate(fahrzeug.getZulassungsdatum());
                } catch (ParseException e) {
                    Log.e("cosa", "zeitformat");
                    return "";
                }
            case MODELL:
                return fahrzeug.getModell();
            case FARBE:
                return fahrzeug.getFarbe();
            case DIAG_CODE:
                return odb2code;
            case DIAG_CODE_TEXT:
                // Matches the stored diagnosis code against the diagnosis codes held by the
                // AppSession singleton and returns Odb2Utils' text for the matches.
                return Odb2Utils.describe(Odb2Utils.matchCodes(getOdb2code(), AppSession.getInstance().getDiagCodes()));
            case FIN:
                return fahrzeug.getFahrgestellnummer();
            case ZGG:
                return fahrzeug.getZgg();

        }

        // Keys not handled above, including the tueroeffnung prefix when no model is attached, are
        // resolved by the superclass.
        return super.getValue(key);
    }

    public String getVpNummer() {
        return vpNummer;
    }

    public OrtModel getZielOrt() {
        return zielOrt;
    }

    public String getZusatz() {
        return zusatz;
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, which also uses only ta_id. The hash is the numeric
        // value of ta_id itself.
        return Integer.parseInt(this.getTa_id());
    }

    public boolean isAdac() {
        return adac;
    }

    public boolean isFahrrad() {
        return is_fahrrad;
    }

    public boolean isFreigabe300DM() {
        return freigabe300DM;
    }

    public boolean isHatAuslieferprognose() {
        return hatAuslieferprognose;
    }

    public boolean isSWAFolgeauftrag() {
        return swa_folgeauftrag;
    }

    public boolean isSelbstzahler() {
        return selbstzahler;
    }

    public boolean isTueroeffnung() {
        return tueroeffnung;
    }

    public boolean isUseEuLicensePlate() {
        return use_eu_license_plate;
    }

    public boolean isZweitschleppen() {
        return zweitschleppen;
    }

    public void setAbs_auftragsarten_id(String abs_auftragsarten_id) {
        this.abs_auftragsarten_id = abs_auftragsarten_id;
    }

    public void setAdac(boolean adac) {
        this.adac = adac;
    }

    public void setAnhaengerModel(AnhaengerModel anhaengerModel) {
        // The trailer fields are mirrored into value keys. A null model writes "" to each key, so
        // values from an earlier trailer do not remain. Numeric dimensions and weight are
        // converted to text first.
        this.anhaengerModel = anhaengerModel;

        if (anhaengerModel != null) {
            setValue("anhbaujahr", anhaengerModel.getBaujahr());
            setValue("anhgewicht", "" + anhaengerModel.getGewicht());
            setValue("anhmasse", anhaengerModel.getMasse());
            setValue("anhtyp", anhaengerModel.getTyp());
            setValue("anhart", anhaengerModel.getArt());
            setValue("anhherst", anhaengerModel.getHersteller());
            setValue("anhknz", anhaengerModel.getKennzeichen());
            setValue("anhhoehe", String.valueOf(anhaengerModel.getHoehe()));
            setValue("anhbreite", String.valueOf(anhaengerModel.getBreite()));
            setValue("anhlaenge", String.valueOf(anhaengerModel.getLaenge()));

        } else {
            setValue("anhbaujahr", "");
            setValue("anhgewicht", "");
            setValue("anhmasse", "");
            setValue("anhtyp", "");
            setValue("anhart", "");
            setValue("anhherst", "");
            setValue("anhknz", "");
            setValue("anhhoehe", "");
            setValue("anhbreite", "");
            setValue("anhlaenge", "");
        }

    }

    public void setAnnahme(String annahme) {
        this.annahme = annahme;
        setValue("annahme", annahme);
    }

    public void setAnzPersonen(String anzPersonen) {
        this.anzPersonen = anzPersonen;
        // setFahrzeug writes the same "anz_personen" key, so whichever of the two is called last
        // decides the stored value.
        setValue("anz_personen", anzPersonen);
    }

    @Override
    public boolean setAttribute(String name, Object value) {
        // Fahrzeugattribute zusaetzlich an das Fahrzeugmodell weitergeben.
        if (pkwModelAttributes.contains(name)) {
            if (fahrzeug != null) {
                if (fahrzeug.setAttribute(name, value)) {
                    setChanged();
                    notifyObservers();
                }
            }
        }

        // Renamed after the vehicle check, so "ETA" arrives in the superclass as "eta".
        if (name.equals("ETA")) {
            name = "eta";
        }

        return super.setAttribute(name, value);
    }

    public void setAxa(Axa axa) {
        this.axa = axa;
    }

    public void setClub(String club) {
        this.club = club;
        setValue("club", club);
    }

    public void setEinsatzOrt(OrtModel ort) {
        // Each location component is mirrored into an "einsatzort_" key, and a null location
        // clears them all to "". Observers are notified in both cases, after the values are
        // written.
        this.einsatzOrt = ort;

        if (ort != null) {
            setValue("einsatzort_land", ort.getLand());
            setValue("einsatzort_lat", "" + ort.getLatitude());
            setValue("einsatzort_lon", "" + ort.getLongitude());
            setValue("einsatzort_plz", ort.getPlz());
            setValue("einsatzort_stadt", ort.getStadt());
            setValue("einsatzort_strasse", ort.getStrasse());
            setValue("einsatzort_navigon_url", ort.getNavigonUrl());
            setValue("situation_einsatzort", ort.getSituationstext());

        } else {
            setValue("einsatzort_land", "");
            setValue("einsatzort_lat", "");
            setValue("einsatzort_lon", "");
            setValue("einsatzort_plz", "");
            setValue("einsatzort_stadt", "");
            setValue("einsatzort_strasse", "");
            setValue("einsatzort_navigon_url", "");
            setValue("situation_einsatzort", "");
        }

        setChanged();
        notifyObservers();
    }

    public void setEinsatzort_text(String einsatzort_text) {
        setValue("einsatzort_text", einsatzort_text);
        this.einsatzort_text = einsatzort_text;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    public void setFahrerKennzeichen(String fahrerKennzeichen) {
        this.fahrerKennzeichen = fahrerKennzeichen;
        setValue("da_fahrer_knz", fahrerKennzeichen);
    }

    public void setFahrer_name(String fahrer_name) {
        this.fahrer_name = fahrer_name;
    }

    public void setFahrrad(boolean is_fahrrad) {
        this.is_fahrrad = is_fahrrad;
    }

    public void setFahrzeug(FahrzeugModel fahrzeug) {
        // The vehicle fields are mirrored into value keys, with "" for a null vehicle. The Zgg
        // value goes to "gewicht", and the person count goes to both "anz_personen" and
        // "anzahl_personen". Unlike setEinsatzOrt, this setter does not notify observers.
        this.fahrzeug = fahrzeug;

        if (fahrzeug != null) {
            setValue("fahrgestellnummer", fahrzeug.getFahrgestellnummer());
            setValue("anz_personen", fahrzeug.getAnzahlPersonen());
            setValue("anzahl_personen", fahrzeug.getAnzahlPersonen());
            setValue("farbe", fahrzeug.getFarbe());
            setValue("hersteller", fahrzeug.getHersteller());
            setValue("modell", fahrzeug.getModell());

            setValue("masse", fahrzeug.getMasse());
            setValue("gewicht", fahrzeug.getZgg());

            setValue("kennzeichen", fahrzeug.getKennzeichen());
            setValue("zulassungsdatum", fahrzeug.getZulassungsdatum());
            setValue("kfzart", fahrzeug.getKfzart());

            setValue("kfztoenung", fahrzeug.getKfztoenung());

            setValue("kfz_hoehe", String.valueOf(fahrzeug.getHoehe()));
            setValue("kfz_breite", String.valueOf(fahrzeug.getBreite()));
            setValue("kfz_laenge", String.valueOf(fahrzeug.getLaenge()));
            setValue("kfz_automatik", fahrzeug.getAutomatik());
            setValue("rollfaehig", fahrzeug.getRollfaehig());

        } else {
            setValue("fahrgestellnummer", "");
            setValue("anz_personen", "");
            setValue("anzahl_personen", "");
            setValue("farbe", "");
            setValue("hersteller", "");
            setValue("modell", "");

            setValue("masse", "");
            setValue("gewicht", "");

            setValue("kennzeichen", "");
            setValue("zulassungsdatum", "");
            setValue("kfzart", "");

            setValue("kfztoenung", "");

            setValue("kfz_hoehe", "");
            setValue("kfz_breite", "");
            setValue("kfz_laenge", "");
            setValue("kfz_automatik", "");
            setValue("rollfaehig", "");
        }

    }

    public void setFestpreisgebietMax(String festpreisgebietMax) {
        this.festpreisgebietMax = festpreisgebietMax;
    }

    public void setFirma(String firma) {
        this.firma = firma;
        setValue("firma", firma);
    }

    public void setFreigabe300DM(boolean freigabe300DM) {
        this.freigabe300DM = freigabe300DM;
    }

    public void setHalter_knz(String halter_knz) {
        this.halter_knz = halter_knz;
        setValue("halter_knz", halter_knz);
    }

    public void setHalter_name(String halter_name) {
        this.halter_name = halter_name;
        setValue("halter_name", halter_name);
    }

    public void setHatAuslieferprognose(boolean hatAuslieferprognose) {
        this.hatAuslieferprognose = hatAuslieferprognose;
    }

    public void setHavarist(String havarist) {
        // A null havarist is stored as "", so getHavarist and the "havarist" value never hold null
        // after this setter runs.
        if (havarist == null) {
            havarist = "";
        }
        this.havarist = havarist;
        setValue("havarist", havarist);
    }

    public void setHavaristFirma(String havaristFirma) {
        this.havaristFirma = havaristFirma;
        setValue("havarist_firma", havaristFirma);
    }

    public void setHavaristHausnummer(String havarist_hausnummer) {
        this.havarist_hausnummer = havarist_hausnummer;
    }

    public void setHavaristNachname(String havaristNachname) {
        this.havaristNachname = havaristNachname;
        setValue("havarist_nachname", havaristNachname);
    }

    public void setHavaristPlz(String havarist_plz) {
        this.havarist_plz = havarist_plz;
    }

    public void setHavaristStrasse(String havarist_strasse) {
        this.havarist_strasse = havarist_strasse;
    }

    public void setHavaristVorname(String havaristVorname) {
        this.havaristVorname = havaristVorname;
        setValue("havarist_vorname", havaristVorname);
    }

    public void setHavarist_stadt(String havarist_stadt) {
        this.havarist_stadt = havarist_stadt;
    }

    public void setKd_tel(String kd_tel) {
        setValue("kd_tel", kd_tel);
        this.kd_tel = kd_tel;
    }

    public void setKundenart(String kundenart) {
        this.kundenart = kundenart;
    }

    public void setLnart(String lnart) {
        this.lnart = lnart;
        setValue("lnart", lnart);
    }

    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    public void setMitgliedsnummer(String mitgliedsnummer) {
        this.mitgliedsnummer = mitgliedsnummer;
        setValue("mitgliedsnummer", mitgliedsnummer);
    }

    public void setOdb2code(String odb2code) {
        this.odb2code = odb2code;
        setValue("odb2code", odb2code);
        // Observers are notified because the "diagCodeText" value in getValue depends on this
        // code.
        setChanged();
        notifyObservers();
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
        setValue("order_type", orderType);
    }

    public void setPannenOrtErg(String pannenOrtErg) {
        this.pannenOrtErg = pannenOrtErg;
        setValue("pannenort_erg", pannenOrtErg);
    }

    public void setRadiusNaechstGeeigneteWerkstattKm(double radiusNaechstGeeigneteWerkstattKm) {
        this.radiusNaechstGeeigneteWerkstattKm = radiusNaechstGeeigneteWerkstattKm;
    }

    public void setRadiusWidthAroundEinsatzort(int radiusWidthAroundEinsatzort) {
        this.radiusWidthAroundEinsatzort = radiusWidthAroundEinsatzort;
    }

    public void setSWAFolgeauftrag(boolean swa_folgeauftrag) {
        this.swa_folgeauftrag = swa_folgeauftrag;
    }

    public void setSchadensursache(String schadensursache) {
        this.schadensursache = schadensursache;
        setValue("schadenursache", schadensursache);
    }

    public void setSchleppzielOrtsteil(String schleppzielOrtsteil) {
        this.schleppzielOrtsteil = schleppzielOrtsteil;
        setValue("schleppziel_ortsteil", schleppzielOrtsteil);
    }

    public void setSelbstzahler(boolean selbstzahler) {
        this.selbstzahler = selbstzahler;
        // The boolean is stored as the text "Ja" or "Nein" in the value store, while the field
        // keeps the boolean.
        setValue("selbstzahler", selbstzahler ? "Ja" : "Nein");
    }

    public void setTarifkm(String tarifkm) {
        this.tarifkm = tarifkm;
        setValue("tarifkm", tarifkm);
    }

    public void setTermin(String termin) {
        this.termin = termin;
        setValue("termin", termin);
    }

    public void setTerminAuftragKnz(String terminAuftragKnz) {
        this.terminAuftragKnz = terminAuftragKnz;
        setValue("termin_auftrag_knz", terminAuftragKnz);
    }

    public void setToolbarColor(String toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public void setTueroeffnung(boolean trittFB) {
        this.tueroeffnung = trittFB;
    }

    public void setTueroeffnungModel(TueroeffnungModel troeffModel) {
        // Unregistering from the previous model stops its later changes from still reaching
        // update. Registering with the new one passes its changes on to this model's observers.
        if (this.tueroeffnungModel != null) {
            this.tueroeffnungModel.deleteObserver(this);
        }

        this.tueroeffnungModel = troeffModel;

        if (this.tueroeffnungModel != null) {
            this.tueroeffnungModel.addObserver(this);
        }
    }

    @Override
    public void setUploadedForms(Map<Integer, FormularUpload> uploadedForms) {
        this.uploadedForms = uploadedForms;
    }

    public void setUseEuLicensePlate(boolean use_eu_license_plate) {
        this.use_eu_license_plate = use_eu_license_plate;
    }

    public void setVpNummer(String vpNummer) {
        this.vpNummer = vpNummer;
        setValue("vp_nummer", vpNummer);
    }

    public void setZielOrt(OrtModel ort) {
        // Mirrors the target location just as setEinsatzOrt does, using "zielort_" keys, and then
        // notifies observers.
        this.zielOrt = ort;

        if (ort != null) {
            setValue("zielort_land", ort.getLand());
            setValue("zielort_lat", "" + ort.getLatitude());
            setValue("zielort_lon", "" + ort.getLongitude());
            setValue("zielort_plz", ort.getPlz());
            setValue("zielort_stadt", ort.getStadt());
            setValue("zielort_strasse", ort.getStrasse());
            setValue("zielort_navigon_url", ort.getNavigonUrl());
            setValue("situation_zielort", ort.getSituationstext());
            // Only for a non-null location, addProperty also stores "zielorttext": street, postal
            // code and city joined by single spaces, for example "Street 12345 City".
            addProperty("zielorttext", ort.getStrasse() + " " + ort.getPlz() + " " + ort.getStadt());
        } else {
            setValue("zielort_land", "");
            setValue("zielort_lat", "");
            setValue("zielort_lon", "");
            setValue("zielort_plz", "");
            setValue("zielort_stadt", "");
            setValue("zielort_strasse", "");
            setValue("zielort_navigon_url", "");
            setValue("situation_zielort", "");
        }

        setChanged();
        notifyObservers();
    }

    public void setZusatz(String zusatz) {
        this.zusatz = zusatz;
        // The key "Zusatz" starts with a capital letter, unlike the other keys written here.
        setValue("Zusatz", zusatz);
    }

    public void setZweitschleppen(boolean zweitschleppen) {
        this.zweitschleppen = zweitschleppen;
    }

    public void triggerChange() {
        // Beobachter in einem eigenen Thread benachrichtigen
        (new Thread(() -> {
            setChanged();
            notifyObservers();
        })).start();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Both arguments are ignored. Any notification from an observed model, such as the
        // attached TueroeffnungModel, is passed on as a change of this order.
        setChanged();
        notifyObservers();
    }
}

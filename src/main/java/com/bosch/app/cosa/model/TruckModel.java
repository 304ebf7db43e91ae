/*
 * Holds a truck's position and display data. It computes distances in metres with Android's
 * Location.distanceTo and builds map marker texts. The stored distance field is kept apart from
 * the computed distances.
 */
package com.bosch.app.cosa.model;

import android.location.Location;

import app.util.DateUtils;

public class TruckModel {
    private double distance;
    private String driverName;
    private int id;
    private String lastContact;
    private double lat;
    private double lon;
    private String mandantName;
    private String name;
    private String openOrders;
    private String taId;
    private String zugnummer;

    /**
     * Returns the value stored by setDistance, not a computed distance.
     */
    public double getDistance() {
        return distance;
    }

    public double getDistance(TruckModel compareTruck) {
        // A null truck gives Double.MAX_VALUE, so it ranks as farthest when trucks are sorted by
        // distance.
        return compareTruck == null ? Double.MAX_VALUE : getDistance(compareTruck.getLat(), compareTruck.getLon());
    }

    /**
     * Distance in metres between this truck and the given point, as a float from
     * Location.distanceTo widened to double.
     */
    public double getDistance(double lat, double lon) {
        Location truckLoc = new Location("");
        truckLoc.setLongitude(this.getLon());
        truckLoc.setLatitude(this.getLat());

        Location compareToLoc = new Location("");
        compareToLoc.setLongitude(lon);
        compareToLoc.setLatitude(lat);

        return truckLoc.distanceTo(compareToLoc);
    }

    public String getDriverName() {
        return driverName;
    }

    public int getId() {
        return id;
    }

    public String getLastContact() {
        return lastContact;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getMandantName() {
        return mandantName;
    }

    public String getMarkerDescriptionText(String markerTitleLabel, String markerDescriptionLabel) {
        // Formats lastContact with DateUtils.formatIsoDefault after the label.
        return markerDescriptionLabel + ": " + DateUtils.formatIsoDefault(getLastContact());
    }

    public String getMarkerTitle(String title) {
        // Adds the zugnummer in parentheses only when it is non-empty. Example: title "Truck",
        // name "T1", zugnummer "42" gives "Truck: T1 (42)", and with no zugnummer it gives "Truck:
        // T1".
        return title + ": " + getName() + ((getZugnummer() != null && !getZugnummer().equals("")) ? (" (" + getZugnummer() + ")"):"");
    }

    public String getName() {
        return name;
    }

    public String getOpenOrders() {
        return openOrders;
    }

    public String getTaId() {
        return taId;
    }

    public String getZugnummer() {
        return zugnummer;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastContact(String lastContact) {
        this.lastContact = lastContact;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setMandantName(String mandantName) {
        this.mandantName = mandantName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpenOrders(String openOrders) {
        this.openOrders = openOrders;
    }

    public void setTaId(String taId) {
        this.taId = taId;
    }

    public void setZugnummer(String zugnummer) {
        this.zugnummer = zugnummer;
    }
}

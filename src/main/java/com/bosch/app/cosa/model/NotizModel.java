/*
 * Holds a note's text, creation date and author name and id as an observable model. The creation
 * date can be given as a Date or as a string that DateUtils parses.
 */
package com.bosch.app.cosa.model;

import app.model.ReflectiveObservable;

import app.util.DateUtils;

import java.util.Date;

public class NotizModel extends ReflectiveObservable {

    private String ersteller = "";
    private Date erstelltAm;
    private String notiz = "";
    private String ersteller_id = "";

    public void setErstelltAm(Date date) {
        this.erstelltAm = date;
    }

    /**
     * Stores whatever DateUtils.parseIsoDate returns for the string.
     */
    public void setErstelltAm(String dateStr) {
        this.erstelltAm = DateUtils.parseIsoDate(dateStr);
    }

    public String getErsteller() {
        return ersteller;
    }

    public String getErstellerId() {
        return ersteller_id;
    }

    public Date getErstelltAm() {
        return erstelltAm;
    }

    /**
     * Returns "" when setNotiz stored null; author and author id have no such guard.
     */
    public String getNotiz() {
        return notiz == null ? "" : notiz;
    }

    public void setErsteller(String ersteller) {
        this.ersteller = ersteller;
    }

    public void setErstellerId(String ersteller_id) {
        this.ersteller_id = ersteller_id;
    }

    public void setNotiz(String notiz) {
        this.notiz = notiz;
    }

}

package com.bosch.app.cosa.model;

/**
 * Ein Ablehnungsgrund fuer einen Auftrag (aus den Parametern: {id, reason}).
 */
public class OrderRejectOptionModel {

    private int id;

    private String reason;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Die Auswahlliste zeigt den Grund.
     */
    @Override
    public String toString() {
        return reason;
    }
}

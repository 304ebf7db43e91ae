/*
 * Holds door-opening job data: difficulty, damage details and an optional billing address. Only
 * setting the billing address notifies observers; the other setters change state without notice.
 * getValue resolves billing address placeholders under either of two prefixes and passes
 * everything else to the superclass.
 */
package com.bosch.app.cosa.model;

import app.model.ReflectiveObservable;

public class TueroeffnungModel extends ReflectiveObservable {

    private String difficulty = "";
    private String facitlityStyle = "";
    private String damageDescription = "";
    private String damageCluster = "";
    private OrtModel billingAddress = null;
    /**
     * Starts true, so the billing address is shown unless set otherwise.
     */
    private boolean showBillingAddress = true;

    public OrtModel getBillingAddress() {
        return billingAddress;
    }

    public String getDamageCluster() {
        return damageCluster;
    }

    public String getDamageDescription() {
        return damageDescription;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public String getFacitlityStyle() {
        return facitlityStyle;
    }

    @Override
    public String getValue(String name) {
        // Accepts both "billing_address." and "billingAddress." prefixes and strips whichever is
        // present. Example: "billing_address.city" sends "city" to OrtModel.getValue. With no
        // billing address, super.getValue handles the name.
        if ((name.startsWith("billing_address.") || name.startsWith("billingAddress.")) && getBillingAddress() != null) {
            return getBillingAddress().getValue(name.replaceFirst("^billing(_a|A)ddress\\.", ""));

        }

        return super.getValue(name);
    }
    
    public boolean isShowBillingAddress() {
        return showBillingAddress;
    }

    public void setBillingAddress(OrtModel billingAddress) {
        // Observers are told right after the address is replaced, including when it is set to
        // null.
        this.billingAddress = billingAddress;
        this.setChanged();
        this.notifyObservers();
    }

    public void setDamageCluster(String damageCluster) {
        this.damageCluster = damageCluster;
    }

    public void setDamageDescription(String damageDescription) {
        this.damageDescription = damageDescription;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public void setFacitlityStyle(String facitlityStyle) {
        this.facitlityStyle = facitlityStyle;
    }

    public void setShowBillingAddress(boolean showBillingAddress) {
        this.showBillingAddress = showBillingAddress;
    }
}

package com.bosch.app.cosa.model;

/**
 * Eine Kostenfreigabe eines Tourauftrags, von Gson aus "costApprovals" gelesen: {name, value}.
 */
public class CostApproval {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

package com.bosch.app.cosa.model;

/**
 * Eine Kontrollnachricht aus den Parametern ({type, identifier, title, message, required}). Der
 * Typ ("number", "text", "ok", ...) bestimmt die Eingabe, der eingegebene Wert wird als "result"
 * zurueckgesendet.
 */
public class ControlMessageModel {

    private String type;

    private String identifier;

    private String title;

    private String message;

    private boolean required;

    private Object value;

    public String getType() {
        return type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRequired() {
        return required;
    }

    public Object getValue() {
        return value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

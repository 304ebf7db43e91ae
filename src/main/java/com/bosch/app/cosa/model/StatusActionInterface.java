package com.bosch.app.cosa.model;

import app.forms.StatusActionHandler;

/**
 * Listener for the end of a status action, whether completed or cancelled, with the value entered.
 */
public interface StatusActionInterface {
	public void statusActionCompleted(StatusActionHandler ah, StatusActionModel am, Object value, boolean wasDefaultAction);
	public void statusActionCancelled(StatusActionHandler ah, StatusActionModel am, Object value, boolean wasDefaultAction);
}

/*
 * Callbacks reporting that a status action completed or was cancelled, with its controller,
 * action, value and default flag.
 */
package com.bosch.app.cosa.model;

import app.forms.ActionController;

public interface StatusActionInterface {
	public void statusActionCompleted(ActionController ah, StatusActionModel am, Object value, boolean wasDefaultAction);
	public void statusActionCancelled(ActionController ah, StatusActionModel am, Object value, boolean wasDefaultAction);
}

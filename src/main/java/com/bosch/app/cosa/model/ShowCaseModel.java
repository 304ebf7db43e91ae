/*
 * Bundles a View with a message and a confirm-button label for display. The label defaults to "OK"
 * unless the three-argument constructor or setConfirmText replaces it.
 */
package com.bosch.app.cosa.model;

import android.view.View;

public class ShowCaseModel {
	private View view;
	private String message;
	private String confirmText = "OK";
	
	public ShowCaseModel(View view, String message) {
		super();
		this.view = view;
		this.message = message;
	}
	
	public ShowCaseModel(View view, String message, String confirmText) {
		super();
		this.view = view;
		this.message = message;
		this.confirmText = confirmText;
	}
	
	public String getConfirmText() {
		return confirmText;
	}
	public String getMessage() {
		return message;
	}
	public View getView() {
		return view;
	}
	public void setConfirmText(String confirmText) {
		this.confirmText = confirmText;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setView(View view) {
		this.view = view;
	}
}

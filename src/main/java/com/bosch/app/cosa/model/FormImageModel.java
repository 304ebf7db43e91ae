/*
 * Mutable record for one image attached to a form item, keyed by form, item and own identifier,
 * with a hash, a local file path and an in-order flag that can change after construction.
 */
package com.bosch.app.cosa.model;

public final class FormImageModel {
	private String filePath;
	/**
	 * Starts false and changes only through its setter.
	 */
	private boolean exsistsInOrder;
	private String imageHash;
	private final String formIdentifier;
	private final String formItemIdentifier;
	private final String identifier;

	public FormImageModel(String imageHash, String formIdentifier, String formItemIdentifier, String identifier) {
		super();
		this.imageHash = imageHash;
		this.formIdentifier = formIdentifier;
		this.formItemIdentifier = formItemIdentifier;
		this.identifier = identifier;
		// The path starts as an empty string rather than null, so getFilePath never returns null
		// unless null is set later.
		this.filePath = "";
	}

	public final boolean getExsistsInOrder() {
		return this.exsistsInOrder;
	}

	public final String getFilePath() {
		return this.filePath;
	}

	public final String getFormIdentifier() {
		return this.formIdentifier;
	}

	public final String getFormItemIdentifier() {
		return this.formItemIdentifier;
	}

	public final String getIdentifier() {
		return this.identifier;
	}

	public final String getImageHash() {
		return this.imageHash;
	}

	public final void setExsistsInOrder(boolean exsistsInOrder) {
		this.exsistsInOrder = exsistsInOrder;
	}

	public final void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public final void setImageHash(String imageHash) {
		this.imageHash = imageHash;
	}
}

/*
 * Record of a manual with id, name and document link fixed at construction, plus read, shown and
 * confirmation-needed flags and a confirmation timestamp string that callers set independently.
 */
package com.bosch.app.cosa.model;

public final class Manual {
	private final int id;
	private final String name;
	private final String documentLink;
	/**
	 * The three flags start false and confirmedAt starts null; setting one does not change any
	 * other.
	 */
	private boolean isRead;
	private boolean isShown;
	private boolean confirmationNeeded;
	private String confirmedAt;

	public Manual(int id, String name, String documentLink) {
		super();
		this.id = id;
		this.name = name;
		this.documentLink = documentLink;
	}

	public final boolean getConfirmationNeeded() {
		return this.confirmationNeeded;
	}

	public final String getConfirmedAt() {
		return this.confirmedAt;
	}

	public final String getDocumentLink() {
		return this.documentLink;
	}

	public final int getId() {
		return this.id;
	}

	public final String getName() {
		return this.name;
	}

	public final boolean isRead() {
		return this.isRead;
	}

	public final boolean isShown() {
		return this.isShown;
	}

	public final void setConfirmationNeeded(boolean confirmationNeeded) {
		this.confirmationNeeded = confirmationNeeded;
	}

	public final void setConfirmedAt(String confirmedAt) {
		this.confirmedAt = confirmedAt;
	}

	public final void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public final void setShown(boolean isShown) {
		this.isShown = isShown;
	}
}

/*
 * Describes a file attachment by name, length and content type. The nested enum lists entity
 * kinds, each of which prints a fixed text key instead of its constant name.
 */
package com.bosch.app.cosa.model;

public class Attachment {
	public enum ENTITY_TYPE {
		ORDER("auftrag"),
		PKW("cargoPkw"),
		MANDANT("mandant"),
		HALTEPUNKT("haltepunkt");
		private final String text;

		ENTITY_TYPE(final String text) {
			this.text = text;
		}

		/**
		 * Returns the stored text rather than the constant name; e.g. PKW prints "cargoPkw" and
		 * ORDER prints "auftrag", also when concatenated into a string.
		 */
		@Override
		public String toString() {
			return text;
		}
	}

	private String filename;
	/**
	 * Held as an int, so a length above Integer.MAX_VALUE cannot be stored.
	 */
	private int content_length;
	private String content_type;
	private String last_modified;

	public Attachment(String filename, int content_length, String content_type) {
		this.filename = filename;
		this.content_length = content_length;
		this.content_type = content_type;
	}

	public int getContent_length() {
		return content_length;
	}

	public String getContent_type() {
		return content_type;
	}

	public String getFilename() {
		return filename;
	}

	public void setContent_length(int content_length) {
		this.content_length = content_length;
	}

	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

}

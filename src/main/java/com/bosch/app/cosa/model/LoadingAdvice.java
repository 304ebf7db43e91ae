/*
 * Record of one advice entry with id, type, text, priority, language and link, all fixed at
 * construction; only the read flag can change afterwards. Priority has two levels, High and Low.
 */
package com.bosch.app.cosa.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class LoadingAdvice {
	private final int id;
	private final String typeDefinition;
	private final String adivceText;
	private final Priority priority;
	private final String language;
	private final String link;
	/**
	 * Starts false and only changes through setRead.
	 */
	private boolean isRead;

	public LoadingAdvice(int id, String typeDefinition, String adivceText, Priority priority, String language, String link) {
		super();
		this.id = id;
		this.typeDefinition = typeDefinition;
		this.adivceText = adivceText;
		this.priority = priority;
		this.language = language;
		this.link = link;
	}

	public final String getAdivceText() {
		return this.adivceText;
	}

	public final int getId() {
		return this.id;
	}

	public final String getLanguage() {
		return this.language;
	}

	public final String getLink() {
		return this.link;
	}

	public final Priority getPriority() {
		return this.priority;
	}

	public final String getTypeDefinition() {
		return this.typeDefinition;
	}

	public final boolean isRead() {
		return this.isRead;
	}

	public final void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public static enum Priority {
		High,
		Low;

		/**
		 * Built once from values() when the enum loads, so getEntries returns the same list on
		 * every call.
		 */
		private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

		public static EnumEntries getEntries() {
			return $ENTRIES;
		}
	}
}

/*
 * Lists the states of a damage documentation, and ordinal order follows the declared order from
 * NONE to SENDED. Each constant prints a German label through toString. getEntries exposes the
 * constants as a Kotlin EnumEntries list built once from values().
 */
package com.bosch.app.cosa.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DamageDocumentationState {
	NONE("Keine Schadensdokumentation"),
	STARTED("Schadensdokumentation unbearbeitet"),
	DAMAGE_DOCUMENTED("Schaden dokumentiert"),
	DRIVER_SIGNED("Unterschrift Frachtführer"),
	RECEIVER_SIGNED("Unterschrift Empfänger"),
	COMPLETED("Schadensdokumentation nicht versendet"),
	SENDED("Schadensdokumentation erstellt");

	/**
	 * Built once at class initialization, so getEntries does not copy the array on each call as
	 * values() does.
	 */
	private static final EnumEntries<DamageDocumentationState> entries = EnumEntriesKt.enumEntries(values());
	private final String printValue;

	DamageDocumentationState(String printValue) {
		this.printValue = printValue;
	}

	public static EnumEntries<DamageDocumentationState> getEntries() {
		return entries;
	}

	/**
	 * Returns the label, e.g. COMPLETED prints "Schadensdokumentation nicht versendet"; use name()
	 * to get the constant name.
	 */
	@Override
	public String toString() {
		return printValue;
	}

}

/*
 * Immutable record of one uploaded form (id, name, identifier, upload time, tour), plus a list of
 * intermediate states it covers that can be swapped or extended. FormularHuelle and
 * FormularEnvelope read that list to decide whether a state or the final state was uploaded.
 */
package com.bosch.app.cosa.model;

import app.util.DateUtils;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public final class FormularUpload {
	private final int id;
	private final String name;
	private final String identifier;
	private final Date uploadedAt;
	private final String tourIdentifier;
	private List<String> intermediateStates;

	public FormularUpload(int id, String name, String identifier, Date uploadedAt, String tourIdentifier) {
		super();
		this.id = id;
		this.name = name;
		this.identifier = identifier;
		this.uploadedAt = uploadedAt;
		this.tourIdentifier = tourIdentifier;
		this.intermediateStates = (List)(new ArrayList());
	}

	public final void addIntermediateState(String state) {
		// Builds a new list with the state appended instead of changing the old one, so a list
		// obtained earlier from the getter stays as it was; duplicates are kept.
		this.intermediateStates = CollectionsKt.plus((Collection)this.intermediateStates, state);
	}

	/**
	 * Appends the upload time formatted by DateUtils to the name, e.g. "Report (<formatted
	 * time>)".
	 */
	public final String getBezeichnung() {
		return this.name + " (" + DateUtils.formatDateTime(this.uploadedAt) + ")";
	}

	public final int getId() {
		return this.id;
	}

	public final String getIdentifier() {
		return this.identifier;
	}

	public final List<String> getIntermediateStates() {
		return this.intermediateStates;
	}

	public final String getName() {
		return this.name;
	}

	public final String getTourIdentifier() {
		return this.tourIdentifier;
	}

	public final Date getUploadedAt() {
		return this.uploadedAt;
	}

	/**
	 * Stores the given list by reference; a later addIntermediateState replaces it with a new
	 * list.
	 */
	public final void setIntermediateStates(List<String> intermediateStates) {
		this.intermediateStates = intermediateStates;
	}
}

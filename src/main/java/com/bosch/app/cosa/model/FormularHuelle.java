/*
 * Observable record of one form hull: identifiers, form number and count, title and the list of
 * uploads made for it. Most fields are fixed at construction; only the delete flag, the upload
 * list and the final-state flag can change. checkAndSetFinalState derives the final-state flag
 * from the uploads and has to be called again after setUploaded_forms, since the setter does not
 * update the flag.
 */
package com.bosch.app.cosa.model;

import app.model.ReflectiveObservable;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FormularHuelle extends ReflectiveObservable {
	private final String entity_id;
	private final String start_hid;
	private final String end_hid;
	private boolean to_delete;
	/**
	 * Read by FormularEnvelope as the form count, and num_form as the form number, of the copied
	 * document.
	 */
	private final int sum_form;
	private final int num_form;
	private final String concat_tournummer;
	private final List<String> ta_ids;
	private final String title;
	private boolean is_final_state_uploaded;
	private List<FormularUpload> uploaded_forms;

	// Default-argument variant: bit 0x200 of the mask leaves is_final_state_uploaded at false.
	public FormularHuelle(String entity_id, String start_hid, String end_hid, boolean to_delete, int sum_form, int num_form, String concat_tournummer, List ta_ids, String title, boolean is_final_state_uploaded, List uploaded_forms, int mask, DefaultConstructorMarker defMarker) {
		this(entity_id, start_hid, end_hid, to_delete, sum_form, num_form, concat_tournummer, ta_ids, title, (mask & 512) != 0 ? false : is_final_state_uploaded, uploaded_forms);
	}

	public FormularHuelle(String entity_id, String start_hid, String end_hid, boolean to_delete, int sum_form, int num_form, String concat_tournummer, List<String> ta_ids, String title, boolean is_final_state_uploaded, List<FormularUpload> uploaded_forms) {
		super();
		this.entity_id = entity_id;
		this.start_hid = start_hid;
		this.end_hid = end_hid;
		this.to_delete = to_delete;
		this.sum_form = sum_form;
		this.num_form = num_form;
		this.concat_tournummer = concat_tournummer;
		this.ta_ids = ta_ids;
		this.title = title;
		this.is_final_state_uploaded = is_final_state_uploaded;
		this.uploaded_forms = uploaded_forms;
	}

	/**
	 * Example: uploads with states ["A"] and ["COMPLETE"] set the flag; an upload with no states
	 * also counts as final. The flag is only ever set to true here, never cleared.
	 */
	public final void checkAndSetFinalState() {
		for (FormularUpload upload : this.uploaded_forms) {
			if (upload.getIntermediateStates().isEmpty() || upload.getIntermediateStates().contains("COMPLETE")) {
				this.is_final_state_uploaded = true;
				break;
			}
		}

	}

	public final String getConcat_tournummer() {
		return this.concat_tournummer;
	}

	public final String getEnd_hid() {
		return this.end_hid;
	}

	public final String getEntity_id() {
		return this.entity_id;
	}

	public final int getNum_form() {
		return this.num_form;
	}

	public final String getStart_hid() {
		return this.start_hid;
	}

	public final int getSum_form() {
		return this.sum_form;
	}

	public final List<String> getTa_ids() {
		return this.ta_ids;
	}

	public final String getTitle() {
		return this.title;
	}

	public final boolean getTo_delete() {
		return this.to_delete;
	}

	public final List<FormularUpload> getUploaded_forms() {
		return this.uploaded_forms;
	}

	public final boolean is_final_state_uploaded() {
		return this.is_final_state_uploaded;
	}

	public final void setTo_delete(boolean to_delete) {
		this.to_delete = to_delete;
	}

	/**
	 * Replaces the list without recomputing is_final_state_uploaded.
	 */
	public final void setUploaded_forms(List<FormularUpload> uploaded_forms) {
		this.uploaded_forms = uploaded_forms;
	}

	public final void set_final_state_uploaded(boolean is_final_state_uploaded) {
		this.is_final_state_uploaded = is_final_state_uploaded;
	}
}

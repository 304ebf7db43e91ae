/*
 * Wraps a FormularHuelle together with its orders and tour, and links them to a form document held
 * by FormController. The saved document is stored under saveIdentifier; getFormDocumentModel falls
 * back to a fresh copy of the form template filled from the hull when nothing is saved, and delete
 * discards the saved one. getFormularReference builds a sub-tour of the orders, and getValue
 * resolves "$envelope.huelle.*" names against the hull.
 */
package com.bosch.app.cosa.model;

import com.bosch.app.cosa.model.forms.FormDocumentModel;

import kotlin.text.StringsKt;

import app.model.ReflectiveObservable;

import java.util.ArrayList;
import java.util.List;

import app.forms.FormController;

import kotlin.jvm.internal.Intrinsics;

public final class FormularEnvelope extends ReflectiveObservable {
	private final FormularHuelle huelle;
	private final String formIdentifier;
	private final List<TourOrderModel> orderModels;
	private final TourModel tourModel;
	private final String saveIdentifier;

	public FormularEnvelope(FormularHuelle huelle, String formIdentifier, List<? extends TourOrderModel> orderModels, TourModel tourModel) {
		super();
		this.huelle = huelle;
		this.formIdentifier = formIdentifier;
		this.orderModels = (List)orderModels;
		this.tourModel = tourModel;
		// Example: form "F1" and hull entity_id "42" give "F1_42", so each hull gets its own saved
		// document for the same form.
		this.saveIdentifier = formIdentifier + "_" + this.huelle.getEntity_id();
	}

	private final FormDocumentModel createFormDocumentModel() {
		// A copy is taken so that count, number and title set here don't alter the shared
		// template.
		FormDocumentModel formDocumentModel = FormController.getInstance().findDocument(this.formIdentifier, true).copy();
		formDocumentModel.setSumForms(this.huelle.getSum_form());
		formDocumentModel.setFormNumber(this.huelle.getNum_form());
		formDocumentModel.setTitle(this.huelle.getTitle());
		return formDocumentModel;
	}

	public final void delete() {
		FormController manager = FormController.getInstance();
		if (manager != null) {
			manager.discardDocument(this.saveIdentifier);
		}

	}

	/**
	 * Nothing is saved here; the fresh copy only becomes persistent if a caller stores it under
	 * saveIdentifier.
	 */
	public final FormDocumentModel getFormDocumentModel() {
		FormDocumentModel document = this.getSavedFormDocumentModel();
		return document == null ? this.createFormDocumentModel() : document;
	}

	public final String getFormIdentifier() {
		return this.formIdentifier;
	}

	public final TourModel getFormularReference() {
		List<TourOrderModel> pickups = new ArrayList<>();
		List<TourOrderModel> dropoffs = new ArrayList<>();

		// An order flagged both pickup and drop-off lands only in the pickups; an order with
		// neither flag is left out of both lists but stays in the full order list.
		for (TourOrderModel orderModel : this.orderModels) {
			if (orderModel.isPickup()) {
				pickups.add(orderModel);
			} else if (orderModel.isDropOff()) {
				dropoffs.add(orderModel);
			}
		}

		TourModel tour = this.tourModel.createSubTour();
		tour.setIdentifier(this.huelle.getEntity_id());
		tour.setBeladungen(pickups);
		tour.setEntladungen(dropoffs);
		tour.setOrders(this.orderModels);
		return tour;
	}

	public final FormularHuelle getHuelle() {
		return this.huelle;
	}

	public final List<TourOrderModel> getOrderModels() {
		return this.orderModels;
	}

	/**
	 * " *" marks a saved document; the counter appears only with more than one intermediate state,
	 * e.g. "Title * (1/3)".
	 */
	public final String getOverviewTitle() {
		FormDocumentModel document = this.getSavedFormDocumentModel();
		if (document == null) {
			return this.huelle.getTitle();
		} else {
			String title = this.huelle.getTitle() + " *";
			return document.getIntermediateStates().size() > 1 ? title + " (" + document.getReachedIntermediateStates().size() + "/" + document.getIntermediateStates().size() + ")" : title;
		}
	}

	public final String getSaveIdentifier() {
		return this.saveIdentifier;
	}

	public final FormDocumentModel getSavedFormDocumentModel() {
		return FormController.getInstance().getDocument(this.saveIdentifier);
	}

	public final TourModel getTourModel() {
		return this.tourModel;
	}

	// Accepts "$envelope.huelle.<field>" for the envelope's hull, anything else goes to the base lookup.
	@Override
	public String getValue(String name) {
		// Trace: "$envelope.huelle.title" becomes "huelle.title", then ["huelle","title"], which
		// goes to the hull; "$envelope.foo" stays one part and the base gets "foo"; "a.b.c" sends
		// only "b" to the base.
		String key = name != null ? StringsKt.replace(name, "$", "", false) : null;
		key = key != null ? StringsKt.replace(key, "envelope.", "", false) : null;
		List parts = key != null ? StringsKt.split(key, new String[]{"."}, false, 0) : null;
		return parts != null && parts.size() > 1 && Intrinsics.areEqual(parts.get(0), "huelle") ? this.huelle.getValue((String)parts.get(1)) : super.getValue(parts != null && parts.size() > 1 ? (String)parts.get(1) : key);
	}

	/**
	 * A final-state upload counts for every intermediate state; otherwise a single upload listing
	 * the state is enough.
	 */
	public final boolean isUploaded(String intermediateState) {
		if (this.huelle.is_final_state_uploaded()) {
			return true;
		} else {
			for (FormularUpload upload : this.huelle.getUploaded_forms()) {
				if (upload.getIntermediateStates().contains(intermediateState)) {
					return true;
				}
			}

			return false;
		}
	}
}

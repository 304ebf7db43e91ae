/*
 * Holds a form's FormDocumentModel list in insertion order, along with a separate create-order
 * form and raw JSON. getDocumentModels filters the list by type; for "haltepunkt" it builds one
 * copy of each matching document per entry of a supplied list. getVisibleDocumentModels narrows
 * that result by each document's hidden state, setting a context object on the document for the
 * check and clearing it afterwards.
 */
package com.bosch.app.cosa.model.forms;

import android.util.Log;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.PKWModel;
import com.bosch.app.cosa.model.TourModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class FormModel {
	/**
	 * addFormDocument stores each document's zero-based position here as its internal array index.
	 */
	private final ArrayList<FormDocumentModel> documentModels;
	private FormDocumentModel createOrderForm;
	private JSONObject jsonObject;

	public FormModel() {
		this.documentModels = new ArrayList<FormDocumentModel>();
	}

	public ArrayList<FormDocumentModel> getDocumentModels() {
		return this.getDocumentModels(null, null);
	}

	/**
	 * A null or empty type returns the internal list itself, so changes to the result change the
	 * model. Any other type yields a new list of documents whose type matches. For "haltepunkt", a
	 * customObject that is not an ArrayList yields an empty list.
	 */
	public ArrayList<FormDocumentModel> getDocumentModels(String type,
                                                        Object customObject) {
		if (type == null || type.equals("")) {
			return this.documentModels != null ? this.documentModels
					: new ArrayList<FormDocumentModel>();
		}
		ArrayList<FormDocumentModel> documentModels = new ArrayList<FormDocumentModel>();
		if (!type.equals("haltepunkt")) {
			for (FormDocumentModel documentModel : this.documentModels) {
				if (documentModel.getType().equals(type))
					documentModels.add(documentModel);
			}
		} else {
			// Each list entry produces a new copy. A TourModel entry supplies the sum and part
			// tour numbers and appends the subtour description to the title; any other entry gets
			// a 1-based counter and the list size. Example: three non-tour entries give copies
			// numbered 1, 2 and 3, each with sum 3. The counter restarts for each document.
			for (FormDocumentModel documentModel : this.documentModels) {
				if (customObject instanceof ArrayList) {
					ArrayList<?> tourModels = (ArrayList<?>) customObject;
					int formCounter = 1;
					for (Object object : tourModels) {
						if (documentModel.getType().equals(type)) {
							FormDocumentModel tempModel = documentModel.copy();
							Log.e("Fehlerhafter Aufruf","Das sollte nicht mehr aufgerufen werden in der Fleetline-App");
							if (object instanceof TourModel) {
								TourModel tourModel = (TourModel) object;
								tempModel.setSumForms(tourModel
										.getSumTourNumber());
								tempModel.setFormNumber(tourModel
										.getPartTourNumber());
								tempModel.setTourmodel(tourModel);
								tempModel.setTitle(tempModel.getTitle() + " "
										+ tempModel.getSubTourDescription());
							} else {
								tempModel.setFormNumber(formCounter);
								tempModel.setSumForms(tourModels.size());
							}
							documentModels.add(tempModel);
							formCounter++;
						}
					}
				}
			}
		}
		return documentModels;
	}

	/**
	 * Example: the first document added gets index 0, the second index 1.
	 */
	public void addFormDocument(FormDocumentModel tabModel) {
		this.documentModels.add(tabModel);
		tabModel.setInternalArrayIdx(this.documentModels.size() - 1);
	}

	public FormDocumentModel getCreateOrderForm() {
		return createOrderForm;
	}

	/**
	 * A null identifier returns null, and the first document with that identifier wins.
	 */
	public FormDocumentModel getFormDocument(String string) {
		if (string != null) {
			for (FormDocumentModel formDocumentModel : this.documentModels) {
				if (formDocumentModel.getIdentifier() != null
						&& formDocumentModel.getIdentifier().equals(string))
					return formDocumentModel;
			}
		}
		return null;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	/**
	 * A null or empty type counts all documents.
	 */
	public int getNumDocuments(String type) {
		if (type == null || type.equals("")) {
			return this.documentModels.size();
		}
		int numDocumentsFound = 0;
		for (FormDocumentModel documentModel : this.documentModels) {
			if (documentModel.getType().equals(type))
				numDocumentsFound++;
		}
		return numDocumentsFound;
	}

	/**
	 * The context is set only while isHidden is evaluated and is reset to null afterwards. With a
	 * list context, a document that already references a list is checked as it is, a document with
	 * no reference borrows the list for the check, and a document with any other reference is
	 * added unchecked. Other context types add every document unchecked.
	 */
	public ArrayList<FormDocumentModel> getVisibleDocumentModels(String type,
                                                               Object customObject) {
		ArrayList<FormDocumentModel> documentModels = new ArrayList<FormDocumentModel>();
		for (FormDocumentModel documentModel : this.getDocumentModels(type,
				customObject)) {
			if (customObject instanceof PKWModel) {
				documentModel.setPkwModel((PKWModel) customObject);
				if (!documentModel.isHidden())
					documentModels.add(documentModel);
				documentModel.setPkwModel(null);
			} else if (customObject instanceof AbstractOrderModel) {
				documentModel
						.setAbstractOrderModel((AbstractOrderModel) customObject);
				if (!documentModel.isHidden())
					documentModels.add(documentModel);
				documentModel.setAbstractOrderModel(null);
			} else if (customObject instanceof ArrayList) {
				if (documentModel.getReferenceObject() instanceof ArrayList) {
					if (!documentModel.isHidden())
						documentModels.add(documentModel);
				} else if (documentModel.getReferenceObject() == null) {
					documentModel.setReferenceObject(customObject);
					if (!documentModel.isHidden())
						documentModels.add(documentModel);
					documentModel.setReferenceObject(null);
				} else {
					documentModels.add(documentModel);
				}
			} else {
				documentModels.add(documentModel);
			}
		}
		return documentModels;
	}

	/**
	 * Null entries are skipped; the type must match exactly.
	 */
	public boolean hasFormType(String formType) {
		for (FormDocumentModel documentModel : this.getDocumentModels()) {
			if (documentModel == null)
				continue;
			if (documentModel.getType().equals(formType))
				return true;
		}
		return false;
	}

	/**
	 * True when any visible document of the given type uses saved situation photos.
	 */
	public boolean hasSituationsFotoActivator(String situationsFotoType,
                                            Object customObject) {
		for (FormDocumentModel documentModel : this.getVisibleDocumentModels(
				situationsFotoType, customObject)) {
			if (documentModel.isUseSavedSituationsfotos())
				return true;
		}
		return false;
	}

	public void setCreateOrderForm(FormDocumentModel createOrderForm) {
		this.createOrderForm = createOrderForm;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
}

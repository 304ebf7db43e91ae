/*
 * Contract for an object tied to an order that keeps its uploaded forms in a map keyed by integer
 * and answers whether an upload exists for an identifier and intermediate state.
 */
package com.bosch.app.cosa.model;

import java.util.Map;

public interface FormularReference {
	AbstractOrderModel getRelatedOrderModel();

	int getUploadedFormCount();

	Map<Integer, FormularUpload> getUploadedForms();

	void setUploadedForms(Map<Integer, FormularUpload> uploadedForms);

	boolean containsUpload(String identifier, String intermediateState);
}

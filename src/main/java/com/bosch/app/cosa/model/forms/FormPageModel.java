/*
 * Holds the groups of one document page in order, observes each group and relays the group's
 * notifications to its own observers. Completeness, required flags, element lookups and
 * intermediate-state checks are collected over the groups. page and allpages stay at -1 until they
 * are set, and copy rebuilds the groups under a new page bound to another document.
 */
package com.bosch.app.cosa.model.forms;

import com.bosch.app.cosa.model.forms.elements.FormElementModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FormPageModel extends Observable implements Observer {
	/**
	 * -1 until setPage or setAllpages is called; copy carries both values over.
	 */
	private int page = -1;
	private int allpages = -1;
	private String color;
	private final ArrayList<FormGroupModel> groupModels;
	private final FormDocumentModel formDocumentModel;
	private JSONObject jsonObject;

	public boolean isComplete() {
		for (FormGroupModel groupModel : this.getGroupModels()) {
			if (!groupModel.isComplete())
				return false;
		}
		return true;
	}

	/**
	 * Skips the given group by identity; passing null excludes nothing.
	 */
	public boolean isComplete(FormGroupModel excludedGroup) {
		for (FormGroupModel groupModel : this.getGroupModels()) {
			if (groupModel != excludedGroup && !groupModel.isComplete())
				return false;
		}
		return true;
	}

	/**
	 * Evaluates every group without stopping early.
	 */
	public boolean isComplete(Map<String, String> imageHashMap) {
		boolean complete = true;
		for (FormGroupModel groupModel : getGroupModels()) {
			if (!groupModel.isComplete(imageHashMap)) {
				complete = false;
			}
		}
		return complete;
	}

	public FormPageModel(FormDocumentModel formDocumentModel) {
		super();
		this.groupModels = new ArrayList<FormGroupModel>();
		this.formDocumentModel = formDocumentModel;
		this.setColor("#F3F3F3");
	}

	/**
	 * The page observes the group, so the group's notifications reach update.
	 */
	public void addFormGroup(FormGroupModel group) {
		this.groupModels.add(group);
		group.addObserver(this);
	}

	public boolean containsRequired() {
		for (FormGroupModel formGroupModel : getGroupModels()) {
			if (formGroupModel.containsRequired()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Groups are copied with the new page as their parent. The JSON object is handed over as the
	 * same reference rather than parsed again, and the colour keeps the constructor default.
	 */
	public FormPageModel copy(FormDocumentModel parentModel) {
		FormPageModel groupModel = new FormPageModel(parentModel);
		for (int i = 0; i < this.groupModels.size(); i++) {
			groupModel.addFormGroup(this.groupModels.get(i).copy(parentModel,
					groupModel));
		}
		groupModel.setAllpages(this.getAllpages());
		groupModel.setPage(this.getPage());
		groupModel.setJsonObject(this.getJsonObject());
		return groupModel;
	}

	/**
	 * When the last observer is removed, the page detaches from its groups, and each group then
	 * detaches from its elements once its own count reaches zero.
	 */
	@Override
	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
		if (this.countObservers() == 0)
			for (FormGroupModel formGroupModel : this.getGroupModels())
				formGroupModel.deleteObserver(this);
	}

	/**
	 * Collects the top-level elements of each group in group order; children of multipliable
	 * groups are not expanded.
	 */
	public List<FormElementModel> getAllPageElements() {
		List<FormElementModel> elementModels = new ArrayList<FormElementModel>();
		for (FormGroupModel formGroupModel : this.getGroupModels()) {
			elementModels.addAll(formGroupModel.getElementModels());
		}
		return elementModels;
	}

	public int getAllpages() {
		return allpages;
	}

	public String getColor() {
		return color;
	}

	public FormDocumentModel getFormDocumentModel() {
		return this.formDocumentModel;
	}

	/**
	 * Uses each group's nested search, and the first group that returns a non-null element wins.
	 */
	public FormElementModel getFormElement(String identifier) {
		FormElementModel tempFormElementModel;
		for (FormGroupModel formGroupModel : this.getGroupModels()) {
			tempFormElementModel = formGroupModel.getFormElement(identifier);
			if (tempFormElementModel != null)
				return tempFormElementModel;
		}
		return null;
	}

	public FormElementModel getFormElementFromImageHash(String hash) {
		FormElementModel formelementFromImageHash;
		for (FormGroupModel formGroupModel : this.getGroupModels()) {
			formelementFromImageHash = formGroupModel
					.getFormElementFromImageHash(hash);
			if (formelementFromImageHash != null)
				return formelementFromImageHash;
		}
		return null;
	}

	public ArrayList<FormGroupModel> getGroupModels() {
		return groupModels;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public int getPage() {
		return page;
	}

	/**
	 * Each group narrows the same list in place. If the list is empty after any group, a new empty
	 * list is returned at once; otherwise only the entries also found in the group's result are
	 * kept. Example: [COMPLETE, A] with an incomplete element of state A in the first group
	 * becomes empty, so the result is empty.
	 */
	public List<String> getReachedIntermediateStates(List<String> stateResults) {
		for (FormGroupModel formGroupModel : getGroupModels()) {
			List<String> reachedIntermediateStates = formGroupModel
					.getReachedIntermediateStates(stateResults);
			if (reachedIntermediateStates.isEmpty()) {
				return new ArrayList<String>();
			}

			for (Iterator<String> it = stateResults.iterator(); it.hasNext();) {
				String s = it.next();
				if (!reachedIntermediateStates.contains(s))
					it.remove();
			}
		}
		return stateResults;
	}

	public void removeAllHiddenObservers() {
		for (FormGroupModel formGroupModel : this.getGroupModels()) {
			formGroupModel.removeAllHiddenObservers();
		}
	}

	public void removeAllRequiredObservers() {
		for (FormGroupModel formGroupModel : this.getGroupModels()) {
			formGroupModel.removeAllRequiredObservers();
		}
	}

	public void setAllpages(int allpages) {
		this.allpages = allpages;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public void setPage(int currentPageIndex) {
		this.page = currentPageIndex;
	}

	/**
	 * Relays with the originating group as data; that group's own notifications already carry the
	 * changed element.
	 */
	@Override
	public void update(Observable observable, Object data) {
		this.setChanged();
		this.notifyObservers(observable);
	}

}

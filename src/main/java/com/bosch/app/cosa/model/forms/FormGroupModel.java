/*
 * Groups form elements within one page of one document and relays any change of an element to its
 * own observers, such as the page that registers itself in addFormGroup, passing the changed
 * element as data. Checks for completeness, required elements and intermediate states run over the
 * elements. The hidden state is evaluated from stored conditions against the owning document. A
 * checkbox element flagged as doc master makes the group a document activator, and the group
 * reports its active state to registered FormElementStateListener instances. copy builds a new
 * group bound to another document and page, copying its elements, its hidden conditions and its
 * JSON.
 */
package com.bosch.app.cosa.model.forms;

import com.bosch.app.cosa.model.Condition;
import com.bosch.app.cosa.model.FormDictionary;
import com.bosch.app.cosa.model.forms.elements.CheckboxElementModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.GalleryElementModel;
import com.bosch.app.cosa.model.forms.elements.MultipliableGroupElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;
import com.bosch.app.cosa.model.forms.elements.SignatureElementModel;
import com.bosch.app.cosa.view.forms.elements.FormElementStateListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FormGroupModel extends Observable implements Observer,
		HiddenIfInterface {
	private String title;
	private String displayedTitle = "";
	private String colorTitle;
	private String colorElement;
	/**
	 * Created as a CopyOnWriteArrayList, so loops over it walk a snapshot and do not throw when
	 * elements are added at the same time, for example while attachFormElementObservers runs on
	 * its own thread.
	 */
	private final List<FormElementModel> elementModels;
	private final FormDocumentModel formDocumentModel;
	private final FormPageModel formPageModel;
	/**
	 * Defaults to "OR"; it is passed with hiddenConitions to Condition.conditionsValid in isHidden
	 * and carried over by copyHiddenConditions.
	 */
	private String hiddenConditionsOperator = "OR";
	private JSONObject jsonObject;
	private final ArrayList<Condition> hiddenConitions;
	/**
	 * Filled lazily by isDocActivatorGroup with the first doc-master checkbox it finds, and null
	 * until then.
	 */
	private CheckboxElementModel checkboxDocActivator = null;
	private final ConcurrentLinkedQueue<FormElementStateListener> groupDocActivatorListeners;
	/**
	 * Written by groupStateChanged as the inverse of the raw result; isActive does not read it but
	 * recomputes through isGroupActive.
	 */
	private boolean active;

	/**
	 * Stops at the first incomplete element; a group with no elements counts as complete.
	 */
	public boolean isComplete() {
		for (FormElementModel formElementModel : getElementModels()) {
			if (!formElementModel.isComplete())
				return false;
		}
		return true;
	}

	/**
	 * Unlike the no-argument form, keeps looping after a failure, so isComplete(imageHashMap) runs
	 * on every element.
	 */
	public boolean isComplete(Map<String, String> imageHashMap) {
		boolean complete = true;
		for (FormElementModel formElementModel : getElementModels()) {
			if (!formElementModel.isComplete(imageHashMap)) {
				complete = false;
			}
		}
		return complete;
	}

	/**
	 * Starts active, with title colour #555555 and element colour #F3F3F3; displayedTitle starts
	 * empty, so getDisplayedTitle falls back to the title until translate sets it.
	 */
	public FormGroupModel(FormDocumentModel formDocumentModel,
                        FormPageModel formPageModel) {
		super();
		this.elementModels = new CopyOnWriteArrayList<FormElementModel>();
		this.formDocumentModel = formDocumentModel;
		this.formPageModel = formPageModel;
		this.hiddenConitions = new ArrayList<Condition>();
		this.groupDocActivatorListeners = new ConcurrentLinkedQueue<FormElementStateListener>();
		this.active = true;
		this.setColorTitle("#555555");
		this.setColorElement("#F3F3F3");
	}

	/**
	 * A null element is ignored; each added element gets this group as an observer, and update
	 * then relays the element's notifications upward.
	 */
	public void addFormElement(FormElementModel formElementModel) {
		if (formElementModel != null) {
			this.elementModels.add(formElementModel);
			formElementModel.addObserver(this);
		}
	}

	/**
	 * The contains check and the add both run under the queue's lock, so a listener registered
	 * twice is still notified only once.
	 */
	public void addGroupActiveListener(FormElementStateListener formDocumentModel) {
		synchronized (this.groupDocActivatorListeners) {
			if (!this.groupDocActivatorListeners.contains(formDocumentModel)) {
				this.groupDocActivatorListeners.add(formDocumentModel);
			}
		}
	}

	/**
	 * A condition already held, as judged by equals, is not added again.
	 */
	@Override
	public void addHiddenCondition(Condition condition) {
		if (!this.hiddenConitions.contains(condition))
			this.hiddenConitions.add(condition);
	}

	/**
	 * Starts a new thread and returns at once; attachConditions runs for every element on that
	 * thread, and observers are notified from there only after all elements are done, so callers
	 * cannot rely on the conditions being attached when this returns.
	 */
	public void attachFormElementObservers() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (FormElementModel formElementModel : getElementModels()) {
					formElementModel.attachConditions();
				}
				setChanged();
				notifyObservers();
			}
		}).start();
	}

	public void clearSignatures() {
		for (FormElementModel formElementModel : getElementModels()) {
			if (formElementModel instanceof SignatureElementModel) {
				((SignatureElementModel) formElementModel)
						.setResult(null, false);
			}
		}
	}

	public boolean containsRequired() {
		for (FormElementModel formElementModel : getElementModels()) {
			if (formElementModel.isRequired()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each element is copied with the new group as its parent and added through addFormElement, so
	 * the copy observes its own elements. The JSON is copied in depth by a toString and parse
	 * round trip; a JSONException is recorded to Crashlytics and the copy is returned without
	 * JSON. displayedTitle and the colours are not carried over and keep the constructor defaults.
	 */
	public FormGroupModel copy(FormDocumentModel parentModel,
                             FormPageModel formPageModel) {
		FormGroupModel tempGroupModel = new FormGroupModel(parentModel,
				formPageModel);
		tempGroupModel.setTitle(this.title);
		for (FormElementModel object : elementModels) {
			tempGroupModel.addFormElement(object.copy(parentModel, formPageModel,
					tempGroupModel));
		}
		tempGroupModel.copyHiddenConditions(this);
		try {
			JSONObject originalJsonObject = this.getJsonObject();
			if (originalJsonObject != null) {
				JSONObject jsonObject = new JSONObject(
						originalJsonObject.toString());
				tempGroupModel.setJsonObject(jsonObject);
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
		return tempGroupModel;
	}

	/**
	 * addAll does not go through the duplicate check of addHiddenCondition, and the source's
	 * operator replaces the current one.
	 */
	protected void copyHiddenConditions(FormGroupModel groupModel) {
		this.hiddenConitions.addAll(groupModel.hiddenConitions);
		this.hiddenConditionsOperator = groupModel.hiddenConditionsOperator;
	}

	/**
	 * Once the last observer is gone, the group also detaches from every element, so the
	 * element-to-group link is dropped as well.
	 */
	@Override
	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
		if (this.countObservers() == 0)
			for (FormElementModel formElementModel : getElementModels())
				formElementModel.deleteObserver(this);
	}

	public String getColorElement() {
		return colorElement;
	}

	public String getColorTitle() {
		return colorTitle;
	}

	/**
	 * An empty displayedTitle, the default before translate runs, falls back to the raw title.
	 */
	public String getDisplayedTitle() {
		if (this.displayedTitle.equals(""))
			return this.getTitle();
		else
			return displayedTitle;
	}

	/**
	 * Returns the live list, not a copy; elements added to it directly skip the observer
	 * registration that addFormElement performs.
	 */
	public List<FormElementModel> getElementModels() {
		if (this.elementModels == null)
			return new CopyOnWriteArrayList<FormElementModel>();
		return this.elementModels;
	}

	public FormDocumentModel getFormDocumentModel() {
		return this.formDocumentModel;
	}

	/**
	 * A MultipliableGroupElementModel whose own identifier differs is searched recursively, and if
	 * nothing is found there the loop goes on. One whose identifier matches falls through to the
	 * else branch and is returned itself. Example: looking up "x" that lives inside multipliable
	 * group "g" returns the nested element found by g.getFormElement("x").
	 */
	public FormElementModel getFormElement(String identifier) {
		for (FormElementModel formElementModel : this.getElementModels()) {
			if (formElementModel instanceof MultipliableGroupElementModel
					&& !formElementModel.getIdentifier().equals(identifier)) {
				FormElementModel found = ((MultipliableGroupElementModel) formElementModel)
						.getFormElement(identifier);
				if (found != null) return found;
			} else if (formElementModel.getIdentifier() != null
					&& formElementModel.getIdentifier().equals(identifier))
				return formElementModel;
		}
		return null;
	}

	/**
	 * Gallery elements match through containsBitmapHash, and pictogram and signature elements
	 * match when getHash equals the hash; the first match in element order wins, and other element
	 * types never match.
	 */
	public FormElementModel getFormElementFromImageHash(String hash) {
		for (FormElementModel formElementModel : this.getElementModels()) {
			if (formElementModel instanceof GalleryElementModel) {
				GalleryElementModel galleryElementModel = (GalleryElementModel) formElementModel;
				if (galleryElementModel.containsBitmapHash(hash))
					return galleryElementModel;
			} else if (formElementModel instanceof PictogramElementModel) {
				PictogramElementModel pictogramElementModel = (PictogramElementModel) formElementModel;
				if (pictogramElementModel.getHash() != null
						&& pictogramElementModel.getHash().equals(hash))
					return pictogramElementModel;
			} else if (formElementModel instanceof SignatureElementModel) {
				SignatureElementModel signatureElementModel = (SignatureElementModel) formElementModel;
				if (signatureElementModel.getHash() != null
						&& signatureElementModel.getHash().equals(hash))
					return signatureElementModel;
			}
		}

		return null;
	}

	public FormPageModel getFormPageModel() {
		return formPageModel;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	/**
	 * Unlike getFormElement, does not descend into multipliable groups, so only this group's
	 * top-level elements are found.
	 */
	public FormElementModel getRawFormElement(String identifier) {
		for (FormElementModel formElementModel : this.getElementModels()) {
			if (formElementModel.getIdentifier() != null
					&& formElementModel.getIdentifier().equals(identifier))
				return formElementModel;
		}
		return null;
	}

	/**
	 * Changes the list it is given and returns it. For each incomplete element it removes
	 * "COMPLETE" and that element's intermediate state, and List.remove drops one occurrence each
	 * time. Example: [COMPLETE, A, B] with one incomplete element whose state is A becomes [B].
	 */
	public List<String> getReachedIntermediateStates(List<String> stateResults) {
		for (FormElementModel model : getElementModels()) {
			if (!model.isComplete()) {
				stateResults.remove("COMPLETE");
				stateResults.remove(model.getIntermediateState());
			}
		}

		return stateResults;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Example: a rawResult of true sets active to false. Listeners receive the element's own group
	 * from getFormGroupModel rather than this.
	 */
	public synchronized void groupStateChanged(FormElementModel element,
                                             boolean rawResult) {
		this.active = !rawResult;
		synchronized (this.groupDocActivatorListeners) {
			for (FormElementStateListener formDocumentModel : this.groupDocActivatorListeners) {
				if (formDocumentModel != null)
					formDocumentModel.onGroupStatusChanged(this.active,
							element.getFormGroupModel());
			}
		}
	}

	/**
	 * Listeners get the state computed by isGroupActive, not the stored active field.
	 */
	public synchronized void informDocActivityListener() {
		synchronized (this.groupDocActivatorListeners) {
			for (FormElementStateListener formDocumentModel : this.groupDocActivatorListeners) {
				if (formDocumentModel != null)
					formDocumentModel.onGroupStatusChanged(this.isGroupActive(),
							this);
			}
		}
	}

	public boolean isActive() {
		return this.isGroupActive();
	}

	/**
	 * Because && is evaluated left to right, isDocActivatorGroup runs first and fills the checkbox
	 * cache. The result is true only when that checkbox is a doc master and its value is checked.
	 */
	public boolean isDocActivatorEnabled() {
		if (this.isDocActivatorGroup() && this.checkboxDocActivator != null
				&& this.checkboxDocActivator.isDoc_master()
				&& this.checkboxDocActivator.getValue())
			return true;
		return false;
	}

	/**
	 * The first CheckboxElementModel flagged as doc master is cached; after that the elements are
	 * not scanned again, so checkboxes added later are not considered. While none is found, every
	 * call scans again.
	 */
	public boolean isDocActivatorGroup() {
		if (this.checkboxDocActivator != null) {
			return this.checkboxDocActivator.isDoc_master();
		} else {
			for (FormElementModel element : this.getElementModels()) {
				if (element instanceof CheckboxElementModel
						&& element.isDoc_master()) {
					this.checkboxDocActivator = (CheckboxElementModel) element;
					break;
				}
			}
		}
		return this.checkboxDocActivator != null
				&& this.checkboxDocActivator.isDoc_master();
	}

	/**
	 * An activator group is active only while its checkbox is checked, whatever the document's
	 * disabled flag says; any other group is active only when the document is not disabled.
	 * Example: a disabled document with a checked activator gives true, while a disabled document
	 * with no activator gives false.
	 */
	public boolean isGroupActive() {
		boolean disabledDoc = this.formDocumentModel.isDocDisabled();
		return (this.isDocActivatorGroup() && this.isDocActivatorEnabled())
				|| (!disabledDoc && !this.isDocActivatorGroup());
	}

	/**
	 * The conditions are evaluated against the owning document, combined with
	 * hiddenConditionsOperator.
	 */
	public boolean isHidden() {
		return Condition.conditionsValid(this.getFormDocumentModel(),
				this.hiddenConitions, this.hiddenConditionsOperator);
	}

	public void removeAllGroupActiveListener() {
		synchronized (this.groupDocActivatorListeners) {
			this.groupDocActivatorListeners.clear();
		}
	}

	/**
	 * Delegates to every element of the group; nothing is removed from the group itself.
	 */
	public void removeAllHiddenObservers() {
		for (FormElementModel formElementModel : this.getElementModels()) {
			formElementModel.removeAllHiddenObservers();
		}
	}

	public void removeAllRequiredObservers() {
		for (FormElementModel formElementModel : this.getElementModels()) {
			formElementModel.removeAllRequiredObservers();
		}
	}

	public void removeGroupActiveListener(FormElementStateListener formDocumentModel) {
		synchronized (this.groupDocActivatorListeners) {
			this.groupDocActivatorListeners.remove(formDocumentModel);
		}
	}

	public void setColorElement(String colorElement) {
		this.colorElement = colorElement;
	}

	public void setColorTitle(String colorTitle) {
		this.colorTitle = colorTitle;
	}

	public void setDisplayedTitle(String displayedTitle) {
		this.displayedTitle = displayedTitle;
	}

	@Override
	public void setHiddenIfOperator(String operator) {
		this.hiddenConditionsOperator = operator;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Null names become empty strings. If either name is empty, the title key is translated with
	 * the forename alone; otherwise the title parameter, which shadows the field, is passed as a
	 * pattern argument next to the field this.title. Elements receive the normalised names.
	 */
	public void translate(FormDictionary formDictionary, String forename,
                        String surname, String title) {
		if (forename == null)
			forename = "";
		if (surname == null)
			surname = "";
		if (surname.equals("") || forename.equals(""))
			this.setDisplayedTitle(formDictionary.translate(this.title,
					forename));
		else
			this.setDisplayedTitle(formDictionary.translateIntoPattern(
					this.title, title, forename, surname));
		for (FormElementModel formElementModel : this.getElementModels()) {
			formElementModel.translate(formDictionary, forename, surname, title);
		}
	}

	/**
	 * The data argument is dropped and the originating observable is passed on instead, so
	 * observers above learn which element changed.
	 */
	@Override
	public void update(Observable observable, Object data) {
		this.setChanged();
		this.notifyObservers(observable);
	}
}

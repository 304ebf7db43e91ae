/*
 * Holds one car of an order as a Gson-mapped model that also tracks its attachments, uploaded
 * forms and damage-documentation state. JSON enters through PKWModelDeserializer, which lets plain
 * Gson fill the fields and then rebuilds the attachment list and the upload map from the raw
 * arrays. Setting the upload map derives the damage state, pushes it to weakly held button views
 * and then notifies the model's own observers. Attachments are loaded, listed, shown and deleted
 * through the shared AttachmentCache under the PKW entity type and this car's id, so the id must
 * be set before those calls.
 */
package com.bosch.app.cosa.model;

import app.forms.AttachmentCache;
import app.forms.AttachmentHolder;
import app.forms.ItemsCallback;

import app.config2.UploadedFormParser;

import app.model.ResponseData;
import app.model.SecurityHeader;

import app.push.ResultListener;

import com.bosch.app.cosa.view.forms.elements.ButtonElementView;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Modell eines PKW.
 *
 */
public class PKWModel extends AbstractFahrzeugModel implements ResultListener, AttachmentHolder, FormularReference
{

	/**
	 *
	 * Deserializer fuer PKWModel.
	 *
	 */
	public static class PKWModelDeserializer implements JsonDeserializer
	{
		@Override
		public PKWModel deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) 
		{
			// A fresh default Gson does not know this deserializer, so mapping PKWModel.class here
			// does not recurse back into it.
			final Gson mapper = new Gson();
			final PKWModel orderModel = mapper.fromJson(json, PKWModel.class);
			
			JsonElement jElement = json;
			JsonObject jObject = jElement.getAsJsonObject();
			
			// Both arrays are re-read from the raw JSON and overwrite what Gson mapped; a missing
			// key or a non-array value leaves the Gson result in place.
			if(jObject.has("attachments"))
			{
				if(jObject.get("attachments").isJsonArray())
				{
					jElement = jObject.getAsJsonArray("attachments");
					orderModel.setAttachments(AttachmentCache.getInstance().listAttachments(jElement.toString()));
				}
			}
			
			if(jObject.has("uploadedForms"))
			{
				if(jObject.get("uploadedForms").isJsonArray())
				{
					jElement = jObject.getAsJsonArray("uploadedForms");
					// Going through setUploadedForms also derives the damage state and notifies
					// observers.
					orderModel.setUploadedForms(new UploadedFormParser(jElement.toString()).parse());
				}
			}
			

			return orderModel;
		}
	}

	private String id = "";

	private String barcode = "";

	private String stellplatz = "";

	@SerializedName("pkw_auftragsnr")
	private String auftragsnummer = "";

	private String bemerkung = "";

	private String fahrbereit = "";

	private String produktionsnummer = "";

	private int partTourNumber = 0;

	private int sumPartTour = 0;
	
	private DamageDocumentationState damageDocumentationState = DamageDocumentationState.NONE;
	
	private List<Attachment> attachments;

	private Map<Integer, FormularUpload> uploadedFormMap;

	private List<LoadingAdvice> loadingAdvices;
	
	private AbstractOrderModel orderModel;

	/**
	 * Weak references let button views be collected without unregistering; transient keeps the
	 * list out of Gson mapping.
	 */
	private final transient List<WeakReference<ButtonElementView>> damageDocumentationStateObserver = new ArrayList<WeakReference<ButtonElementView>>();

	
	public void addDamageDocumentationStateObserver(final WeakReference<ButtonElementView> observer)
	{
		damageDocumentationStateObserver.add(observer);
		
	}
	
	@Override
	public boolean containsUpload(final String identifier, String intermediateState)
	{
		// Three matching modes: null or empty matches any upload with the identifier; "COMPLETE"
		// needs one with no intermediate states; any other state needs one listing that state or
		// listing none. For example an upload with states ["A"] matches "A", but not "B" and not
		// "COMPLETE".
		if(intermediateState ==  null || intermediateState.equals(""))
		{
			// getUploadedForms installs an empty map when none is set, which also notifies
			// observers.
			for (final FormularUpload upload : getUploadedForms().values())
			{
				if (upload.getIdentifier().equals(identifier) )
				{
					return true;
				}
			}
		}
		else if(intermediateState.equals("COMPLETE"))
		{
			for (final FormularUpload upload : getUploadedForms().values())
			{
				if (upload.getIdentifier().equals(identifier) && upload.getIntermediateStates().isEmpty())
				{
					return true;
				}
			}
		}
		else
		{
			for (final FormularUpload upload : getUploadedForms().values())
			{
				if (upload.getIdentifier().equals(identifier) 
						&& (upload.getIntermediateStates().contains(intermediateState)
						|| upload.getIntermediateStates().isEmpty()))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public void setAttachmentChangedListener(final ItemsCallback listener)
	{
		// Nothing to do...
	}

	@Override
	public void deleteDownloadedAttachments()
	{
		if (attachments == null)
			return;
		for (final Attachment attachment : attachments)
		{
			// Each cached file is removed under this car's id, so the id must still be the one
			// used when the file was downloaded.
			AttachmentCache.getInstance().deleteAttachment(Attachment.ENTITY_TYPE.PKW, getId(), attachment.getFilename());
		}
	}

	@Override
	public List<String> getAttachmentFileList()
	{
		final ArrayList<String> fileList = new ArrayList<String>();
		if (attachments != null)
		{
			for (final Attachment attachment : attachments)
			{
				fileList.add(attachment.getFilename());
			}
		}
		return fileList;
	}

	public List<Attachment> getAttachments()
	{
		return attachments;
	}

	public String getAuftragsnummer()
	{
		return auftragsnummer;
	}

	public String getBarcode()
	{
		return barcode;
	}

	public String getBemerkung()
	{
		return bemerkung;
	}

	public DamageDocumentationState getDamageDocumentationState()
	{
		return damageDocumentationState;
	}

	public String getDisplayedBemerkung()
	{
		if (null == bemerkung || bemerkung.equals(""))
		{
			return "-";
		}
		else
		{
			return getBemerkung();
		}
	}

	/**
	 * Getter fuer FINProdCombined-Rueckgabewert.
	 * Kombiniert Fahrgestellnummer und Produktionsnummer, soweit vorhanden.
	 *
	 * @return String
	 */
	public String getFINProdCombined()
	{
		// Joins FIN and production number with " / " only when both are non-empty: "ABC" and "42"
		// give "ABC / 42", a null FIN with "42" gives "42", and a null production number gives
		// "ABC" alone.
		final StringBuilder returnString = new StringBuilder(getFahrgestellnummer() != null ? getFahrgestellnummer() : "");

		if(!returnString.toString().equals("") && getProduktionsnummer() != null && !getProduktionsnummer().equals(""))
		{
			returnString.append(" / ");
		}

		return getProduktionsnummer() != null ? returnString.append(getProduktionsnummer()).toString() : returnString.toString();
	}

	public String getFahrbereit()
	{
		return fahrbereit;
	}

	public String getHerstellerModell()
	{
		// trim drops the separating blank when one part is empty, so "" and "X" give "X".
		return (getHersteller() + " " + getModell()).trim();
	}

	public String getId()
	{
		return id;
	}

	public List<LoadingAdvice> getLoadingAdvices()
	{
		return loadingAdvices;
	}

	public AbstractOrderModel getOrderModel()
	{
		return orderModel;
	}

	public int getPartTourNumber()
	{
		return partTourNumber;
	}

	public String getProduktionsnummer()
	{
		return produktionsnummer;
	}

	@Override
	public AbstractOrderModel getRelatedOrderModel()
	{
		return orderModel;
	}

	public String getStellplatz()
	{
		return stellplatz;
	}

	public int getSumPartTour()
	{
		return sumPartTour;
	}

	@Override
	public int getUploadedFormCount()
	{
		// Unlike getUploadedForms this never creates the map, so it returns 0 without side
		// effects.
		if (uploadedFormMap != null)
			return uploadedFormMap.size();
		else
			return 0;
	}

	@Override
	public Map<Integer, FormularUpload> getUploadedForms()
	{
		if (uploadedFormMap == null)
			setUploadedForms(new LinkedHashMap<Integer, FormularUpload>());

		return uploadedFormMap;
	}

	void loadAttachmentList()
	{
		AttachmentCache.getInstance().loadAttachment(Attachment.ENTITY_TYPE.PKW, getId(), this);
	}

	@Override
	public void publishResult(final ResponseData response, final SecurityHeader securityHeader)
	{
		// Only successful responses carrying the cache's download request code replace the list;
		// every other response is ignored.
		if (null != response && response.isSuccessful() && response.getResultCode() == AttachmentCache.downloadRequestCode)
		{
			attachments = AttachmentCache.getInstance().listAttachments(response.getMessage());
		}
	}

	public void setAttachments(final List<Attachment> attachments)
	{
		this.attachments = attachments;
	}
	public void setAuftragsnummer(final String auftragsnummer)
	{
		this.auftragsnummer = auftragsnummer;
	}

	/**
	 * Setting das barCode-Wert.
	 *
	 * @param barcode
	 *            barcode
	 */
	public void setBarcode(final String barcode)
	{
		this.barcode = barcode;
	}

	public void setBemerkung(final String bemerkung)
	{
		this.bemerkung = bemerkung;
	}

	public void setDamageDocumentationState(DamageDocumentationState damageDocumentationState)
	{
		this.damageDocumentationState = damageDocumentationState;
		
		// Cleared references are skipped but stay in the list.
		for(WeakReference<ButtonElementView> buttonElementView : damageDocumentationStateObserver)
		{
			final ButtonElementView view = buttonElementView.get();
			if(view == null)
			{
				continue;
			}
			view.setDescription(this);
		}
	}

	public void setFahrbereit(final String fahrbereit)
	{
		this.fahrbereit = fahrbereit;
	}

	public void setId(final String id)
	{
		this.id = id;
	}

	public void setLoadingAdvices(final List<LoadingAdvice> loadingAdvices)
	{
		this.loadingAdvices = loadingAdvices;
	}

	public void setOrderModel(final AbstractOrderModel orderModel)
	{
		this.orderModel = orderModel;
	}

	public void setPartTourNumber(final int partTourNumber)
	{
		this.partTourNumber = partTourNumber;
	}

	public void setProduktionsnummer(final String produktionsnummer)
	{
		this.produktionsnummer = produktionsnummer;
	}

	public void setStellplatz(final String stellplatz)
	{
		this.stellplatz = stellplatz;
	}

	public void setSumPartTour(final int sumPartTour)
	{
		this.sumPartTour = sumPartTour;
	}

	@Override
	public void setUploadedForms(final Map<Integer, FormularUpload> uploadedFormMap)
	{
		this.uploadedFormMap = uploadedFormMap;
		
		// Any upload with this fixed identifier switches the state to SENDED; when none matches,
		// the current state is kept. The map passed in must not be null.
		for (final FormularUpload upload : uploadedFormMap.values())
		{
			if(upload.getIdentifier().equals("mosolf_schadenerfassung"))
			{
				setDamageDocumentationState(DamageDocumentationState.SENDED);
				break;
			}
		}
		
		// Observers are notified on every call, including the lazy creation of an empty map.
		setChanged();
		notifyObservers();
	}

	@Override
	public void showFile(final int position)
	{
		// position indexes the attachments list, so the list must be loaded and position within
		// its bounds.
		AttachmentCache.getInstance().downloadAttachment(Attachment.ENTITY_TYPE.PKW, getId(), attachments.get(position).getFilename());
	}
}

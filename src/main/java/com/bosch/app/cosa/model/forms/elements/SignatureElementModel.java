/*
 * Holds a signature image as a file in an ImageFileStore and keeps only the file's name in the
 * hash field, so getResult decodes the bitmap from that file on each call. setResult writes a new
 * bitmap to a randomly named file and takes a name from getHashValue on that file. It renames the
 * file to that name and stores the name as the hash. Passing null instead deletes the stored file
 * and clears the hash, timestamp and location. JSON output carries either the hash or the Base64
 * of the file contents, and observers are notified after every change. The store and the context
 * are created lazily, with the main activity instance as the fallback context.
 */
package com.bosch.app.cosa.model.forms.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.FileUtils;
import app.util.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.forms.FormChangeLogger;
import app.forms.FormController;
import app.forms.ImageFileStore;

import org.json.JSONException;
import org.json.JSONObject;

import app.login.Base64Options;

public class SignatureElementModel extends FormElementModel<Bitmap> {

	private Context context = null;

	private String hash;
	private Bitmap result; // logical signature
	private Bitmap signatureBitmap; // signature during creation process
	private ImageFileStore imageSerializationController;
    private String key = "";

	/**
	 * Fields are added only when getJsonObject is non-null and a hash is set. With includeBase64
	 * false the "value" is the hash itself. With true it is the Base64 of the stored file, and
	 * when that file is missing getBitmapBase64 returns null and no "value" key is written.
	 */
	public JSONObject getResultJSON(boolean includeBase64)
	{
		JSONObject jsonResult = super.getResultJSON();

		if (getJsonObject() != null)
		{
			try
			{
				if (getHash() != null)
				{
					addLatLonToJson(jsonResult);
					jsonResult.put("updateTimestamp", DateUtils.formatDateTime(getLastUpdated()));
					String base64 = null;
					if(includeBase64 == false)
					{
						base64 = hash;
					}
					else
					{
						// Konvertiere Bitmap in Base64 String
						base64 = getBitmapBase64();
					}
					if (base64 != null)
					{
						jsonResult.put("value", base64);
					}
				}
			}
			catch (JSONException e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		return jsonResult;
	}

	@Override
	public Bitmap getValue() {
		return getResult();
	}

	@Override
	public JSONObject getResultJSON()
	{
		// The default JSON carries the file name, not the image data; callers that need the image
		// bytes must call the overload with true.
		return getResultJSON(false);
	}

	public SignatureElementModel(FormDocumentModel formDocumentModel, FormPageModel formPage, FormGroupModel group) {
		super(formDocumentModel, formPage, group);
		setType(ITEM_TYPE.signature);
	}

	/**
	 * The context is resolved lazily, because the image store built in
	 * getImageSerializationController needs one.
	 */
	private Context getContext() {
		if (context == null) {
			// fall back to the main activity as context
			context = MainActivity.getInstance();
		}
		return context;
	}

	@Override
	public void clear() {
		// Clearing through setResult(null, false) deletes the stored file and resets location and
		// lastUpdated before the base class clears its own state.
		setResult(null, false);
		super.clear();
	}

	@Override
	public FormElementModel copy(FormDocumentModel formDocumentModel, FormPageModel formPage, FormGroupModel group) {
		SignatureElementModel r = new SignatureElementModel(formDocumentModel, formPage, group);
		fillFormElementValues(r);
		if (getSignatureBitmap() != null) {
			// Bitmap.createBitmap gives the copy its own bitmap instance, so recycling one side
			// does not affect the other.
			r.setSignatureBitmap(Bitmap.createBitmap(getSignatureBitmap()));
		}
		if (getResult() != null) {
			// The copy's setResult re-encodes the decoded image into a new file through the copy's
			// own store, and userAction false keeps that write out of the change log and
			// timestamp.
			r.setResult(Bitmap.createBitmap(getResult()), false);
		}

		return r;
	}

	public String getBitmapBase64()
	{
		File dataFile = this.getImageSerializationController().fileFor(getHash());
		// Returns null when no regular file exists under the current hash.
		if(dataFile.exists() == false || dataFile.isDirectory() == true)
		{
			return null;
		}

		File imageFile = this.getImageSerializationController().fileFor(getHash());
		return FileUtils.readBase64(imageFile, new Base64Options());
	}

	@Override
	public String getCurrentInputValue(String field) {
		// An empty or unknown field name yields the hash; a known field yields its stored value as
		// a string, or "" when that value is null.
		if (field.equals("") || (!inputValues.containsKey(field))) {
			return getHash();
		} else {
			return inputValues.get(field) != null ? inputValues.get(field).toString() : "";
		}
	}

	public String getHash() {
		return hash;
	}

	public ImageFileStore getImageSerializationController() {
		if (imageSerializationController == null) {
			imageSerializationController = new ImageFileStore(getContext());
		}
		return imageSerializationController;
	}

	@Override
	public String getKey() {
		return key;
	}

	public Bitmap getResult() {
		// A null or empty hash means no signature, so no file lookup is attempted.
		if (getHash() == null || getHash().equals("")) {
			return null;
		}

		File file = getImageSerializationController().fileFor(getHash());

		Bitmap bitmap = null;

		// A missing or unreadable file is recorded to Crashlytics and null is returned;
		// BitmapFactory.decodeStream also returns null for undecodable data.
		try (FileInputStream in = new FileInputStream(file)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}

		return bitmap;
	}

	public String getResultFile() {
		if (getHash() == null || getHash().equals("")) {
			return null;
		}
		return getImageSerializationController().fileFor(getHash()).toString();
	}

	public Bitmap getSignatureBitmap() {
		return signatureBitmap;
	}

	@Override
	public boolean isComplete() {
		// A required element counts as complete once a non-empty hash is set; whether the file
		// exists is not checked here.
		if (isRequired() && (getHash() == null || getHash().equals(""))) {
			return false;
		}
		return true;
	}

	@Override
	public void prepareForSaveProcess() {
		ImageFileStore controller = getImageSerializationController();
		// The method returns early when there is no hash or a file already exists for it. Only
		// otherwise does it decode via getResult and write the image with the form-wide compress
		// format and quality.
		if (hash == null || hash.isEmpty()) {
			return;
		}

		File file = controller.fileFor(hash);
		if (file.exists()) {
			// nothing to do
			return;
		}

		Bitmap bmp = getResult();
		if (bmp == null) {
			return;
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);

			bmp.compress(FormController.compressFormat, FormController.compressQuality, out);

		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		} finally {
			// The stream is closed in finally so a failed compress does not leak it, and close
			// errors are recorded separately.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			}
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setImageSerializationController(ImageFileStore imageSerializationController) {
		this.imageSerializationController = imageSerializationController;
	}

    @Override
    public void setKey(String keyName) {
        this.key = keyName;
    }

    /**
     * Adopts an existing stored file as the signature without rewriting it, but only if the file
     * decodes. This path writes no change log and does not touch lastUpdated. On failure the hash
     * and location stay unchanged and only a log message is recorded.
     */
    public void setLoadedBitMap(String fileName, double latitude, double longitude) {
        File file = getImageSerializationController().fileFor(fileName);

        Bitmap bitmap = null;

        try (FileInputStream in = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        if (bitmap != null) {
            setLocation(latitude, longitude);
            setHash(fileName);
            setChanged();
            notifyObservers(bitmap);
            notifyReferenceObserver();
        } else {
            FirebaseCrashlytics.getInstance().log("Fehler beim Laden gespeicherter Dateien");
        }
    }

	public void setResult(Bitmap bmp, boolean userAction) {
		if (this.result != null) {
			// A previously held bitmap is recycled to free its native memory before the field is
			// dropped.
			this.result.recycle();
		}
		this.result = null;

		ImageFileStore controller = getImageSerializationController();

		if (bmp != null) {

			// generate random file name
			File file = controller.fileFor(System.currentTimeMillis() + "_" + ((int) ((Math.random() * 10000000))));

			// write bmp
			controller.compressBitmap(bmp, file, null, FormController.compressFormat, FormController.compressQuality);

			// The name is derived from the written file, so the write must come before this call
			// and the rename after it.
			String newHash = getHashValue(file);

			// give BMP its real name
			file.renameTo(controller.fileFor(newHash));

			// Only user edits are logged, with the old hash against the new one.
			if (isLogChanges() && userAction) {
				FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, getHash(), newHash);
			}

			setHash(newHash);
		} else {
			// delete result
			if (getHash() != null && !getHash().equals("")) {

				// Removal is logged whenever logging is enabled, regardless of userAction, and
				// then the file under the old hash is deleted.
				if (isLogChanges()) {
					FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, getHash(), null);
				}

				controller.deleteFile(getHash());
			}
			setHash(null);
		}

		if (userAction) {
			updateLastUpdated();
		}

		// remove lastUpdated if result is null
		if (bmp == null) {
			// A cleared signature has no timestamp and a NaN location; a set one refreshes its
			// location via updateLocation.
			lastUpdated = null;
			setLocation(Double.NaN, Double.NaN);
		} else {
			updateLocation();
		}

		setChanged();
		// Observers receive the bitmap that was passed in, or null on removal.
		notifyObservers(bmp);
		notifyReferenceObserver();
	}

	public void setSignatureBitmap(Bitmap bitmap) {
		this.signatureBitmap = bitmap;
	}

}

/*
 * Keeps the images of a gallery form field as files keyed by an identifier, in the order they were
 * added. The four-argument addBitmap scales and compresses a source file through ImageFileStore,
 * renames the result to the value getHashValue returns for it and passes it to the three-argument
 * addBitmap, which stores it, logs the change and notifies observers. loadBitmap registers a file
 * already in the store under its identifier. formImageHashToSsdImageHash links stored identifiers
 * to caller-supplied pdfImageHash values and is filled only when one is given. Lookups, the
 * completeness check and the result JSON all read the same bitmaps map.
 */
package com.bosch.app.cosa.model.forms.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.ArrayMap;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.forms.FormChangeLogger;
import app.forms.FormController;
import app.forms.ImageFileStore;
import app.login.Base64Options;
import app.util.BitmapUtils;
import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryElementModel extends FormElementModel<List<File>> {

    /**
     * Kept after construction because copy needs it for temporary files and addBitmap, and
     * loadBitmap needs it to open the store.
     */
    private final Context context;

    private int minRequiredImages = 1;
    /**
     * Maps a stored image identifier to the pdfImageHash it was added with; it is exported as
     * persistedImages and is also the duplicate check in addBitmap.
     */
    private Map<String, String> formImageHashToSsdImageHash = new LinkedHashMap<>();
    /**
     * Pixel limit handed to scaleAndCompress for every compressed image and passed unchanged to
     * copies.
     */
    private final int maxPixels;
    /**
     * Identifier to stored file; the LinkedHashMap keeps insertion order, which sets the order of
     * getBitmaps, the previews and the JSON value array.
     */
    private final Map<String, File> bitmaps;
    private boolean isSituationPhotoActivator = false;

    public GalleryElementModel(FormDocumentModel document, FormPageModel parentPage,
                               FormGroupModel parentForm, int maxPixels, Context context) {
        super(document, parentPage, parentForm);
        setType(ITEM_TYPE.gallery);
        this.bitmaps = new LinkedHashMap<>();
        this.maxPixels = maxPixels;
        this.context = context;
    }

    /**
     * Returns the new identifier, or null when the pdfImageHash is already recorded as a value or
     * compression yields no bitmap; in both null cases nothing is stored. The store is built from
     * the context argument, not the field.
     */
    public String addBitmap(File file, Context context, boolean updateLastUpdated, String pdfImageHash) {
        // if image has already been added, ignore
        if (formImageHashToSsdImageHash.containsValue(pdfImageHash)) {
            return null;
        }

        final ImageFileStore imageFileStore = new ImageFileStore(context);
        // The final name is not known until the compressed bytes exist, so output first gets a
        // provisional name made of the current milliseconds and a random number below 10,000,000.
        final File output = imageFileStore.fileFor(System.currentTimeMillis() + "_" + (int) (Math.random() * 10_000_000));
        Bitmap res = imageFileStore.scaleAndCompress(
                maxPixels,
                file,
                output,
                FormController.compressFormat,
                FormController.compressQuality);
        if (res == null) {
            return null;
        }

        if (pdfImageHash == null) {
            // delete original file, if no image hash was given
            file.delete();
        }

        // Renaming to the hash gives the stored file the same name that loadBitmap later resolves
        // through fileFor(identifier).
        final String hashValue = getHashValue(output);
        final File storedFile = imageFileStore.fileFor(hashValue);
        output.renameTo(storedFile);

        // Only images added with a pdfImageHash enter the mapping, so images added without one
        // never appear under persistedImages.
        if (pdfImageHash != null) {
            formImageHashToSsdImageHash.put(hashValue, pdfImageHash);
        }

        addBitmap(storedFile, hashValue, updateLastUpdated);
        return hashValue;
    }

    /**
     * Stores the file under identifierVal; an identifier already present has its file replaced and
     * keeps its position. With updateLastUpdated false, as copy and loadBitmap use it, no log
     * entry is written and no timestamp is updated, but observers are still notified.
     */
    public String addBitmap(File image, String identifierVal, boolean updateLastUpdated) {
        // The log records the count before and after, for example 2 to 3 when a third image is
        // added.
        if (isLogChanges() && updateLastUpdated) {
            FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, bitmaps.size() + "", (bitmaps.size() + 1) + "");
        }
        bitmaps.put(identifierVal, image);
        if (updateLastUpdated) {
            updateLastUpdated();
        }
        // Observers receive the added file here, while removeBitmap sends them null.
        this.setChanged();
        notifyObservers(image);
        notifyReferenceObserver();
        return identifierVal;
    }

    @Override
    public FormElementModel copy(FormDocumentModel document, FormPageModel page, FormGroupModel form) {
        // Each image is re-added from a temporary copy through the compressing path with a null
        // pdfImageHash, so the copy's formImageHashToSsdImageHash stays empty. No change is logged
        // and no timestamp is updated.
        GalleryElementModel copy = new GalleryElementModel(document, page, form, getMaxPixels(), context);
        fillFormElementValues(copy);
        copy.setSituationPhotoActivator(isSituationPhotoActivator());
        copy.setMinRequiredImages(getMinRequiredImages());
        for (File bitmap : getBitmaps()) {
            try {
                // The image goes through a temporary copy because the compressing path deletes its
                // source when pdfImageHash is null, which would otherwise remove this element's
                // own stored file.
                final File temp = copyToTemp(bitmap);
                copy.addBitmap(temp, context, false, null);
                temp.delete();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return copy;
    }

    /**
     * Copies the bytes into a new file in the cache directory. On an IOException the partial temp
     * file is deleted before rethrowing, so the caller gets a file only when the whole copy
     * succeeded.
     */
    private File copyToTemp(File source) throws IOException {
        final File temp = File.createTempFile("gallery", null, context.getCacheDir());
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(temp)) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        return temp;
    }


    /**
     * Checks the identifier keys of bitmaps, not the pdfImageHash values.
     */
    public boolean containsBitmapHash(String hash) {
        return getHashBitmaps().containsKey(hash);
    }

    /**
     * @return image at given hash position or null if its file does not exist
     */
    public Bitmap getBitmap(String hash) {
        final File bitmapFile = getHashBitmaps().get(hash);
        if (bitmapFile.exists()) {
            return BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
        } else {
            return null;
        }
    }

    /**
     * @return image as base64 at given hash position or null if its file does not exist
     */
    public String getBitmapBase64(String hash) {
        final File bitmapFile = getHashBitmaps().get(hash);
        if (bitmapFile.exists()) {
            return FileUtils.readBase64(bitmapFile, new Base64Options());
        } else {
            return null;
        }
    }

    /**
     * @return image at given hash position or null if its file does not exist
     */
    public File getBitmapFile(String hash) {
        final File bitmapFile = getHashBitmaps().get(hash);
        if (bitmapFile.exists()) {
            return bitmapFile;
        } else {
            return null;
        }
    }

    /**
     * Builds a new list on each call, so changing it does not touch bitmaps; getCurrentInputValue
     * and isComplete each build their own copies.
     */
    public ArrayList<File> getBitmaps() {
        return new ArrayList<>(bitmaps.values());
    }

    @Override
    public String getCurrentInputValue(String elementKey) {
        // Empty string when there are no images, otherwise the count as text; for example three
        // images give "3".
        return getBitmaps() == null || getBitmaps().size() == 0 ? "" : "" + getBitmaps().size();
    }

    /**
     * Returns the live map, so changes made by the caller show up in this element and its result
     * JSON.
     */
    public Map<String, String> getFormImageHashToSsdImageHash() {
        return formImageHashToSsdImageHash;
    }

    /**
     * Also the live map; getBitmap, getBitmapBase64 and getBitmapFile look identifiers up here.
     */
    public Map<String, File> getHashBitmaps() {
        return bitmaps;
    }

    public int getMaxImages() {
        // The image limit reuses the inherited maximum content size.
        return getMaxContentSize();
    }

    public int getMaxPixels() {
        return maxPixels;
    }

    public int getMinRequiredImages() {
        return minRequiredImages;
    }

    public int getNumImages() {
        return bitmaps != null ? bitmaps.size() : 0;
    }

    /**
     * Decodes a sampled preview of each stored file, keyed and ordered like bitmaps.
     */
    public Map<String, Bitmap> getPreviewBitmaps(int width, int height) {
        final Map<String, Bitmap> res = new LinkedHashMap<>();
        for (String key : getHashBitmaps().keySet()) {
            res.put(key, BitmapUtils.decodeSampledBitmap(getHashBitmaps().get(key), height, width));
        }
        return res;
    }

    @Override
    public JSONObject getResultJSON() {
        return getResultJSON(false);
    }

    public JSONObject getResultJSON(boolean storeBase64) {
        return getResultJSON(storeBase64, false);
    }

    /**
     * Writes value as identifiers, or as base64 strings when storeBase64 is set. A file that no
     * longer exists yields no base64 entry, so the array can be shorter than the image count.
     * persistedImages is added only on request, and nothing is added when the element has no JSON
     * object. A JSONException is recorded and the partly filled result is returned.
     */
    public JSONObject getResultJSON(boolean storeBase64, boolean provideImageHashes) {
        final JSONObject res = super.getResultJSON();
        if (getJsonObject() != null) {
            try {
                final JSONArray imageArray = new JSONArray();
                for (final String hash : getHashBitmaps().keySet()) {
                    if (!storeBase64) {
                        imageArray.put(hash);
                    } else {
                        final String b64 = getBitmapBase64(hash);
                        if (b64 != null) {
                            imageArray.put(b64);
                        }
                    }
                }
                res.put("value", imageArray);

                if (provideImageHashes) {
                    final JSONObject imageHashesArray = new JSONObject();
                    for (final Map.Entry<String, String> entry : formImageHashToSsdImageHash.entrySet()) {
                        imageHashesArray.put(entry.getKey(), entry.getValue());
                    }
                    res.put("persistedImages", imageHashesArray);
                }

                res.put("situation_photo_activator", isSituationPhotoActivator());
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return res;
    }

    @Override
    public List<File> getValue() {
        return getBitmaps();
    }

    @Override
    public boolean isComplete() {
        // A non-required gallery is always complete; otherwise at least minRequiredImages images
        // are needed. With the default of 1 an empty gallery is incomplete, and with 2, one image
        // is not enough.
        return !isRequired() || (getBitmaps() != null && getBitmaps().size() >= minRequiredImages);
    }

    public boolean isSituationPhotoActivator() {
        return isSituationPhotoActivator;
    }

    /**
     * Registers the store's file for identifier without checking that it exists and without
     * logging or updating the timestamp. True only means it was registered; a missing file shows
     * up later as null from the lookups. Any exception is printed and turns into false.
     */
    public boolean loadBitmap(String identifier) {
        try {
            File image = new ImageFileStore(context).fileFor(identifier);
            addBitmap(image, identifier, false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return all image files stored in map but key "identifier" is appended with its backendHint
     */
    public Map<String, File> readBitmapFiles() {
        Map<String, File> files = new ArrayMap<>();
        for (String id : getHashBitmaps().keySet()) {
            // Each key becomes the identifier, a "-" and the backend hint, so abc with hint photo
            // gives abc-photo; the value is null where the file is gone.
            files.put(id + "-" + getBackendHint(), getBitmapFile(id));
        }
        return files;
    }

    /**
     * Decodes each stored file at full size, keyed by identifier.
     */
    public Map<String, Bitmap> readBitmaps() {
        Map<String, Bitmap> imageMap = new ArrayMap<>();
        for (String id : getHashBitmaps().keySet()) {
            imageMap.put(id, getBitmap(id));
        }
        return imageMap;
    }

    /**
     * Removes the image from both maps and deletes its file; observers are notified with null.
     */
    public void removeBitmap(String hash) {
        if (isLogChanges()) {
            FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, bitmaps.size() + "", (bitmaps.size() - 1) + "");
        }
        File file = bitmaps.remove(hash);
        formImageHashToSsdImageHash.remove(hash);
        if (file != null) {
            file.delete();
        }

        this.setChanged();
        notifyObservers(null);
        notifyReferenceObserver();
    }

    /**
     * Keeps the given map itself rather than a copy, so later addBitmap and removeBitmap calls
     * write into the caller's map.
     */
    public void setFormImageHashToSsdImageHash(Map<String, String> formImageHashToSsdImageHash) {
        this.formImageHashToSsdImageHash = formImageHashToSsdImageHash;
    }

    public void setMinRequiredImages(int minRequiredImages) {
        this.minRequiredImages = minRequiredImages;
    }

    public void setSituationPhotoActivator(boolean situationPhotoActivator) {
        isSituationPhotoActivator = situationPhotoActivator;
    }

}

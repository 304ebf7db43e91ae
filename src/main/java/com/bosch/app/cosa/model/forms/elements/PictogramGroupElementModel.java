/*
 * Models a pictogram form element whose drawing sits over one of several selectable background
 * images, described by a JSON array of entries with an identifier, name, image URL and optional
 * form image. Setting the array or the selected key leads to setImageUrl(), which finds the entry
 * whose identifier matches the key and hands its position to loadBackground. loadBackground
 * updates the parent's image URL, the name, the key, the prefilled image path and indexPointer,
 * then fetches the bitmap. Swipes move indexPointer around the array and reload through the same
 * path. Entries that carry a form image are kept as replacement images, which order checks and
 * path loading later update in place.
 */
package com.bosch.app.cosa.model.forms.elements;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.DrawingModel;
import com.bosch.app.cosa.model.FormImageModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.push.ImageLoadTask;
import app.util.HashUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.forms.FormChangeLogger;
import app.forms.FormImageCache;
import app.forms.FileStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.imaging.BitmapHelper;

public class PictogramGroupElementModel extends PictogramElementModel {
    /**
     * Stays null until setBackgrounds is called; the methods below check for null before reading
     * it, and copy keeps null as null.
     */
    private JSONArray backgrounds = null;
    /**
     * An empty key means nothing is selected, and while it is empty setImageUrl() loads nothing.
     */
    private String selectedBackgroundKey = "";
    private String backgroundName = "";
    /**
     * -1 means no background loaded; loadBackground sets it to the loaded entry's position, and
     * swipes wrap it modulo the array length.
     */
    private int indexPointer = -1;
    /**
     * Replacement images keyed by entry identifier, filled only from entries with a formImage
     * field; insertion order follows the array, and getExistingReplacementImage and loadImagePaths
     * iterate in that order. The map is never cleared, so a new array overwrites matching
     * identifiers and keeps the rest.
     */
    private final Map<String, FormImageModel> prefilledBackgrounds;

    @Override
    public JSONObject getResultJSON(boolean inTemplate) {
        JSONObject result = super.getResultJSON(inTemplate);
        if (getJsonObject() != null) {
            try {
                // The same key is written under two names; nothing is added without element JSON
                // or with a null key, and a JSONException is reported to Crashlytics while the
                // result built so far is still returned.
                if (getSelectedBackgroundKey() != null) {
                    result.put("selectedBackgroundKey", getSelectedBackgroundKey());
                    result.put("selectedBackground", getSelectedBackgroundKey());
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    public void setImageUrl() {
        // A key that matches no entry gives index -1, which loadBackground ignores, so the
        // previously loaded image stays.
        if (backgrounds != null && backgrounds.length() > 0 && !selectedBackgroundKey.equals("")) {
            int index = getIndexForBackgroundKey();
            try {
                loadBackground(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setImageUrl(String imageUrl) {
        setImageUrl();
    }

    @Override
    public JSONObject getResultJSON() {
        return getResultJSON(false);
    }

    public PictogramGroupElementModel(FormDocumentModel model, FormPageModel page, FormGroupModel group) {
        super(model, page, group);
        setType(FormElementModel.ITEM_TYPE.pictogram_group);
        prefilledBackgrounds = new LinkedHashMap<>();
    }

    /**
     * Returns the position of the first entry whose identifier equals the selected key, or -1; an
     * entry that fails to parse is reported and skipped without ending the search.
     */
    private int getIndexForBackgroundKey() {
        int key = -1;
        for (int i = 0; i < backgrounds.length(); i++) {
            JSONObject selectedBackground;
            try {
                selectedBackground = backgrounds.getJSONObject(i);
                String idf = selectedBackground.getString("identifier");
                if (selectedBackgroundKey.equals(idf)) {
                    return i;
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return key;
    }

    /**
     * A negative index does nothing. The key is re-read from the entry, so after a swipe it names
     * the shown background. Without a stored replacement image the prefilled URL is set to null,
     * so one from an earlier background does not carry over. fetchBitmap runs after all fields are
     * updated.
     */
    private void loadBackground(int index) throws JSONException {
        if (index >= 0) {
            JSONObject selectedBackground = backgrounds.getJSONObject(index);
            super.setImageUrl(selectedBackground.getString("imageURL"));
            backgroundName = selectedBackground.getString("name");
            selectedBackgroundKey = selectedBackground.getString("identifier");
            if (prefilledBackgrounds.containsKey(selectedBackgroundKey)) {
                Objects.requireNonNull(prefilledBackgrounds.get(selectedBackgroundKey));
                setPrefilledImageUrl(prefilledBackgrounds.get(selectedBackgroundKey).getFilePath());
            } else {
                setPrefilledImageUrl(null);
            }
            indexPointer = index;
            fetchBitmap();
        }
    }

    /**
     * A later entry with the same identifier overwrites an earlier one, and an entry that fails to
     * parse is reported and skipped.
     */
    private void setPrefilledBackground(JSONArray selectedBackgrounds) {
        for (int i = 0; i < selectedBackgrounds.length(); i++) {
            JSONObject auxBackground;
            try {
                auxBackground = selectedBackgrounds.getJSONObject(i);
                if (auxBackground.has("formImage")) {
                    FormImageModel formImageModel = createReplacementImage(auxBackground.getString("formImage"));
                    prefilledBackgrounds.put(auxBackground.getString("identifier"), formImageModel);
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private String swipe() {
        if (backgrounds != null) {
            // The result is cleared even when the pointer is out of range and nothing is loaded;
            // in that case the old name is returned, and a failed load returns an empty string.
            setResult(null, false);
            if (indexPointer >= 0 && indexPointer < backgrounds.length()) {
                try {
                    loadBackground(indexPointer);
                } catch (JSONException e) {
                    return "";
                }
            }
        }
        return backgroundName;
    }

    public void changeBackgroundImage(String bgId) {
        if (isLogChanges()) {
            // Logs the old and new key; setSelectedBackgroundKey then loads the matching entry,
            // and the pointer is set again from the search, becoming -1 when the key matches no
            // entry while the old image stays.
            FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, "background: " + getSelectedBackgroundKey(), bgId);
        }
        setSelectedBackgroundKey(bgId);
        indexPointer = getIndexForBackgroundKey();
    }

    /**
     * Loads the entry indexPointer names, for callers that set the pointer with setIndexPointer; a
     * negative pointer does nothing and a JSONException is only printed.
     */
    public void changeBackgroundImageToIndex() {
        try {
            loadBackground(indexPointer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public FormElementModel copy(FormDocumentModel model, FormPageModel page, FormGroupModel group) {
        PictogramGroupElementModel copy = new PictogramGroupElementModel(model, page, group);
        copyValues(copy);
        JSONArray newBackgrounds = null;
        if (backgrounds != null) {
            newBackgrounds = new JSONArray();
            for (int i = 0; i < backgrounds.length(); i++) {
                try {
                    // The new array holds the same JSONObject entries, not copies of them.
                    newBackgrounds.put(backgrounds.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // setBackgrounds runs while the copy's key is still empty, so it only fills the
        // replacement map; the load happens in setSelectedBackgroundKey, and the pointer and name
        // are then overwritten with this element's values.
        copy.setBackgrounds(newBackgrounds);
        copy.setSelectedBackgroundKey(getSelectedBackgroundKey());
        copy.setIndexPointer(getIndexPointer());
        copy.setBackgroundName(getBackgroundName());
        return copy;
    }

    @Override
    public FormImageModel createFormImageModel() {
        // A new image record has no file path yet and is tied to the document, this element and
        // the background selected at the time of the call.
        String filePath = "";
        String tae_id = getFormDocumentModel().getIdentifier();
        String prf_id = getIdentifier();
        String pre_id = selectedBackgroundKey;
        return new FormImageModel(filePath, tae_id, prf_id, pre_id);
    }

    public String getBackgroundName() {
        return backgroundName;
    }

    public JSONArray getBackgrounds() {
        return backgrounds;
    }

    /**
     * Null backgrounds give an empty list. Returns at once: cached bitmaps (keyed by the MD5 of the URL)
     * are present on return, while others are appended later by download callbacks. The list can
     * therefore grow afterwards, and its order only approximates the array order.
     */
    public ArrayList<Bitmap> getBackgroundsAsBitmap() {
        final ArrayList<Bitmap> auxBackgrounds = new ArrayList<>();
        for (int i = 0; backgrounds != null && i < backgrounds.length(); i++) {
            try {
                JSONObject bk = backgrounds.getJSONObject(i);
                final BitmapHelper bitmapHelper = new BitmapHelper();
                final String imageUrl = bk.getString("imageURL");
                final String md5OfUrl = HashUtils.md5(imageUrl);
                Bitmap loaded = bitmapHelper.loadBitmap(md5OfUrl);
                final int index = i;
                if (loaded != null) {
                    // The insert position is clamped to the list size so add cannot go out of
                    // range; e.g. if entry 0 is still downloading and entry 1 is cached, entry 1
                    // goes to position 0.
                    auxBackgrounds.add(index > auxBackgrounds.size() ? auxBackgrounds.size() : index, loaded);
                }
                else { // not cached yet: load, resize and cache it asynchronously
                    ImageLoadTask loadTask = new ImageLoadTask((task, bitmap, code, url) -> {
                        if (bitmap != null) {
                            BitmapHelper bm = new BitmapHelper();
                            // Downloads pass through BitmapHelper.resize with 1024 by 1024 and are
                            // saved under the URL's hash, so a later call finds them cached.
                            Bitmap pic = BitmapHelper.resize(bitmap, 1024, 1024);
                            auxBackgrounds.add(index > auxBackgrounds.size() ? auxBackgrounds.size() : index, pic);
                            bm.save(md5OfUrl, pic);
                        }
                    });
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return auxBackgrounds;
    }

    @Override
    public String getCurrentInputValue(String inputItem) {
        // "selectedBackground" is answered with the key, the name getResultJSON also writes; other
        // items go to the parent.
        if (inputItem.equals("selectedBackground")) {
            return getSelectedBackgroundKey();
        } else {
            return super.getCurrentInputValue(inputItem);
        }
    }

    @Override
    public FormImageModel getExistingReplacementImage(AbstractOrderModel abstractOrderModel) {
        FormImageModel replacement = null;
        for (Object oKey : prefilledBackgrounds.keySet()) {
            String key = (String) oKey;
            FormImageModel replacementCheck = abstractOrderModel.getContainingImage(prefilledBackgrounds.get(key));
            if (replacementCheck != null) {
                if (replacement == null) {
                    replacement = prefilledBackgrounds.get(key);
                }
                Objects.requireNonNull(prefilledBackgrounds.get(key));
                prefilledBackgrounds.get(key).setExsistsInOrder(true);
                Objects.requireNonNull(prefilledBackgrounds.get(key));
                prefilledBackgrounds.get(key).setImageHash(replacementCheck.getImageHash());
            }
        }
        return replacement;
    }

    public int getIndexPointer() {
        return indexPointer;
    }

    public String getSelectedBackgroundKey() {
        return selectedBackgroundKey;
    }

    @Override
    public boolean hasImageReplacement() {
        // True once any background entry has supplied a formImage.
        return prefilledBackgrounds.size() > 0;
    }

    /**
     * Only images flagged as existing in the order, as getExistingReplacementImage does, get a
     * file path built from the order's id; the path is written into the stored image, and the
     * images are returned in map order.
     */
    public List<FormImageModel> loadImagePaths(FormImageCache formImageCache) {
        List<FormImageModel> fimList = new LinkedList<>();
        for (Object oKey : prefilledBackgrounds.keySet()) {
            String key = (String) oKey;
            FormImageModel formImageModel = prefilledBackgrounds.get(key);
            if (formImageModel.getExsistsInOrder()) {
                formImageModel.setFilePath(formImageCache.buildImagePath(getFormDocumentModel().getAbstractOrderModel().getTa_id(), formImageModel));
                fimList.add(formImageModel);
            }
        }
        return fimList;
    }

    @Override
    public void prepareForSaveProcess() {
        super.prepareForSaveProcess();
    }

    public void reset(Resources resources) {
        // The drawing is replaced by a new empty model and the line count reset to 0; the selected
        // background is left as it is.
        setDrawingModel(new DrawingModel(resources));
        setLines(0);
    }

    public void setBackgroundName(String backgroundName) {
        this.backgroundName = backgroundName;
    }

    public void setBackgrounds(JSONArray backgrounds) {
        // Replacement images are collected before setImageUrl() so loadBackground can find the
        // selected entry's prefilled image. Passing null clears the array but not the replacement
        // map.
        this.backgrounds = backgrounds;
        if (backgrounds != null) {
            setPrefilledBackground(backgrounds);
        }
        setImageUrl();
    }

    public void setIndexPointer(int indexPointer) {
        // Only stores the pointer; changeBackgroundImageToIndex loads the entry.
        this.indexPointer = indexPointer;
    }

    @Override
    public void setLoadedBitMap(FileStore fileStore, String fileName) {
        super.setLoadedBitMap(fileStore, fileName);
        // After the parent loads the bitmap, the prefilled URL is copied into the selected
        // background's replacement image, if it has one.
        if (prefilledBackgrounds.get(getSelectedBackgroundKey()) != null) {
            prefilledBackgrounds.get(getSelectedBackgroundKey()).setFilePath(getPrefilledImageUrl());
        }
    }

    public void setSelectedBackgroundKey(String selectedBackgroundKey) {
        this.selectedBackgroundKey = selectedBackgroundKey;
        // Loads the matching entry at once when backgrounds are present.
        setImageUrl();
    }

    public String swipeToNextBackgroundLeft() {
        if (backgrounds != null) {
            // Adding the length keeps the value non-negative before the modulo; e.g. with 3
            // entries, pointer 0 becomes 2.
            indexPointer = (indexPointer - 1 + backgrounds.length()) % backgrounds.length();
        }
        return swipe();
    }

    public String swipeToNextBackgroundRight() {
        if (backgrounds != null) {
            // From -1, with nothing loaded, this gives 0, and from the last entry it wraps to 0.
            indexPointer = (indexPointer + 1) % backgrounds.length();
        }
        return swipe();
    }
}

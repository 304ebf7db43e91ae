/*
 * Models a form field where the user draws over a background picture, and the saved drawing is the
 * field's value. The background is found by fetchBitmap in a disk cache keyed by the MD5 of
 * imageUrl, or else loaded by ImageLoadTask, which calls publishResult to scale it and cache it.
 * It is then kept in BitmapCache under bitmapHash. setResult writes the finished picture into an
 * ImageFileStore under a name made from its content, and that name in hash is what the result
 * JSON, completeness and change logging use. prepareForSaveProcess stores the DrawingModel under
 * the same hash, and setLoadedBitMap reads it back and redraws it over the background.
 */
package com.bosch.app.cosa.model.forms.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.ArrayMap;
import android.view.Display;
import android.view.WindowManager;

import app.push.ImageListener;
import app.push.ImageLoadTask;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.DrawingModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.ColorUtils;
import app.util.FileUtils;
import app.util.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.forms.FileStore;
import app.forms.FormChangeLogger;
import app.forms.FormImageCache;
import app.forms.FormController;
import app.forms.ImageFileStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.imaging.BitmapHelper;

import app.login.Base64Options;
import app.login.BitmapCache;

public class PictogramElementModel extends FormElementModel<Bitmap> implements ImageListener {

    private DrawingModel drawingModel;
    /**
     * Recycled and cleared by setResult before each new value is written.
     */
    private Bitmap result;
    /**
     * File name of the stored result picture within the ImageFileStore, taken from getHashValue of
     * the written file; null or empty means no value.
     */
    private String hash;
    /**
     * BitmapCache key of the background picture, a SHA-256 of the picture compressed with the
     * controller's format and quality.
     */
    private String bitmapHash;
    private String imageUrl;
    private JSONArray categories;
    /**
     * JSON objects with "name" and optional "color", read by getColorCode before the built-in map
     * is tried.
     */
    private JSONArray sizes;


    private ImageFileStore imageSerializationController = null;

    public enum DRAW_TYPES {
        PENCIL,
        TAG
    }

    private List<DRAW_TYPES> drawTypes;
    private String title;
    private Map<String, Integer> colorMap;
    private Context context;

    private String prefilledImageUrl;

    public PictogramElementModel(FormDocumentModel _doc, FormPageModel _page, FormGroupModel _group) {
        super(_doc, _page, _group);

        setType(ITEM_TYPE.pictogram);
        initColorMap();

        drawTypes = new ArrayList<>();
        drawTypes.add(DRAW_TYPES.PENCIL);
        drawTypes.add(DRAW_TYPES.TAG);
    }

    private Context getContext() {
        if(this.context == null) {
            // Falls back to the running activity when no context was set.
            this.context = MainActivity.getInstance();
        }
        return context;
    }

    private void initColorMap() {
        // Fallback colors keyed by size name; two spellings of the last name map to the same
        // value.
        colorMap = new ArrayMap<>(4);
        colorMap.put("Klein", -12255420);
        colorMap.put("Mittel", -256);
        colorMap.put("Gross", -65521);
        colorMap.put("Groß", -65521);
    }

    private void setBitmap(Bitmap bmp) {
        if (bmp != null) {
            // The bitmap is stored only in BitmapCache, and the element keeps just its hash; a
            // null bitmap leaves the previous hash in place but still notifies observers.
            this.bitmapHash = HashUtils.sha256Bitmap(bmp, FormController.compressFormat, FormController.compressQuality);
            BitmapCache.put(bmp, bitmapHash, false);
        }

        this.setChanged();
        this.notifyObservers(bmp);
    }

    @Override
    public FormElementModel copy(FormDocumentModel _doc, FormPageModel _page, FormGroupModel _group) {
        PictogramElementModel e = new PictogramElementModel(_doc, _page, _group);
        copyValues(e);
        return e;
    }

    protected void copyValues(PictogramElementModel _e) {
        fillFormElementValues(_e);

        _e.setBitmapHash(getBitmapHash());
        // The shared model set here is replaced below by a fresh copy of its paint, paths and
        // bubbles, so the two elements do not share a drawing; drawTypes remains the same list
        // object.
        _e.setDrawingModel(getDrawingModel());
        _e.setDrawTypes(getDrawTypes());

        if (drawingModel != null) {
            _e.setDrawingModel(new DrawingModel(drawingModel.getPathPaint(), drawingModel.getDrawnPaths(), drawingModel.getDrawnBubbles()));
        }

        if (getResult() != null) {
            // The result is decoded from its file and copied, then stored for the copy through
            // setResult without logging, which writes a file of its own.
            Bitmap result = Bitmap.createBitmap(getResult());
            _e.setResult(result, false);
        }

        try {
            if (categories != null) {
                // Categories and sizes are cloned by a round trip through their JSON text, so
                // later changes on either element do not affect the other.
                _e.setCategories(new JSONArray(getCategories().toString()));
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            if (sizes != null) {
                _e.setSizes(new JSONArray(getSizes().toString()));
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void fetchBitmap() {
        BitmapHelper bmpHelper = new BitmapHelper();
        // Uses the same key that publishResult saves under, so once the asynchronous load has
        // finished, later calls take the picture from the cache.
        Bitmap newBitmap = bmpHelper.loadFromCache(HashUtils.md5(getImageUrl()));

        if (newBitmap != null) {
            setBitmap(newBitmap);
        } else {
            new ImageLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getImageUrl());
        }
    }

    public Bitmap getBackgroundImage() {
        // A prefilled background takes priority over the one fetched from imageUrl.
        Bitmap backgroundImage = getPrefilledBackgroundImage();
        if (backgroundImage == null) {
            backgroundImage = getBitmap();
        }
        return backgroundImage;
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (bitmapHash != null && !bitmapHash.equals("")) {
            bitmap = BitmapCache.get(bitmapHash);
        }
        return bitmap;
    }

    public String getBitmapBase64() {
        String base64 = null;

        File file = getImageSerializationController().fileFor(getHash());

        if (file.exists()) {
            if (!file.isDirectory()) {
                // Reads the stored result file, skipping the read when the path is absent or a
                // directory, in which case null is returned.
                base64 = FileUtils.readBase64(getImageSerializationController().fileFor(getHash()), new Base64Options());
            }
        }
        return base64;
    }

    protected String getBitmapHash() {
        return bitmapHash;
    }

    public JSONArray getCategories() {
        return categories;
    }

    /**
     * With sizes [{"name":"Mittel","color":"#00FF00"}], "Mittel" gets that color parsed with
     * "#FFFFFF" as fallback; a name missing from sizes uses colorMap, and one missing from both
     * gives white.
     */
    public int getColorCode(String sizeName) {
        if (sizes != null && sizes.length() > 0) {
            for (int i = 0; i < sizes.length(); i++) {
                try {
                    JSONObject size = sizes.getJSONObject(i);
                    String currSizeKey = size.getString("name");
                    if (currSizeKey.equals(sizeName) && size.has("color")) {
                        return ColorUtils.parseColorWithFallback(size.getString("color"), "#FFFFFF");
                    }
                } catch (JSONException e) {
                    // A bad entry is recorded and the loop moves on to the next one.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        if (colorMap != null && colorMap.containsKey(sizeName)) {
            return colorMap.get(sizeName);
        }

        return Color.WHITE;
    }

    @Override
    public String getCurrentInputValue(String keyename) {
        // The key is ignored; the value is always the result file name.
        return hash;
    }

    public List<DRAW_TYPES> getDrawTypes() {
        return drawTypes;
    }

    public DrawingModel getDrawingModel() {
        return drawingModel;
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
    public String getImageUrl() {
        return imageUrl;
    }

    public Bitmap getPrefilledBackgroundImage() {
        Bitmap backgroundImage = null;
        if (prefilledImageUrl != null && !prefilledImageUrl.equals("")) {
            FormImageCache imageCache = new FormImageCache(MainActivity.getInstance());
            backgroundImage = imageCache.loadImage(getPrefilledImageUrl());
        }
        return backgroundImage;
    }

    public String getPrefilledImageUrl() {
        return prefilledImageUrl;
    }

    public Bitmap getResult() {
        Bitmap bitmap = null;
        // Decodes the result fresh from disk on each call, so it returns null when there is no
        // hash or the file cannot be read.
        if (getHash() != null && !getHash().equals("")) {
            File resultFile = getImageSerializationController().fileFor(getHash());

            try {
                try (FileInputStream in = new FileInputStream(resultFile)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return bitmap;
    }

    public String getResultFile() {
        String file = null;
        if (getHash() != null && !getHash().equals("")) {
            File resultFile = getImageSerializationController().fileFor(getHash());
            file = resultFile.toString();
        }
        return file;
    }

    public JSONObject getResultJSON(boolean forController) {
        JSONObject o = super.getResultJSON();

        if (getJsonObject() != null) {
            try{
                if (getHash() != null) {
                    // Stored documents get the file name; with forController the picture itself is
                    // embedded as Base64, and the value is left out when the file cannot be read.
                    if (!forController) {
                        o.put("value", getHash());
                    } else {
                        String base64 = getBitmapBase64();
                        if (base64 != null) {
                            o.put("value", base64);
                        }
                    }
                }
            }
            catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }


        return o;
    }

    @Override
    public JSONObject getResultJSON() {
        return getResultJSON(false);
    }

    public JSONArray getSizes() {
        return sizes;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public boolean hasBitmap() {
        return (bitmapHash != null && !bitmapHash.equals("") && BitmapCache.contains(bitmapHash));
    }

    @Override
    public Bitmap getValue() {
        return getResult();
    }

    @Override
    public boolean isComplete() {
        // A required field counts as complete once a result file name exists.
        return (!isRequired() || (getHash() != null && !getHash().equals("")));
    }

    @Override
    public void prepareForSaveProcess() {
        // Drawing models use a separate store with the "draw_model_" prefix but share the result's
        // hash as their key, which setLoadedBitMap relies on to find them.
        ImageFileStore drawModelStore = new ImageFileStore(getContext(), "draw_model_");
        try {
            if (hash != null && getDrawingModel() != null) {
                DrawingModel drawingModelToSave = getDrawingModel();
                if (prefilledImageUrl != null && !prefilledImageUrl.equals("")) {
                    // The prefilled URL is saved with the model so that a reload can restore the
                    // same background.
                    drawingModelToSave.setPrefilledImageUrl(prefilledImageUrl);
                }
                drawModelStore.storeObject(hash, getDrawingModel());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void publishResult(Object caller, Bitmap result, int w, String image) {
        if(result == null) {
            return;
        }

        BitmapHelper bmpHelper = new BitmapHelper();

        // Each side is clamped to the range 1024 to 3000 based on the display size; with a 720 x
        // 1280 display the targets are 1024 x 1280, and with 3200 x 1800 they are 3000 x 1800.
        int scaleW = 1024;
        int scaleH = 1024;

        Context context = getContext();
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point p = new Point();
            display.getSize(p);
            int width = p.x;
            int height = p.y;
            scaleW = Math.min(width, 3000);
            scaleH = Math.min(height, 3000);

            // keep at least 1024 pixels per side
            scaleW = Math.max(scaleW, 1024);
            scaleH = Math.max(scaleH, 1024);
        }

        Bitmap bmp = BitmapHelper.scale(result, scaleW, scaleH);
        setBitmap(bmp);

        // The scaled picture is saved under the key that fetchBitmap looks up first.
        String key = HashUtils.md5(getImageUrl());
        bmpHelper.saveToCache(key, bmp);
    }

    protected void setBitmapHash(String bitmapHash) {
        this.bitmapHash = bitmapHash;
    }

    public void setCategories(JSONArray categories) {
        this.categories = categories;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDrawTypes(List<DRAW_TYPES> drawTypes) {
        this.drawTypes = drawTypes;
    }

    public void setDrawingModel(DrawingModel drawingModel) {
        this.drawingModel = drawingModel;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setImageSerializationController(ImageFileStore imageSerializationController) {
        this.imageSerializationController = imageSerializationController;
    }

    @Override
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLoadedBitMap(FileStore fileStore, String fileName) {
        DrawingModel result = (DrawingModel) fileStore.loadObject(fileName);
        if (result != null) {
            // An empty prefilled URL in the stored model keeps the one already set on this
            // element.
            if (!result.getPrefilledImageUrl().equals("")) {
                prefilledImageUrl = result.getPrefilledImageUrl();
            }
            setLoadedDrawingModel(result);
        }
    }

    public void setLoadedDrawingModel(DrawingModel drawingModel) {
        // Paints are initialised before any drawing takes place.
        drawingModel.initPaint(MainActivity.getInstance().getResources());
        drawingModel.initBubblePaint();
        setDrawingModel(drawingModel);
        Bitmap backgroundImage = getBackgroundImage();
        // A mutable ARGB_8888 copy is drawn on, so the background picture itself stays unchanged.
        Bitmap image = backgroundImage.copy(Bitmap.Config.ARGB_8888, true);
        Canvas imageCanvas = new Canvas(image);
        drawingModel.drawContentToCanvas(imageCanvas);
        setResult(image, false);
    }

    public void setPrefilledImageUrl(String prefilledImageUrl) {
        this.prefilledImageUrl = prefilledImageUrl;
    }

    public void setResult(Bitmap bmp, boolean log) {
        // Only the in-memory result is released here; the old file is not deleted on this path.
        if (result != null) {
            result.recycle();
        }
        result = null;

        String newFileName = null;

        ImageFileStore fstore = getImageSerializationController();

        if (bmp != null) {
            // write under a temporary name, then rename the file to its content hash
            File imageFile = fstore.fileFor(System.currentTimeMillis() + "_" + ((int) (10000000 * Math.random())));
            fstore.compressBitmap(bmp, imageFile, null, FormController.compressFormat, FormController.compressQuality);
            newFileName = getHashValue(imageFile);
            imageFile.renameTo(fstore.fileFor(newFileName));

            if (isLogChanges() && log) {
                // The change is logged from the old hash to the new one before hash is
                // overwritten.
                FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, getHash(), newFileName);

            }
            setHash(newFileName);

        } else {

            if (getHash() != null && !getHash().equals("")) {
                if (isLogChanges() && log) {
                    FormChangeLogger.getInstance().logValueChange(getFormDocumentModel(), this, getHash(), null);
                }

                // Clearing the value deletes the old result file after logging its removal.
                fstore.deleteFile(getHash());
            }
            setHash(null);
        }

        if (log) {
            updateLastUpdated();
        }

        this.setChanged();
        this.notifyObservers();
        // Fires in both branches, after the hash has been updated, so that observers read the new
        // value.
        this.notifyReferenceObserver();
    }


    public void setSizes(JSONArray sizes) {
        this.sizes = sizes;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }
}

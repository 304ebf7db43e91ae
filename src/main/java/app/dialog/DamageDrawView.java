/*
 * Image view that lets the user draw freehand lines and place damage bubbles over a pictogram
 * background. In painting mode, touches build a DrawingPath that is burned into an overlay bitmap
 * and recorded in the DrawingModel. Otherwise, a tap opens a DamageDialog for a new bubble or for
 * the bubble that was hit. A hold past a clock-second boundary followed by a move drags a bubble,
 * and dropping it outside the canvas removes it. The dialog's popup and AlertDialog live in
 * package fields, so the size and type listeners can enable its positive button and saveNewBubble
 * or updateBubble can read the choices.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Vibrator;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.DrawingModel;
import com.bosch.app.cosa.model.SchadenBubbleModel;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;
import com.bosch.app.cosa.model.serialization.DrawingPath;

import app.login.DeviceChecker;
import app.login.DialogUtils;
import app.session.AppSession;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class DamageDrawView extends AppCompatImageView {
    final Context context;
    final Activity activity;
    private final PictogramElementModel element;
    /**
     * Damage type labels shown as radio buttons, taken from the element's categories or from
     * resource fallbacks.
     */
    private final ArrayList damageTypes;
    private final ArrayList sizeButtons = new ArrayList();
    /**
     * Maps each size label to the element's color code for it; the keys become the size toggles,
     * and the chosen key also sets the bubble color.
     */
    private final Map sizeColors;
    private final Paint bitmapPaint;
    /**
     * Current damage dialog; DamageDialog.run sets it, and the selection listeners read it to
     * enable or disable its positive button.
     */
    AlertDialog dialog;
    private DrawingPath currentPath;
    private DrawingModel drawingModel;
    private Paint pathPaint;
    private Bitmap backgroundBitmap;
    /**
     * Non-null once an element with a background was given; onDraw and onSizeChanged do nothing
     * without it.
     */
    private Bitmap overlayBitmap;
    /**
     * Created only in onSizeChanged or clearDrawing; until then endPath keeps no stroke.
     */
    private Canvas overlayCanvas;
    private float lastX;
    private float lastY;
    private boolean paintingMode;
    /**
     * Position of the latest touch event, starting at (-1, -1) before any touch; saveNewBubble
     * uses it as the new bubble's center.
     */
    private PointF touchPoint;
    /**
     * Whole seconds of the last ACTION_DOWN in bubble mode, reset to 0 after a drag ends.
     */
    private Long pressTime;
    private SchadenBubbleModel movingBubble;
    /**
     * Size toggle chosen in the open dialog; null means no size is chosen, which keeps a new
     * damage's positive button disabled.
     */
    private ToggleButton selectedSizeButton;
    View popupView;


    public DamageDrawView(Context context, Activity activity, PictogramElementModel element) {
        super(context);
        this.context = context;
        // Without an activity, the shared MainActivity instance is used, because dialogs are
        // posted to its UI thread.
        if (activity == null) {
            this.activity = MainActivity.getInstance();
        } else {
            this.activity = activity;
        }
        // A null element falls back to the session's pictogram element.
        if (element == null) {
            element = AppSession.getInstance().getPictogramElement();
        }
        this.element = element;
        setAdjustViewBounds(true);
        if (element != null) {
            Bitmap img = element.getBackgroundImage();
            Matrix dm = new Matrix();
            // The identity matrix makes this a filtered copy of the background at its own size.
            this.backgroundBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(),
                    dm, true);
            setImageBitmap(backgroundBitmap);
            // The overlay made here is only a placeholder of the background's size; onSizeChanged
            // replaces it with a scaled, drawable copy.
            createOverlay(element.getBackgroundImage());
            setAdjustViewBounds(true);
            setScaleType(ScaleType.FIT_CENTER);
            this.drawingModel = element.getDrawingModel();
        }
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParams);
        // Flag 4 is Paint.FILTER_BITMAP_FLAG, so the overlay is filtered when drawn.
        this.bitmapPaint = new Paint(4);
        // Without a stored model, a new empty one is made so strokes and bubbles always have a
        // place to be recorded.
        if (this.drawingModel == null) {
            this.drawingModel = new DrawingModel(getResources());
        }
        touchPoint = new PointF(-1, -1);
        this.pathPaint = drawingModel.getPathPaint();
        this.paintingMode = true;
        JSONArray categories = element.getCategories();
        damageTypes = new ArrayList();
        // Each category contributes its "name", and a missing array or a bad entry raises
        // JSONException. Names read before the failure are kept. The four resource fallbacks are
        // added only when none were read, so three good categories and a broken fourth leave three
        // types.
        try {
            if (categories == null) {
                throw new JSONException("No Categories found");
            }
            for (int i = 0; i < categories.length(); i++) {
                damageTypes.add(categories.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            if (damageTypes.size() == 0) {
                damageTypes.add(context.getString(R.string.kratzer));
                damageTypes.add(context.getString(R.string.delle));
                damageTypes.add(context.getString(R.string.rost));
                damageTypes.add(context.getString(R.string.beschaedigung));
            }
        }
        JSONArray sizes = this.element.getSizes();
        sizeColors = new ArrayMap();
        // Sizes follow the same pattern: each name maps to the element's color code for it. The
        // three resource-named sizes are used only when no size could be read.
        try {
            if (sizes == null) {
                throw new JSONException("No Sizes found");
            }
            for (int i = 0; i < sizes.length(); i++) {
                String name = sizes.getJSONObject(i).getString("name");
                sizeColors.put(name, this.element.getColorCode(name));
            }
        } catch (JSONException e) {
            if (sizeColors.size() == 0) {
                sizeColors.put(getResources().getString(R.string.klein), this.element.getColorCode(getResources().getString(R.string.klein)));
                sizeColors.put(getResources().getString(R.string.mittel), this.element.getColorCode(getResources().getString(R.string.mittel)));
                sizeColors.put(getResources().getString(R.string.gross), this.element.getColorCode(getResources().getString(R.string.gross)));
            }
        }
        this.selectedSizeButton = null;
    }

    /**
     * Replaces the overlay with an empty ARGB_4444 bitmap of the background's size and creates no
     * canvas, so callers that draw must build one.
     */
    private void createOverlay(Bitmap background) {
        Bitmap.Config conf = Bitmap.Config.ARGB_4444;

        overlayBitmap = Bitmap.createBitmap(background.getWidth(),
                background.getHeight(), conf);

        setAdjustViewBounds(true);
    }


    /**
     * Clears the size choice before each dialog, so a choice from an earlier dialog cannot enable
     * or feed the new one; the dialog itself is built on the activity's UI thread.
     */
    private void showBubbleDialog(String title, SchadenBubbleModel bubble) {
        this.selectedSizeButton = null;
        if (activity != null) {
            activity.runOnUiThread(new DamageDialog(this, title, bubble));
        }
    }

    void setButtonDisabled(Button btn) {
        btn.setTextColor(Color.GRAY);
        btn.setEnabled(false);
    }

    private void setButtonEnabled(Button btn) {
        btn.setTextColor(Color.BLACK);
        btn.setEnabled(true);
    }

    /**
     * Records this toggle as the chosen size; its text color sets it apart from the white unchosen
     * toggles.
     */
    private void setSizeOptionChecked(ToggleButton checked) {
        checked.setTextColor(getResources().getColor(R.color.black_overlay));
        selectedSizeButton = checked;
    }

    /**
     * Radius is one fifteenth of the shorter side, using integer division; for example, a 900 by
     * 600 bitmap gives 600 / 15 = 40 pixels.
     */
    private int getBubbleRadius(Bitmap bitmap) {
        return Math.min(bitmap.getHeight(), bitmap.getWidth()) / 15;
    }

    /**
     * Adds one radio button per damage type and checks the one equal to selectedOption. The group
     * listener is attached only after the loop, so this preselection does not fire it.
     */
    void setupDamageTypes(View popupView, String selectedOption) {
        RadioGroup container = (RadioGroup) popupView.findViewById(R.id.radioGroupSchadensart);

        for (String text : (ArrayList<String>) damageTypes) {
            RadioButton option = new RadioButton(getContext());
            float size = this.getContext().getResources().getDimension(R.dimen.text_size_bubble_radiobutton);
            option.setTextSize(size);
            option.setTextColor(getResources().getColor(R.color.colorBlack));
            option.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            option.setText(text);
            container.addView(option);
            if (selectedOption != null && text.equals(selectedOption)) {
                option.setChecked(true);
            }
        }

        container.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A type choice enables saving only once a size is chosen; the size listener
                // handles the reverse order.
                if (selectedSizeButton != null) {
                    setButtonEnabled(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
                }
            }
        });
    }

    /**
     * Builds the size toggles as a single-choice group, with one listener each. sizeButtons is
     * cleared first because every dialog inflates new toggles. android.util.ArrayMap orders its
     * keys by hash code, so the buttons need not follow insertion order. A preselected size is
     * checked before its listener is attached, so drawView.dialog is not used before DamageDialog
     * assigns the new dialog.
     */
    void setupSizes(View popupView, String selectedOption) {
        LinearLayout container = (LinearLayout) popupView.findViewById(R.id.containerSchadensgroesse);
        sizeButtons.clear();
        for (String text : (Set<String>) sizeColors.keySet()) {
            ToggleButton option = new ToggleButton(getContext());
            option.setText(text);
            option.setTextOff(text);
            option.setTextOn(text);
            sizeButtons.add(option);
            if (selectedOption != null && text.equals(selectedOption)) {
                option.setChecked(true);
                setSizeOptionChecked(option);
            }

            CompoundButton.OnCheckedChangeListener ocl = new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Checking one toggle unchecks every other toggle. That runs their listeners
                    // with false, which may disable the positive button and clear
                    // selectedSizeButton if it pointed at them. This toggle is recorded as chosen
                    // either way.
                    if (checked) {
                        for (ToggleButton btn : (ArrayList<ToggleButton>) sizeButtons) {
                            if (btn != button) {
                                btn.setTextColor(getResources().getColor(R.color.colorWhite));
                                btn.setChecked(false);
                            } else {
                                setSizeOptionChecked(btn);
                            }
                        }
                        // This check runs after the loop, so it re-enables the positive button
                        // after any disabling caused by unchecking the previous size.
                        RadioGroup grp = (RadioGroup) DamageDrawView.this.popupView.findViewById(R.id.radioGroupSchadensart);
                        if (grp.getCheckedRadioButtonId() != -1) {
                            setButtonEnabled(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
                        }
                    } else {
                        // Unchecking, whether by the user or by the loop above, disables saving.
                        // selectedSizeButton is cleared only if it was this toggle, so unchecking
                        // a former choice keeps the new one.
                        setButtonDisabled(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
                        button.setTextColor(getResources().getColor(R.color.colorWhite));
                        if (selectedSizeButton == button) {
                            selectedSizeButton = null;
                        }
                    }
                }
            };
            option.setOnCheckedChangeListener(ocl);
            container.addView(option);
        }
    }

    /**
     * Moves under 2 pixels on both axes are ignored and do not advance the last point. Otherwise a
     * quadratic segment uses the last point as control and ends at the midpoint. For example, last
     * (10, 10) and touch (14, 10) curve to (12, 10), and the last point becomes (14, 10).
     */
    private void continuePath(float x2, float y2) {
        float dx = Math.abs(x2 - lastX);
        float dy = Math.abs(y2 - lastY);
        if (dx >= 2 || dy >= 2) {
            currentPath.quadTo(lastX, lastY, (x2 + lastX) / 2, (y2 + lastY) / 2);
            lastX = x2;
            lastY = y2;
        }
    }

    private void startPath(float x2, float y2) {
        currentPath = new DrawingPath();
        currentPath.moveTo(x2, y2);
        lastX = x2;
        lastY = y2;
    }

    /**
     * Without an overlay canvas, the stroke is neither drawn nor recorded. With one, the path gets
     * a closing line to the last point, is burned into the overlay, added to the model and
     * cleared.
     */
    private void endPath() {
        if (overlayCanvas != null) {
            currentPath.lineTo(lastX, lastY);
            overlayCanvas.drawPath(currentPath, pathPaint);
            drawingModel.addDrawnPath(currentPath);
            currentPath = null;
        }
    }

    /**
     * Renders the result at the view's measured size. The background is scaled and copied as a
     * mutable ARGB_8888 bitmap so a Canvas can draw on it, then the model draws its content on
     * top. Returns null when there is no background.
     */
    public Bitmap getBitmap() {
        if (backgroundBitmap != null) {
            // background bitmap scaled to current view size
            Bitmap bitmap = Bitmap.createScaledBitmap(backgroundBitmap,
                    getMeasuredWidth(), getMeasuredHeight(), true)
                    .copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            drawingModel.drawContentToCanvas(canvas);
            return bitmap;
        }
        return null;
    }

    public DrawingModel getDrawingModel() {
        return drawingModel;
    }

    /**
     * Adds a bubble at the last touch point using the checked type, the chosen size and that
     * size's color, then always dismisses the dialog. Nothing is added when no touch was recorded
     * or no type is checked. selectedSizeButton must be non-null here, because the positive button
     * is enabled only after a size is chosen.
     */
    public void saveNewBubble(DialogInterface dialog) {
        if (!touchPoint.equals(-1, -1)) {
            RadioGroup btnContainer = (RadioGroup) popupView.findViewById(R.id.radioGroupSchadensart);
            if (btnContainer != null) {
                RadioButton btn = (RadioButton) popupView.findViewById(btnContainer.getCheckedRadioButtonId());
                EditText schadenComment = popupView.findViewById(R.id.schadenComment);
                if (btn != null && schadenComment != null) {
                    String schadensgroesse = selectedSizeButton.getTextOn().toString();
                    drawingModel.addDrawnBubble(getBubbleRadius(overlayBitmap), touchPoint.x, touchPoint.y,
                            btn.getText().toString(), selectedSizeButton.getTextOn().toString(), (Integer) sizeColors.get(schadensgroesse), schadenComment.getText().toString());
                    invalidate();
                }
            }
        }
        DialogUtils.dismissDialog(dialog);
    }

    /**
     * Draws in this order: overlay, stored paths, the stroke in progress, then the bubbles on top.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (overlayBitmap != null) {
            canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);

            setAdjustViewBounds(true);
            drawingModel.drawPaths(canvas);

            if (paintingMode) {
                if (currentPath != null) {
                    canvas.drawPath(currentPath, drawingModel.getPathPaint());
                }
            }

            drawingModel.drawBubbles(canvas);
        }
    }

    /**
     * On each resize, the overlay becomes a mutable copy of the background scaled to the view,
     * with a new canvas. Existing content is scaled by the size ratio, which is skipped on first
     * layout when the old size is 0. For example, going from 400 by 300 to 800 by 600 scales both
     * axes by 2, and the radius becomes 600 / 15 = 40.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (overlayBitmap != null) {
            overlayBitmap = Bitmap.createScaledBitmap(element.getBackgroundImage(),
                    w, h, false).copy(Bitmap.Config.ARGB_8888, true);
            overlayCanvas = new Canvas(overlayBitmap);


            if (oldh > 0 && oldw > 0) {
                Matrix mat = new Matrix();
                float scaleX = w / (float) oldw;
                float scaleY = h / (float) oldh;
                mat.setScale(scaleX, scaleY);

                drawingModel.scaleContent(mat, scaleX, scaleY, getBubbleRadius(overlayBitmap));
            }

            setAdjustViewBounds(true);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        final float x2 = event.getX();
        final float y2 = event.getY();
        // Every event updates touchPoint, so a new bubble is placed where the tap ended.
        touchPoint = new PointF(event.getX(), event.getY());

        if (paintingMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startPath(x2, y2);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    continuePath(x2, y2);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    endPath();
                    invalidate();
                    break;
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stored in whole seconds, so the hold test below only sees clock-second
                    // boundaries.
                    pressTime = System.currentTimeMillis() / 1000;
                    break;

                case MotionEvent.ACTION_UP:
                    // Ending a drag drops the bubble there, and a drop outside the overlay canvas
                    // clip bounds removes it. The break skips the dialog, so finishing a drag
                    // never opens one.
                    if (movingBubble != null) {
                        movingBubble.stopMoving(new PointF(x2, y2));
                        if (!overlayCanvas.getClipBounds().contains((int) x2, (int) y2)) {
                            this.drawingModel.removeBubble(movingBubble);
                            invalidate();
                        }
                        pressTime = 0L;
                        movingBubble = null;
                        invalidate();
                        break;
                    }
                    // A tap on a bubble opens it for editing; any other tap opens a new-damage
                    // dialog.
                    SchadenBubbleModel bubble = drawingModel.isBubbleHit(new PointF(x2, y2));
                    if (bubble != null) {
                        showBubbleDialog("Schaden bearbeiten", bubble);
                    } else {
                        showBubbleDialog("Neuer Schaden", null);
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (movingBubble != null) {
                        movingBubble.moveBubble(new PointF(x2, y2));
                        invalidate();
                        break;
                    } else {
                        // delta is never positive; a value of -1 or less means the clock second
                        // changed since the press. For example, a press at second 100 and a move
                        // at 101 give -1 and start a drag if a bubble lies under the finger. A
                        // pressTime of 0 means a drag just ended.
                        long delta = pressTime - System.currentTimeMillis() / 1000;
                        if (delta <= -1 && pressTime != 0L) {
                            movingBubble = this.drawingModel.isBubbleHit(new PointF(x2, y2));
                            if (movingBubble != null) {
                                Activity produktVerwaltungActivity = MainActivity.getInstance();
                                // Vibration needs both the main activity and the vibrate
                                // permission.
                                if(produktVerwaltungActivity != null && DeviceChecker.getInstance().hasVibratePermission(getContext())) {
                                    Vibrator vibrator = (Vibrator) produktVerwaltungActivity.getSystemService(Context.VIBRATOR_SERVICE);
                                    vibrator.vibrate(100);
                                }
                            }
                        }
                    }
            }
        }
        return true;
    }

    /**
     * Resets the model, the overlay and the element's result. If the view is laid out, the overlay
     * is rebuilt at view size with a canvas, as onSizeChanged does; otherwise only the placeholder
     * is made.
     */
    public void clearDrawing() {
        currentPath = new DrawingPath();
        drawingModel.resetAll();
        createOverlay(element.getBackgroundImage());
        if (getWidth() > 0 && getHeight() > 0) {
            overlayBitmap = Bitmap.createScaledBitmap(element.getBackgroundImage(),
                    getWidth(), getHeight(), false).copy(Bitmap.Config.ARGB_8888, true);
            overlayCanvas = new Canvas(overlayBitmap);
        }
        element.setResult(null, false);
        invalidate();
    }

    /**
     * Drops the view's references to its bitmaps and canvas; afterwards onDraw skips the overlay
     * and endPath keeps no stroke.
     */
    public void release() {
        this.setImageBitmap(null);
        this.overlayCanvas = null;

        if (this.backgroundBitmap != null) {
            this.backgroundBitmap = null;
        }
        if (this.overlayBitmap != null) {
            this.overlayBitmap = null;
        }
    }

    public void setDrawingModel(DrawingModel drawingModel) {
        this.drawingModel = drawingModel;
    }

    /**
     * Outside painting mode, the path paint is cleared and touches move or open bubbles instead.
     */
    public void setIsPaintingMode(boolean isPainting) {
        this.paintingMode = isPainting;
        if (isPainting) {
            pathPaint = drawingModel.getPathPaint();
        } else {
            pathPaint = null;
        }
    }

    /**
     * Applies the dialog's choices to an existing bubble. Type text and comment are set when
     * present, and size and its color only when a size is chosen. The dialog is dismissed even
     * when the type group is absent.
     */
    public void updateBubble(DialogInterface dialog, SchadenBubbleModel bubbleModel) {
        RadioGroup btnContainer = (RadioGroup) popupView.findViewById(R.id.radioGroupSchadensart);
        if (btnContainer != null) {
            RadioButton btn = (RadioButton) popupView.findViewById(btnContainer.getCheckedRadioButtonId());
            EditText schadenComment = popupView.findViewById(R.id.schadenComment);
            if (btn != null && btn.getText() != null) {
                bubbleModel.setText(btn.getText().toString());
            }
            if (schadenComment != null && schadenComment.getText() != null) {
                bubbleModel.setComment(schadenComment.getText().toString());
            }
            if (selectedSizeButton != null) {
                String schadensgroesse = selectedSizeButton.getTextOn().toString();
                bubbleModel.setType(schadensgroesse);
                bubbleModel.setColor((Integer) sizeColors.get(schadensgroesse));
            }
            invalidate();
        }
        DialogUtils.dismissDialog(dialog);
    }
}

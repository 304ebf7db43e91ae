/*
 * Image view that captures a handwritten signature over a background bitmap. Touches build one
 * cumulative Path: each touch-down starts a subpath, moves add smoothed segments, and touch-up
 * burns the path into an overlay when an overlay canvas exists. onDraw paints the overlay and then
 * the whole path. getBitmap returns the background scaled to the view with the path on top, or
 * null if nothing was drawn since construction or the last clear.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.bosch.app.cosa.model.forms.elements.SignatureElementModel;
import com.bosch.app.cosa.view.forms.elements.DimensionUtils;

import app.login.BitmapCache;
import app.session.AppSession;

public class SignatureView extends AppCompatImageView {
    final Context context;
    private final SignatureElementModel element;
    private final Paint bitmapPaint;
    private final Paint strokePaint;
    private Bitmap imageBitmap;
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    private Path path;
    private float lastX;
    private float lastY;
    /**
     * Set by any touch-down and cleared by clear.
     */
    private boolean hasStroke = false;

    public SignatureView(Context context, SignatureElementModel element) {
        super(context);
        this.context = context;
        // A null element falls back to the session's signature element.
        if (element == null) {
            element = AppSession.getInstance().getSignatureElement();
        }
        this.element = element;
        if (element != null) {
            // Without a stored signature image, BitmapCache makes an 800 by 400 bitmap from the
            // document's replacement for the element key, and the result is saved on the element.
            if (element.getSignatureBitmap() == null) {
                String key = element.getKey();
                element.setSignatureBitmap(BitmapCache.createBitmap(800, 400, element.getFormDocumentModel().getReplacement(key, null)));
            }
            setupBackground(element.getSignatureBitmap());
        }
        this.path = new Path();
        this.hasStroke = false;

        // Flag 4 is Paint.FILTER_BITMAP_FLAG, so the overlay is filtered when drawn.
        this.bitmapPaint = new Paint(4);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(0xFF003399);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width is 5 dp, converted to pixels for the device's density.
        strokePaint.setStrokeWidth(DimensionUtils.dpToPx(getResources(), 5));
    }

    /**
     * The new overlay gets a canvas only if one already existed, so before the first onSizeChanged
     * strokes are not burned into it.
     */
    private void createOverlay(Bitmap background) {
        Bitmap.Config conf = Bitmap.Config.ARGB_4444;

        this.overlayBitmap = Bitmap.createBitmap(background.getWidth(),
                background.getHeight(), conf);
        if (this.overlayCanvas != null) {
            this.overlayCanvas = new Canvas(overlayBitmap);
        }

        setAdjustViewBounds(true);
    }

    private void setupBackground(Bitmap background) {
        Matrix dm = new Matrix();
        // The identity matrix makes this a filtered copy of the background at its own size.
        this.imageBitmap = Bitmap.createBitmap(background, 0, 0, background.getWidth(), background.getHeight(), dm, true);

        setImageBitmap(imageBitmap);
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(Color.WHITE);
        createOverlay(background);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        this.setLayoutParams(params);
    }

    /**
     * Moves under 2 pixels on both axes are dropped; otherwise a curve with the last point as
     * control ends at the midpoint.
     */
    private void continuePath(float x2, float y2) {
        float dx = Math.abs(x2 - lastX);
        float dy = Math.abs(y2 - lastY);
        if (dx >= 2 || dy >= 2) {
            path.quadTo(lastX, lastY, (x2 + lastX) / 2, (y2 + lastY) / 2);
            lastX = x2;
            lastY = y2;
        }
    }

    private void startPath(float x2, float y2) {
        path.moveTo(x2, y2);
        this.hasStroke = true;
        lastX = x2;
        lastY = y2;
    }

    private void endPath() {
        path.lineTo(lastX, lastY);
        if (overlayCanvas != null) {
            overlayCanvas.drawPath(path, strokePaint);
        }
    }

    /**
     * Starts a fresh overlay and path and marks the signature as empty.
     */
    public void clear() {
        if (element != null) {
            createOverlay(element.getSignatureBitmap());
        }
        path = new Path();
        hasStroke = false;
        invalidate();
    }

    /**
     * Recycles both bitmaps after detaching the image, so they must not be drawn again; onDraw
     * skips the overlay once it is null.
     */
    public void release() {
        this.setImageBitmap(null);
        this.overlayCanvas = null;

        if (this.imageBitmap != null) {
            this.imageBitmap.recycle();
            this.imageBitmap = null;
        }
        if (this.overlayBitmap != null) {
            this.overlayBitmap.recycle();
            this.overlayBitmap = null;
        }
    }

    public Bitmap getBitmap() {
        // Returns null when there is no stroke, so callers can tell an unsigned view from a signed
        // one.
        if (!hasStroke) {
            return null;
        }

        if (imageBitmap == null) {
            return null;
        }

        // background bitmap scaled to current view size
        Bitmap bitmap = Bitmap.createScaledBitmap(imageBitmap,
                getMeasuredWidth(), getMeasuredHeight(), true);

        // draw the stroke on top of the scaled background
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPath(path, strokePaint);
        return bitmap;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.overlayBitmap != null) {
            canvas.drawBitmap(this.overlayBitmap, 0, 0, bitmapPaint);
            canvas.drawPath(path, strokePaint);
        }
    }

    /**
     * Rescales the existing overlay instead of rebuilding it from the background, then gives it a
     * canvas, which lets endPath draw into it.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.overlayBitmap != null) {
            this.overlayBitmap = Bitmap.createScaledBitmap(this.overlayBitmap,
                    w, h, false);
            this.overlayCanvas = new Canvas(overlayBitmap);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        final float x2 = event.getX();
        final float y2 = event.getY();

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
                // Calling performClick on touch-up lets click listeners and accessibility services
                // see the gesture.
                performClick();
                invalidate();
                break;
        }
        return true;
    }
}

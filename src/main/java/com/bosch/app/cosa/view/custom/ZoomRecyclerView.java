package com.bosch.app.cosa.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The custom scrollable recyclerview implementing a pinch-zoom behaviour
 *
 */
public class ZoomRecyclerView extends RecyclerView {
    /**
     * Marks that no finger is tracked for panning.
     */
    private static final int INVALID_POINTER_ID = -1;
    private int activePointerId;

    private float viewWidth, viewHeight;
    /**
     * Zoom factor, kept in [1, 3] by onScale; 1 means unzoomed.
     */
    private float scale;
    private float lastTouchX, lastTouchY;
    private float translateX, translateY;
    private ScaleGestureDetector scaleDetector; // pinch-zoom-detector
    /**
     * Most negative pan offset allowed: viewWidth - viewWidth * scale. Example: width 400 at scale
     * 2 gives -400, so the right edge of the zoomed content (800 - 400) still meets the view's
     * right edge.
     */
    private float minTranslateX;
    private float minTranslateY;

    /**
     * constructor
     *
     * @param context The view's context (e.g., the parent activity);
     * @param attrs   The xml-attributes for this view;
     */
    public ZoomRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.activePointerId = INVALID_POINTER_ID;
        this.scale = 1.0f;
        this.minTranslateX = 0;
        this.minTranslateY = 0;

        this.scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    /**
     * Draw the child-views, but apply the zoom first.
     */
    @Override
    protected void dispatchDraw(final Canvas canvas) {
        canvas.save();

        // At scale 1 the pan offset is reset, so the content snaps back once fully zoomed out.
        if (this.scale == 1.0f) {
            this.translateX = 0;
            this.translateY = 0;
        }
        // Translating first keeps the offset in screen pixels; after scale() it would be
        // multiplied by the zoom.
        canvas.translate(this.translateX, this.translateY); // before scaling canvas!
        canvas.scale(this.scale, this.scale);

        super.dispatchDraw(canvas);
        canvas.restore();
        invalidate(); // Causes the View to be invalidated and the "onDraw()" method to be triggered asynchronously.
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.translate(this.translateX, this.translateY); // before scaling canvas!
        canvas.scale(this.scale, this.scale);
        canvas.restore();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Raw spec sizes, kept only to derive the pan limits in onScale.
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // RecyclerView still gets the event for its own scrolling; the pan below runs in addition.
        super.onTouchEvent(ev);

        // let the ScaleGestureDetector inspect all events
        final int action = ev.getAction();
        // The detector sees every event, including those also used for panning.
        this.scaleDetector.onTouchEvent(ev);

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                /**
                 * handle initial down touch, get the pointer/finger for panning or multi-touch
                 */
                this.lastTouchX = x;
                this.lastTouchY = y;
                // Store the pointer id, not the index, because indexes shift when other fingers go
                // up.
                this.activePointerId = ev.getPointerId(0);

                break;
            }


            case MotionEvent.ACTION_MOVE: {
                /**
                 * not pinch-zooming, so: pan (= translate)
                 */
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(this.activePointerId);
                if (pointerIndex < 0) {
                    // No tracked finger yet: start panning from this position.
                    this.activePointerId = ev.getPointerId(0);
                    this.lastTouchX = ev.getX(0);
                    this.lastTouchY = ev.getY(0);
                    break;
                }
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // Calculate the distance moved
                final float dx = x - this.lastTouchX;
                final float dy = y - this.lastTouchY;

                // The pan is clamped to [minTranslate, 0], so the content's left and top edges
                // never move into the view.
                final float newX = this.translateX + dx;
                final float newY = this.translateY + dy;

                this.translateX = newX;
                this.translateY = newY;

                // calculate and set limits in zoomed/scaled state
                if (newX > 0) {
                    this.translateX = 0;
                } else if (newX < this.minTranslateX) {
                    this.translateX = this.minTranslateX;
                }

                if (newY > 0) {
                    this.translateY = 0;
                } else if (newY < this.minTranslateY) {
                    this.translateY = this.minTranslateY;
                }

                // Remember this touch position for the next move event
                this.lastTouchX = x;
                this.lastTouchY = y;

                invalidate();

                break;
            }

            case MotionEvent.ACTION_UP: {
                this.activePointerId = INVALID_POINTER_ID;

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // The index of the lifted pointer is packed into the action bits.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);

                if (pointerId == this.activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    this.lastTouchX = ev.getX(newPointerIndex);
                    this.lastTouchY = ev.getY(newPointerIndex);
                    this.activePointerId = ev.getPointerId(newPointerIndex);
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                this.activePointerId = INVALID_POINTER_ID;

                break;
            }
        }

        // Always consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // Factors multiply, so successive pinches accumulate.
            ZoomRecyclerView.this.scale *= detector.getScaleFactor();

            // don't let the object get too small or too large.
            ZoomRecyclerView.this.scale = Math.max(1.0f, Math.min(ZoomRecyclerView.this.scale, 3.0f));

            // Limits follow the new scale; translateX and translateY are clamped to them only on
            // the next ACTION_MOVE.
            ZoomRecyclerView.this.minTranslateX = ZoomRecyclerView.this.viewWidth - (ZoomRecyclerView.this.viewWidth * ZoomRecyclerView.this.scale);
            ZoomRecyclerView.this.minTranslateY = ZoomRecyclerView.this.viewHeight - (ZoomRecyclerView.this.viewHeight * ZoomRecyclerView.this.scale);

            invalidate(); // redraw

            return true;
        }
    }
}

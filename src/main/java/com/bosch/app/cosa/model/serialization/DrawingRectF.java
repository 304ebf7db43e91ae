package com.bosch.app.cosa.model.serialization;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Helper class, as RectF is not Serializible.
 */
public class DrawingRectF extends RectF implements Serializable {

    /**
     * constructor.
     * @param left - x1
     * @param top - y1
     * @param right - x2
     * @param bottom - y2
     */
    public DrawingRectF(final float left, final float top, final float right, final float bottom) {
        super(left, top, right, bottom);
        // Only the constructor values are saved. Later changes to left, top, right or bottom are
        // not written to the stream.
        saved_left = left;
        saved_top = top;
        saved_right = right;
        saved_bottom = bottom;
    }

    /**
     * for Serialization.
     * @param stream - inputstream to read from
     * @throws IOException - if read-operation failed
     * @throws ClassNotFoundException - -"-
     */
    private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // RectF is not Serializable, so it comes back zeroed from its no-arg constructor. set
        // copies the saved edges back.
        stream.defaultReadObject();

        //set the values again from the read fields
        set(saved_left, saved_top, saved_right, saved_bottom);
    }

    /**
     * x1 - left.
     */
    private float saved_left;

    /**
     * y1 - top.
     */
    private float saved_top;

    /**
     * x2 - right.
     */
    private float saved_right;

    /**
     * y2 - bottom.
     */
    private float saved_bottom;


}

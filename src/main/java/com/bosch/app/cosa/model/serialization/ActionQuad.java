package com.bosch.app.cosa.model.serialization;

import java.io.Serializable;

/**
 * Part of Drawing Path.
 */
public class ActionQuad implements PathAction, Serializable {
    /**
     * for Serialization.
     */
    private static final long serialVersionUID = 3425730923453728413L;

    /**
     * x-coord of the control point.
     */
    private float x1;

    /**
     * y-coord of the control point.
     */
    private float y1;

    /**
     * x-point to draw to.
     */
    private float x2;

    /**
     * y-point to draw to.
     */
    private float y2;

    /**
     * constructor takes the control point and the coordinates to draw to.
     * @param x1 - x-coord of the control point
     * @param y1 - y-coord of the control point
     * @param x2 - x-point to draw to
     * @param y2 - y-point to draw to
     */
    ActionQuad(final float x1, final float y1, final float x2, final float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public PathActionType getType() {
        return PathActionType.QUAD_TO;
    }

    @Override
    public float getX() {
        return x1;
    }

    @Override
    public float getY() {
        return y1;
    }

    public float getEndX() {
        return x2;
    }

    public float getEndY() {
        return y2;
    }
}

package com.bosch.app.cosa.model.serialization;

import java.io.Serializable;

/**
 * Part of Drawing Path.
 */
public class ActionLine implements PathAction, Serializable {
    /**
     * for Serialization.
     */
    private static final long serialVersionUID = 8307137961494172589L;

    /**
     * x-point to draw to.
     */
    private float x;

    /**
     * y-point to draw to.
     */
    private float y;

    /**
     * constructor takes coordinates to draw to.
     * @param x - x-point to draw to
     * @param y - y-point to draw to
     */
    ActionLine(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public PathActionType getType() {
        // DrawingPath.drawThisPath replays any action of this type with lineTo, so this value
        // decides how the stored point is redrawn after deserialization.
        return PathActionType.LINE_TO;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }
}

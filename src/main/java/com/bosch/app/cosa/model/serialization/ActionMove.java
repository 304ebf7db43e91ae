package com.bosch.app.cosa.model.serialization;

import java.io.Serializable;

/**
 * Part of Drawing Path.
 */
public class ActionMove implements PathAction, Serializable {
    /**
     * for Serialization.
     */
    private static final long serialVersionUID = -7198142191254133295L;

    /**
     * x-point to move (not draw) to.
     */
    private float x;

    /**
     * y-point to move (not draw) to.
     */
    private float y;

    /**
     * constructor takes coordinates to move to.
     * @param x - x-point to move (not draw) to
     * @param y - y-point to move (not draw) to
     */
    ActionMove(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public PathActionType getType() {
        // DrawingPath.drawThisPath replays any action of this type with moveTo, starting a new
        // contour at the stored point instead of drawing a line to it.
        return PathActionType.MOVE_TO;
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

/*
 * Makes an Android Path serializable. Each moveTo, lineTo and quadTo call is recorded as a small
 * action object in a list that Java serialization can write, and is also drawn into the Path.
 * After deserialization the Path part is empty, and readObject replays the list in order to
 * rebuild the geometry. Only these three calls are recorded.
 */
package com.bosch.app.cosa.model.serialization;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Helper class, as Path is not Serializible.
 */
public class DrawingPath extends Path implements Serializable {

    /**
     * list of actions saved up to now.
     */
    private ArrayList<PathAction> actions = new ArrayList<>();

    /**
     * replays the actions from the list.
     */
    private void drawThisPath() {
        // Calls the super methods directly so that replaying does not append the actions to the
        // list a second time.
        for (PathAction action : actions) {
            if (action.getType().equals(PathAction.PathActionType.MOVE_TO)) {
                super.moveTo(action.getX(), action.getY());
            } else if (action.getType().equals(PathAction.PathActionType.LINE_TO)) {
                super.lineTo(action.getX(), action.getY());
            } else if (action.getType().equals(PathAction.PathActionType.QUAD_TO)) {
                // For QUAD_TO, getX and getY hold the control point and the end point comes from
                // the ActionQuad itself, so every QUAD_TO action must be an ActionQuad.
                float controlX = action.getX();
                float controlY = action.getY();
                ActionQuad actionQuad = (ActionQuad) action;
                float endX = actionQuad.getEndX();
                float endY = actionQuad.getEndY();
                super.quadTo(controlX, controlY, endX, endY);
            }
        }
    }

    /**
     * for Serialization.
     * @param stream - inputstream to read from
     * @throws IOException - if read-operation failed
     * @throws ClassNotFoundException - -"-
     */
    private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();

        // Must follow defaultReadObject, which restores the actions list that the replay walks.
        drawThisPath();
    }

    @Override
    public void lineTo(final float x, final float y) {
        // Actions are recorded in call order, and the replay relies on that order.
        actions.add(new ActionLine(x, y));
        super.lineTo(x, y);
    }

    @Override
    public void moveTo(final float x, final float y) {
        actions.add(new ActionMove(x, y));
        super.moveTo(x, y);
    }

    @Override
    public void quadTo(final float x1, final float y1, final float x2, final float y2) {
        actions.add(new ActionQuad(x1, y1, x2, y2));
        super.quadTo(x1, y1, x2, y2);
    }
}

package com.bosch.app.cosa.model.serialization;

/**
 * Part of Drawing Path.
 */
interface PathAction {
    /**
     * return this Pathaction's type.
     * @return type of Action
     */
    PathActionType getType();

    /**
     * endpoint x-ccord.
     * @return float x
     */
    float getX();

    /**
     * endpoint y-ccord.
     * @return float y
     */
    float getY();

    /**
     * types of Action.
     */
    enum PathActionType {
        /** Line from zuletzt hinzugefuegtem Punkt.*/
        LINE_TO,
        /** direkt zu neuem Punkt springen.*/
        MOVE_TO,
        /** setzte einen Weg von aktuellem Punkt aus mit Kontrollpunkten und Endkoordinate.*/
        QUAD_TO
    }
}

/*
 * Holds the settings for a circular map overlay (radius, fill colour, stroke colour and label) and
 * exposes the first three through getters.
 */
package app.ui.map;

import android.graphics.Color;

public final class MapOverlay
{
    public static final Companion Companion = new Companion();

    private int fillColor;
    private double radius;
    private int strokeColor;
    private String label;

    public MapOverlay(double radius, int fillColor, int strokeColor, String title)
    {
        this.radius = radius;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.label = title;
    }

    /**
     * Uses a fixed fill colour value, a black stroke and an empty label.
     */
    public MapOverlay(double radius)
    {
        this(radius, 1303379814, Color.BLACK, "");
    }

    public int getFillColor()
    {
        return this.fillColor;
    }

    public double getRadius()
    {
        return this.radius;
    }

    public int getStrokeColor()
    {
        return this.strokeColor;
    }

    /**
     * An empty holder with a private constructor; its only instance is the static Companion field.
     */
    public static final class Companion
    {
        private Companion(){}

    }
}

/*
 * Makes an Android Paint serializable. Paint keeps its state natively and is not Serializable, so
 * each overridden setter updates the Paint and then copies the value into a private field. Style,
 * cap, join and text-align enums are stored as int ids. On deserialization only those fields are
 * read, and Paint's own no-arg constructor runs instead of DrawingPaint's, which leaves the paint
 * at default values. readObject then feeds the fields back through the same setters. The ids
 * written by the setters and read by the get...ForId methods must use the same numbering, or
 * restored paints come back with a different style or shape.
 */
package com.bosch.app.cosa.model.serialization;

import android.graphics.Paint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Helper class, as Paint is not Serializible.
 */
public class DrawingPaint extends Paint implements Serializable {

    /**
     * constructor.
     */
    public DrawingPaint() {
        // Re-applies Paint's current values through the overriding setters so the saved ids match
        // the real state. Without this they would stay 0, which reads back as STROKE, ROUND cap,
        // ROUND join and CENTER align, whereas a fresh Paint fills by default.
        setStyle(getStyle());
        setStrokeCap(getStrokeCap());
        setStrokeJoin(getStrokeJoin());
        setTextSize(getTextSize());
        setTextAlign(getTextAlign());
    }

    /**
     * constructor.
     * @param paint - Paint-Object to save
     */
    public DrawingPaint(final DrawingPaint paint) {
        // super(paint) copies the native state. The lines below copy the saved values, some
        // through setters that record ids and some by direct assignment to the saved fields.
        super(paint);
        this.savedColor = paint.getColor();
        this.savedAlpha = paint.getAlpha();
        setStyle(paint.getStyle());

        setStrokeCap(paint.getStrokeCap());
        setStrokeJoin(paint.getStrokeJoin());

        this.savedStrokeWidth = paint.getStrokeWidth();
        this.savedIsDither = paint.isDither();
        this.savedIsAntiAlias = paint.isAntiAlias();

        this.savedTextSize = paint.getTextSize();
        this.setTextAlign(paint.getTextAlign());
    }

    /**
     * maps savedAlignId to Paint.Align.
     * @return Paint.Align-value
     */
    private Paint.Align getAlignForId() {
        // 0 is CENTER and 1 is RIGHT; any other value gives LEFT, including the 2 that
        // setTextAlign stores for LEFT.
        switch (savedTextAlign) {
            case 0: return Paint.Align.CENTER;
            case 1: return Paint.Align.RIGHT;
            default: return Paint.Align.LEFT;
        }
    }

    /**
     * maps savedCapId to Paint.Cap.
     * @return Paint.Cap-value
     */
    private Paint.Cap getCapForId() {
        // Reverses setStrokeCap: 0 is ROUND, 1 is BUTT and any other id is SQUARE.
        switch (savedStrokeCap) {
            case 0: return Paint.Cap.ROUND;
            case 1: return Paint.Cap.BUTT;
            default: return Paint.Cap.SQUARE;
        }
    }

    /**
     * maps savedJoinId to Paint.Join.
     * @return Paint.Join-value
     */
    private Paint.Join getJoinForId() {
        // Reverses setStrokeJoin: 0 is ROUND, 1 is MITER and any other id is BEVEL.
        switch (savedStrokeJoin) {
            case 0: return Paint.Join.ROUND;
            case 1: return Paint.Join.MITER;
            default: return Paint.Join.BEVEL;
        }
    }

    /**
     * maps savedStyleId to Paint.Style.
     * @return Paint.Style-value
     */
    private Paint.Style getStyleForId() {
        // Reverses setStyle: 0 is STROKE, 1 is FILL and any other id is FILL_AND_STROKE.
        switch (savedStyleId) {
            case 0: return Paint.Style.STROKE;
            case 1: return Paint.Style.FILL;
            default: return Paint.Style.FILL_AND_STROKE;
        }
    }

    /**
     * for Serialization.
     * @param stream - inputstream to read from
     * @throws IOException - if read-operation failed
     * @throws ClassNotFoundException - -"-
     */
    private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Fills only the saved fields; the Paint itself still holds default values at this point.
        stream.defaultReadObject();

        //set the values again from the read fields
        final int alpha = savedAlpha;
        setColor(savedColor);
        setStyle(getStyleForId());
        setAntiAlias(savedIsAntiAlias);
        setDither(savedIsDither);
        setAlpha(alpha);
        setStrokeWidth(savedStrokeWidth);
        setTextSize(savedTextSize);
        setStrokeCap(getCapForId());
        setStrokeJoin(getJoinForId());
        setTextAlign(getAlignForId());
    }

    /** saved AlignId. */
    private int savedTextAlign;

    @Override
    public void setAlpha(final int aAlpha) {
        super.setAlpha(aAlpha);
        // Keeps savedAlpha equal to the Paint's alpha; setColor also rewrites it.
        savedAlpha = aAlpha;
    }

    @Override
    public void setAntiAlias(final boolean aAntiAlias) {
        super.setAntiAlias(aAntiAlias);
        savedIsAntiAlias = aAntiAlias;
    }

    @Override
    public void setColor(final int aColor) {
        // Paint.setColor also replaces the alpha with the color's top byte, so savedAlpha is
        // refreshed from getAlpha() to match.
        super.setColor(aColor);
        savedColor = aColor;
        savedAlpha = getAlpha();
    }

    @Override
    public void setDither(final boolean aDither) {
        super.setDither(aDither);
        savedIsDither = aDither;
    }

    @Override
    public void setStrokeCap(final Paint.Cap aCap) {
        super.setStrokeCap(aCap);
        // A cap that matches none of the branches leaves the previous id in place.
        if (aCap == Paint.Cap.ROUND) {
            savedStrokeCap = 0;
        } else if (aCap == Paint.Cap.BUTT) {
            savedStrokeCap = 1;
        } else if (aCap == Paint.Cap.SQUARE) {
            savedStrokeCap = 2;
        }
    }

    @Override
    public void setStrokeJoin(final Paint.Join aJoin) {
        super.setStrokeJoin(aJoin);
        // As with caps, an unmatched join keeps the previous id.
        if (aJoin == Paint.Join.ROUND) {
            savedStrokeJoin = 0;
        } else if (aJoin == Paint.Join.MITER) {
            savedStrokeJoin = 1;
        } else if (aJoin == Paint.Join.BEVEL) {
            savedStrokeJoin = 2;
        }
    }

    @Override
    public void setStrokeWidth(final float aWidth) {
        super.setStrokeWidth(aWidth);
        savedStrokeWidth = aWidth;
    }

    @Override
    public void setStyle(final Paint.Style aStyle) {
        super.setStyle(aStyle);
        // An unmatched style keeps the previous id, so the restored style is whatever was last
        // recorded.
        if (aStyle == Paint.Style.STROKE) {
            savedStyleId = 0;
        } else if (aStyle == Paint.Style.FILL) {
            savedStyleId = 1;
        } else if (aStyle == Paint.Style.FILL_AND_STROKE) {
            savedStyleId = 2;
        }
    }

    /**
     * sets the algin in the object and maps it to an int to save it.
     * @param aAlign - Paint.Align-value
     */
    @Override
    public void setTextAlign(final Paint.Align aAlign) {
        super.setTextAlign(aAlign);
        // LEFT is stored as 2, which getAlignForId reaches only through its default branch.
        if (aAlign == Paint.Align.CENTER) {
            savedTextAlign = 0;
        } else if (aAlign == Paint.Align.RIGHT) {
            savedTextAlign = 1;
        } else if (aAlign == Paint.Align.LEFT) {
            savedTextAlign = 2;
        }
    }

    @Override
    public void setTextSize(final float aTextSize) {
        super.setTextSize(aTextSize);
        savedTextSize = aTextSize;
    }

    /** saved TextSize. */
    private float savedTextSize;
    /** saved Alpha-Value. */
    private int savedAlpha;
    /** saved AntiAlias-Value. */
    private boolean savedIsAntiAlias;
    /** saved Dithering. */
    private boolean savedIsDither;
    /** saved Color. */
    private int savedColor;

    /** saved StrokeJoinId. */
    private int savedStrokeJoin;

    /** saved StrokeCapId. */
    private int savedStrokeCap;

    /** saved StrokeWidth. */
    private float savedStrokeWidth;

    /** saved StyleId. */
    private int savedStyleId;


}

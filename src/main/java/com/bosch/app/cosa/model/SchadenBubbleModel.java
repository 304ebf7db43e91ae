/*
 * Draws a labelled circular marker on a Canvas: a coloured circle holding a shortened form of its
 * text, plus a small white circle on its upper-left rim holding a number passed at draw time.
 * createBubble lays out both rectangles around a centre point and rebuilds every paint. moveBubble
 * enlarges the marker and lowers its alpha while it is dragged, and stopMoving rebuilds it at the
 * drop point. Scaling either recomputes the layout from a scaled centre or maps the rectangles
 * through a Matrix.
 */
package com.bosch.app.cosa.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bosch.app.cosa.model.serialization.DrawingPaint;
import com.bosch.app.cosa.model.serialization.DrawingRectF;

import java.io.Serializable;

public class SchadenBubbleModel implements Serializable {
	private DrawingRectF background;
	private DrawingRectF numeration;
	private String type;
	private String text;
	private String altText;
	/**
	 * Radius of the main circle; the number circle and the text size are derived from it with
	 * integer division.
	 */
	private int bubbleRadius;
	private String comment;
	private int color;

	private DrawingPaint backgroundPaint;

	private DrawingPaint borderPaint;

	private DrawingPaint numerationPaint;

	private DrawingPaint textPaint;

	/**
	 * Bewirkt dass die angezeigte Blase skaliert wird (absolut)
	 */
	public void scaleBubble(int radius, float userScale, float viewScale) {
		// The centre is scaled by userScale on x and viewScale on y, and the circle is rebuilt
		// with the new absolute radius.
		this.bubbleRadius = radius;
		createBubble(background.centerX() * userScale, background.centerY()
				* viewScale);
	}

	/**
	 * Same effect as the other overload, with the arguments in a different order.
	 */
	public void scaleBubble(float userScale, float viewScale, int radius) {
		float x = background.centerX() * userScale, y = background.centerY()
				* viewScale;
		this.bubbleRadius = radius;
		createBubble(x, y);
	}

	/**
	 * Maps the rectangles in place; bubbleRadius and the text size stay unchanged, so a later
	 * createBubble uses the old radius.
	 */
	public void scaleBubble(Matrix m) {
		m.mapRect(background);
		m.mapRect(numeration);
	}

	public SchadenBubbleModel(String type, int color, float x, float y,
			String text, int bubbleRadius, String comment) {
		this.bubbleRadius = bubbleRadius;
		this.comment = comment;
		this.color = color;
		this.type = type;
		// Layout and paints read bubbleRadius and color, so those are assigned before this call.
		createBubble(x, y);
		this.text = text;
		setAlternateText(text);
	}

	private void createBubble(float x, float y) {
		background = new DrawingRectF(x - bubbleRadius, y - bubbleRadius,
				x + bubbleRadius, y + bubbleRadius);
		// sin(0.785398) is about 0.7071, which puts the small circle's centre on the main circle's
		// upper-left rim. Example: radius 30 gives offset about 21.2 and nr 10, so the numeration
		// spans x-31.2 to x-11.2 and y-31.2 to y-11.2.
		final float offset = (float) Math.sin(0.785398) * bubbleRadius;
		final int nr = bubbleRadius / 3;
		numeration = new DrawingRectF(x - offset - nr, y - offset - nr, x - offset
				+ nr, y - offset + nr);
		initPaint();
	}

	private void createMovableBubble(float x, float y) {
		// Enlarges the radius by a third, so 30 becomes 40 and nr becomes 13. Paints are not
		// rebuilt, so the alpha set by moveBubble stays.
		final int radius = bubbleRadius + bubbleRadius / 3;
		background = new DrawingRectF(x - radius, y - radius, x + radius, y
				+ radius);
		final float offset = (float) Math.sin(0.785398) * radius;
		final int nr = radius / 3;
		numeration = new DrawingRectF(x - offset - nr, y - offset - nr, x - offset
				+ nr, y - offset + nr);
	}

	private void setAlternateText(String text) {
		// Texts of up to 7 characters are used unchanged. Longer texts are split on spaces; with
		// one or two words, the first three characters of each word not starting with '(' are
		// joined and a dot is appended, so "Kratzer tief" gives "Kratie.". Three or more words
		// give just ".".
		StringBuilder s = new StringBuilder(text);
		if (text.length() <= 7)
			this.altText = s.toString(); // nur wer mehr als 7 Zeichen hat, wird
											// gekuerzt
		else {
			s = new StringBuilder();
			String ts[] = text.split(" ");
			if (ts.length < 3) {
				for (String cs : ts) {
					if (cs.charAt(0) != '(') // Klammern weglassen, wenn
												// Unterarten vorhanden sind
						s.append(cs.substring(0, Math.min(3, cs.length())));
				}
			}
			s.append(".");
		}
		this.altText = s.toString();
	}

	/**
	 * Creates the fill paint for the circle in the given color
	 */
	private void updateBackgroundPaint() {
		backgroundPaint = new DrawingPaint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setDither(true);
		backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
		backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(color);
		backgroundPaint.setAlpha(255);
	}

	public void drawBubble(Canvas c, int nr) {
		Rect r = new Rect();
		// Each circle is filled first and outlined second, so the black border stays visible over
		// the fill.
		c.drawOval(background, backgroundPaint);
		c.drawOval(background, borderPaint);
		c.drawOval(numeration, numerationPaint);
		c.drawOval(numeration, borderPaint);
		background.round(r);
		// getTextBounds overwrites r with the text's bounds. Half its height is added to the
		// centre because drawText takes a baseline, which centres the label vertically.
		textPaint.getTextBounds(altText, 0, altText.length(), r);
		c.drawText(altText, background.centerX(),
				background.centerY() + Math.abs(r.height()) / 2, textPaint);
		numeration.round(r);
		textPaint.getTextBounds(String.valueOf(nr), 0, String.valueOf(nr)
				.length(), r);
		c.drawText(String.valueOf(nr), numeration.centerX(),
				numeration.centerY() + Math.abs(r.height()) / 2, textPaint);
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Each derived paint starts as a copy of another before its overrides. The border is a black
	 * 1-px stroke, the number circle a white fill, and the text is black centred fill sized
	 * bubbleRadius/2, so radius 31 gives 15.
	 */
	public void initPaint() {
		updateBackgroundPaint();
		borderPaint = new DrawingPaint(backgroundPaint);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1);
		numerationPaint = new DrawingPaint(backgroundPaint);
		numerationPaint.setColor(Color.WHITE);
		textPaint = new DrawingPaint(borderPaint);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(bubbleRadius / 2);
	}

	public boolean isHit(PointF points) {
		// Tests the bounding square with strict bounds, so corners outside the circle count as
		// hits and points on the edge do not.
		return points.x > background.left && points.x < background.right
				&& points.y > background.top && points.y < background.bottom;
	}

	public void moveBubble(PointF startpoint) {
		// The lowered alpha lasts until the paints are rebuilt, for example by stopMoving, a
		// radius-based scale or setColor.
		backgroundPaint.setAlpha(127);
		createMovableBubble(startpoint.x, startpoint.y);
	}

	/**
	 * @param color
	 *            the color to set
	 */
	public void setColor(int color) {
		this.color = color;
		// Only the background paint is rebuilt; the border, number and text paints keep their
		// earlier settings.
		updateBackgroundPaint();
	}

	/**
	 * @param comment
	 *            the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setText(String text) {
		this.text = text;
		setAlternateText(text);
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
		updateBackgroundPaint();
	}

	public void stopMoving(PointF point) {
		createBubble(point.x, point.y);
	}
}

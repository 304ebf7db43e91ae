/*
 * Keeps the paths and damage bubbles drawn on a canvas, plus a saved snapshot so edits can be
 * reverted. drawnPaths and drawnBubbles are the working set. saveElements copies them into the
 * saved lists, resetDrawingModel restores copies from the saved lists, and resetAll empties the
 * working set. drawContentToCanvas paints paths first, then bubbles on top. pathPaint is
 * transient, so after deserialization initPaint must run before drawPaths, and initBubblePaint
 * before drawing bubbles.
 */
package com.bosch.app.cosa.model;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.bosch.app.cosa.model.serialization.DrawingPath;
import com.bosch.app.cosa.view.forms.elements.DimensionUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model for drawn paths and damage bubbles
 */
@SuppressWarnings("WeakerAccess")
public class DrawingModel implements Serializable {

	private ArrayList<DrawingPath> drawnPaths = new ArrayList<>();
	private ArrayList<SchadenBubbleModel> drawnBubbles = new ArrayList<>();

	private ArrayList<DrawingPath> savedPaths = new ArrayList<>();
	private ArrayList<SchadenBubbleModel> savedBubbles = new ArrayList<>();

	private String prefilledImageUrl = "";

	/**
	 * Not serialized, so null after deserialization until initPaint; the first constructor takes
	 * it from the caller.
	 */
	private transient Paint pathPaint;

	/**
	 * Copies the given lists into new ones, but the path and bubble objects are shared with the
	 * caller. The saved lists stay empty, so calling resetDrawingModel before saveElements clears
	 * everything.
	 */
	public DrawingModel(Paint pathPaint, ArrayList<DrawingPath> newPaths, ArrayList<SchadenBubbleModel> newBubbles) {
		super();

		this.pathPaint = pathPaint;

		this.drawnPaths = new ArrayList<>(newPaths);
		this.drawnBubbles = new ArrayList<>(newBubbles);
	}

	/**
	 * Starts with empty lists and the default blue round-cap stroke.
	 */
	public DrawingModel(Resources rs) {
		initPaint(rs);
	}

	public void addDrawnBubble(int id, float xPosition, float yPosition, String title, String subtitle, int radius, String color) {
		SchadenBubbleModel singleBubble = new SchadenBubbleModel(subtitle, radius, xPosition, yPosition, title, id, color);
		drawnBubbles.add(singleBubble);
	}

	public void addDrawnPath(DrawingPath path) {
		drawnPaths.add(path);
	}

	/**
	 * Numbers each bubble by its 1-based position; indexOf finds the first equal element, so two
	 * equal bubbles would get the same number.
	 */
	public void drawBubbles(Canvas canvas) {

		for (SchadenBubbleModel bubble : drawnBubbles) {
			bubble.drawBubble(canvas, drawnBubbles.indexOf(bubble) + 1);
		}
	}

	public void drawContentToCanvas(Canvas canvas) {
		drawPaths(canvas);
		drawBubbles(canvas);
	}

	public void drawPaths(Canvas canvas) {

		for (Path p : drawnPaths) {
			canvas.drawPath(p, pathPaint);
		}
	}

	public ArrayList<SchadenBubbleModel> getDrawnBubbles() {
		return drawnBubbles;
	}

	public ArrayList<DrawingPath> getDrawnPaths() {
		return drawnPaths;
	}

	public Paint getPathPaint() {
		return pathPaint;
	}

	public String getPrefilledImageUrl() {
		return prefilledImageUrl;
	}

	/**
	 * Only bubbles in the saved snapshot are initialized; a bubble present only in drawnBubbles is
	 * not touched.
	 */
	public void initBubblePaint() {
		for (SchadenBubbleModel bubble : savedBubbles) bubble.initPaint();
	}

	/**
	 * The 5 dp stroke width is converted to pixels for the given resources' screen density.
	 */
	public void initPaint(Resources rs) {
		int strokeWidth = 5;
		pathPaint = new Paint();
		pathPaint.setAntiAlias(true);
		pathPaint.setDither(true);
		pathPaint.setColor(Color.BLUE);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		int px = DimensionUtils.dpToPx(rs, strokeWidth);
		pathPaint.setStrokeWidth(px);
	}

	/**
	 * Returns the first bubble in list order whose isHit accepts the point, or null if none does.
	 */
	public SchadenBubbleModel isBubbleHit(PointF point) {
		for (SchadenBubbleModel b : drawnBubbles) {
			if (b.isHit(point)) {
				return b;
			}
		}

		return null;
	}

	public void removeBubble(SchadenBubbleModel bubble) {
		if (drawnBubbles.contains(bubble)) drawnBubbles.remove(bubble);
	}

	public void resetAll() {
		drawnPaths = new ArrayList<>();
		drawnBubbles = new ArrayList<>();
	}

	/**
	 * New list objects are created, so later edits to the working lists leave the snapshot intact.
	 * The paths and bubbles themselves are shared, so in-place changes such as scaleContent also
	 * affect the snapshot's objects.
	 */
	public void resetDrawingModel() {

		drawnPaths = new ArrayList<>(savedPaths);
		drawnBubbles = new ArrayList<>(savedBubbles);

	}

	public void saveElements() {
		savedPaths = new ArrayList<>(drawnPaths);
		savedBubbles = new ArrayList<>(drawnBubbles);
	}

	/**
	 * Paths are transformed in place by the matrix, while each bubble rescales itself from the old
	 * and new scale and the pinch distance.
	 */
	public void scaleContent(Matrix m, float oldScale, float newScale, int pinchDistance) {
		for (Path p : drawnPaths) p.transform(m);
		for (SchadenBubbleModel bubble : drawnBubbles) bubble.scaleBubble(oldScale, newScale, pinchDistance);
	}

	public void setPrefilledImageUrl(String prefilledImageUrl) {
		this.prefilledImageUrl = prefilledImageUrl;
	}
}

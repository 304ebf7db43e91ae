/*
 * Draws an image clipped to a rounded rectangle with a stroked border. It then overlays centred
 * text built from a prefix and a main string and, when checked, a small glyph in the top-left
 * corner. Paints are set up once in the constructor. The setters only store values and none calls
 * invalidate, so changes appear on the next draw.
 */
package app.stop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.widget.AppCompatImageView;

import de.adac.porta.II.R;

import app.util.ViewUtils;

public class ImageOverlayView extends AppCompatImageView {
	/**
	 * Corner radius in canvas pixels, shared by the clip path and the border so the two line up.
	 */
	private float cornerRadius = 18;
	private RectF bounds;

	private Path clipPath;
	Paint textPaint = new Paint();
	Paint strokePaint = new Paint();
	String prefixText =  "";
	String mainText =  "";
	Rect prefixBounds = new Rect();
	Rect mainBounds = new Rect();
	private String imgHash = "";
	private boolean checked = false;

	public ImageOverlayView(Context context) {
		super(context);
		initPaints();
	}

	/**
	 * Counts up from size 1 and returns the first whole size at which the text measures at least
	 * width. With a 100px width and text that is 98px wide at size 20 and 103px at 21, it returns
	 * 21. It measures with a fresh default Paint rather than textPaint's typeface, and onDraw only
	 * calls it with non-empty text.
	 */
	private int fitTextSize(final String text, final float width) {
		Paint p = new Paint();
		int i = 0;
		do {
			p.setTextSize(++i);
		} while (p.measureText(text) < width);
		return i;
	}
	private void initPaints() {
		this.clipPath = new Path();
		textPaint.setColor(getResources().getColor(R.color.colorWhite));
		final Typeface typeface = ViewUtils.loadTypeface("fonts/font_fa.ttf", getContext());
		textPaint.setTypeface(typeface);

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(getContext().getResources().getDimension(R.dimen.image_view_surround_witdth));
		strokePaint.setColor(getResources().getColor(R.color.colorWhite));
	}

	public String getImgHash() {
		return this.imgHash;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		this.bounds = new RectF(0, 0, getWidth(), getHeight());
		this.clipPath.reset();
		this.clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
		// Clipping before super.onDraw rounds the image itself, and the border stroked afterward
		// lies on top of it.
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
		String fullText = prefixText + mainText;
		if (!fullText.isEmpty()) {
			textPaint.setColor(getResources().getColor(R.color.colorWhite));
			int textSize = fitTextSize(fullText, getWidth());
			// The compound division truncates to an int, so a fitted size of 21 becomes 14.
			textSize /= 1.5;
			textPaint.setTextSize(textSize);
			textPaint.getTextBounds(prefixText, 0, prefixText.length(), prefixBounds);
			textPaint.setShadowLayer(10, 1, 1, Color.BLACK);
			textPaint.getTextBounds(mainText, 0, mainText.length(), mainBounds);
			// Centred on the combined widths; the baseline sits half the main text's height below
			// the middle, so a 200px-high view with 30px-high text draws at y 115.
			canvas.drawText(prefixText + mainText, (getWidth() - prefixBounds.width() - mainBounds.width()) / 2, getHeight() / 2 + mainBounds.height() / 2, textPaint);
		}
		if (checked) {
			textPaint.setColor(getResources().getColor(R.color.iosGreenColor));
			final Spanned spanned = Html.fromHtml("&#xf00c;");
			final String text = spanned.toString();
			// Uses an eighth of the size that would fill the width. Any shadow set above stays on
			// textPaint and applies here too.
			final int textSize = fitTextSize(text, getWidth()) / 8 ;
			textPaint.setTextSize(textSize);
			textPaint.getTextBounds(text, 0, text.length(), mainBounds);
			canvas.drawText(text, 0, mainBounds.height() + 8, textPaint);
		}
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setImgHash(String imgHash) {
		this.imgHash = imgHash;
	}

	public String getMainText() {
		return this.mainText;
	}

	public void setMainText(String text) {
		mainText = text;
	}

	public String getPrefixText() {
		return this.prefixText;
	}

	public void setPrefixText(String prefixText) {
		this.prefixText = prefixText;
	}
	/**
	 * Takes a color resource id, not a color value.
	 */
	public void setSurroundColor(int color) {
		strokePaint.setColor(getResources().getColor(color));
	}
}

/*
 * Converts between color strings and packed color ints. It can blend two hex colors, choose black
 * or white to contrast with a color, and parse a color with a default or a fallback. Each method
 * is independent and stateless.
 */
package app.util;

import android.graphics.Color;

import androidx.annotation.NonNull;

public abstract class ColorUtils
{
	/**
	 * blendRatio weights the first color and 1 - blendRatio the second, channel by channel, with
	 * the result truncated. Only the low 24 bits are used, so an alpha byte is ignored. Example:
	 * #FF0000 with #0000FF at 0.25 gives red 63 and blue 191.
	 */
	public static int blendColors(@NonNull String colorStr1, @NonNull String colorStr2, double blendRatio)
	{
		int rgbInt1 = (int) Long.parseLong(colorStr1.replace("#", ""), 16);
		int rgbInt2 = (int) Long.parseLong(colorStr2.replace("#", ""), 16);

		int blendRed = (int) (((rgbInt1 >> 16) & 0xff) * blendRatio + ((rgbInt2 >> 16) & 0xff) * (1 - blendRatio));
		int blendGreen = (int) (((rgbInt1 >> 8) & 0xff) * blendRatio + ((rgbInt2 >> 8) & 0xff) * (1 - blendRatio));
		int blendBlue = (int) ((rgbInt1 & 0xff) * blendRatio + (rgbInt2 & 0xff) * (1 - blendRatio));

		return Color.rgb(blendRed, blendGreen, blendBlue);
	}

	/**
	 * A weighted luma above 0.5 gives black, otherwise white. Pure white has luma 1.0 and so gets
	 * black.
	 */
	public static int contrastingColor(int color)
	{
		double luma = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		int colorTone = (1 - luma < 0.5) ? 0 : 255;
		return Color.rgb(colorTone, colorTone, colorTone);
	}

	public static int parseColor(String colorStr)
	{
		return parseColorOrDefault(colorStr, 0x000000);
	}

	public static int parseColorOrDefault(String colorStr, int colorDef)
	{
		if (colorStr != null)
			try
			{
				return Color.parseColor(colorStr);
			}
			catch (Exception ignored) {}
		return colorDef;
	}

	/**
	 * The fallback is tried only when color is non-null and fails to parse. A null color, or both
	 * strings failing, yields 0.
	 */
	public static int parseColorWithFallback(String color, String fallbackColor)
	{
		int colorInt = 0;
		if(color != null)
		{
			try {
				colorInt = Color.parseColor(color);
			}
			catch (IllegalArgumentException e)
			{
				try {
					colorInt = Color.parseColor(fallbackColor);
				} catch (IllegalArgumentException ignored) { }
			}
		}
		return colorInt;
	}
}

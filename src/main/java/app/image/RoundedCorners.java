/*
 * Glide bitmap transformation that rounds a bitmap's corners by a fixed radius, with the drawing
 * done by TransformationUtils.roundedCorners. The radius feeds the disk cache key, equals and
 * hashCode, so two instances with the same radius count as the same transformation for caching.
 */
package app.image;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.Util;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public final class RoundedCorners extends BitmapTransformation {
	/**
	 * Fixed identifier bytes written first into the cache key, so these keys differ from those of
	 * other transformations.
	 */
	private static final byte[] ID_BYTES =
			("com.bumptech.glide.load.resource.bitmap.RoundedCorners").getBytes(Key.CHARSET);

	private final int radius;

	/**
	 * Rejects zero and negative radii with an IllegalArgumentException, so radius is always at
	 * least 1.
	 */
	public RoundedCorners(int roundingRadius) {
		Preconditions
				.checkArgument(roundingRadius > 0, "roundingRadius must be greater than 0.");
		this.radius = roundingRadius;
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
		messageDigest.update(ID_BYTES);
		// Appends the radius as four big-endian bytes; for example, radius 8 adds 00 00 00 08, so
		// different radii give different keys.
		messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		return TransformationUtils.roundedCorners(pool, toTransform, radius);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof RoundedCorners) {
			RoundedCorners other = (RoundedCorners) o;
			return radius == other.radius;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Util.hashCode(-569625254, Util.hashCode(radius));
	}
}

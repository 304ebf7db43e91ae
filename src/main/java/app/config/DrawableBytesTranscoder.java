package app.config;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * A {@link ResourceTranscoder} that converts {@link android.graphics.drawable.BitmapDrawable}s and
 * {@link GifDrawable}s into bytes using the given {@link ResourceTranscoder}s.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder {
	private final BitmapPool bitmapPool;
	private final ResourceTranscoder bitmapTranscoder;
	private final ResourceTranscoder gifTranscoder;

	/**
	 *
	 * @param bitmapPool Use to obtain intermediary {@link android.graphics.Bitmap}s when transforming {@link Drawable}s.
	 * @param bitmapTranscoder {@link ResourceTranscoder} to transcode from {@link android.graphics.Bitmap}s to bytes.
	 * @param gifTranscoder {@link ResourceTranscoder} to transcode from {@link GifDrawable}s to bytes.
	 */
	public DrawableBytesTranscoder(
			BitmapPool bitmapPool,
			ResourceTranscoder bitmapTranscoder,
			ResourceTranscoder gifTranscoder) {
		this.bitmapPool = bitmapPool;
		this.bitmapTranscoder = bitmapTranscoder;
		this.gifTranscoder = gifTranscoder;
	}

	@Override
	public Resource transcode(Resource toTranscode, Options options) {
		Drawable drawable = (Drawable) toTranscode.get();
		if (drawable instanceof BitmapDrawable) {
			// The drawable's bitmap is wrapped together with the pool, so the bitmap transcoder
			// receives a Bitmap resource rather than the drawable one.
			Resource bitmapResource =
					BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool);
			return bitmapTranscoder.transcode(bitmapResource, options);
		} else if (drawable instanceof GifDrawable) {
			// The GIF resource is passed on unchanged. passthrough returns the same object.
			return gifTranscoder.transcode(passthrough(toTranscode), options);
		} else {
			return null;
		}
	}

	// Returns the given resource unchanged
	private static Resource passthrough(Resource resource) {
		return resource;
	}
}

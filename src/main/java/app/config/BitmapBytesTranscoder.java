package app.config;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bytes.BytesResource;

/**
 * A {@link ResourceTranscoder} that converts {@link android.graphics.Bitmap}s into byte arrays using
 * {@link android.graphics.Bitmap#compress(android.graphics.Bitmap.CompressFormat, int, java.io.OutputStream)}.
 */
public class BitmapBytesTranscoder implements ResourceTranscoder {
	private final Bitmap.CompressFormat format;
	private final int quality;

	/** Creates a new transcoder that uses a {@link Bitmap.CompressFormat} of {@link Bitmap.CompressFormat#JPEG} and a quality of 100. */
	public BitmapBytesTranscoder() {
		// Defaults to JPEG at quality 100.
		this(Bitmap.CompressFormat.JPEG, 100);
	}

	/**
	 * @param format The format for compression.
	 * @param quality The quality passed to compress.
	 */
	public BitmapBytesTranscoder(Bitmap.CompressFormat format, int quality) {
		this.format = format;
		this.quality = quality;
	}

	@Override
	public Resource transcode(Resource resource, Options options) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		Bitmap bitmap = (Bitmap) resource.get();
		bitmap.compress(format, quality, byteArrayOutputStream);
		// The input resource is recycled once its bytes are written, so callers must not use it
		// afterwards.
		resource.recycle();
		return new BytesResource(byteArrayOutputStream.toByteArray());
	}
}

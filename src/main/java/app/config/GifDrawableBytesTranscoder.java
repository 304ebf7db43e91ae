/*
 * Turns a decoded animated GIF resource into a byte resource by copying the contents of the
 * GifDrawable's backing ByteBuffer into a new array. The bytes come from the buffer the drawable
 * holds, not from re-encoding its frames.
 */
package app.config;

import java.nio.ByteBuffer;

import com.bumptech.glide.util.ByteBufferUtil;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bytes.BytesResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * A {@link ResourceTranscoder} that converts {@link GifDrawable}s into byte arrays.
 */
public class GifDrawableBytesTranscoder implements ResourceTranscoder {
	@Override
	public Resource transcode(Resource resource, Options options) {
		GifDrawable gifData = (GifDrawable) resource.get();
		ByteBuffer byteBuffer = gifData.getBuffer();
		return new BytesResource(ByteBufferUtil.toBytes(byteBuffer));
	}
}

package app.config;

import java.nio.ByteBuffer;

import app.support.ByteBufferUtil;

import app.load.Options;

import app.resource.Resource;

import app.bytes.BytesResource;

import app.gif.GifDrawable;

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

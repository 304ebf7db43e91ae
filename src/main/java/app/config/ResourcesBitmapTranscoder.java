/*
 * Wraps a Bitmap resource as a BitmapDrawable resource bound to the given Resources. It uses
 * Glide's lazy wrapper, so the drawable is created when the resource is read rather than during
 * transcoding.
 */
package app.config;

import android.content.res.Resources;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

public class ResourcesBitmapTranscoder implements ResourceTranscoder {
	private final Resources resources;

	public ResourcesBitmapTranscoder(Resources resources) {
		// Checking here makes a missing Resources fail with a NullPointerException at construction
		// instead of later during a load.
		this.resources = Preconditions.checkNotNull(resources);
	}

	@Override
	public Resource transcode(Resource toTranscode, Options options) {
		return LazyBitmapDrawableResource.obtain(resources, toTranscode);
	}
}

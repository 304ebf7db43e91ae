package app.config;

import android.content.res.Resources;

import app.support.Preconditions;

import app.load.Options;

import app.resource.Resource;

import app.image.BitmapDrawableFactory;

public class ResourcesBitmapTranscoder implements ResourceTranscoder {
	private final Resources resources;

	public ResourcesBitmapTranscoder(Resources resources) {
		// A null Resources is rejected at construction rather than at the first transcode.
		this.resources = Preconditions.checkNotNull(resources);
	}

	@Override
	public Resource transcode(Resource toTranscode, Options options) {
		// Wraps the bitmap resource in a BitmapDrawable built with these resources.
		return BitmapDrawableFactory.obtain(resources, toTranscode);
	}
}

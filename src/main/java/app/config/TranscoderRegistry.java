/*
 * Keeps an ordered list of transcoders, each keyed by a source class and a target class, and
 * answers lookups against it. register appends entries. getTranscoder returns an identity
 * transcoder when no conversion is needed, otherwise the first matching entry. getTranscodeClasses
 * lists the distinct target classes that a matching entry can produce. The three public methods
 * synchronize on the registry, so reads and writes of the shared list happen under one lock.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

/**
 * Contains all registered {@link ResourceTranscoder}s and allows retrieving them given a data class
 * and a transcode class.
 */
public class TranscoderRegistry {
	/**
	 * Entries stay in registration order, and that order decides which transcoder wins when
	 * several match.
	 */
	private final List transcoders = new ArrayList();

	public synchronized ResourceTranscoder getTranscoder(
			Class fromClass, Class toClass) {
		// No conversion needed when the source type already is the target type
		if (toClass.isAssignableFrom(fromClass)) {
			return UnitTranscoder.get();
		}
		// Scans in registration order and returns the earliest match, so a later entry for the
		// same pair of classes is never returned.
		for (TranscoderEntry entry : (List<TranscoderEntry>) transcoders) {
			if (entry.matches(fromClass, toClass)) {
				return entry.transcoder;
			}
		}
		// Reached only when neither the identity case nor any registered entry applies.
		throw new IllegalArgumentException(
				"No transcoder registered to transcode from " + fromClass + " to " + toClass);
	}

	public synchronized List getTranscodeClasses(Class fromClass, Class toClass) {
		List result = new ArrayList();
		if (toClass.isAssignableFrom(fromClass)) {
			result.add(toClass);
			return result;
		}
		for (TranscoderEntry entry : (List<TranscoderEntry>) transcoders) {
			// Skips classes already collected, so two entries producing the same class add it
			// once; when nothing matches, the list comes back empty.
			if (entry.matches(fromClass, toClass) && !result.contains(entry.transcodeClass)) {
				result.add(entry.transcodeClass);
			}
		}
		return result;
	}

	public synchronized void register(
			Class fromClass,
			Class toClass,
			ResourceTranscoder transcoder) {
		TranscoderEntry entry =
				new TranscoderEntry(fromClass, toClass, transcoder);
		// No duplicate check is done, so registering the same pair twice keeps both entries, and
		// the first one shadows the second.
		transcoders.add(entry);
	}

	private static final class TranscoderEntry {
		final Class<?> dataClass;
		final Class<?> transcodeClass;
		final ResourceTranscoder transcoder;

		TranscoderEntry(
				Class<?> dataClass,
				Class<?> transcodeClass,
				ResourceTranscoder transcoder) {
			this.dataClass = dataClass;
			this.transcodeClass = transcodeClass;
			this.transcoder = transcoder;
		}

		/**
		 * Matches when the entry accepts a supertype of the requested data class and produces a
		 * subtype of the requested target. For example, an entry Bitmap→BitmapDrawable matches a
		 * request Bitmap→Drawable, but an entry Bitmap→Drawable does not match a request
		 * Bitmap→BitmapDrawable.
		 */
		public boolean matches(Class dataClass, Class transcodeClass) {
			return this.dataClass.isAssignableFrom(dataClass)
					&& transcodeClass.isAssignableFrom(this.transcodeClass);
		}
	}
}

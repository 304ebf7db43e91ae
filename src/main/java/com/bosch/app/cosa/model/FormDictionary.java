/*
 * Holds per-language text maps and builds bilingual labels from a pattern containing "$primary"
 * and "$secondary". Callers register maps with addTranslation, then call
 * getAvailableLanguagesSelectionViewList once to build a cached table from label to language pair.
 * getSelectedLanguages reads a pair back from that cache. translate and translateIntoPattern look
 * text up and fall back to the input whenever no entry exists.
 */
package com.bosch.app.cosa.model;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class FormDictionary {
	/**
	 * Lazily built cache from label to {primary, secondary}; it is null until the first
	 * selection-list call and is never rebuilt, so later translations or other arguments don't
	 * change it.
	 */
	private HashMap<String, String[]> availableTranslations;
	private final HashMap<String, HashMap<String, String>> translations = new HashMap<>();

	private final List<String> getAvailableLanguages() {
		Set<String> languages = this.translations.keySet();
		return CollectionsKt.toList(languages);
	}

	/**
	 * Replaces any map already stored for the same code and keeps the given map by reference.
	 */
	public final void addTranslation(String languageCode, HashMap<String, String> translationList) {
		this.translations.put(languageCode, translationList);
	}

	/**
	 * Example: pattern "$primary / $secondary", primary "de", translations for "de" and "en" give
	 * keys "DE" -> {"de",""} and "DE / EN" -> {"de","en"}; the array order follows HashMap
	 * iteration.
	 */
	public final String[] getAvailableLanguagesSelectionViewList(String pattern, String primaryLanguageCode) {
		if (this.availableTranslations == null) {
			this.availableTranslations = new HashMap<>();
			HashMap<String, String[]> selection = this.availableTranslations;
			String upperCase = primaryLanguageCode.toUpperCase(Locale.ROOT);
			selection.put(upperCase, new String[]{primaryLanguageCode, ""});
			if (StringsKt.contains(pattern, "$secondary", true) && StringsKt.contains(pattern, "$primary", true)) {
				for (String language : this.getAvailableLanguages()) {
					// The primary language is skipped because it already has its single-language
					// entry under its upper-cased code.
					if (!Intrinsics.areEqual(language, primaryLanguageCode)) {
						String languageKey = this.getLanguageKey(pattern, primaryLanguageCode, language);
						this.availableTranslations.put(languageKey, new String[]{primaryLanguageCode, language});
					}
				}
			}
		}

		Collection<String> keys = this.availableTranslations.keySet();
		return keys.toArray(new String[0]);
	}

	public final String getLanguageKey(String pattern, String primaryLanguageCode, String secondaryLanguageCode) {
		String primaryUpper = primaryLanguageCode.toUpperCase(Locale.ROOT);
		String languageKey = StringsKt.replace(pattern, "$primary", primaryUpper, false);
		String secondaryUpper = secondaryLanguageCode.toUpperCase(Locale.ROOT);
		return StringsKt.replace(languageKey, "$secondary", secondaryUpper, false);
	}

	/**
	 * Returns {"",""} when the cache was never built or the label is unknown; otherwise it returns
	 * the stored array itself, not a copy.
	 */
	public final String[] getSelectedLanguages(String filledPattern) {
		if (this.availableTranslations != null) {
			HashMap<String, String[]> selection = this.availableTranslations;
			if (selection.containsKey(filledPattern)) {
				String[] languages = selection.get(filledPattern);
				return languages;
			}
		}

		return new String[]{"", ""};
	}

	/**
	 * Returns the input unchanged when the language or the key is missing, so an unknown text
	 * passes through as-is.
	 */
	public final String translate(String text, String languageCode) {
		return this.translations.containsKey(languageCode) ? (!((HashMap)this.translations.get(languageCode)).containsKey(text) ? text : (String)((HashMap)this.translations.get(languageCode)).get(text)) : text;
	}

	public final String translateIntoPattern(String text, String pattern, String primaryLanguageCode, String secondaryLanguageCode) {
		if (Intrinsics.areEqual(primaryLanguageCode, secondaryLanguageCode)) {
			String translated = this.translate(text, primaryLanguageCode);
			if (translated == null) {
				translated = text;
			}

			return translated;
		} else {
			// Empty text short-circuits to "" before any pattern is filled, so no bare pattern
			// with empty slots is produced.
			if (text.length() == 0) {
				return "";
			}

			// Example: pattern "$primary ($secondary)", text "Yes", de maps it to "Ja", en has no
			// entry: the result is "Ja (Yes)".
			if (StringsKt.contains(pattern, "$secondary", true) && StringsKt.contains(pattern, "$primary", true)) {
				String primaryTranslation = this.translate(text, primaryLanguageCode);
				String primaryText = primaryTranslation;
				if (primaryTranslation == null) {
					primaryText = text;
				}

				String secondaryTranslation = this.translate(text, secondaryLanguageCode);
				String secondaryText = secondaryTranslation;
				if (secondaryTranslation == null) {
					secondaryText = text;
				}

				String result = StringsKt.replace(pattern, "$primary", primaryText, false);
				result = StringsKt.replace(result, "$secondary", secondaryText, false);
				return result;
			} else {
				// A pattern without both placeholders gives only the primary translation; the
				// secondary language is ignored.
				String translated = this.translate(text, primaryLanguageCode);
				if (translated != null) {
					text = translated;
				}

				return text;
			}
		}
	}
}

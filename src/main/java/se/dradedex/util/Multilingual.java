package se.dradedex.util;

/**
 * Something that sets its own texts again after the user interface language changed.
 */
public interface Multilingual {
	/**
	 * Called after a language change; sets every shown text again.
	 */
	void languageUpdated();
}

package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.dradedex.milenix.Msg;

/**
 * A grouping option with a date pattern. An empty pattern adds no grouping level; a null pattern
 * means the user types a custom one.
 */
public interface HasPattern {

	/**
	 * Empty means no level and null means a custom pattern; label handles both cases before
	 * formatting.
	 */
	String getPattern();

	/**
	 * The text an option with this pattern shows: today formatted with it, or "custom"/"none".
	 */
	static String label(String pattern) {
		if (pattern == null) {
			return Msg.get("ui.custom");
		} else if (pattern.isEmpty()) {
			return Msg.get("ui.none");
		}
		// A new formatter is made on each call. An invalid pattern makes the SimpleDateFormat
		// constructor throw IllegalArgumentException.
		return new SimpleDateFormat(pattern).format(new Date());
	}
}

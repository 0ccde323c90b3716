package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.dradedex.milenix.Msg;

/**
 * The day level choices of date grouping. Each shows as today formatted with its pattern.
 */
public enum DayOptions implements HasPattern {
	NONE(""),
	TWO_DIGIT_DAY("dd"),
	WEEKDAY("EEEE"),
	CUSTOM(null);

	private final String pattern;

	DayOptions(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public String getPattern() {
		return pattern;
	}

	@Override
	public String toString() {
		if (pattern == null) {
			return Msg.get("ui.custom");
		} else if (pattern.isEmpty()) {
			return Msg.get("ui.none");
		}
		return new SimpleDateFormat(pattern).format(new Date());
	}
}

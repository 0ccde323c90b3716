package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.dradedex.milenix.Msg;

/**
 * The year level choices of date grouping. Each shows as today formatted with its pattern.
 */
public enum YearOptions implements HasPattern {
	NONE(""),
	FOUR_DIGIT_YEAR("yyyy"),
	CUSTOM(null);

	private final String pattern;

	YearOptions(String pattern) {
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

package se.dradedex.milenix.structure;

/**
 * The day level choices of date grouping. Each shows as today formatted with its pattern.
 */
public enum DayOptions implements HasPattern {
	/**
	 * An empty pattern adds no grouping level.
	 */
	NONE(""),
	TWO_DIGIT_DAY("dd"),
	WEEKDAY("EEEE"),
	/**
	 * Null marks the option where the user types a pattern.
	 */
	CUSTOM(null);

	private final String pattern;

	DayOptions(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public String getPattern() {
		return pattern;
	}

	/**
	 * The label is computed on each call, so it follows the current day.
	 */
	@Override
	public String toString() {
		return HasPattern.label(pattern);
	}
}

package se.dradedex.milenix.structure;

/**
 * The year level choices of date grouping. Each shows as today formatted with its pattern.
 */
public enum YearOptions implements HasPattern {
	/**
	 * An empty pattern adds no grouping level.
	 */
	NONE(""),
	FOUR_DIGIT_YEAR("yyyy"),
	/**
	 * Null marks the option where the user types a pattern.
	 */
	CUSTOM(null);

	private final String pattern;

	YearOptions(String pattern) {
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

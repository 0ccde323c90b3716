package net.milenix.filters;

/**
 * Horizontal placement of what a filter draws on an image.
 */
public enum Alignment {
	/**
	 * Left and right keep the filter's margin from the edge; center ignores it.
	 */
	left, center, right
}

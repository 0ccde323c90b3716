package net.milenix.filters;

/**
 * Vertical placement of what a filter draws on an image.
 */
public enum VerticalAlignment {
	/**
	 * Top and bottom keep the filter's margin from the edge; center ignores it.
	 */
	top, center, bottom
}

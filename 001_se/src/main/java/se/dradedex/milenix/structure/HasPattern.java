package se.dradedex.milenix.structure;

/**
 * A grouping option with a date pattern. An empty pattern adds no grouping level; a null pattern
 * means the user types a custom one.
 */
public interface HasPattern {

	String getPattern();
}

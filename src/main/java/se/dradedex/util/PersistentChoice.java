package se.dradedex.util;

/**
 * A component whose selection the binders store and restore as one string.
 */
public interface PersistentChoice {
	String getChoice();

	/**
	 * Must accept any string that getChoice returned earlier.
	 */
	void setChoice(String choice);
}

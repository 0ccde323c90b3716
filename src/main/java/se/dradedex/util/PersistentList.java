package se.dradedex.util;

import java.util.List;

/**
 * A component whose content the binders store and restore as a list of strings.
 */
public interface PersistentList {
	/**
	 * Items are stored tab-joined, so an item holding a tab comes back split.
	 */
	List<String> getContent();

	void setContent(List<String> content);
}

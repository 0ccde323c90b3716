package se.dradedex.util;

import java.util.Map;

/**
 * A component holder that takes over importing skin variables itself (see PropertyBinder.syncUI).
 */
public interface ManagesImport {
	/**
	 * Called with the whole map before any component of the holder is set.
	 */
	void importVariables(Map<String, Object> variables);
}

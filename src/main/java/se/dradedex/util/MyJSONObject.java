package se.dradedex.util;

import java.util.Collection;
import java.util.Map;

import com.github.cliftonlabs.json_simple.JsonObject;

/**
 * A JSON object that can leave out empty values, keeping generated JSON small.
 */
public class MyJSONObject extends JsonObject {

	/** Puts the value unless it is null, an empty string, or an empty map, collection or array. */
	public void putNotEmpty(String key, Object value) {
		// Zero, false and blank strings are kept. Primitive arrays are not Object[], so even empty
		// ones are kept.
		if (value == null
				|| (value instanceof CharSequence && ((CharSequence) value).length() == 0)
				|| (value instanceof Map && ((Map<?, ?>) value).isEmpty())
				|| (value instanceof Collection && ((Collection<?>) value).isEmpty())
				|| (value instanceof Object[] && ((Object[]) value).length == 0))
			return;
		put(key, value);
	}
}

package se.dradedex.milenix.ast;

import java.util.Map;

/**
 * The evaluated attributes of a tag. An attribute written without a value reads as "true".
 * getOrDefault converts the value to the type of the default (String, Integer, Long, Double or
 * Boolean).
 */
public class Attributes {
	private final Map<String, String> values;

	Attributes(Map<String, String> values) {
		this.values = values;
	}

	public String get(String name) {
		return values.get(name);
	}

	public boolean containsKey(String name) {
		return values.containsKey(name);
	}

	@SuppressWarnings("unchecked")
	public <T> T getOrDefault(String name, T def) {
		String v = values.get(name);
		if (v == null) {
			return def;
		}
		v = v.trim();
		try {
			if (def instanceof Integer) {
				return (T) Integer.valueOf(v);
			}
			if (def instanceof Long) {
				return (T) Long.valueOf(v);
			}
			if (def instanceof Double) {
				return (T) Double.valueOf(v);
			}
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Attribute " + name + " is not a number: " + v, ex);
		}
		// This check is outside the try because Boolean.valueOf never throws. It gives true only
		// for "true" in any case, so "yes" or "1" read as false.
		if (def instanceof Boolean) {
			return (T) Boolean.valueOf(v);
		}
		return (T) values.get(name);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}

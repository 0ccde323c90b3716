package se.dradedex.util;

/**
 * A value with the name it is shown by (in lists and combo boxes).
 */
public class NameValue<T> {
	public final String name;
	public final T value;

	public NameValue(String name, T value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name;
	}
}

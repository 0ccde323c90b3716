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

	/** Equal to a NameValue of the same name, or to the name itself (combo boxes are searched by name). */
	@Override
	public boolean equals(Object o) {
		// Only the name counts and values are ignored; a null name throws NullPointerException
		// here.
		if (o instanceof NameValue) {
			return name.equals(((NameValue<?>) o).name);
		}
		return name.equals(o);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}

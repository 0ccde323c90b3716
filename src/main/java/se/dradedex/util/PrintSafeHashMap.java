package se.dradedex.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A HashMap whose toString survives maps that contain each other (directly or through other
 * maps): a map already being printed shows as "{...}" instead of recursing without end.
 */
public class PrintSafeHashMap<K, V> extends HashMap<K, V> {
	/**
	 * An identity set, because hashing a map that contains itself would recurse; per thread, so
	 * printing on another thread does not show "{...}".
	 */
	private static final ThreadLocal<Set<Object>> printing = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

	public PrintSafeHashMap() {
	}

	public PrintSafeHashMap(Map<? extends K, ? extends V> m) {
		super(m);
	}

	@Override
	public String toString() {
		Set<Object> busy = printing.get();
		if (!busy.add(this))
			return "{...}";
		try {
			return super.toString();
		} finally {
			busy.remove(this);
		}
	}
}

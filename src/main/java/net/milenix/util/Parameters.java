package net.milenix.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Ordered name/value pairs, such as command line options. A name may be given more than once; get,
 * remove and containsKey look at the first pair of that name.
 */
public class Parameters implements Iterable<Map.Entry<String, String>> {

    /**
     * A list rather than a map keeps the order and repeated names.
     */
    private final List<Map.Entry<String, String>> entries = new ArrayList<>();

    public void add(String name, String value) {
        entries.add(new AbstractMap.SimpleEntry<>(name, value));
    }

    public String get(String name) {
        for (Map.Entry<String, String> e : entries) {
            // Names must not be null, or the comparison throws NullPointerException.
            if (e.getKey().equals(name)) {
                return e.getValue();
            }
        }
        // Null both when the name is absent and when its value is null.
        return null;
    }

    public boolean containsKey(String name) {
        for (Map.Entry<String, String> e : entries) {
            if (e.getKey().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first pair of that name and returns its value, or null if there was none.
     */
    public String remove(String name) {
        // Uses the iterator so the pair can be removed during the loop.
        for (Iterator<Map.Entry<String, String>> it = entries.iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (e.getKey().equals(name)) {
                it.remove();
                return e.getValue();
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        // The iterator and its entries are live: remove and setValue change these parameters.
        return entries.iterator();
    }

    /**
     * The pairs as the project file keeps them, e.g. "-crf=23,-preset=fast".
     */
    @Override
    public String toString() {
        return se.dradedex.util.StringUtil.parametersToString(this);
    }
}

/*
 * Map that holds each value through a soft reference and keeps at most maxSize keys. Keys are
 * ordered by most recent use, and the least recently used key is evicted on overflow.
 */
package se.dradedex.explorer;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;

class Cache extends HashMap {

    private int maxSize;

    LinkedList recentKeys = new LinkedList();

    public Cache(int maxSize) {
        super(maxSize);
        this.maxSize = maxSize;
    }

    @Override
    public Object get(Object key) {
        if (!containsKey(key))
            return null;
        recentKeys.remove(key);
        recentKeys.addFirst(key);
        // If the collector has cleared the referent, the entry is dropped and null is returned, as
        // for a missing key.
        Object o = ((Reference) super.get(key)).get();
        if (o == null) {
            recentKeys.remove(key);
            super.remove(key);
        }
        return o;
    }

    @Override
    public Object put(Object key, Object value) {
        recentKeys.remove(key);
        recentKeys.addFirst(key);
        // Example with maxSize 2: putting a, b, then c leaves recentKeys as [c, b, a], so a is
        // evicted.
        if (recentKeys.size() > maxSize)
            super.remove(recentKeys.removeLast());
        return super.put(key, new SoftReference(value));
    }
}

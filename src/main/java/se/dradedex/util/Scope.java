/*
 * Scope is a layered String-to-Object map used as script Bindings: lookups check this level's own
 * map first and then walk the chain of outer scopes, while writes and removals touch only the
 * local map. Iteration views come from flatten, which merges the chain root-first so inner levels
 * override outer ones. The flattening flag makes put, putAll and remove throw while a level's map
 * is being merged. push and remove(Map) add a new innermost level or unlink one from the chain.
 */
package se.dradedex.util;

import bsh.Primitive;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

/** Hierarchical map.
 */
public class Scope implements Map<String, Object>, Bindings, Serializable {
    /**
     * Next enclosing level, consulted when a key is missing locally; null at the root.
     */
    protected Scope outer;
    protected Map<String, Object> map;
    /**
     * True only while flatten2 copies this level's map into a merged map.
     */
    private boolean flattening;
    private String name;

    public String getName() {
        return name != null ? name : "Unnamed";
    }

    public Scope name(String name) {
        this.name = name;
        return this;
    }

    public Scope() {
        map = new PrintSafeHashMap();
    }
        
    public Scope(Scope outer) {
        this();
        this.outer = outer;
    }

    public Scope(Map map) {
        this.map = map;
    }

    public Scope(Map map, Scope outer) {
        this.map = map;
        this.outer = outer;
    }

    public Object get(Object key) {
        // A key mapped to null locally counts as absent, so the lookup falls through to the outer
        // chain.
        Object res = map.get(key);
        if (res == null && outer != null) {
            res = outer.get(key);
        }
        return res;
    }

    public Object getUnwrapped(Object key) {
        Object o =  get(key);
        // BeanShell boxes primitives in Primitive; callers get the plain wrapped value instead.
        if (o instanceof Primitive)
            return ((Primitive)o).getValue();
        else
            return o;
    }

    public Object put(String key, Object value) {
        verify(key);
        return map.put(key, value);
    }

    public Object putNotNull(String key, Object value) {
        if (value != null)
            return put(key, value);
        else
            return null;
    }

    public void putAll(Map more) {
        // Bulk puts have no single key, so any error message reports null.
        verify(null);
        if (more != null)
            map.putAll(more);
    }

    public Object remove(Object key) {
        verify(key);
        return map.remove(key);
    }
    
    public Scope getOuter() {
        return outer;
    }

    public void setOuter(Scope outer) {
        this.outer = outer;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    /**
     * Recurses to the root, which copies its map into a new map, then each inner level putAll's on
     * top. Example: outer {a=1, b=2}, inner {a=3} gives {a=3, b=2}.
     */
    protected Map<String, Object> flatten2() {
        if (outer == null)
            return new PrintSafeHashMap(map);
        Map flatMap = outer.flatten2();
        try {
            flattening = true;
            flatMap.putAll(map);
        }
        finally {
            flattening = false;
        }

        return flatMap;
    }

    public static int flattenCounter = 0;
    
    public Map<String, Object> flatten() {
        // At the root the live local map is returned, so changes through the views of keySet,
        // values or entrySet reach the scope; inner levels return a fresh merged copy.
        if (outer == null)
            return map;
        flattenCounter++;
        return flatten2();
    }

    private void verify(Object key) {
        if (flattening)
            throw new IllegalStateException("Calling illegal method during "
                                            + "flattening. Key is " +key);
    }
    
    public Scope push(Map map) {
        if (map == null)
            return this;
        // The given map becomes the new innermost level, with this scope as its outer.
        return new Scope(map, this);
    }

    /**
     * Levels are matched by identity; if this is the match, its outer becomes the new head;
     * otherwise the matching level is spliced out and the level that wrapped it is returned; with
     * no match this is returned.
     */
    public Scope remove(Map map) {
        if (this == map)
            return outer;

        Scope scope = this;
        while (scope != null) {
            if (scope.outer == map) {
                scope.outer = scope.outer.outer;
                return scope;
            }
            scope = scope.outer;
        }
        return this;
    }
        
    public int size() {
        // Adds the local counts of every level in the chain.
        return outer != null ? outer.size() + map.size() : map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty() && (outer == null || outer.isEmpty());
    }
    
    public boolean containsKey(Object key) {
        boolean contains = map.containsKey(key);
        if (!contains && outer != null) {
            return outer.containsKey(key);
        }

        return contains;
    }

    public boolean containsValue(Object value) {
        boolean contains = map.containsValue(value);
        if (!contains && outer != null)
            return outer.containsValue(value);

        return contains;
    }

    public void clear() {
        // Only this level is emptied; outer levels keep their entries, so get can still find keys
        // afterwards.
        map.clear();
    }

    public Set<String> keySet() {
        return flatten().keySet();
    }

    public Collection values() {
        return flatten().values();
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return flatten().entrySet();
    }

    public boolean equals(Object o) {
        // Compares only the local map, ignoring outer levels.
        return map.equals(o);
    }

    public int hashCode() {
        return 1;
    }

    public String toString() {
        // Renders e.g. "[Unnamed @ 1234: 2]->[Globals @ 5678: 10]" down the chain.
        String s = "[" + getName() + " @ " + System.identityHashCode(this) + ": " + map.size() + "]";
        if (outer != null)
            s += "->" + outer;
        return s;
    }
}

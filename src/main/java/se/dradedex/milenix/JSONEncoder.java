package se.dradedex.milenix;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.zip.CRC32;

import com.github.cliftonlabs.json_simple.Jsoner;

/**
 * Writes an object graph as JSON text whose content depends only on the values, so it can be used
 * as a fingerprint of settings. Maps become objects and collections and arrays become arrays;
 * unordered maps and sets are sorted. Other objects of the program (filters for example) are
 * written like Java serialization sees them: their class and their non-static, non-transient
 * fields, sorted by name (objects that are not Serializable only by their class name). Library
 * objects are written by their toString, and images by their size and a checksum of their pixels.
 * An object met again inside itself is written as null.
 */
public class JSONEncoder {

    /**
     * Holds only the objects currently being written, compared by identity. A shared object
     * reached twice by different branches is written both times, and only a real cycle becomes
     * null.
     */
    private final Set<Object> path = Collections.newSetFromMap(new IdentityHashMap<>());

    public String serialize(Object o) throws IOException {
        StringBuilder sb = new StringBuilder();
        write(o, sb);
        return sb.toString();
    }

    private void write(Object o, Appendable out) throws IOException {
        if (o == null) {
            out.append("null");
        } else if (o instanceof String || o instanceof Character) {
            writeString(o.toString(), out);
        } else if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            // JSON has no NaN or infinity literals, so these values are written as null.
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : o.toString());
        } else if (o instanceof Number || o instanceof Boolean) {
            out.append(o.toString());
        } else if (o instanceof Enum) {
            writeString(((Enum<?>) o).name(), out);
        } else if (!path.add(o)) {
            out.append("null");
        } else {
            try {
                if (o instanceof Map) {
                    writeMap((Map<?, ?>) o, out);
                } else if (o instanceof Collection) {
                    writeCollection((Collection<?>) o, out);
                } else if (o.getClass().isArray()) {
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < Array.getLength(o); i++) {
                        list.add(Array.get(o, i));
                    }
                    writeCollection(list, out);
                } else if (o instanceof RenderedImage) {
                    writeImage((RenderedImage) o, out);
                } else if (isLibraryClass(o.getClass())) {
                    writeString(hasOwnToString(o.getClass()) ? o.toString() : o.getClass().getName(), out);
                } else if (!(o instanceof Serializable)) {
                    // Not part of any serializable state (an engine or a window for example).
                    writeString(o.getClass().getName(), out);
                } else {
                    writeFields(o, out);
                }
            } finally {
                // The object is removed in finally so that a later sibling reference to it is
                // written in full.
                path.remove(o);
            }
        }
    }

    private void writeMap(Map<?, ?> map, Appendable out) throws IOException {
        // Sorted and insertion-ordered maps keep their order, and any other map is sorted by key
        // text. Keys pass through String.valueOf, so the keys 1 and "1" merge and the later entry
        // wins.
        Map<String, Object> entries = map instanceof SortedMap || map instanceof LinkedHashMap ? new LinkedHashMap<>() : new TreeMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            entries.put(String.valueOf(e.getKey()), e.getValue());
        }
        writeObject(entries, out);
    }

    private void writeObject(Map<String, Object> entries, Appendable out) throws IOException {
        out.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            if (!first) {
                out.append(',');
            }
            first = false;
            writeString(e.getKey(), out);
            out.append(':');
            write(e.getValue(), out);
        }
        out.append('}');
    }

    private void writeCollection(Collection<?> c, Appendable out) throws IOException {
        // Elements are sorted by their JSON text, so a hash set of "b" and "a" is always written
        // as ["a","b"].
        if (c instanceof Set && !(c instanceof SortedSet) && !(c instanceof LinkedHashSet)) {
            // The order of a hash set means nothing, so the written elements are sorted.
            List<String> items = new ArrayList<>();
            for (Object o : c) {
                // Nested writes share the same path, so cycles through set elements are still
                // caught.
                items.add(serializeNested(o));
            }
            Collections.sort(items);
            out.append('[').append(String.join(",", items)).append(']');
            return;
        }
        out.append('[');
        boolean first = true;
        for (Object o : c) {
            if (!first) {
                out.append(',');
            }
            first = false;
            write(o, out);
        }
        out.append(']');
    }

    private String serializeNested(Object o) throws IOException {
        StringBuilder sb = new StringBuilder();
        write(o, sb);
        return sb.toString();
    }

    private void writeImage(RenderedImage im, Appendable out) throws IOException {
        CRC32 crc = new CRC32();
        // Only BufferedImage pixels are hashed. Any other image gets the checksum of no bytes,
        // which is 0.
        if (im instanceof java.awt.image.BufferedImage) {
            java.awt.image.BufferedImage bi = (java.awt.image.BufferedImage) im;
            int[] row = new int[bi.getWidth()];
            for (int y = 0; y < bi.getHeight(); y++) {
                bi.getRGB(0, y, row.length, 1, row, 0, row.length);
                for (int rgb : row) {
                    // update(int) uses only the low 8 bits, so these four calls feed the alpha,
                    // red, green and blue bytes.
                    crc.update(rgb >>> 24);
                    crc.update(rgb >>> 16);
                    crc.update(rgb >>> 8);
                    crc.update(rgb);
                }
            }
        }
        Map<String, Object> entries = new LinkedHashMap<>();
        entries.put("width", im.getWidth());
        entries.put("height", im.getHeight());
        entries.put("crc", crc.getValue());
        writeObject(entries, out);
    }

    private void writeFields(Object o, Appendable out) throws IOException {
        Map<String, Object> entries = new LinkedHashMap<>();
        // The class name goes first, and no field can collide with it because "class" is a Java
        // keyword.
        entries.put("class", o.getClass().getName());
        List<Class<?>> classes = new ArrayList<>();
        // The chain runs from the topmost program class down to the actual class. Fields of
        // library superclasses are never written.
        for (Class<?> c = o.getClass(); c != null && !isLibraryClass(c); c = c.getSuperclass()) {
            classes.add(0, c);
        }
        for (Class<?> c : classes) {
            Map<String, Object> fields = new TreeMap<>();
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Synthetic fields are skipped, such as an inner class's reference to its outer
                // instance, which would pull in the enclosing object.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    fields.put(f.getName(), f.get(o));
                } catch (RuntimeException | IllegalAccessException ex) {
                    // A field that cannot be read is left out.
                }
            }
            // A field hiding one of a superclass replaces it.
            entries.putAll(fields);
        }
        writeObject(entries, out);
    }

    private static void writeString(String s, Appendable out) throws IOException {
        out.append('"').append(Jsoner.escape(s)).append('"');
    }

    private static boolean isLibraryClass(Class<?> c) {
        String name = c.getName();
        // A class counts as a library class purely by its package prefix.
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.") || name.startsWith("jdk.");
    }

    private static boolean hasOwnToString(Class<?> c) {
        try {
            // The toString inherited from Object contains an identity hash that changes from run
            // to run, so such objects are written by class name instead.
            return c.getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }
}

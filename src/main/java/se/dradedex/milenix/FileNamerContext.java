/*
 * Keeps the names handed out during one naming run for a folder, plus a counter whose first value
 * is 1.
 */
package se.dradedex.milenix;

import java.util.HashSet;
import java.util.Set;

import se.dradedex.util.IO;

/**
 * Shared context for file naming, containing the set of
 * actually created names and a counter etc
 *
 */
public class FileNamerContext {
    private final AlbumObject folder;
    private int counter = 1;
    private Set<String> names = new HashSet<>();

    public FileNamerContext(AlbumObject folder) {
        this.folder = folder;
    }

    public boolean nameExists(String name) {
        return names.contains(name);
    }

    public int nextValue() {
        return counter++;
    }

    /**
     * Uniqueness is checked only against names added here; "-1", "-2" and so on are appended until
     * the name is unused, so with "a.jpg" and "a-1.jpg" taken, "a.jpg" becomes "a-2.jpg".
     */
    public String addName(String name) {
        String base = IO.baseName(name);
        String ext = IO.extensionOf(name);
        String n = name;
        int i = 1;
        while (nameExists(n)) {
            n = base + "-" + i++ + "." + ext;
        }
        names.add(n);
        return n;
    }

    public AlbumObject getFolder() {
        return folder;
    }
}

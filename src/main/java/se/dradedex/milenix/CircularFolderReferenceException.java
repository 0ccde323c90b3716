package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * A folder (typically through a link) contains itself. The message shows the path of folders
 * that leads back to it.
 */
public class CircularFolderReferenceException extends IOException {

    private final File folder;

    public CircularFolderReferenceException(File folder, Collection<File> path) {
        // describe is static because it runs inside the super() call, before this object's fields
        // are set.
        super("Circular folder reference: " + describe(folder, path));
        this.folder = folder;
    }

    public File getFolder() {
        return folder;
    }

    private static String describe(File folder, Collection<File> path) {
        // The path entries are joined with " -> " and the repeated folder ends the line, so a path
        // a, b that leads back to a reads "a -> b -> a".
        StringBuilder buf = new StringBuilder();
        for (File f : path) {
            buf.append(f.getPath()).append(" -> ");
        }
        return buf.append(folder.getPath()).toString();
    }
}

package se.dradedex.dnd;

import java.io.File;
import java.util.EventObject;
import java.util.List;

/**
 * Tells that files were dropped; the source is the component they were dropped on.
 */
public class FileDropEvent extends EventObject {

    private final List<File> files;

    public FileDropEvent(Object source, List<File> files) {
        super(source);
        // Kept as given; JFileDropPanel passes a copy it has checked is not empty.
        this.files = files;
    }

    /**
     * The first dropped file; a drop always holds at least one.
     */
    public File getFirstFile() {
        return files.get(0);
    }
}

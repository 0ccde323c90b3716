package se.dradedex.milenix;

import java.io.File;

/** Locations of a folder's control files, all kept in the folder's .milenix subfolder. */
public class ControlFiles {

    /** Same name as AlbumObjectImpl.MILENIX_FOLDER_NAME. */
    static final String FOLDER_NAME = ".milenix";

    /**
     * Only static path helpers, so no instances are made.
     */
    private ControlFiles() {
    }

    /** The control folder of dir: dir/.milenix */
    public static File milenix(File dir) {
        // These calls build paths only and create nothing on disk. All control files resolve
        // through here, so changing FOLDER_NAME moves every one of them.
        return new File(dir, FOLDER_NAME);
    }

    /** The folder's own properties (title, description...): dir/.milenix/meta.properties */
    public static File meta(File dir) {
        return new File(milenix(dir), "meta.properties");
    }

    /** The ordering and inclusion of the folder's files: dir/.milenix/albumfiles.txt */
    public static File albumfiles(File dir) {
        return new File(milenix(dir), "albumfiles.txt");
    }

    /** The comments of the folder's files by name: dir/.milenix/comments.properties */
    public static File comments(File dir) {
        return new File(milenix(dir), "comments.properties");
    }
}

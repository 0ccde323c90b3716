package se.dradedex.milenix;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/** java.awt.Desktop with fallbacks where an action is not supported on this system. */
public class MyDesktop {

    private static final MyDesktop instance = new MyDesktop();

    private MyDesktop() {
    }

    public static MyDesktop getDesktop() {
        return instance;
    }

    /** Shows the file in the system's file manager, else opens the folder holding it. */
    public void browseFileDirectory(File file) throws IOException {
        if (!Desktop.isDesktopSupported()) {
            throw new IOException("No desktop support to show " + file);
        }
        Desktop d = Desktop.getDesktop();
        // BROWSE_FILE_DIR selects the file in the file manager; the OPEN fallback can only show
        // its folder.
        if (d.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
            d.browseFileDirectory(file);
        } else if (d.isSupported(Desktop.Action.OPEN)) {
            // getAbsoluteFile first, so a bare name like "a.jpg" still has a parent folder.
            d.open(file.isDirectory() ? file : file.getAbsoluteFile().getParentFile());
        } else {
            throw new IOException("Cannot show " + file);
        }
    }
}

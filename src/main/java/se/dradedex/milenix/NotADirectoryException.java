package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when a path that should be a directory is not one.
 */
@SuppressWarnings("serial")
public class NotADirectoryException extends IOException {

    private final File file;

    public NotADirectoryException(String message, File file) {
        // A null file leaves the message as given, without the ": path" suffix.
        super(message + (file != null ? ": " + file : ""));
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}

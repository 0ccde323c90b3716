package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the style sheets of a skin's styles directory (.css files).
 */
public class StyleFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        // The extension test ignores case, so "A.CSS" is accepted, and directories never are.
        return file.isFile() && file.getName().toLowerCase().endsWith(".css");
    }
}

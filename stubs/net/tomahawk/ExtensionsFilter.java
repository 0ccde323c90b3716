// Stands in for net.tomahawk.ExtensionsFilter (xfiledialog, a Windows-only native dialog): plain stand-in.
package net.tomahawk;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of file extensions for XFileDialog.
 */
public class ExtensionsFilter {

    private final String description;
    private final List<String> extensions;

    public ExtensionsFilter(String description, List<String> extensions) {
        this.description = description;
        this.extensions = new ArrayList<>(extensions);
    }

    public String getDescription() {
        return description;
    }

    public List<String> getExtensions() {
        return extensions;
    }
}

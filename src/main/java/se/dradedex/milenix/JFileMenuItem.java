package se.dradedex.milenix;

import java.io.File;

import javax.swing.JMenuItem;

/**
 * A menu item for a file, showing a text for it and keeping the file itself.
 */
@SuppressWarnings("serial")
public class JFileMenuItem extends JMenuItem {

    private final File file;

    public JFileMenuItem(String text, File file) {
        super(text);
        this.file = file;
        // The tooltip shows the absolute path; a null file throws NullPointerException here.
        setToolTipText(file.getAbsolutePath());
    }

    /** The file of this item */
    public File getFullPath() {
        return file;
    }
}

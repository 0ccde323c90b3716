// Stands in for net.tomahawk.XFileDialog (xfiledialog, a Windows-only native dialog): plain stand-in over java.awt.FileDialog and JFileChooser.
package net.tomahawk;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * Asks for files or folders. The get methods show the dialog and return null on cancel.
 */
public class XFileDialog {

    private final FileDialog dialog;
    private final List<ExtensionsFilter> filters = new ArrayList<>();
    private String directory;

    public XFileDialog(Frame parent) {
        dialog = new FileDialog(parent);
    }

    public XFileDialog(Dialog parent) {
        dialog = new FileDialog(parent);
    }

    public static void setTraceLevel(int level) {
    }

    /** Thumbnails are a feature of the native dialog only */
    public void setThumbnail(boolean thumbnail) {
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void resetFilters() {
        filters.clear();
    }

    public void addFilters(ExtensionsFilter[] added) {
        for (ExtensionsFilter f : added) {
            filters.add(f);
        }
    }

    public void setDirectory(String dir) {
        this.directory = dir;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFile() {
        String[] files = showFiles(false);
        return files != null ? files[0] : null;
    }

    public String[] getFiles() {
        return showFiles(true);
    }

    public String getFolder() {
        String[] folders = showFolders(false);
        return folders != null ? folders[0] : null;
    }

    public String[] getFolders() {
        return showFolders(true);
    }

    private String[] showFiles(boolean multiple) {
        dialog.setMode(FileDialog.LOAD);
        dialog.setMultipleMode(multiple);
        dialog.setDirectory(directory);
        // The AWT FileDialog ignores a filename filter on Windows, so on Windows this stub shows
        // every file whatever filters were added, while the native XFileDialog shows only files
        // that match the extension filters.
        dialog.setFilenameFilter((dir, name) -> accepts(name));
        dialog.setVisible(true);
        File[] files = dialog.getFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        directory = files[0].getParent();
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getAbsolutePath();
        }
        return names;
    }

    private String[] showFolders(boolean multiple) {
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle(dialog.getTitle());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(multiple);
        if (chooser.showOpenDialog(dialog.getOwner()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File[] folders = multiple ? chooser.getSelectedFiles() : new File[]{chooser.getSelectedFile()};
        directory = chooser.getCurrentDirectory().getAbsolutePath();
        String[] names = new String[folders.length];
        for (int i = 0; i < folders.length; i++) {
            names[i] = folders[i].getAbsolutePath();
        }
        return names;
    }

    private boolean accepts(String name) {
        if (filters.isEmpty()) {
            return true;
        }
        String lower = name.toLowerCase();
        for (ExtensionsFilter f : filters) {
            for (String ext : f.getExtensions()) {
                if (ext.equals("*") || lower.endsWith("." + ext.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }
}

package se.dradedex.component.mac;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The platform's own file dialog (the Mac open panel), with the settings the Mac file chooser
 * needs: multiple selection, files and/or folders, and allowed file types.
 */
public class NativeFileDialog {

    private final FileDialog dialog;
    private boolean canChooseFiles = true;
    private boolean canChooseDirectories;
    private final List<String> allowedTypes = new ArrayList<>();
    /**
     * Starts empty, so getFile returns null and getResult 0 before the first showing.
     */
    private File[] files = new File[0];
    private int result;

    /**
     * @param mode FileDialog.LOAD (0) or FileDialog.SAVE
     */
    public NativeFileDialog(String title, int mode) {
        // The dialog has no owner frame.
        dialog = new FileDialog((Frame) null, title, mode);
        dialog.setFilenameFilter((dir, name) -> accept(new File(dir, name)));
    }

    private boolean accept(File f) {
        if (f.isDirectory()) {
            // Folders pass when they may be chosen, and also when files may not, so a folders-only
            // dialog lists them.
            return canChooseDirectories || !canChooseFiles;
        }
        if (!canChooseFiles) {
            return false;
        }
        if (allowedTypes.isEmpty()) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        // Case is ignored on both sides, so the type "JPG" allows "photo.jpg".
        return allowedTypes.stream().anyMatch(ext -> name.endsWith("." + ext.toLowerCase(Locale.ROOT)));
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setMultipleMode(boolean multiple) {
        dialog.setMultipleMode(multiple);
    }

    public void setCanChooseFiles(boolean canChooseFiles) {
        this.canChooseFiles = canChooseFiles;
    }

    public void setCanChooseDirectories(boolean canChooseDirectories) {
        this.canChooseDirectories = canChooseDirectories;
    }

    /**
     * File name extensions (without dot) that may be chosen; an empty list allows all.
     */
    public void setAllowedFileTypes(List<String> types) {
        allowedTypes.clear();
        allowedTypes.addAll(types);
    }

    public void setDirectory(String dir) {
        dialog.setDirectory(dir);
    }

    public String getDirectory() {
        return dialog.getDirectory();
    }

    /**
     * Full path of the (first) chosen file, or null.
     */
    public String getFile() {
        return files.length > 0 ? files[0].getAbsolutePath() : null;
    }

    public File[] getFiles() {
        // Returns a copy of the array, so callers cannot change the stored selection.
        return files.clone();
    }

    /**
     * 1 when the user confirmed a choice, 0 when the dialog was cancelled.
     */
    public int getResult() {
        return result;
    }

    /**
     * Shows the dialog modally; afterwards getResult and getFiles tell what was chosen.
     */
    public void setVisible(boolean visible) {
        if (!visible) {
            dialog.setVisible(false);
            return;
        }
        // The Mac panel picks folders instead of files while this property is set.
        String key = "apple.awt.fileDialogForDirectories";
        String old = System.getProperty(key);
        // The property is true only in folders-only mode.
        System.setProperty(key, String.valueOf(canChooseDirectories && !canChooseFiles));
        try {
            // A FileDialog is modal by default, so this blocks until the user closes it.
            dialog.setVisible(true);
        } finally {
            // The previous value is restored, or removed if there was none, so other dialogs are
            // not affected.
            if (old == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, old);
            }
        }
        File[] chosen = dialog.getFiles();
        files = chosen != null ? chosen : new File[0];
        // A confirmed choice is detected only by the presence of chosen files.
        result = files.length > 0 ? 1 : 0;
    }
}

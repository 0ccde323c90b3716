/*
 * Implements the FileChooser interface on top of NativeFileDialog for open dialogs only. Setters
 * forward their settings to the one dialog instance. showDialog displays it, then notifies the
 * single registered listener and returns APPROVE_OPTION when the result code is 1, or returns
 * CANCEL_OPTION otherwise. Save dialogs throw UnsupportedOperationException, and file views and
 * preselected files are ignored.
 */
package se.dradedex.component.mac;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

import se.dradedex.component.FileChooser;

public class MacFileChooser implements FileChooser {
    private final NativeFileDialog dlg = new NativeFileDialog("", 0);
    private ActionListener listener;
    /**
     * Holds the extensions from every setFileFilter call; the list is never cleared, so each call
     * adds to the types already passed on.
     */
    private final List<String> allowedTypes = new ArrayList<String>();

    @Override
    public void setDialogType(int dialogType) {
        // Other dialog types are accepted and have no effect.
        if (dialogType == JFileChooser.SAVE_DIALOG) {
            throw new UnsupportedOperationException("Save type currently not supported");
        }
    }

    @Override
    public void setMultiSelectionEnabled(boolean b) {
        dlg.setMultipleMode(b);
    }

    @Override
    public void setFileSelectionMode(int mode) {
        // A mode other than the three JFileChooser constants leaves the dialog's current choices
        // unchanged.
        switch(mode) {
            case JFileChooser.FILES_ONLY:
                dlg.setCanChooseDirectories(false);
                dlg.setCanChooseFiles(true);
                break;
            case JFileChooser.DIRECTORIES_ONLY:
                dlg.setCanChooseDirectories(true);
                dlg.setCanChooseFiles(false);
                break;
            case JFileChooser.FILES_AND_DIRECTORIES:
                dlg.setCanChooseDirectories(true);
                dlg.setCanChooseFiles(true);
                break;
        }
    }

    @Override
    public void addActionListener(ActionListener l) {
        // Only one listener is kept, so a later call replaces the earlier one.
        listener = l;
    }

    @Override
    public void setFileView(FileView fileView) {}

    @Override
    public void setFileFilter(FileFilter filter) {
        // Only extension filters can be mapped to the dialog's allowed types, so any other filter,
        // including null, throws IllegalArgumentException.
        if (!(filter instanceof FileNameExtensionFilter)) {
            throw new IllegalArgumentException("filter is not a FileNameExtensionFilter");
        }

        FileNameExtensionFilter extFilter = (FileNameExtensionFilter)filter;
        for (String ext : extFilter.getExtensions()) {
            allowedTypes.add(ext);
        }

        dlg.setAllowedFileTypes(allowedTypes);
    }

    @Override
    public File[] getSelectedFiles() {
        return dlg.getFiles();
    }

    @Override
    public void setCurrentDirectory(File dir) {
        // A null directory is passed on as null instead of as a path.
        dlg.setDirectory(dir != null ? dir.getAbsolutePath() : null);
    }
    
    @Override
    public File getCurrentDirectory() {
        String dir = dlg.getDirectory();
        return dir != null ? new File(dir) : null;
    }

    @Override
    public void setSelectedFile(File file) {}

    @Override
    public File getSelectedFile() {
        // The dialog returns a path string, which is wrapped in a File; null means no file and is
        // returned as is.
        String path = dlg.getFile();
        return path != null ? new File(path) : null;
    }

    @Override
    public void setDialogTitle(String title) {
        dlg.setTitle(title);
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        // The parent and approveButtonText arguments are not used, and the result code is read
        // once setVisible returns.
        dlg.setVisible(true);
        // A result of 1 means the user confirmed the selection
        if(dlg.getResult() == 1) {
            if (listener != null) {
                listener.actionPerformed(new ActionEvent(
                        this, 0, JFileChooser.APPROVE_SELECTION));
            }
            return JFileChooser.APPROVE_OPTION;
        }
        return JFileChooser.CANCEL_OPTION;
    }

    @Override
    public int showOpenDialog(Component parent) {
        return showDialog(parent, null);
    }

    @Override
    public int showSaveDialog(Component parent) throws HeadlessException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

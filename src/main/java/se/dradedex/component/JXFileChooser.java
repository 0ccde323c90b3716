/*
 * Implements FileChooser by keeping settings in fields and applying them to a native XFileDialog
 * only when a dialog is shown. The XFileDialog is created on the first show and reused, so parent,
 * title and thumbnail setting are fixed then, while filters and directory are reapplied on every
 * show. A show asks for folders or files, one or several, and turns the returned names into File
 * objects against the dialog's directory. It stores them as the selection, notifies the listener
 * and reports approval. A null result from the dialog counts as cancel and leaves the selection as
 * it was.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

import net.tomahawk.ExtensionsFilter;
import net.tomahawk.XFileDialog;

import se.dradedex.milenix.Watchdog;

// A FileChooser backed by the native XFileDialog.
public class JXFileChooser implements FileChooser {
    private File currentDir = new File("");
    private String dialogTitle = "";
    private int dialogType = JFileChooser.OPEN_DIALOG;
    private boolean multiSelection = false;
    /**
     * Only compared with DIRECTORIES_ONLY; any other mode picks files.
     */
    private int fileSelectionMode;
    private ActionListener listener;
    private File selectedFiles[];
    private boolean showThumbnails = false;
    private List<ExtensionsFilter> filters = new ArrayList<>();
    XFileDialog dlg;

    public JXFileChooser() {
        XFileDialog.setTraceLevel(0);
    }

    public void setCurrentDirectory(File dir) {
        currentDir = dir;
    }

    public File getCurrentDirectory() {
        return currentDir;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public void setMultiSelectionEnabled(boolean b) {
        multiSelection = b;
    }

    public void setFileSelectionMode(int mode) {
        fileSelectionMode = mode;
    }

    public void addActionListener(ActionListener l) {
        // A single listener is kept; each call replaces the previous one.
        listener = l;
    }

    public void setFileView(FileView fileView) {
        // Only whether a FileView is given matters; it turns on thumbnails when the dialog is
        // first created.
        showThumbnails = fileView != null;
    }

    public int showSaveDialog(Component parent) throws HeadlessException {
        setDialogType(JFileChooser.SAVE_DIALOG);
        return showDialog(parent, null);
    }

    public int showOpenDialog(Component parent) throws HeadlessException {
        setDialogType(JFileChooser.OPEN_DIALOG);
        return showDialog(parent, null);
    }

    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        try {
            // The watchdog stays off while the native dialog blocks and is switched back on in the
            // finally block, whatever the outcome.
            Watchdog.getInstance().setEnabled(false);

            // A non-Frame parent is replaced by its window, which is used as a Dialog owner when
            // it is not a Frame.
            if (!(parent instanceof Frame))
                parent = SwingUtilities.windowForComponent(parent);

            if (dlg == null) {
                if (parent instanceof Frame)
                    dlg = new XFileDialog((Frame) parent);
                else
                    dlg = new XFileDialog((Dialog) parent);
                if (showThumbnails)
                    dlg.setThumbnail(showThumbnails);
                dlg.setTitle(dialogTitle);
            }
            // Clear filters first. The dlg is cached, so filters from
            // earlier calls would otherwise stack up.
            dlg.resetFilters();
            dlg.addFilters(filters.toArray(new ExtensionsFilter[filters.size()]));

            dlg.setDirectory(currentDir.getAbsolutePath());

            String filenames[] = null;
            if (multiSelection) {
                if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY)
                    filenames = dlg.getFolders();
                else
                    filenames = dlg.getFiles();
            } else {
                String filename;
                if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY)
                    filename = dlg.getFolder();
                else
                    filename = dlg.getFile();
                if (filename != null) {
                    filenames = new String[1];
                    filenames[0] = filename;
                }
            }
            // Nothing was chosen, so currentDir and selectedFiles keep their previous values.
            if (filenames == null)
                return JFileChooser.CANCEL_OPTION;
            // Keeping the dialog's final directory makes the next show open there.
            currentDir = new File(dlg.getDirectory());
            List<File> files = new ArrayList<>();
            for (String name : filenames) {
                File f = new File(name);
                // Relative names are resolved against that directory, so "a.txt" in /data/docs
                // becomes /data/docs/a.txt.
                if (!f.isAbsolute())
                    f = new File(currentDir, name);
                files.add(f);
            }
            selectedFiles = files.toArray(new File[files.size()]);
            if (listener != null)
                listener.actionPerformed(new ActionEvent(this, 0, "ApproveSelection"));
            return JFileChooser.APPROVE_OPTION;
        } finally {
            Watchdog.getInstance().setEnabled(true);
        }
    }

    public File getSelectedFile() {
        // Needs an earlier approved show or setSelectedFile, since selectedFiles is unset before
        // that.
        return selectedFiles[0];
    }

    public File[] getSelectedFiles() {
        return selectedFiles;
    }

    public void setFileFilter(FileFilter filter) {
        // Each call adds one more filter instead of replacing, and all are offered on every later
        // show; only a FileNameExtensionFilter is accepted.
        if (!(filter instanceof FileNameExtensionFilter))
            throw new IllegalArgumentException("filter is not a FileNameExtensionFilter");
        FileNameExtensionFilter fnef = (FileNameExtensionFilter) filter;
        filters.add(new ExtensionsFilter(fnef.getDescription(), Arrays.asList(fnef.getExtensions())));
    }

    public void setSelectedFile(File file) {
        // Replaces the stored selection only; the dialog is not told.
        selectedFiles = new File[1];
        selectedFiles[0] = file;
    }

}

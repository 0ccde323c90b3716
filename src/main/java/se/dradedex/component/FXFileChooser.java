/*
 * Implements the FileChooser interface with JavaFX file and directory dialogs. Setters only store
 * state, and show builds a JavaFX chooser from it on the FX thread while the caller blocks on a
 * latch. Afterwards it updates the selection and the current directory, fires an ActionEvent to
 * the listeners, and returns APPROVE_OPTION or CANCEL_OPTION as JFileChooser does.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * File and directory choosers using the JavaFX dialogs (native on Windows and Linux). The dialog
 * runs on the JavaFX thread while the calling thread waits. Swing file filters and file views have
 * no equivalent there and are ignored.
 */
public class FXFileChooser implements FileChooser {

    /** Whether the JavaFX runtime is present */
    public static final boolean FX_AVAILABLE = isFxAvailable();

    /**
     * True only when the JavaFX chooser class can be loaded and the environment has a display. A
     * LinkageError, such as a native library that fails to load, also counts as unavailable.
     */
    private static boolean isFxAvailable() {
        try {
            Class.forName("javafx.stage.FileChooser");
            return !java.awt.GraphicsEnvironment.isHeadless();
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    public static DirectoryChooser createDirectoryChooser() {
        FXFileChooser c = new FXFileChooser();
        c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return c;
    }

    public static FileChooser createFileChooser() {
        return new FXFileChooser();
    }

    public static FileChooser createFilesChooser() {
        FXFileChooser c = new FXFileChooser();
        c.setMultiSelectionEnabled(true);
        return c;
    }

    private final List<ActionListener> listeners = new ArrayList<>();
    private File currentDirectory;
    private File initialFile;
    private String title;
    private int dialogType = JFileChooser.OPEN_DIALOG;
    private int fileSelectionMode = JFileChooser.FILES_ONLY;
    private boolean multiSelection;
    /**
     * Never null. An empty array means nothing is chosen, or the last dialog was cancelled.
     */
    private File[] selected = new File[0];

    @Override
    public void setCurrentDirectory(File dir) {
        currentDirectory = dir;
    }

    @Override
    public File getCurrentDirectory() {
        return currentDirectory;
    }

    @Override
    public void setSelectedFile(File file) {
        initialFile = file;
        // The file's name is used only as the initial file name for file dialogs, and its parent
        // becomes the starting directory.
        selected = file != null ? new File[] {file} : new File[0];
        if (file != null) {
            currentDirectory = file.getAbsoluteFile().getParentFile();
        }
    }

    @Override
    public File getSelectedFile() {
        return selected.length > 0 ? selected[0] : null;
    }

    @Override
    public File[] getSelectedFiles() {
        // A copy is returned, so callers cannot change the stored selection.
        return selected.clone();
    }

    @Override
    public void setDialogTitle(String title) {
        this.title = title;
    }

    @Override
    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    @Override
    public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
        this.multiSelection = multiSelectionEnabled;
    }

    @Override
    public void setFileSelectionMode(int mode) {
        this.fileSelectionMode = mode;
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listeners.add(actionListener);
    }

    @Override
    public void setFileView(FileView fileView) {
    }

    @Override
    public void setFileFilter(FileFilter fileFilter) {
    }

    @Override
    public int showOpenDialog(Component parent) throws HeadlessException {
        // The parent component is not used; the JavaFX dialogs are shown with no owner window.
        return show(false);
    }

    @Override
    public int showSaveDialog(Component parent) throws HeadlessException {
        return show(true);
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        // The approve button text is not used; the stored dialog type decides between a save and
        // an open dialog.
        return show(dialogType == JFileChooser.SAVE_DIALOG);
    }

    private int show(boolean save) {
        AtomicReference<List<File>> result = new AtomicReference<>();
        Runnable dialog = () -> {
            // A directory that is missing or not a directory would be rejected by JavaFX, so null
            // is passed to let JavaFX pick its own start directory.
            File dir = currentDirectory != null && currentDirectory.isDirectory() ? currentDirectory : null;
            if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
                javafx.stage.DirectoryChooser dc = new javafx.stage.DirectoryChooser();
                dc.setTitle(title);
                dc.setInitialDirectory(dir);
                File f = dc.showDialog(null);
                result.set(f != null ? List.of(f) : null);
            } else {
                javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
                fc.setTitle(title);
                fc.setInitialDirectory(dir);
                if (initialFile != null) {
                    fc.setInitialFileName(initialFile.getName());
                }
                if (save) {
                    File f = fc.showSaveDialog(null);
                    result.set(f != null ? List.of(f) : null);
                } else if (multiSelection) {
                    // JavaFX returns null here when the dialog is cancelled, which is the same
                    // result the single-file branches produce on cancel.
                    result.set(fc.showOpenMultipleDialog(null));
                } else {
                    File f = fc.showOpenDialog(null);
                    result.set(f != null ? List.of(f) : null);
                }
            }
        };
        runOnFxAndWait(dialog);
        // The value is read only after runOnFxAndWait returns. It is still null if the wait was
        // interrupted, and that counts as a cancel.
        List<File> files = result.get();
        selected = files != null ? files.toArray(new File[0]) : new File[0];
        boolean approved = selected.length > 0;
        if (approved) {
            // Later dialogs open in the folder of the first chosen file.
            currentDirectory = selected[0].getAbsoluteFile().getParentFile();
        }
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                approved ? JFileChooser.APPROVE_SELECTION : JFileChooser.CANCEL_SELECTION);
        for (ActionListener l : listeners) {
            l.actionPerformed(e);
        }
        return approved ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
    }

    private static void runOnFxAndWait(Runnable r) {
        // On the FX thread itself, waiting on the latch would block the thread that must run the
        // dialog, so the dialog runs directly.
        if (javafx.application.Platform.isFxApplicationThread()) {
            r.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Runnable task = () -> {
            try {
                r.run();
            } finally {
                // Counting down in finally releases the caller even if the dialog throws.
                done.countDown();
            }
        };
        try {
            javafx.application.Platform.runLater(task);
        } catch (IllegalStateException notStarted) {
            // runLater throws IllegalStateException until the JavaFX toolkit is started, so
            // startup launches it with the task. Turning off implicit exit keeps the runtime alive
            // after the dialog closes, so later calls can use runLater.
            javafx.application.Platform.setImplicitExit(false);
            javafx.application.Platform.startup(task);
        }
        try {
            done.await();
        } catch (InterruptedException ex) {
            // The interrupt flag is restored and the method returns without a result.
            Thread.currentThread().interrupt();
        }
    }
}

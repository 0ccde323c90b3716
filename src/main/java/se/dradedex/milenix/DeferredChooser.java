package se.dradedex.milenix;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.FileChooser;

/**
 * A wrapper for a JFileChooser class, delaying instantiation of the chooser until it is needed.
 */
public class DeferredChooser implements FileChooser, DirectoryChooser {
    private Class chooserClass;
    private JFileChooser chooser;
    /**
     * -1 marks "not set", so instantiate applies the mode only if it was set; 0 is a valid
     * JFileChooser mode.
     */
    private int fileSelectionMode = -1;
    private String title;
    private File selectedFile;
    private File currentDirectory;
    private FileFilter fileFilter;
    /**
     * Holds listeners added before the chooser exists; instantiate replays them in the order they
     * were added.
     */
    private LinkedList listenerList = new LinkedList();

    /**
     * Delay creating a file chooser.
     * @param chooserClass Delayed class, which should be a class with no-arg constructor
     */
    public DeferredChooser(Class chooserClass) {
        this.chooserClass = chooserClass;
    }

    /**
     * Add a listener for button pressings.
     * @param l The listener
     */
    @Override
    public void addActionListener(ActionListener l) {
        if (chooser == null) {
            listenerList.add(l);
        } else {
            chooser.addActionListener(l);
        }
    }

    /**
     * Set dialog title.
     * @param title The new title
     */
    @Override
    public void setDialogTitle(String title) {
        if (chooser == null) {
            this.title = title;
        } else {
            chooser.setDialogTitle(title);
        }
    }

    /**
     * Set selected file.
     * @param file The file to select
     */
    @Override
    public void setSelectedFile(File file) {
        if (chooser == null) {
            this.selectedFile = file;
        } else {
            chooser.setSelectedFile(file);
        }
    }

    /**
     * Get the selected file.
     * @return The file, or null
     */
    @Override
    public File getSelectedFile() {
        if (chooser == null) {
            return selectedFile;
        } else {
            return chooser.getSelectedFile();
        }
    }

    /**
     * Set file selection mode.
     * @param mode what type of object to select
     * @see JFileChooser#setFileSelectionMode(int)
     */
    @Override
    public void setFileSelectionMode(int mode) {
        if (chooser == null) {
            this.fileSelectionMode = mode;
        } else {
            chooser.setFileSelectionMode(mode);
        }
    }

    /**
     * Set a different file filter.
     * @param filter The new file filter
     */
    @Override
    public void setFileFilter(FileFilter filter) {
        if (chooser == null) {
            this.fileFilter = filter;
        } else {
            chooser.setFileFilter(filter);
        }
    }

    /**
     * Select current directory to show.
     * @param dir The directory which should be shown initially
     */
    @Override
    public void setCurrentDirectory(File dir) {
        if (chooser == null) {
            this.currentDirectory = dir;
        } else {
            chooser.setCurrentDirectory(dir);
        }
    }

    /**
     * Get current directory
     * @return the directory the chooser currently shows
     */
    @Override
    public File getCurrentDirectory() {
        if (chooser == null) {
            return currentDirectory;
        } else {
            return chooser.getCurrentDirectory();
        }
    }

    /**
     * Show an "Open" dialog.
     * @see JFileChooser#showOpenDialog(Component)
     */
    @Override
    public int showOpenDialog(Component parent) {
        if (chooser == null) {
            instantiate();
        }
        return chooser.showOpenDialog(parent);
    }

    /**
     * Show a "Save" dialog
     * @see JFileChooser#showSaveDialog(Component)
     */
    @Override
    public int showSaveDialog(Component parent) {
        if (chooser == null) {
            instantiate();
        }
        return chooser.showSaveDialog(parent);
    }

    private void instantiate() {
        try {
            // The class must be a JFileChooser with a public no-argument constructor. If
            // construction fails, the exception is swallowed, chooser stays null, and the caller's
            // next chooser call throws NullPointerException.
            this.chooser = (JFileChooser) chooserClass.getConstructor().newInstance();
            Iterator it = listenerList.iterator();
            while (it.hasNext()) {
                chooser.addActionListener((ActionListener)it.next());
            }
            // Stored settings are applied only if they were set, so the chooser's own defaults
            // stay in effect otherwise. The selected file is applied after the directory, so its
            // folder is not replaced by the directory setting.
            if (fileFilter != null) {
                chooser.setFileFilter(fileFilter);
            }
            if (fileSelectionMode != -1) {
                chooser.setFileSelectionMode(fileSelectionMode);
            }
            if (currentDirectory != null) {
                chooser.setCurrentDirectory(currentDirectory);
            }
            if (selectedFile != null) {
                chooser.setSelectedFile(selectedFile);
            }
            if (title != null) {
                chooser.setDialogTitle(title);
            }
        } catch (ReflectiveOperationException e) {
        }
    }

    @Override
    public void setDialogType(int dialogType) {
        if (chooser == null) {
            instantiate();
        }

        chooser.setDialogType(dialogType);
    }

    @Override
    public void setMultiSelectionEnabled(boolean b) {
        if (chooser == null) {
            instantiate();
        }

        chooser.setMultiSelectionEnabled(b);
    }

    @Override
    public void setFileView(FileView fileView) {
        if (chooser == null) {
            instantiate();
        }

        chooser.setFileView(fileView);
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        if (chooser == null) {
            instantiate();
        }

        // approveButtonText is not passed on; this always shows a plain Open dialog.
        return showOpenDialog(parent);
    }

    @Override
    public File [] getSelectedFiles() {
        if (chooser == null) {
            instantiate();
        }

        return chooser.getSelectedFiles();
    }

}

package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.io.RenamedFile;
import se.dradedex.milenix.io.FileTreeProcessor;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.Stopwatch;

/**
 * High level management of copying files into an album (including collecting info
 * to show a progress bar)
 *
 */
public class FileCopier {
    public interface ProgressMonitor {
        /**
         * Receive info about progress from the copier (so that it can be e.g. shown in a progress bar).
         * @param bytesRead
         * @throws OperationAbortedException (any implementation can of course also throw some other runtime
         * exception)
         */
        void progress(long bytesRead) throws OperationAbortedException;
    }

    public enum CopyDecision {
        UNDECIDED, COPY, SKIP
    }

    private MileNixFileFilter fileFilter = new MileNixFileFilter();
    private JFrame parentWindow;
    private JCopyDialog dialog;
    private boolean aborted;
    private boolean done;

    private boolean allowDuplicates = false;
    private boolean deleteExisting = true;

    private List<File> copiedFiles = new ArrayList<>();

    private AtomicInteger items = new AtomicInteger(0);
    private long processedBytes;
    private long totalBytes;
    private Stopwatch timer = new Stopwatch();

    private Recorder recorder;

    private CopyDecision copyDecision = CopyDecision.UNDECIDED;

    private Thread copierThread;

    /**
     * Timestamp of last progress info update (used to limit gui update to some reasonable frequency).
     */
    private long lastUpdateMillis = 0L;
    private static final long UPDATE_INTERVAL = 250L;

    public FileCopier(JFrame window) {
        parentWindow = window;
        dialog = new JCopyDialog(window, Msg.get("ui.copy"));
    }

    /**
     * Runs on the copier thread for every buffer read. Throwing here is how an abort reaches the
     * copy loop. lastUpdateMillis is only reset when updateProgress() runs on the event thread, so
     * several update requests may be queued before it does.
     */
    private ProgressMonitor monitor = new ProgressMonitor() {
        @Override
        public void progress(long bytesRead) throws OperationAbortedException {
            processedBytes += bytesRead;

            // this monitoring method is called very frequently during copying, so we don't make any
            // GUI calls directly from here, but push these down to the AWT event thread (by using
            // invokeLater)

            if (aborted)
                throw new OperationAbortedException();

            if (System.currentTimeMillis() - lastUpdateMillis > UPDATE_INTERVAL)
                SwingUtilities.invokeLater(FileCopier.this::updateProgress);
        }
    };

    public CopyDecision getCopyDecision() {
        return copyDecision;
    }

    public void setCopyDecision(CopyDecision copyDecision) {
        this.copyDecision = copyDecision;
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public String getTitle() {
        return dialog.getTitle();
    }

    public MileNixFileFilter getFileFilter() {
        return fileFilter;
    }

    public void setFileFilter(MileNixFileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    private int millisToPopup = 1500;

    public int getMillisToPopup() {
        return millisToPopup;
    }

    /**
     * Milliseconds before the copy progress bar pops up (0 or less disables the wait)
     */
    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }

    /**
     * Copies on a daemon thread named "copier" and returns the list of destination files created,
     * including those copied before an abort or error. The progress dialog appears only if copying
     * is still running after millisToPopup. It is modal, so the call returns once the dialog is
     * hidden. An empty list returns an empty result at once, with no thread started.
     */
    public List<File> copyFiles(final List<File> files, final AlbumObject dest) {
        copiedFiles = new ArrayList<>();
        aborted = false;
        items = new AtomicInteger(0);
        processedBytes = 0L;
        totalBytes = 0L;
        timer.reset();
        done = false;

        if (!files.isEmpty()) {
            copierThread = new Thread("copier") {
                @Override
                public void run() {
                    // The recorder is chosen from the first file only. Every file in this batch is
                    // looked up in that file's DCIM database.
                    recorder = Config.getConfig().isRememberCopiedFiles()
                            ? new RealRecorder(files.get(0))
                            : new DummyRecorder();

                    try {
                        doCopyFiles(files, dest);
                    } catch (OperationAbortedException ex) {
                        // ignore
                    } catch (IOException ex) {
                        SwingUtilities.invokeLater(
                                () -> Debug.showFriendlyErrorDialog(parentWindow, ex));
                    } finally {
                        // Set before the recorder is closed, so a caller that wakes from its wait
                        // sees the copy as finished.
                        done = true;
                        try {
                            // let the recorder persist its data at the end
                            sleep(100L);
                            recorder.close();
                        } catch (IOException ex) {
                            System.err.println(ex);
                        } catch (InterruptedException e1) {
                        }
                        recorder = null;
                    }
                    // Hides the dialog and wakes copyFiles() early, so a fast copy doesn't sit out
                    // the full popup delay. 'done' is set before this notify, so the caller's
                    // check then skips showing the dialog.
                    synchronized (FileCopier.this) {
                        SwingUtilities.invokeLater(() -> dialog.setVisible(false));
                        FileCopier.this.notify();
                    }
                }
            };

            copierThread.setDaemon(true);
            copierThread.start();

            // Waits on this object's monitor until the copier notifies, either when it finishes or
            // when it needs to show a confirmation, or until the delay expires.
            if (millisToPopup > 0) {
                synchronized (this) {
                    try {
                        wait(millisToPopup);
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (!done) {  // check 'done' in case thread has finished already
                dialog.pack();
                dialog.setLocationRelativeTo(parentWindow);
                dialog.setVisible(true); // This is modal, so we will be held here until dialog is removed
            }
        }

        return copiedFiles;
    }

    /**
     * Example: "IMG.jpg" becomes "IMG - <copy text>.jpg", then "IMG - <copy text> (2).jpg", then
     * (3) and so on, until the name is free. A name without an extension gets no dot.
     */
    private String getDuplicateName(AlbumObject targetFolder, String originalName) {
        String base = IO.baseName(originalName);
        String ext = IO.extensionOf(originalName);
        if (ext.length() > 0)
            ext = "." + ext;

        String name = base + " - " + Msg.get("ui.copyOfSomething") + ext;
        if (!targetFolder.containsName(name))
            return name;

        int i = 2;
        do {
            name = base + " - " + Msg.get("ui.copyOfSomething") + " (" + i + ")" + ext;
            i++;
        } while (targetFolder.containsName(name));
        return name;
    }

    /**
     * Copy the given collection of files into the specified target folder.
     * Remember any copied files by adding to the "copiedFiles" instance variable.
     * If a directory is given among the "files" to copy, then deep copy it into the destination
     *
     * @throws IOException if a problem copying occurs
     * @throws OperationAbortedException if user aborts copying (this is not an error condition)
     */
    private void doCopyFiles(List<File> files, AlbumObject targetFolder) throws IOException,
            OperationAbortedException {
        File destDir = targetFolder.getFile();

        dialog.setHeader(Msg.get("ui.calculatingSize") + "...");
        // The whole tree is measured before any copying starts, so the percentage has a fixed
        // denominator. This also fills 'items', which the header below shows.
        totalBytes = calculateTotalSize(files);
        dialog.setHeader(Msg.get("ui.copyingItems", items, destDir.getName()));

        timer.start();

        for (File f : files) {
            if (okToCopy(f)) {
                String newName = f.getName();
                // Renaming happens only when a file is copied into its own folder. Other name
                // clashes are handled below.
                if (allowDuplicates && f.getParentFile().equals(destDir)) {
                    newName = getDuplicateName(targetFolder, newName);
                }

                // A LinkFile that is not a RenamedFile becomes a new link. No bytes are copied,
                // and the file is only added to copiedFiles.
                File dest = f instanceof LinkFile && !(f instanceof RenamedFile)
                        ? new LinkFile(destDir, newName, f)
                        : new File(destDir, newName);
                AlbumObject existingChild = targetFolder.getChild(newName);
                if (existingChild != null) {
                    // Without allowDuplicates, the first clash aborts the rest of the batch. Files
                    // already copied stay in copiedFiles.
                    if (!allowDuplicates) {
                        // make sure we don't overwrite anything that already exists in dest
                        throw new IOException(Msg.get("edit.objectAlreadyExists", f.getName()));
                    } else if (!existingChild.isFolder() && deleteExisting) {  // a file with the same name
                        try {
                            existingChild.delete();
                        } catch (PermissionException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }

                if (f instanceof LinkFile && !(f instanceof RenamedFile)) {
                    copiedFiles.add(dest);
                } else if (f.isDirectory()) {
                    // Stops a folder from being copied into itself or into one of its own
                    // subfolders, which would recurse without end.
                    if (f.equals(destDir) || IO.isSubdirectoryOf(destDir, f))
                        throw new IOException(Msg.get("ui.invalidFolderCopyError", f.getName()));

                    // Added before copying, so a folder that fails partway is still reported.
                    copiedFiles.add(dest);
                    copyDir(f, dest);
                } else {
                    doCopyPlainFile(f, dest);
                    // Only top-level plain files bring along their .info file and comment. Files
                    // inside copied folders do not.
                    copyAdditionalFiles(f, newName, targetFolder);
                    copiedFiles.add(dest);
                }
            } else {
                // count as copied even if we skipped this
                processedBytes += f.length();
            }
        }
    }

    /**
     * Called after a file has been copied to a new location. Will look through the album
     * for additional files and copy those to the destination album too.
     */
    private void copyAdditionalFiles(File f, String newName, AlbumObject targetFolder) throws IOException {
        // Creates the destination's mileNix folder if it is missing. The .info file and comment are
        // stored under newName, so a renamed duplicate keeps them.
        File srcjAlbumFolder = AlbumObjectImpl.getMileNixFolder(f);
        File destjAlbumFolder = ControlFiles.milenix(targetFolder.getFile());
        if (!destjAlbumFolder.exists()) {
            destjAlbumFolder.mkdir();
        }

        // first, copy any .info file
        File infoFile = new File(srcjAlbumFolder, f.getName() + ".info");
        if (infoFile.exists()) {
            IO.copyFile(infoFile, new File(destjAlbumFolder, newName + ".info"));
        }

        // next, check if there's a comment
        File commentsFile = ControlFiles.comments(AlbumObjectImpl.getAlbumParentFile(f));
        if (commentsFile.exists()) {
            Map<String, String> commentsMap = IO.readMapFile(commentsFile);
            AlbumObjectImpl.setTextFileComment(commentsMap.get(f.getName()), (AlbumObjectImpl) targetFolder, newName);
        }
    }

    /**
     * Deep copy of the directory <code>src</code>: its contents are copied
     * into <code>dir</code>, which is created if needed.
     */
    private void copyDir(File src, File dir) throws IOException {
        // The result of mkdir is not checked, so an existing folder is reused. A folder that can't
        // be listed (null) leaves the copy empty.
        dir.mkdir();

        File[] files = CachedFile.listFiles(src);
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) {
                    copyDir(f, new File(dir, f.getName()));
                } else {
                    try {
                        copyPlainFile(f, dir);
                    } catch (IOException ex) {
                        // Add some info about the failing file to the error message
                        throw new IOException("Error copying " + f + ": " + ex.getMessage(), ex);
                    }
                }
            }
    }

    /**
     * @return true if the file should be copied
     */
    private boolean okToCopy(File src) {
        // Files not found in the recorder are always copied. When a file is found and no decision
        // has been stored, the user is asked. The copier thread blocks on the modal dialog until
        // it is answered.
        if (recorder.isAlreadyCopied(src)) {
            CopyDecision decision = this.copyDecision;
            if (copyDecision == CopyDecision.UNDECIDED) {
                // wake up the waiting caller so that the progress dialog gets shown
                synchronized (this) {
                    // Cuts the caller's popup wait short, so the progress dialog that owns the
                    // confirmation appears first.
                    notify();
                }

                JReCopyConfirmationDialog d = new JReCopyConfirmationDialog(dialog, Msg.get("ui.copy"), src);
                d.setVisible(true);

                if (d.buttonPressed == d.copyButton) {
                    decision = CopyDecision.COPY;
                } else if (d.buttonPressed == d.dontCopyButton) {
                    decision = CopyDecision.SKIP;
                } else {
                    throw new OperationAbortedException();
                }

                // Only a choice with "apply to all" ticked is kept. Otherwise the next known file
                // asks again.
                if (d.applyToAll.isSelected()) {
                    this.copyDecision = decision;
                }
            }

            return decision == CopyDecision.COPY;

        }

        return true;
    }

    /**
     * Copy a plain file. Also checks if we've already copied the file at an earlier stage.
     * @param src
     * @param dest directory or file. If this is a directory, then we will copy src (its name) into this directory.
     * Otherwise we assume this to be a target file to create.
     * @return true if file copied, false if it was skipped
     */
    private boolean copyPlainFile(File src, File dest) throws IOException {
        if (okToCopy(src)) {
            doCopyPlainFile(src, dest);
            return true;
        } else {
            processedBytes += src.length();
            return false;
        }
    }

    private void doCopyPlainFile(File src, File dest) throws IOException {
        classicCopyFile(src, dest, monitor);

        // when done with each file, show progress
        SwingUtilities.invokeLater(this::updateProgress);

        // let recorder add new file to list
        recorder.copiedOk(src);
    }

    /**
     * Copying stops at the next progress call or scanned entry, not at once.
     */
    public void abort() {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public boolean isDeleleteExisting() {
        return deleteExisting;
    }

    /**
     * If set to true (default), then if duplicates are allowed and a target file
     * already exists, it is first deleted. If set to false, this doesn't happen.
     */
    public void setDeleteExisting(boolean deleteExisting) {
        this.deleteExisting = deleteExisting;
    }

    /**
     * Calculate the total size of all plain files in all given folders/files.
     *
     * If an I/O error occurs, an error dialog is shown and the operation is aborted.
     *
     * @throws OperationAbortedException if total size calculation is aborted (by user or error)
     */
    private long calculateTotalSize(List<File> files) {
        // 'items' counts every entry in the stream, folders included, while the byte total counts
        // only files. Abort is checked per entry. An I/O error shows a dialog and then aborts the
        // copy.
        try (FileTreeProcessor p = new FileTreeProcessor(files.toArray(File[]::new), fileFilter)) {
            return p.process(stream -> stream
                    .peek(f -> {
                        items.incrementAndGet();
                        if (aborted)
                            throw new OperationAbortedException();
                    })
                    .filter(f -> !f.isDirectory())
                    .mapToLong(File::length)
                    .sum());
        } catch (IOException ex) {
            Debug.showErrorDialog(parentWindow, ex);
            throw new OperationAbortedException();
        }
    }

    /**
     * Filter for when copying files, accepts all file types that we want to display in an album
     */
    private static class MileNixFileFilter implements FileFilter {
        @Override
        public boolean accept(File f) {
            return f.isDirectory() || FileFilters.isFileSupported(f) || FileFilters.hasIcon(f)
                    || IO.isThumbFile(f);
        }
    }

    /**
     * Update the progress bar and text elements with info from the internal state of the copier.
     * This is called repeatedly whenever the copier thread has done some more work. Should only be called from the AWT thread,
     * because of dialog operations.
     */
    public void updateProgress() {
        // Skips the percentage while the total is still 0, which avoids division by zero.
        if (totalBytes > 0L)
            dialog.setPercentDone((int) (100L * processedBytes / totalBytes));

        String timeLeftString = "";
        long elapsed = timer.getMillis();
        if (elapsed > 3 * 1000) {
            // Linear extrapolation. Example: 25 MB of 100 MB done after 10 s gives totalMillis
            // 40000, so 30 s are left. Nothing is shown for the first 3 s. The estimate never
            // drops below 1 s.
            long totalMillis = totalBytes * elapsed / processedBytes;
            int secsLeft = (int) (totalMillis - elapsed) / 1000;
            if (secsLeft < 1)
                secsLeft = 1;
            timeLeftString = " - " + formatTimeLeft(secsLeft);
        }

        dialog.lowerLabel.setText(Msg.get("progress.processingInfo2",
                DataSizeFormatter.formatBytes(processedBytes),
                DataSizeFormatter.formatBytes(totalBytes)) + timeLeftString);

        lastUpdateMillis = System.currentTimeMillis();
    }

    private static String formatTimeLeft(int secsLeft) {
        String s;
        int n;
        // The value is truncated and singular only when n is 1. Example: 3700 s gives "1 hour",
        // 3600 s gives "60 minutes", 90 s gives "1 minute".
        if (secsLeft > 3600) {
            n = secsLeft / 3600;
            s = n > 1 ? "ui.hours" : "ui.hour";
        } else if (secsLeft > 60) {
            n = secsLeft / 60;
            s = n > 1 ? "ui.minutes" : "ui.minute";
        } else {
            n = secsLeft;
            s = n > 1 ? "ui.seconds" : "ui.second";
        }

        return Msg.get("ui.timeEstimate", n, Msg.get(s));
    }

    /**
     * Modal dialog that pops up to show what's going on during the copy process.
     */
    private class JCopyDialog extends JDialog {
        JLabel upperLabel = new JLabel();
        JLabel icon = new JLabel(Icons.get("copy-files", 32));

        JProgressBar progressBar = new JProgressBar(0, 100);

        JButton abortButton = new JPlainButton(Icons.small("abort"), Icons.small("abort-1"));
        JLabel lowerLabel = new JLabel(" ");

        public JCopyDialog(JFrame owner, String title) {
            // DOCUMENT_MODAL blocks input to the owner frame while copying. Closing the window
            // aborts, like the abort button.
            super(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);
            init();
        }

        private void init() {
            setResizable(false);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    abort();
                }
            });

            abortButton.addActionListener(e -> {
                setVisible(false);
                abort();
            });

            if (Platform.isMac()) {
                setSmallerFont(upperLabel);
                setSmallerFont(lowerLabel);
            }

            JPanel outer = new JPanel(new BorderLayout(8, 0));
            outer.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 2));
            setContentPane(outer);

            outer.add(icon, BorderLayout.WEST);

            JPanel content = new JPanel(new RiverLayout());
            outer.add(content, BorderLayout.CENTER);

            content.add("hfill", upperLabel);
            content.add("br hfill", progressBar);
            content.add("", abortButton);
            content.add("br hfill", lowerLabel);

            // A minimum width of 400. Height 1 lets pack() choose the real height.
            setMinimumSize(new Dimension(400, 1));
        }

        public void setHeader(String s) {
            upperLabel.setText(s);
        }

        public void setPercentDone(int percent) {
            progressBar.setValue(percent);
        }

        private void setSmallerFont(JComponent comp) {
            Font f = comp.getFont();
            comp.setFont(f.deriveFont(f.getSize2D() - 1.0F));
        }
    }

    /**
     * Remembers files already imported from a camera folder across runs, so re-importing the same
     * card can ask before copying again.
     */
    interface Recorder {
        /**
         * This is called to get a quick answer to a common problem: have the
         * present file already been copied? This method should be designed
         * to return as quickly as possible (so use an internal hash set to
         * keep a list of stuff we've already noted as being copied)
         */
        boolean isAlreadyCopied(File src);

        void copiedOk(File src);

        void close() throws IOException;
    }

    class DummyRecorder implements Recorder {
        @Override
        public boolean isAlreadyCopied(File f) {
            return false;
        }

        @Override
        public void copiedOk(File f) {
        }

        @Override
        public void close() throws IOException {
        }
    }

    /**
     * db stays null when no DCIM ancestor exists or loading fails. Then nothing counts as copied,
     * and nothing is saved.
     */
    class RealRecorder implements Recorder {
        private Set<String> db;
        private File dbFile;

        private static final String DB_FILE_NAME = "milenix-copied-files.db";

        public RealRecorder(File initialFile) {
            File dcimFolder = getDCIMParent(initialFile);
            if (dcimFolder != null) {
                init(dcimFolder);
            }
        }

        @Override
        public boolean isAlreadyCopied(File f) {
            return db != null && db.contains(keyOf(f));
        }

        @Override
        public void copiedOk(File f) {
            if (db != null)
                db.add(keyOf(f));
        }

        /**
         * Persist database of copied file names
         */
        @Override
        public void close() throws IOException {
            if (db != null && dbFile != null) {
                try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(dbFile)))) {
                    oos.writeObject(db);
                }
            }
        }

        /**
         * Init database, if it can be found
         */
        @SuppressWarnings("unchecked")
        private void init(File dcimFolder) {
            try {
                // The database file is stored in the folder that contains DCIM, not inside it.
                dbFile = new File(dcimFolder.getParentFile(), DB_FILE_NAME);
                if (dbFile.exists()) {
                    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(dbFile))) {
                        // Only HashSet and String may be deserialized. Any other class in the file
                        // is rejected.
                        ois.setObjectInputFilter(
                                ObjectInputFilter.Config.createFilter("java.util.HashSet;java.lang.String;!*"));
                        Object obj = ois.readObject();
                        if (obj != null && !(obj instanceof Set))
                            throw new IOException("Unexpected content in " + dbFile);
                        db = (Set<String>) obj;
                    }
                } else {
                    db = new HashSet<>();
                }
            } catch (ClassNotFoundException ex) {
                throw new RuntimeException(ex);
            } catch (IOException ex) {
                // After a read error db stays null, so close() writes nothing, and the existing
                // file is left as it was.
                System.err.println(ex);
            }
        }

        /**
         * Form the database lookup key for a given source file
         */
        private String keyOf(File f) {
            // Example: ".../DCIM/Folder/IMG_0001.JPG" gives the key "Folder/IMG_0001.JPG". Files
            // with the same folder and file name are treated as the same file.
            return f.getParentFile().getName() + "/" + f.getName();
        }

        /**
         * Return the parent "DCIM" folder above a given file (or null if the DCIM folder isn't found)
         */
        private File getDCIMParent(File f) {
            // The search starts at the parent and matches "DCIM" exactly, case included.
            f = f.getParentFile();
            while (f != null && !"DCIM".equals(f.getName())) {
                f = f.getParentFile();
            }
            return f;
        }
    }

    /**
     * Pop up when we encounter a file that have already been copied.
     */
    public static class JReCopyConfirmationDialog extends JDialog implements ActionListener {
        JLabel upperLabel = new JLabel();
        JLabel icon = new JLabel(Icons.get("warning-24", 48));

        WrappableJLabel message;

        JCheckBox applyToAll = new JCheckBox(Msg.get("ui.applyToAll"));
        JButton dontCopyButton = new JButton(Msg.get("ui.dontCopy"));
        JButton stopButton = new JButton(Msg.get("ui.stop"));
        JButton copyButton = new JButton(Msg.get("ui.copy"));

        File file;
        /**
         * Stays stopButton if the window is closed without pressing a button.
         */
        JButton buttonPressed = stopButton;

        public JReCopyConfirmationDialog(JDialog owner, String title, File file) {
            super(owner, title, true);
            this.file = file;
            init();
        }

        private void init() {
            setResizable(false);
            message = new WrappableJLabel(Msg.get("ui.fileAlreadyCopiedWarning", file.getName()));
            message.setPreferredWidth(340);

            if (Platform.isMac()) {
                setSmallerFont(message);
                setSmallerFont(applyToAll);
                setSmallerFont(applyToAll);
                setSmallerFont(dontCopyButton);
                setSmallerFont(stopButton);
                setSmallerFont(copyButton);
            }

            dontCopyButton.addActionListener(this);
            stopButton.addActionListener(this);
            copyButton.addActionListener(this);
            // Enter means "don't copy".
            getRootPane().setDefaultButton(dontCopyButton);

            JPanel outer = new JPanel(new BorderLayout(8, 0));
            outer.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 2));
            setContentPane(outer);

            outer.add(icon, BorderLayout.WEST);

            JPanel messagePanel = new JPanel(new BorderLayout());
            messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 0));
            messagePanel.add(message, BorderLayout.CENTER);
            outer.add(messagePanel, BorderLayout.CENTER);

            JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
            outer.add(buttonBar, BorderLayout.SOUTH);

            buttonBar.add(applyToAll);
            buttonBar.add(Box.createHorizontalGlue());
            buttonBar.add(dontCopyButton);
            buttonBar.add(stopButton);
            buttonBar.add(copyButton);

            setMinimumSize(new Dimension(420, 1));

            pack();
            setLocationRelativeTo(getOwner());
        }

        private void setSmallerFont(JComponent comp) {
            Font f = comp.getFont();
            comp.setFont(f.deriveFont(f.getSize2D() - 1.0F));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            buttonPressed = (JButton) e.getSource();
            setVisible(false);
        }
    }

    /**
     * Buffer used by classicCopyFile()
     */
    private byte[] buffer = new byte[256 * 1024];

    /**
     * Copies a file. Checks for an existing file and if it has the same date/size, then we skip it
     *
     * It also sets the mod time to be the same as the original.
     *
     * @param src
     * @param dest if this is an existing directory, then copy a new file into this directory, with the same name as the source file. Otherwise assume this
     * to be the new target file.
     * @param monitor monitor to receive progress info as the copy happens
     * @throws IOException
     * @throws OperationAbortedException if user aborts copy
     */
    private void classicCopyFile(File src, File dest, ProgressMonitor monitor)
            throws IOException, OperationAbortedException {
        // The second step also covers dest being an existing directory, so copying into one's own
        // folder fails instead of truncating the source.
        if (dest.isDirectory())
            dest = new File(dest, src.getName());
        if (dest.equals(src))
            throw new IOException("Cannot copy file " + src + " onto itself");

        long length = src.length();
        // An identical modification time and length count as already copied. The bytes are still
        // reported for progress.
        if (src.lastModified() == dest.lastModified() && length == dest.length()) {
            monitor.progress(length); // skip copying
            return;
        }

        BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
        long lastModified = src.lastModified();

        try {
            while (true) {
                int bytesRead = in.read(buffer);
                if (bytesRead == -1)
                    break;
                out.write(buffer, 0, bytesRead);
                monitor.progress(bytesRead);
            }

            // the modification time is set *after* the output stream is closed
            IO.close(out);
            // lastModified() returns 0 when the time is unknown, so that value is not applied.
            if (lastModified > 0L)
                dest.setLastModified(lastModified);
        } catch (OperationAbortedException | IOException ex) {
            // something went wrong - delete the target so we don't get an incomplete copy
            IO.close(out);
            dest.delete();
            throw ex;
        } finally {
            IO.close(in);
            IO.close(out);
        }
    }
}

/*
 * Scans a backup directory for project folders and copies the selected ones back into the My
 * Albums folder. Scanning runs on a new thread at start-up and again each time the backup
 * directory changes; the results go to showProjects from the base class. Each restore also runs on
 * its own thread, copying one project folder at a time with a FileCopier, asking before
 * overwriting and stopping at an abort. A restored project is read again from its new place, added
 * to the recent files and, on the AWT thread, to the album manager.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.Text;

/**
 * The other half of File > Backup: lists the projects in the backup directory and copies the
 * chosen ones back to the My Albums folder, opening them in the project list.
 */
@SuppressWarnings("serial")
public final class JRestoreFrame extends BackupRestoreBase {

    @Text("ui.restoreSelected")
    Action restoreSelectedAction = new LambdaAction<>(ae -> new Thread(() -> restoreProjects(getSelectedProjects()), "Restore").start());

    JButton restoreSelectedButton;

    public JRestoreFrame(MileNixContext context) {
        super(Msg.get("ui.restoreProjects"), context);
        restoreSelectedButton = new JButton(restoreSelectedAction);
        init();
    }

    @Override
    protected void init() {
        Msg.maintainTranslated(this);
        super.init();
        includeLinkedFiles.setVisible(false);
        buttonPanel.add(restoreSelectedButton);
        buttonPanel.add(closeButton);
        getRootPane().setDefaultButton(restoreSelectedButton);
        // Stays disabled until at least one table row is selected; the listener below keeps it in
        // step with the selection.
        restoreSelectedAction.setEnabled(false);
        table.getSelectionModel().addListSelectionListener(e -> restoreSelectedAction.setEnabled(table.getSelectedRows().length > 0));
        new Thread(this::loadBackups, "Backup scanner").start();
        pack();
    }

    @Override
    protected void backupDirectoryChanged() {
        super.backupDirectoryChanged();
        new Thread(this::loadBackups, "Backup scanner").start();
    }

    /** Lists the project folders (those with a project file) of the backup directory. */
    private void loadBackups() {
        // The value from startListing is handed back to showProjects together with the results of
        // this scan.
        int listing = startListing();
        List<AlbumProject> found = new ArrayList<>();
        File[] dirs = new File(backupDirectory.getText()).listFiles(File::isDirectory);
        // listFiles returns null when the directory is missing or unreadable, which then lists
        // nothing. Only immediate subdirectories are looked at.
        if (dirs == null) {
            dirs = new File[0];
        }
        for (File dir : dirs) {
            // A subdirectory counts only if it holds milenix-settings.jap directly.
            File projectFile = new File(dir, "milenix-settings.jap");
            if (projectFile.exists()) {
                try {
                    found.add(new AlbumProject(projectFile, context.getAlbumObjectfactory()));
                } catch (IOException ex) {
                    // Not a readable project: not listed
                }
            }
        }
        showProjects(listing, found);
    }

    private void restoreProjects(List<AlbumProject> projects) {
        File myAlbums = new File(Config.getConfig().getMyAlbumsLocation());
        // The folder is created first so the destination exists before it is wrapped and copied
        // into.
        myAlbums.mkdirs();
        AlbumObject destFolder = context.getAlbumObjectfactory().createInstance(myAlbums);
        FileCopier copier = new FileCopier(this);
        copier.setMillisToPopup(0);
        copier.setFileFilter(null);
        copier.setCopyDecision(FileCopier.CopyDecision.COPY);
        for (AlbumProject ap : projects) {
            File source = ap.getRootFolder().getFile();
            File dest = new File(myAlbums, source.getName());
            // Answering anything but Yes skips only this project; the others are still restored.
            if (dest.exists()) {
                int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.restoreOverwriteQuestion", dest), getTitle(), JOptionPane.YES_NO_OPTION);
                if (answer != JOptionPane.YES_OPTION) {
                    continue;
                }
            }
            copier.setAllowDuplicates(false);
            copier.setTitle(Msg.get("ui.restoringX", ap.getName()));
            copier.copyFiles(List.of(source), destFolder);
            // An abort ends the whole restore, including the remaining projects and the done
            // message.
            if (copier.isAborted()) {
                return;
            }
            // The project file is looked for in the copy; a source folder named Trip gives
            // MyAlbums/Trip/milenix-settings.jap.
            File projectFile = new File(dest, "milenix-settings.jap");
            if (projectFile.exists()) {
                try {
                    AlbumProject restored = new AlbumProject(projectFile, context.getAlbumObjectfactory());
                    RecentProjectFiles.getInstance().addFile(projectFile);
                    MileNixUtilities.runOnAWT(() -> window.albumExplorer.albumManager.addAlbumProject(restored));
                } catch (IOException ex) {
                    se.dradedex.util.Debug.showErrorDialog(this, ex);
                }
            }
        }
        // Shown whenever the loop finishes, even if every project was skipped.
        MileNixUtilities.runOnAWT(() -> JOptionPane.showMessageDialog(this, Msg.get("ui.restoreDone"), getTitle(), JOptionPane.INFORMATION_MESSAGE));
    }
}

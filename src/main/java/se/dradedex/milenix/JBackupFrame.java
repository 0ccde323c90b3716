/*
 * Lists album projects in a Swing window and copies the chosen ones into a backup directory.
 * setLoc fills the table on a background thread, either from the recent-projects list or by
 * scanning subfolders of the configured albums location. It brackets the work with startListing
 * and showProjects, passing the listing token between them. backupProjects copies each project's
 * root folder through one reused FileCopier and stamps a shared lastBackupDate on the original and
 * on each copy. When the checkbox is set, it also replaces link files in the copy with their
 * targets. An abort in either stage ends the whole run.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.milenix.util.Work;

import org.eclipse.jetty.util.IO;

import se.dradedex.component.ControlPanel;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.Text;

public final class JBackupFrame extends BackupRestoreBase {
	@Text("ui.backupSelected")
	Action backupSelectedAction = new LambdaAction<>(ae -> backupProjects(getSelectedProjects()));

	@Text("ui.backupAll")
	Action backupAllAction = new LambdaAction<>(ae -> backupProjects(model.projects));

	@Text("ui.location")
	JLabel locationLabel = new JLabel();

	JComboBox<JProjectsPanel.Location> location = new JComboBox<>(JProjectsPanel.Location.values());

	JButton backupSelectedButton;
	JButton backupAllButton;

	/**
	 * Projects are handled in list order, so an abort leaves earlier projects stamped and later
	 * ones untouched.
	 */
	private void backupProjects(List<AlbumProject> projects) {
		// One copier serves every project; only its title changes per project, and progress pops
		// up at once because the delay is zero.
		FileCopier copier = new FileCopier(this);
		copier.setMillisToPopup(0);
		copier.setAllowDuplicates(true);
		copier.setFileFilter(null);
		copier.setCopyDecision(FileCopier.CopyDecision.COPY);
		File bkDir = new File(backupDirectory.getText());
		// The directory must exist before it is wrapped as an album object; the mkdirs result is
		// ignored, so an existing directory is fine.
		bkDir.mkdirs();
		AlbumObject bkFolder = context.getAlbumObjectfactory().createInstance(bkDir);
		for (AlbumProject ap : projects) {
			copier.setTitle(Msg.get("ui.backingUpX", ap.getName()));
			List<File> copied = copier.copyFiles(List.of(ap.getRootFolder().getFile()), bkFolder);
			// Returning here skips stamping and updateTable for this project as well as every
			// later one.
			if (copier.isAborted()) {
				return;
			}
			// One timestamp is taken per project so the original and all of its copies record the
			// same value.
			long backupDate = new Date().getTime();
			ap.getRootFolder().getProperties().put("lastBackupDate", backupDate);
			ap.getRootFolder().getProperties().save();
			for (File f : copied) {
				// Now we set "lastBackupDate" on the copied project too...
				AlbumObject apCopy = context.getAlbumObjectfactory().createInstance(f);
				apCopy.getProperties().put("lastBackupDate", backupDate);
				apCopy.getProperties().save();
				// For every link in the copied tree whose target still exists, the target's
				// content is copied onto the link file, so the backup holds real files; links with
				// missing targets are left as they are.
				if (includeLinkedFiles.isSelected()) {
					Work work = Work.on(apCopy.getDescendants()).owner(this).titled(Msg.get("ui.includeLinkedFiles")).filter(ao -> ao.isLink()).forEach(ao -> {
						LinkFile link = (LinkFile) ao.getFile();
						if (link.getTarget().exists()) {
							IO.copyFile(link.getTarget(), link.getLink());
						}
					});
					if (work.isAborted()) {
						return;
					}
				}
			}
			// Refreshes this project's row so it shows the new backup date.
			updateTable(ap);
		}
	}

	public JBackupFrame(MileNixContext context) {
		super(Msg.get("ui.backupProjects"), context);
		// Each selection change starts its own thread, keeping disk scanning off the event thread.
		location.addActionListener(ae -> new Thread(() -> setLoc((JProjectsPanel.Location) location.getSelectedItem())).start());
		backupSelectedButton = new JButton(backupSelectedAction);
		backupAllButton = new JButton(backupAllAction);
		init();
	}

	@Override
	protected void init() {
		Msg.maintainTranslated(this);
		super.init();
		ContextHelp help = ContextHelp.getInstance();
		help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
		help.add((JComponent) getContentPane(), "https://help.example/app/Menus#Backup_projects...");
		buttonPanel.add(backupSelectedButton);
		buttonPanel.add(backupAllButton);
		buttonPanel.add(closeButton);
		getRootPane().setDefaultButton(backupSelectedButton);
		// Backing up the selection is only possible while at least one row is selected.
		table.getSelectionModel().addListSelectionListener(e -> {
			int[] selRows = table.getSelectedRows();
			backupSelectedAction.setEnabled(selRows.length > 0);
		});
		new Thread(() -> setLoc(JProjectsPanel.Location.RECENT_PROJECTS)).start();
		pack();
	}

	@Override
	protected void addAdditionalControls(ControlPanel controls) {
		controls.add("br", locationLabel);
		controls.add(location);
	}

	private void setLoc(JProjectsPanel.Location location) {
		int listing = startListing();
		List<AlbumProject> found = new ArrayList<>();
		switch (location) {
			case RECENT_PROJECTS:
				List<AlbumProject> recent = window.albumExplorer.albumManager.getProjects();
				for (AlbumProject ap : recent) {
					found.add(ap);
				}
				break;
			case MY_ALBUMS:
				File myAlbumsDir = new File(Config.getConfig().getMyAlbumsLocation());
				// listFiles returns null when the folder is missing or unreadable, which shows an
				// empty list.
				File[] projDirs = myAlbumsDir.listFiles(f -> f.isDirectory());
				if (projDirs == null) {
					break;
				}
				for (File projDir : projDirs) {
					// The fixed settings file name is preferred; otherwise the first .jap file in
					// listing order is used, and a folder with neither is skipped.
					File projFile = new File(projDir, "milenix-settings.jap");
					if (!projFile.exists()) {
						Optional<CachedFile> firstFound = Stream.of(CachedFile.listFiles(projDir)).filter(f -> f.getName().endsWith(".jap")).findFirst();
						if (firstFound.isPresent()) {
							projFile = firstFound.get();
						}
					}
					if (projFile.exists()) {
						try {
							AlbumProject ap = new AlbumProject(projFile, context.getAlbumObjectfactory());
							// A project that fails to load with an IOException is left out of the
							// list without notice.
							found.add(ap);
						} catch(IOException e) {
						}
					}
				}
				break;
		}
		showProjects(listing, found);
	}
}

package se.dradedex.milenix.structure;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;
import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoableGroupEdit;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.CategoryCounters;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;

/**
 * Base of the dialogs that reorganize the selected objects into folders below the destination
 * folder. Subclasses add their options before calling init(), and provide the OK action. All
 * moves of one run form one undoable group edit.
 */
public abstract class JOrganizeDialog extends JDialog {

	protected final MileNixFrame window;
	protected final List<AlbumObject> selectedObjects;
	protected final AlbumObject destinationFolder;
	/** Where the next folder created directly in the destination goes. */
	protected int insertIndex;
	protected ProgressMonitor monitor;
	/** Counts of the selected objects, folder contents included; filled in the background by init. */
	protected CategoryCounters counters = new CategoryCounters();
	protected UndoableGroupEdit groupEdit;

	public JOrganizeDialog(MileNixFrame window, String title, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		// Document-modal, so it blocks the main window while open.
		super(window, title, Dialog.ModalityType.DOCUMENT_MODAL);
		this.window = window;
		this.selectedObjects = selectedObjects;
		this.destinationFolder = dest;
		this.insertIndex = insertIndex;
		// There is one group edit per run; organizingDone replaces it after each run.
		this.groupEdit = new UndoableGroupEdit(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// One component per row: subclasses add their options in order, then init adds the
		// buttons.
		setContentPane(new JPanel(new MigLayout("wrap 1, fillx", "[fill]")));
	}

	/**
	 * The action that starts the organizing. It should start disabled: init enables it once the
	 * selected objects are counted.
	 */
	protected abstract Action getOkAction();

	/**
	 * Adds the OK and Cancel buttons below the options already added, and counts the selected
	 * objects in the background.
	 */
	protected void init() {
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		JButton okButton = new JButton(getOkAction());
		buttons.add(okButton);
		buttons.add(new JButton(new AbstractAction(Msg.get("cancel")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		}));
		add(buttons, "gaptop 8");
		// Enter triggers OK, which stays disabled until the count is done.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(window);

		// The count walks folder contents, so it runs off the event thread to keep the dialog
		// responsive.
		new SwingWorker<CategoryCounters, Void>() {
			@Override
			protected CategoryCounters doInBackground() throws Exception {
				CategoryCounters c = new CategoryCounters();
				for (AlbumObject ao : selectedObjects) {
					c.add(ao.getCategory());
					if (ao.isFolder()) {
						c.add(MileNixUtilities.countCategories(ao));
					}
				}
				return c;
			}

			@Override
			protected void done() {
				try {
					// Set before enabling, because setEnabled(true) writes the file count into the
					// OK label.
					counters = get();
					getOkAction().setEnabled(true);
					// Packed again because the OK label has changed width.
					pack();
				} catch (InterruptedException ignore) {
				} catch (ExecutionException ex) {
					// After an interrupt or a failed count, OK stays disabled; only the failure is
					// shown.
					Debug.showErrorDialog(JOrganizeDialog.this, ex.getCause());
				}
			}
		}.execute();
	}

	/**
	 * Whether two objects are the same file content: two files of equal length and bytes.
	 */
	protected boolean isDuplicate(AlbumObject existing, AlbumObject ao) {
		// A folder is never a duplicate.
		if (existing.isFolder() || ao.isFolder()) {
			return false;
		}
		try {
			// Lengths are compared first, so files of different sizes are never read.
			// Files.mismatch returns -1 only when every byte matches.
			return existing.getFile().length() == ao.getFile().length()
					&& Files.mismatch(existing.getFile().toPath(), ao.getFile().toPath()) == -1;
		} catch (IOException ex) {
			// An unreadable file counts as no duplicate, so it is moved under a unique name
			// instead of deleted.
			return false;
		}
	}

	protected void move(AlbumObject ao, AlbumObject parent, String name) throws IOException {
		ao.moveTo(parent, name);
	}

	/**
	 * Deletes the folder if it is empty, and then each parent left empty, up to but not including
	 * the top folder. Folders outside the top folder are left alone.
	 */
	protected void treeDeleteEmpty(AlbumObject folder, AlbumObject top) throws IOException, PermissionException {
		// The top folder itself is never deleted. The walk stops at the first folder that still
		// has children or lies outside top.
		while (folder != null && folder.isFolder() && !folder.equals(top) && folder.isWithin(top)
				&& folder.getChildren().isEmpty()) {
			// The parent is read before the folder is deleted.
			AlbumObject parent = folder.getParent();
			folder.delete();
			folder = parent;
		}
	}

	/**
	 * Saves the order of the folder's children; a failure is only logged.
	 */
	protected void logSave(AlbumObject folder) {
		try {
			// Writing the children back stores their current order, including the folders inserted
			// at insertIndex.
			folder.setChildren(folder.getChildren());
		} catch (IOException ex) {
			// The failure is only logged, so it cannot hide the run's own result.
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Called when a run has ended, however it ended: updates the views of the destination and
	 * prepares a new group edit for another run.
	 */
	protected void organizingDone() {
		destinationFolder.fireModelChanged();
		// The last edit was ended by the run, so a further run in this dialog needs a new one.
		groupEdit = new UndoableGroupEdit(getTitle());
	}

	/**
	 * Moves each file of the objects (folder contents included, links not entered) into the folder
	 * path that pathOf gives for it, below dest, creating the folders as needed; an empty path
	 * means dest itself, and files whose path is null stay where they are. Files are handled in
	 * the given order, so folders made directly in dest are placed in that order.
	 */
	protected void groupByPath(List<AlbumObject> objects, AlbumObject dest, Comparator<AlbumObject> order,
			Function<AlbumObject, List<String>> pathOf, boolean deleteEmptyFolders) throws IOException, PermissionException {
		// The file list is fixed before any move, so moves do not change what is processed.
		List<AlbumObject> list = Support.toList(objects, new ArrayList<AlbumObject>(), false);
		if (order != null) {
			// The order decides how the folders made directly in dest are placed.
			list.sort(order);
		}
		// Progress counts one step per file, including files that stay where they are.
		monitor = new ProgressMonitor(this, getTitle(), null, 0, list.size());
		int processed = 0;
		for (AlbumObject ao : list) {
			List<String> path = pathOf.apply(ao);
			if (path != null) {
				AlbumObject parent = dest;
				for (String part : path) {
					String name = folderName(part);
					// A part that is blank after cleaning adds no level, so the file lands one
					// level higher.
					if (name.isEmpty()) {
						continue;
					}
					AlbumObject folder = parent.getChild(name);
					// A non-folder child of that name is not used; a folder is created instead.
					if (folder == null || !folder.isFolder()) {
						// Only folders made directly in dest take insertIndex. The index then
						// advances, so those folders keep the processing order.
						folder = parent == dest ? parent.createFolder(insertIndex++, name) : parent.createFolder(name);
					}
					parent = folder;
				}
				moveInto(ao, parent, dest, deleteEmptyFolders);
			}
			monitor.setProgress(++processed);
			monitor.setNote(ao.getName());
			// Cancelling or closing the dialog stops the run after the current file; the exception
			// is not shown as an error.
			if (monitor.isCanceled() || !isVisible()) {
				throw new OperationAbortedException();
			}
		}
	}

	/**
	 * Moves the object into the folder unless it is there already. A duplicate of a file already
	 * in the folder is deleted instead, and other name clashes get a unique name.
	 */
	protected void moveInto(AlbumObject ao, AlbumObject folder, AlbumObject top, boolean deleteEmptyFolders)
			throws IOException, PermissionException {
		// Files are compared, not objects. A file already in its target folder is left untouched
		// and keeps its name.
		if (ao.getFile().getParentFile().equals(folder.getFile())) {
			return;
		}
		// Read before the move, which changes the parent.
		AlbumObject oldParent = ao.getParent();
		AlbumObject existing = folder.getChild(ao.getName());
		if (existing != null && isDuplicate(existing, ao)) {
			System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
			ao.delete();
		} else {
			// getUniqueName avoids overwriting a different file with the same name.
			move(ao, folder, folder.getUniqueName(ao.getName()));
		}
		// A failure to delete an emptied folder is only logged, so the remaining files still get
		// moved.
		if (deleteEmptyFolders && oldParent != null && oldParent.getChildren().isEmpty()) {
			try {
				treeDeleteEmpty(oldParent, top);
			} catch (IOException | PermissionException ex) {
				System.err.println(ex.getMessage());
			}
		}
	}

	private static String folderName(String part) {
		// Each of / \ : * ? " < > | becomes '-', so "AC/DC" gives "AC-DC". Null gives "", which
		// groupByPath skips.
		return part == null ? "" : part.replaceAll("[/\\\\:*?\"<>|]", "-").trim();
	}

	/**
	 * An OK action that runs organize() in the background as one undoable edit, then closes the
	 * dialog, or shows the error and stays open.
	 */
	protected abstract class OrganizeAction extends AbstractAction {

		private final String traceName;

		protected OrganizeAction(String traceName) {
			// Starts with a placeholder count; setEnabled(true) swaps in the real file count.
			super(Msg.get("edit.processNObjects", "-----"));
			this.traceName = traceName;
			// Calls super, so the placeholder label stays.
			super.setEnabled(false);
		}

		/** Does the organizing; runs on a background thread. */
		protected abstract void organize() throws Exception;

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if (enabled) {
				// Only enabling updates the label; disabling keeps the last text.
				putValue(NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Tracer.getInstance().trace(traceName);
			// Disabled during the run so it cannot be started twice.
			setEnabled(false);
			// Captured because organizingDone replaces groupEdit before this worker ends the edit.
			final UndoableGroupEdit edit = groupEdit;
			new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					// The edit is registered before any move and ended in done, whatever the
					// outcome.
					UndoHandler.getInstance().undoableEditHappened(this, edit);
					organize();
					return null;
				}

				@Override
				protected void done() {
					// Ended even after a failure or abort, so partial moves stay undoable.
					edit.end();
					UndoHandler.getInstance().update();
					window.albumExplorer.redraw();
					try {
						// Runs before get(), so saving and the refresh also happen when organize
						// failed.
						logSave(destinationFolder);
						organizingDone();
						get();
						// Reached only when get() did not throw, so the dialog closes only on
						// success.
						setVisible(false);
						dispose();
					} catch (InterruptedException ignore) {
					} catch (ExecutionException ex) {
						// An abort was asked for, so it shows no error dialog.
						if (!(ex.getCause() instanceof OperationAbortedException)) {
							Debug.showErrorDialog(JOrganizeDialog.this, ex.getCause());
						}
					}
					// Re-enabled so the user can retry after a failure or abort.
					setEnabled(true);
				}
			}.execute();
		}
	}
}

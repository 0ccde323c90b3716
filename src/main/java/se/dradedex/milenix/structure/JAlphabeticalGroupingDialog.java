/*
 * Physically moves the selected objects into subfolders of a destination, one folder per uppercase
 * initial, creating folders as needed. The work runs on a SwingWorker registered as an undoable
 * edit and reports through a ProgressMonitor. Same-named duplicates are deleted instead of moved,
 * and source folders left empty can be removed. Cancelling the monitor or hiding the dialog throws
 * OperationAbortedException, which done() swallows silently.
 */
package se.dradedex.milenix.structure;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoHandler;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;

/**
 * A dialog for alphabetically grouping files by albumObject name
 */
public class JAlphabeticalGroupingDialog extends JOrganizeDialog {

	/**
	 * Progress counter, reset at the start of each group call.
	 */
	int processed = 0;
	protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

	//<editor-fold defaultstate="collapsed" desc="Implementation">
	public void group(List<AlbumObject> objects, AlbumObject dest) throws IOException, PermissionException {
		// After move, the objects collection will be changed.
		// In order not to disturb the iterator, create a new list.
		if (objects != null) {
			// Moves change the source collection, so iteration runs over a sorted copy.
			List<AlbumObject> list = Support.toList(objects, new ArrayList<AlbumObject>(), false);
			list.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
			processed = 0;
			// The monitor's maximum comes from the dialog's file count, and each processed object
			// adds one.
			monitor = new ProgressMonitor(this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());
			for (AlbumObject ao : list) {
				processObject(ao, dest);
			}
		}
	}

	private void processObject(AlbumObject ao, AlbumObject dest) throws IOException, PermissionException {
		// An empty name makes charAt(0) throw.
		String initial = Character.toString(ao.getName().charAt(0)).toUpperCase();
		AlbumObject parent = dest;
		AlbumObject folder = parent.getChild(initial);
		if (folder == null) {
			// New letter folders take consecutive positions starting at the dialog's insert index.
			folder = parent.createFolder(insertIndex++, initial);
		}
		parent = folder;
		// Move only if not already in the desired location
		if (!ao.getFile().getParentFile().equals(parent.getFile())) {
			AlbumObject oldParent = ao.getParent();
			// Handle duplicates
			AlbumObject existing = parent.getChild(ao.getName());
			// A same-named child that isDuplicate accepts causes the source to be deleted;
			// otherwise getUniqueName gives a non-clashing name.
			if (existing != null && isDuplicate(existing, ao)) {
				System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
				ao.delete();
			} else {
				move(ao, parent, parent.getUniqueName(ao.getName()));
			}

			// oldParent was read before the move because getParent changes after it.
			if (deleteEmptyFolders.isSelected() && oldParent.getChildren().isEmpty()) {
				try {
					treeDeleteEmpty(oldParent, dest);
				} catch (IOException | PermissionException ex) {
					// A failure to remove empty folders is only logged, and grouping goes on.
					System.err.println(ex.getMessage());
				}
			}
		}
		monitor.setProgress(++processed);
		monitor.setNote(ao.getName());
		// Checked after each object, so an abort takes effect between objects, never partway
		// through one.
		if (monitor.isCanceled() || !isVisible()) {
			throw new OperationAbortedException();
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Creation">
	/**
	 * Creates an objects grouping dialog
	 * @param window
	 * @param selectedObjects The objects to group
	 */
	public JAlphabeticalGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.groupAlpha"), selectedObjects, dest, insertIndex);
		init();
	}// </editor-fold>

	@Override
	protected void init() {
		Msg.maintainTranslated(this);
		((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		add(deleteEmptyFolders);
		super.init();
	}

	/**
	 * Starts disabled with a placeholder count; each enable rewrites the label with the current
	 * file count.
	 */
	private final Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {
		{
			setEnabled(false);
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if (enabled) {
				// Update text with correct number of files
				putValue(NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Tracer.getInstance().trace("Group alphabetically");
			// Disable button to prevent multiple clicks
			setEnabled(false);
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					// Registered before grouping starts, so the moves are recorded in groupEdit.
					UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
					group(selectedObjects, destinationFolder);
					return null;
				}

				@Override
				protected void done() {
					// done() runs on the event thread and closes the edit whether grouping
					// succeeded or failed.
					groupEdit.end();
					UndoHandler.getInstance().update();
					window.albumExplorer.redraw();
					try {
						// logSave and organizingDone run before get(), so they also run after a
						// failure; the dialog hides only when get() rethrows nothing.
						logSave(destinationFolder);
						organizingDone();
						get();
						setVisible(false);
					} catch(InterruptedException ignore) {
					} catch(ExecutionException ex) {
						Throwable cause = ex.getCause();
						// A user abort is not reported as an error.
						if (!(cause instanceof OperationAbortedException)) {
							Debug.showErrorDialog(JAlphabeticalGroupingDialog.this, cause);
						}
					}
					// Re-enabled in every outcome, so the user can run the grouping again.
					setEnabled(true);
				}
			};
			worker.execute();
		}
	};

	@Override
	protected Action getOkAction() {
		return okAction;
	}
}

/*
 * Adapts an AWT FileDialog to the FileChooser interface. Setters map JFileChooser settings onto
 * the dialog where it has a counterpart. The file selection mode is only stored and applied inside
 * show, through a system property that is put back afterwards. Each show blocks on the dialog,
 * then stores the chosen files, tells every registered listener whether the choice was approved or
 * cancelled, and returns the matching JFileChooser option.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * File chooser built on the AWT FileDialog (the native dialog on macOS). Directory mode goes through a
 * system property only while the dialog is shown. A file view has no effect on the native dialog.
 */
public class MacAWTFileChooser implements FileChooser {

	private static final String DIRECTORIES_PROPERTY = "apple.awt.fileDialogForDirectories";

	private final FileDialog dialog;
	private final List<ActionListener> listeners = new ArrayList<>();
	private int fileSelectionMode = JFileChooser.FILES_ONLY;
	private File[] selected = new File[0];

	public MacAWTFileChooser(Window parent) {
		// FileDialog needs a Frame or a Dialog as owner; any other Window, or null, is rejected
		// with IllegalArgumentException.
		if (parent instanceof Frame) {
			dialog = new FileDialog((Frame) parent);
		}
		else if (parent instanceof Dialog) {
			dialog = new FileDialog((Dialog) parent);
		}
		else {
			throw new IllegalArgumentException("Parent not instance of Frame or Dialog. It's a " + (parent != null ? parent.getClass() : null));
		}
	}

	@Override
	public void setCurrentDirectory(File dir) {
		if (dir != null) {
			dialog.setDirectory(dir.getAbsolutePath());
		}
	}

	@Override
	public File getCurrentDirectory() {
		String dir = dialog.getDirectory();
		return dir != null ? new File(dir) : null;
	}

	@Override
	public void setSelectedFile(File file) {
		if (file != null) {
			// FileDialog keeps directory and name apart; getAbsoluteFile makes a relative name
			// such as "a.txt" resolve to the working directory as parent.
			setCurrentDirectory(file.getAbsoluteFile().getParentFile());
			dialog.setFile(file.getName());
		}
	}

	@Override
	public File getSelectedFile() {
		// Empty after a cancel or before any show, so null is returned then.
		return selected.length > 0 ? selected[0] : null;
	}

	@Override
	public File[] getSelectedFiles() {
		// A copy, so changes by callers do not reach the stored selection.
		return selected.clone();
	}

	@Override
	public void setDialogTitle(String title) {
		dialog.setTitle(title);
	}

	@Override
	public void setDialogType(int dialogType) {
		dialog.setMode(dialogType == JFileChooser.SAVE_DIALOG ? FileDialog.SAVE : FileDialog.LOAD);
	}

	@Override
	public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
		dialog.setMultipleMode(multiSelectionEnabled);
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
		// The Swing filter is wrapped as a FilenameFilter by rebuilding the File from directory
		// and name; null removes the filter.
		dialog.setFilenameFilter(fileFilter == null ? null : (dir, name) -> fileFilter.accept(new File(dir, name)));
	}

	@Override
	public int showOpenDialog(Component parent) throws HeadlessException {
		dialog.setMode(FileDialog.LOAD);
		return show();
	}

	@Override
	public int showSaveDialog(Component parent) throws HeadlessException {
		dialog.setMode(FileDialog.SAVE);
		return show();
	}

	@Override
	public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
		// Opens in whatever mode was set last, by setDialogType or by an earlier show call.
		return show();
	}

	private int show() {
		// The earlier value, "false" when unset, is restored in finally, so directory mode does
		// not outlast this call even when showing throws.
		String previous = System.getProperty(DIRECTORIES_PROPERTY, "false");
		System.setProperty(DIRECTORIES_PROPERTY, Boolean.toString(fileSelectionMode == JFileChooser.DIRECTORIES_ONLY));
		try {
			dialog.setVisible(true);
		} finally {
			System.setProperty(DIRECTORIES_PROPERTY, previous);
		}
		// getFile is null after a cancel; the choice counts as approved exactly when at least one
		// file came back.
		selected = dialog.getFile() != null ? dialog.getFiles() : new File[0];
		boolean approved = selected.length > 0;
		// The commands are JFileChooser's own APPROVE_SELECTION and CANCEL_SELECTION, so listeners
		// written for a JFileChooser can tell the cases apart.
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				approved ? JFileChooser.APPROVE_SELECTION : JFileChooser.CANCEL_SELECTION);
		for (ActionListener l : listeners) {
			l.actionPerformed(e);
		}
		return approved ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
	}
}

package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.text.JTextComponent;

/**
 * "..." button that lets the user pick a file (or directory) and puts its path, or file URL, into a
 * text field. Action listeners are told after a choice was made.
 */
public class JFileSelector extends JButton {

	private final JTextComponent target;
	private boolean directories;
	private boolean urlFormat;
	private File currentDirectory;

	public JFileSelector(JTextComponent target) {
		super("...");
		this.target = target;
	}

	public void setDirectories(boolean directories) {
		this.directories = directories;
	}

	/** Whether the chosen file is written as a file: URL instead of a path. */
	public void setURLFormat(boolean urlFormat) {
		this.urlFormat = urlFormat;
	}

	public void setCurrentDirectory(File dir) {
		this.currentDirectory = dir;
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(directories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		File current = currentFile();
		// An existing file is preselected. Otherwise the chooser opens in currentDirectory, if one
		// is set.
		if (current != null && current.exists()) {
			chooser.setSelectedFile(current);
		}
		else if (currentDirectory != null) {
			chooser.setCurrentDirectory(currentDirectory);
		}
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File chosen = chooser.getSelectedFile();
		target.setText(urlFormat ? chosen.toURI().toString() : chosen.getAbsolutePath());
		super.fireActionPerformed(event);
	}

	private File currentFile() {
		String text = target.getText().trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			// File(URI) throws IllegalArgumentException for a URI it can't map to a file. Any
			// unreadable text gives null, and the chooser then opens at its default.
			return text.startsWith("file:") ? new File(new java.net.URI(text)) : new File(text);
		} catch (java.net.URISyntaxException | IllegalArgumentException ex) {
			return null;
		}
	}
}

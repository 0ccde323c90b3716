/*
 * Configures a Swing file chooser so only directories can be picked, and no all-files filter is
 * offered.
 */
package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * Swing chooser for directories only.
 */
public class JDirectoryChooser extends JFileChooser implements DirectoryChooser {

	public JDirectoryChooser() {
		setFileSelectionMode(DIRECTORIES_ONLY);
		setAcceptAllFileFilterUsed(false);
	}
}

package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * The plain Swing file chooser as a FileChooser.
 */
public class JSwingFileChooser extends JFileChooser implements FileChooser {

	/**
	 * JFileChooser's own methods implement FileChooser; nothing is added.
	 */
	public JSwingFileChooser() {
	}
}

package se.dradedex.component;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

/**
 * A dialog letting the user pick one path. showOpenDialog returns JFileChooser.APPROVE_OPTION or
 * CANCEL_OPTION.
 */
public interface PathChooser {

	void setCurrentDirectory(File dir);

	File getCurrentDirectory();

	void setSelectedFile(File file);

	File getSelectedFile();

	void setDialogTitle(String title);

	/**
	 * Declared because the dialog cannot be shown where no display is available.
	 */
	int showOpenDialog(Component parent) throws HeadlessException;
}

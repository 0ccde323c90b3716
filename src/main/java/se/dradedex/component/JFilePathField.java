package se.dradedex.component;

import java.io.File;

/**
 * Text field holding a file path; a relative path is taken relative to the parent file. The tooltip
 * shows the resolved absolute path.
 */
public class JFilePathField extends JSmartTextField {

	private File parentFile;

	public JFilePathField(int columns) {
		super(columns);
		// The tooltip follows every edit of the text.
		onChange(de -> updateToolTip());
	}

	public void setParentFile(File parentFile) {
		this.parentFile = parentFile;
		updateToolTip();
	}

	public File getParentFile() {
		return parentFile;
	}

	/** The file the text names, relative paths resolved against the parent file; null if empty. */
	public File getFile() {
		String text = getText().trim();
		if (text.isEmpty()) {
			return null;
		}
		File f = new File(text);
		// Absolute paths, and any path when no parent file is set, are used as given. The latter
		// resolves against the working directory.
		return f.isAbsolute() || parentFile == null ? f : new File(parentFile, text);
	}

	private void updateToolTip() {
		File f = getFile();
		setToolTipText(f != null ? f.getAbsolutePath() : null);
	}
}

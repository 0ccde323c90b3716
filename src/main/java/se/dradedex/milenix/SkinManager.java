package se.dradedex.milenix;

import java.awt.HeadlessException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JNotification;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * Handles the installation of skins.
 *
 */
public class SkinManager {
	public static final String MILENIX_SKIN_TYPE = ".jaskin";
	
	/**
	 * Number of entries seeded into ignoreDirs at construction; performInstall subtracts it to
	 * count only the skins the user deselected.
	 */
	private int initiallyIgnoredCount;
	/**
	 * Matched by path segment in isIgnored, so an entry is skipped if any directory of its parent
	 * path equals one of these names exactly.
	 */
	private Set<String> ignoreDirs = new HashSet<String>() {
		{
			add("__MACOSX");
			add(".svn");
			// Runs inside the anonymous subclass initializer, after the two defaults are added, so
			// the count is 2 unless the defaults change.
			initiallyIgnoredCount = size();
		}		
	};

	private ProgressMonitor progressMonitor;
	private MileNixFrame window = MileNixContext.getInstance().getFrame();
	private boolean exitOnClose = false;

	public boolean isExitOnClose() {
		return exitOnClose;
	}

	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}

	public void setProgressMonitor( ProgressMonitor progressMonitor ){
		this.progressMonitor = progressMonitor;
	}

	public void addIgnoreDir( String dir ){
		ignoreDirs.add(dir);
	}

	/**
	 * Segment test: ignoring "Foo" skips "Foo/x" but not a path such as "FooBar/x", because each
	 * "/" separated segment is compared for equality.
	 */
	private boolean isIgnored( String path ){
		for( String segment : path.split("/") ){
			if( ignoreDirs.contains( segment ))
				return true;
		}
		return false;
	}

	/**
	 * Extracts every non-ignored entry under skinsDir and returns the root directory name of the
	 * first accepted entry, or null if none was accepted. The stream is always closed on exit. A
	 * file name ending in ".patch.jaskin" marks a patch, which is unpacked over the existing skin
	 * without wiping it first.
	 */
	private String doInstallSkin(String fileName, ZipInputStream zin, int entryCount, File skinsDir) throws ZipException, IOException, NoValidSkinException {
		boolean isPatch = fileName.endsWith(".patch" + MILENIX_SKIN_TYPE);
		ZipEntry e;
		try {
			if (progressMonitor != null) {
				progressMonitor.setMinimum(1);
				progressMonitor.setMaximum(entryCount);
			}
			File destDir = skinsDir;
			String currentPath = null;
			String skinName = null;
			int counter = 1;
			// List of root directories for skins to install, so we can
			// clear the directories before instalation (on the first entry in each directory).
			Set<File> visitedRoots = new HashSet<>();
			// Read all entries from zip file.
			while ((e = zin.getNextEntry()) != null) {
				String p = pathOf(e); // Path without file/dir name
				// Skip any entry where path contain any ignored directory
				if( !isIgnored(p) && !isIgnored(rootOf(e)) ){
					// Entries are grouped by parent path; the directory setup below only runs when
					// the path changes from the previous entry, so an archive that revisits a path
					// later repeats setup for it.
					if (!p.equals(currentPath)) {
						// We hit a given file path for first time
						// Get skin name for this file by looking at first
						// entry in zip
						currentPath = p;
						String n = rootOf(e);
						if (skinName == null)
							skinName = n;
						// Assign destDir to right subdirectory in skins
						// directory
						destDir = requireInside(skinsDir, new File(skinsDir, currentPath));
						// Wipe directory for skin (but exclude patch skins)
						File skinDir = requireInside(skinsDir, new File(skinsDir, n));
						if (skinDir.getCanonicalFile().equals(skinsDir.getCanonicalFile()))
							throw new ZipException("Invalid skin root directory: " + e.getName());
						// Each skin root is recycled at most once per install, on the first entry
						// that reaches it; without visitedRoots, later directories of the same
						// skin would wipe files already extracted.
						if (!isPatch && !visitedRoots.contains(skinDir)) {
							// TODO what happens if skin is not being used by engine and is removed? An old skin may remain in memory as chained skin.
							AlbumBean engine = MileNixContext.getInstance().getEngine();
							// The engine drops the skin it is using before that skin's directory
							// is removed from under it.
							if (engine != null && engine.getSkin().equals(n))
								engine.unloadCurrentSkin();
							
							if (skinDir.exists())
								IO.recycle(skinDir);
							visitedRoots.add(skinDir);
						}
						// Create directories if missing
						destDir.mkdirs();
					}
					// Unpack an entry. Create a File object for entry in
					// destination directory
					File destFile = requireInside(skinsDir, new File(destDir, nameOf(e)));
					if (e.isDirectory()) {
						// Directory entry. Just create the directory.
						if (!isIgnored(nameOf(e))) {
							destFile.mkdir();
						}
					} else {
						// Normal file entry. Copy bytes from zip to
						// destination file.
						BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream(destFile));
						try {
							for (;;) {
								byte[] buffer = new byte[65536];
								int bytesRead = zin.read(buffer);
								if (bytesRead == -1) break;
								out.write(buffer, 0, bytesRead);
							}
						} finally {
							// Runs even if a write fails, so the zip stream is positioned for the
							// next entry and the output file handle is released.
							zin.closeEntry();
							out.close();
						}
					}
					// -1 means the zip entry carries no timestamp; the file then keeps its
					// extraction time.
					if (e.getTime() != -1)
						destFile.setLastModified(e.getTime());
				}
				// Progress counts every entry, ignored ones included, which matches entryCount
				// from getEntryCount. Cancelling stops extraction after the current entry and
				// leaves the files written so far.
				if (progressMonitor != null) {
					progressMonitor.setProgress(counter);
					if (progressMonitor.isCanceled())
						return skinName;
				}
				counter++;
			}
			return skinName;
		} finally {
			zin.close();
		}
	}
	
	/**
	 * Returns f unchanged when its canonical path equals baseDir or lies under it; otherwise
	 * throws ZipException. The separator is added to the prefix so that a sibling such as
	 * "/skins2" does not pass as inside "/skins".
	 */
	private static File requireInside(File baseDir, File f) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!path.equals(basePath) && !path.startsWith(prefix))
			throw new ZipException("Zip entry outside of target directory: " + f.getPath());
		return f;
	}

	/**
	 * Counts entries by reading the whole stream, then closes it; the caller needs a fresh stream
	 * to extract.
	 */
	private int getEntryCount( ZipInputStream zin ) throws IOException {
		int counter = 0;
		try {
			while( zin.getNextEntry() != null ){
				counter++;
			}
			return counter;
		} finally {
			zin.close();
		}		
	}

	/**
	 * Downloads a skin and installs it.
	 * 
	 * @param name
	 *            name of skin to install.
	 * @param skinUrl
	 *            URL of skin to install.
	 * @param afterInstallAction Action to perform after skin has been installed.
	 */
	public void installSkin( final String name, URL skinUrl, final Runnable afterInstallAction ) {
		// Downloads the whole archive into memory off the event thread; done() runs on the event
		// thread and opens the selection dialog there.
		new SwingWorker<byte[], Object>() {
			void grabFile(URL url, OutputStream out) throws IOException {
				try (BufferedInputStream in = new BufferedInputStream(url.openStream())) {
					BufferedOutputStream bout = new BufferedOutputStream(out, 65535);
					byte[] data = new byte[65535];
					int x = 0;
					// Loops until read returns -1; a zero-length read simply writes nothing.
					while ((x = in.read(data, 0, 65535)) >= 0) {
						bout.write(data, 0, x);
					}
					bout.close();
				}
			}

			@Override
			protected byte[] doInBackground() throws Exception {
				window.progressSpinner.workStarted();
				window.statusBar.pushText(Msg.get("ui.downloadingSkin"));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				grabFile(skinUrl, baos);
				return baos.toByteArray();
			}

			@Override
			protected void done() {
				window.progressSpinner.workDone();
				window.statusBar.popText(Msg.get("ui.downloadingSkin"));
				try {
					installSkin(name, get(), Config.getConfig().chainedSkinsDir.getDirectory(), afterInstallAction);
				} catch (InterruptedException e) {
					// Do nothing
				} catch (ExecutionException ex) {
					// A FileNotFoundException from openStream means the server has no file at the
					// URL, so a "skin not found" message is shown instead of a stack trace.
					if (ex.getCause() instanceof FileNotFoundException) {
						JOptionPane.showMessageDialog(window, Msg.get("ui.skinNotFoundError", name), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
					} else {
						Debug.showErrorDialog(window, ex.getCause());
					}
				}
			}
		}.execute();
	}

	/**
	 * Install a skin to the default location for skins.
	 * 
	 * @param skinFile
	 *            file object referencing skin to install
	 */
	public void installSkin(File skinFile) {
		Config config = Config.getConfig();
		installSkin(skinFile, config.chainedSkinsDir.getDirectory());
	}

	/**
	 * Install a skin to a specified directory.
	 * 
	 * @param skinFile
	 *            file object referencing skin to install
	 * @param skinsDir
	 *            directory to install to
	 */
	public void installSkin(File skinFile, File skinsDir) {
		try {
			installSkin( skinFile.getName(), IO.readBytes(skinFile), skinsDir, null );
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Install a skin to a specified directory.
	 * 
	 * @param zipBytes
	 *            skin file data
	 * @param skinsDir
	 *            directory to install to
	 */
	public void installSkin( String fileName, byte[] zipBytes, File skinsDir, Runnable afterInstallAction ) {
		// Shows a checkbox per skin root found in the archive; unticked skins are added to
		// ignoreDirs so extraction skips them. Cancel returns without installing anything.
		try {
			skinsDir.mkdirs();
			// Find out all skins in zip file and let user choose which to
			// install.
			Set skins = listSkins(new ZipInputStream(new ByteArrayInputStream(zipBytes)));
			Object[] a = skins.toArray();
			JCheckBox[] selections = new JCheckBox[a.length];
			ControlPanel skinPanel = new ControlPanel();
			((RiverLayout) skinPanel.getLayout()).setHgap(0);
			skinPanel.add(new JLabel(Msg.get("sm.skinInstallerInfo")));
			for (int i = 0; i < a.length; i++) {
				String skinName = a[i].toString();
				File skinDir = new File(skinsDir, skinName);
				selections[i] = new JCheckBox(skinName, true);
				skinPanel.add("br", selections[i]);
			}
			int answer = JOptionPane.showConfirmDialog(null, skinPanel, Msg.get("sm.skinManagerTitle"), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.INFORMATION_MESSAGE);
			if( answer != JOptionPane.OK_OPTION )
				return;
			
			// These additions persist in this SkinManager, so reusing the same instance for
			// another install would keep skipping these names.
			for( JCheckBox selection : selections ){
				if( !selection.isSelected() ){
					addIgnoreDir(selection.getText());
				}
			}
			performInstall( fileName, zipBytes, skinsDir, afterInstallAction, skins );
		} catch (NoValidSkinException ex) {
			JOptionPane.showMessageDialog(null, Msg.get("sm.notAValidSkinFileError"), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
			if( exitOnClose )
				System.exit(0);
		} catch (HeadlessException | IOException ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
			if( exitOnClose )
				System.exit(0);
		}
	}

	/**
	 * The ProgressMonitor is built with range 1..1; doInstallSkin resets the maximum to the real
	 * entry count before setting progress.
	 */
	private void performInstall(final String fileName, final byte[] zipBytes, final File skinsDir, final Runnable afterInstallAction, final Set skins) {
		UIManager.put("ProgressMonitor.progressText", Msg.get("sm.skinManagerTitle"));
		final ProgressMonitor pm = new ProgressMonitor(null, Msg.get("sm.installingSkinInfo") + "...", null, 1, 1);
		setProgressMonitor(pm);
		new SwingWorker<String, Void>() {
			@Override
			protected String doInBackground() throws Exception {
				// The archive bytes are parsed twice, once to count entries and once to extract
				// them, because a ZipInputStream can only be read forwards.
				String skinName = doInstallSkin( fileName, new ZipInputStream(new ByteArrayInputStream(zipBytes)), getEntryCount(new ZipInputStream(new ByteArrayInputStream(zipBytes))), skinsDir);
				return skinName;
			}

			@Override
			protected void done() {
				try {
					String skinName = get();
					if (window != null)
						window.mainSettingsPanel.scanSkins();
					// Reports success only if the user did not cancel and at least one skin was
					// left selected. The number deselected is the size of ignoreDirs minus its
					// initial contents.
					if (!pm.isCanceled() && (ignoreDirs.size() - initiallyIgnoredCount) < skins.size()) {
						JNotification n = new JNotification(Msg.get("sm.skinInstalledInfo"), JNotification.Type.SKIN);
						n.setExpiration(4);
						if (window != null)
							window.showNotification(n);
						// Reload skin if currently selected skin was installed.
						if (window != null && skinName != null
								&& skinName.equals(window.mainSettingsPanel.getSelectedSkin())) {
							window.reloadSkin();
						}
						if( afterInstallAction != null )
							SwingUtilities.invokeLater(afterInstallAction);
					}
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				} catch (ExecutionException ex) {
					JOptionPane.showMessageDialog(null, ex.getCause().getMessage(), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
				} catch (HeadlessException ex) {
					ex.printStackTrace(System.err);
					Debug.showStackTraceDialog(null, ex);
				} finally {
					// Runs after success or failure alike, so a standalone launcher exits once the
					// install attempt ends.
					if( exitOnClose )
						System.exit(0);
				}
			}
		}.execute();
	}

	/**
	 * Returns the parent path of a ZipEntry name. The name returned contains
	 * only / separated directories, with no trailing slash, or an empty string
	 * if the entry has no parent directory.
	 * 
	 * @param e
	 *            ZipEntry object
	 * @return Name of zip entry, stripped from trailing slash and last name part.
	 */
	private String pathOf(ZipEntry e) {
		String s = e.getName();
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		int i = s.lastIndexOf('/');
		if (i == -1)
			return "";
		return s.substring(0, i);
	}

	/**
	 * Returns the last name part of a ZipEntry, without directory prefix or
	 * trailing slash.
	 * 
	 * @param e
	 *            ZipEntry object
	 * @return File name part of zip entry, no directories.
	 */
	private String nameOf(ZipEntry e) {
		String s = e.getName();
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		int i = s.lastIndexOf('/');
		if (i == -1)
			return s;
		return s.substring(i + 1);
	}

	public Set listSkins(File skinFile) throws NoValidSkinException, IOException {
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(IO.readBytes(skinFile)))) {
			return listSkins(zin);
		}
	}

	/**
	 * Returns the sorted, distinct root directory names that are not exact matches in ignoreDirs.
	 * It throws NoValidSkinException when there are none, or when rootOf rejects a top-level file.
	 * Closes zin.
	 */
	public Set listSkins(ZipInputStream zin) throws NoValidSkinException, ZipException, IOException {
		ZipEntry e;
		Set names = new TreeSet();
		while ((e = zin.getNextEntry()) != null) {
			String rootName = rootOf(e);
			if( ignoreDirs.contains( rootName ) )
				continue;
			names.add( rootName );
		}
		zin.close();
		if (names.isEmpty())
			throw new NoValidSkinException();
		return names;
	}

	/**
	 * Returns name of root directory of an entry.
	 * 
	 * @param e
	 *            the entry
	 * @return the name of the root directory
	 * @throws NoValidSkinException
	 *             if no root directory could be found
	 */
	private String rootOf(ZipEntry e) throws NoValidSkinException  {
		String s = e.getName();
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		int i = s.indexOf('/');
		if (i == -1) {
			if (e.isDirectory())
				return s;
			throw new NoValidSkinException();
		} else {
			return s.substring(0, i);
		}
	}
}

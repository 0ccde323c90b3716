package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JStackLabel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.net.NetUtil;
import se.dradedex.net.Share;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.MappedAction;
import se.dradedex.util.MenuAction;

public class MileNixFrame extends EasyJFrame implements MileNixWindow {

	public final MileNixContext context = MileNixContext.getInstance(this);

	static final File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");

	Config cfg = Config.getConfig();

	public MileNixFrameActions actions = new MileNixFrameActions();

	public JProgressSpinner progressSpinner = new JProgressSpinner();

	public MileNixExplorer albumExplorer;

	public JStackLabel statusBar;

	public AlbumBean engine;

	public FileChooser projectChooser;

	private FileFilter albumProjectFileFilter;

	private String importPublishedSettingsAddress;

	PreviewServer previewServer;

	/**
	 * Publishes the directory holding indexFile under "/" plus the project name, starts the
	 * preview server if needed, and returns the index page's URL. For a project "Trip" with
	 * index.html, the path is "/Trip/index.html", URL-encoded.
	 */
	private URL prepareServerBasedPreview(AlbumProject ap, File indexFile) throws Exception {
		Set<Share> shares = previewServer.getShares();
		String shareName = "/" + ap.getName();
		Share previewShare = new Share(indexFile.getParent(), shareName, true);
		// Set.add keeps an element that is already present and equal, so the old share is removed
		// first to make sure this instance, with the current index directory, is the one stored.
		shares.remove(previewShare);
		shares.add(previewShare);
		previewServer.setShares(shares, "no-cache,must-revalidate");
		if (!previewServer.isRunning()) {
			try {
				// Integer.parseInt throws NumberFormatException for a null as well as a
				// non-numeric setting. The port is only applied while the server is stopped, so a
				// change takes effect on the next start.
				int port = Integer.parseInt(Config.getConfig().getPreviewServerPort());
				previewServer.setPort(port);
			} catch (NumberFormatException e) {
				// Not configured or not an integer; use default port
			}
			previewServer.start();
		}
		String indexPath = shareName;
		indexPath = IO.combinePaths(indexPath, indexFile.getName());
		// If the server has no host set, the machine's local address is used instead.
		return new URL("http",
				previewServer.getHost() != null ? previewServer.getHost() : NetUtil.getLocalHostAddress(),
				previewServer.getPort(), IO.urlEncode(indexPath));
	}

	/**
	 * Builds and wires the main menu bar. All items are field-initialized before the constructor
	 * body runs, and buildMenu is called last, once every item has its listener, accelerator or
	 * action.
	 */
	class MileNixFrameMenus {
		final JMenuBar mainMenuBar = new JMenuBar();

		final JMenu fileMenu = new JMenu();
		final JMenuItem fileMenuNewItem = new JMenuItem();
		final JMenuItem fileMenuProjectGalleryItem = new JMenuItem();
		final JMenuItem fileMenuOpenItem = new JMenuItem();
		final JFileListMenu fileMenuRecentFilesMenu = new JFileListMenu(RecentProjectFiles.getInstance());
		final JMenu importMenu = new JMenu();
		final JMenuItem importMenuImportPublishedAlbumItem = new JMenuItem(actions.importPublishedAlbum);
		final JMenuItem importMenuImportLocalAlbumItem = new JMenuItem(actions.importLocalAlbum);
		final JMenuItem importMenuImportSettingsItem = new JMenuItem();
		final JMenuItem importMenuImportPublishedSettingsItem = new JMenuItem();
		final JMenuItem importMenuImportDefaultSettingsItem = new JMenuItem();
		final JMenuItem fileMenuCloseItem = new JMenuItem(actions.closeProjectAction);
		final JMenuItem fileMenuSaveItem = new JMenuItem();
		final JMenuItem fileMenuSaveAsItem = new JMenuItem();
		final JMenuItem fileMenuSaveAsSkinDefaultItem = new JMenuItem();
		final JMenuItem fileMenuSaveAsDefaultItem = new JMenuItem();
		/**
		 * These initializers dereference albumExplorer, so it must be assigned before this class
		 * is constructed. Otherwise construction fails with a NullPointerException.
		 */
		final JMenuItem fileMenuPrintItem =
			new JMenuItem(new MenuAction(MileNixFrame.this.albumExplorer.printAction));
		final JMenuItem fileMenuExitItem = new JMenuItem();

		final JMenu editMenu = new JMenu();

		final JMenu viewMenu = new JMenu();
		final JMenuItem viewMenuAddressBarItem =
			new JCheckBoxMenuItem(MileNixFrame.this.albumExplorer.addressBarAction);
		final JMenuItem viewMenuFilterBarItem = new JCheckBoxMenuItem(
			MappedAction.noIcon(MileNixFrame.this.albumExplorer.filterBarAction));
		final JMenuItem viewMenuFolderPropertiesItem = new JCheckBoxMenuItem(
			MappedAction.noIcon(MileNixFrame.this.albumExplorer.folderPropertiesAction));
		final JMenuItem viewMenuHideExcludedItem =
			new JCheckBoxMenuItem(MileNixFrame.this.albumExplorer.hideExcludedAction);
		final JMenu viewMenuLabelTypeSubMenu = new JMenu();
		final JMenu viewMenuZoomSubMenu = new JMenu();
		final JMenu viewMenuOrderBySubMenu = new JMenu();
		final JMenu viewMenuOrderFoldersBySubMenu = new JMenu();
		final JMenuItem viewMenuRefreshItem =
			new JMenuItem(MileNixFrame.this.albumExplorer.refreshAction);

		final JMenu organizeMenu = new JMenu();

		final JMenu albumMenu = new JMenu();
		final JMenuItem albumMenuMakeAlbumItem = new JMenuItem(new MenuAction(actions.makeAction));
		final JMenuItem albumMenuMakeInBackgroundItem = new JMenuItem(new MenuAction(actions.makeInBackgroundAction));
		final JMenuItem albumMenuMakeAndUploadInBackgroundItem = new JMenuItem(new MenuAction(actions.makeAndUploadInBackgroundAction));
		final JMenuItem albumMenuUploadInBackgroundItem = new JMenuItem(new MenuAction(actions.uploadInBackgroundAction));
		final JMenuItem albumMenuMakeAllItem = new JMenuItem(actions.forceRebuildAction);
		final JMenuItem albumMenuMakeChangesItem = new JMenuItem(actions.makeTestAction);
		final JMenuItem albumMenuViewAlbumItem = new JMenuItem(actions.viewAlbumAction);
		final JMenuItem albumMenuPhonePreviewerItem = new JMenuItem(actions.phonePreviewerAction);
		final JMenuItem albumMenuEmbedAlbumItem = new JMenuItem(new MenuAction(actions.embedAlbumAction));
		final JMenuItem albumMenuSettingsItem = new JMenuItem(new MenuAction(actions.settingsAction));

		final JMenu toolsMenu = new JMenu();
		final JMenuItem toolsMenuLastToolItem = new JMenuItem(actions.lastToolAction);
		final JMenuItem toolsMenuRunSlideshowItem =
			new JMenuItem(MileNixFrame.this.albumExplorer.reviewModeAction);
		final JMenuItem toolsMenuShareMenuItem = new JMenuItem(actions.showShareWindowAction);
		final JMenuItem toolsMenuMultiMakerItem = new JMenuItem(actions.multiMakerAction);
		final JMenuItem toolsMenuPublishMenuItem = new JMenuItem(actions.showPublishWindowAction);
		final JMenu openDirectoriesMenu = new JMenu();
		final JMenuItem openSkinDirectoryMenuItem = new JMenuItem();
		final JMenuItem openProgramDirectoryMenuItem = new JMenuItem();
		final JMenuItem openConfigDirectoryMenuItem = new JMenuItem();
		final JMenuItem openImageDirectoryMenuItem = new JMenuItem();
		final JMenuItem openOutputDirectoryMenuItem = new JMenuItem();
		final JMenu toolsMenuExternalToolsSubMenu = new JExternalToolsMenu(MileNixFrame.this);
		final JMenuItem toolsMenuPreferencesMenuItem = new JMenuItem(actions.showPreferencesWindowAction);

		final JMenu helpMenu = new JMenu();
		final JMenuItem helpMenuCheckForUpdates = new JMenuItem();
		final JMenuItem helpMenuSearchItem = new JMenuItem(new MenuAction(MileNixFrame.this.actions.searchAction));
		final JMenuItem helpMenuTopicsItem = new JMenuItem();
		final JMenuItem helpMenuWebItem = new JMenuItem();
		final JMenuItem helpMenuLicenseInformation = new JMenuItem();
		final JMenuItem helpMenuActivateLicenseMenuItem = new JMenuItem();
		final JMenuItem helpMenuSupportingItem = new JMenuItem();
		final JMenuItem helpMenuAboutItem = new JMenuItem();

		private String attemptSignIn() {
			SignInManager mgr = SignInManager.getInstance();
			if (mgr.isSignedIn()) {
				// Returned as a query fragment that starts with "&", so it can be appended to a
				// URL that already has parameters. It is empty when not signed in.
				return "&cid=" + AccountManager.getCid(mgr.getUserName(), mgr.getPassword());
			}
			return "";
		}

		MileNixFrameMenus() {
			viewMenuRefreshItem.setActionCommand("browserRefresh");
			fileMenuExitItem.addActionListener(e -> doExit());
			albumMenuViewAlbumItem.setIcon(null);

			helpMenuTopicsItem.addActionListener(e -> {
				try {
					File localHelp = new File(cfg.progDir, "help/index.html");
					// A local help copy under the program directory takes priority over the online
					// help.
					if (localHelp.exists()) {
						BrowserLauncher.openLocal(localHelp);
					} else {
						BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl()
							+ "?referrer=milenixHelpMenu" +
							"&utm_source=client&utm_medium=helpTopicsItem&utm_campaign=helpMenu");
					}
				} catch (IOException ex) {
					messageBox(ex.getMessage(), 32);
				}
			});
			helpMenuWebItem.addActionListener(e -> {
				try {
					BrowserLauncher.openURL(
						"http://photo-site.example?utm_source=client&utm_medium=mileNixWeb&utm_campaign=helpMenu");
				} catch (IOException ex) {
					messageBox(ex.getMessage(), 32);
				}
			});
			helpMenuLicenseInformation.addActionListener(e -> showAboutBox());
			helpMenuSupportingItem.addActionListener(e -> {
				try {
					BrowserLauncher.openURL(MileNixSite.getInstance().getSupportingUrl()
						+ "/?utm_source=client&utm_medium=supportingItem&utm_campaign=helpMenu&referrer=milenixHelpMenu"
						+ attemptSignIn());
				} catch (IOException ex) {
					Debug.showErrorDialog(MileNixFrame.this, ex);
				}
			});

			helpMenuAboutItem.addActionListener(e -> showAboutBox());

			// getMenuShortcutKeyMaskEx picks the platform's menu modifier, and false makes the
			// shortcut fire on key press.
			fileMenuNewItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
			fileMenuNewItem.addActionListener(e -> newProject());

			importMenuImportSettingsItem.addActionListener(e -> {
				FileChooser projectChooser = ChooserFactory.createFileChooser(MileNixFrame.this);
				File myAlbums = new File(cfg.getMyAlbumsLocation());
				if (myAlbums.exists()) {
					projectChooser.setCurrentDirectory(myAlbums);
				}
				projectChooser.setDialogTitle(Msg.get("ui.importSettingsTitle"));
				projectChooser.setFileFilter(albumProjectFileFilter);

				int returnVal = projectChooser.showOpenDialog(MileNixFrame.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					importSettingsFromFile(projectChooser.getSelectedFile());
				}
			});
			importMenuImportPublishedSettingsItem.addActionListener(e -> {
				String answer = (String) JOptionPane.showInputDialog(
					MileNixFrame.this,
					Msg.get("ui.importPublishedSettingsInfo"),
					Msg.get("ui.importPublishedSettingsTitle"),
					JOptionPane.INFORMATION_MESSAGE, null, null, importPublishedSettingsAddress);
				// A null answer means the dialog was cancelled.
				if (answer != null) {
					// The entered address is kept as the dialog's default for next time, even if
					// the import then fails.
					importPublishedSettingsAddress = answer;
					// The download and unzip run on a worker thread. done() runs on the event
					// dispatch thread, where the settings are applied.
					new SwingWorker<Properties, Object>() {
						@Override protected Properties doInBackground() throws Exception {
							progressSpinner.workStarted();
							statusBar.setText("");
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							String address = answer.trim();
							// Addresses containing a space are URL-encoded before the scheme and
							// page checks below.
							if (address.indexOf(' ') != -1) {
								address = IO.urlEncode(address);
							}
							final String lowercaseAddress = address.toLowerCase();
							if (!lowercaseAddress.startsWith("http://") && !lowercaseAddress.startsWith("https://")) {
								address = "http://" + address;
							}
							if (lowercaseAddress.endsWith(".html") || lowercaseAddress.endsWith(".htm")) {
								address = address.substring(0, address.lastIndexOf('/'));
							}
							// The whole archive is buffered in memory before it is unzipped.
							IO.downloadFile(new URL(IO.combinePaths(address, "lifeboat.zip")), baos);
							byte[] bytes = baos.toByteArray();
							ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
							ZipInputStream zis = new ZipInputStream(bais);
							Properties props = new Properties();
							ZipEntry entry;
							while (((entry = zis.getNextEntry()) != null)) {
								// everything that ends with *.jap is considered as project file
								if (entry.getName().endsWith(".jap")) {
									// ZipInputStream reads only up to the end of the current
									// entry, so this loads just the first entry whose name ends in
									// ".jap". Any later ones are never read.
									props.load(zis);
									zis.close();
									return props;
								}
							}
							// A FileNotFoundException is what done() turns into the "settings not
							// found" message. Any other failure goes to the generic error dialog.
							throw new FileNotFoundException(Msg.get("ui.projectFileNotFoundError", address));
						}
						@Override protected void done() {
							progressSpinner.workDone();
							try {
								String address = answer.trim();
								if (address.indexOf(' ') != -1) {
									address = IO.urlEncode(address);
								}
								final String lowercaseAddress = address.toLowerCase();
								if (!lowercaseAddress.startsWith("http://") && !lowercaseAddress.startsWith("https://")) {
									address = "http://" + address;
								}
								// get() rethrows any failure from doInBackground as an
								// ExecutionException, which is handled below.
								importSettings(get(), address);
							} catch (InterruptedException e1) {
							} catch (ExecutionException ex) {
								Throwable cause = ex.getCause();
								if (cause instanceof FileNotFoundException) {
									JOptionPane.showMessageDialog(MileNixFrame.this,
										Msg.get("ui.albumSettingsNotFoundError"),
										Msg.get("ui.importPublishedSettingsTitle"),
										JOptionPane.ERROR_MESSAGE);
								} else {
									Debug.showErrorDialog(MileNixFrame.this, cause);
								}
							}
						}
					}.execute();
				}
			});
			// Loads from the same file that "Save as default" writes.
			importMenuImportDefaultSettingsItem.addActionListener(e -> importSettingsFromFile(defaultProjectFile));

			fileMenuOpenItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
			fileMenuOpenItem.addActionListener(e -> {
				// Opening is abandoned if askProjectSave returns false.
				if (!askProjectSave(Msg.get("ui.openProjectMenu"))) {
					return;
				}

				// The previous selection is restored on cancel, so Save keeps writing to the
				// current project rather than to whatever was browsed.
				File oldFile = MileNixFrame.this.projectChooser.getSelectedFile();
				int returnVal = MileNixFrame.this.projectChooser.showOpenDialog(MileNixFrame.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					doLoadProject(MileNixFrame.this.projectChooser.getSelectedFile());
				}
				else {
					MileNixFrame.this.projectChooser.setSelectedFile(oldFile);
				}
			});

			fileMenuProjectGalleryItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			fileMenuProjectGalleryItem.addActionListener(ae -> {
				JProjectsPanel.showDialog(MileNixFrame.this);
			});

			fileMenuSaveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
			fileMenuSaveItem.addActionListener(e -> {
				// Save does nothing until a project file has been chosen. It does not fall back to
				// Save As.
				if (MileNixFrame.this.projectChooser.getSelectedFile() != null) {
					saveProject(MileNixFrame.this.projectChooser.getSelectedFile());
				}
			});

			fileMenuSaveAsItem.addActionListener(e -> {
				File oldFile = MileNixFrame.this.projectChooser.getSelectedFile();
				int returnVal = MileNixFrame.this.projectChooser.showSaveDialog(MileNixFrame.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					saveProject(MileNixFrame.this.projectChooser.getSelectedFile());
				}
				else {
					MileNixFrame.this.projectChooser.setSelectedFile(oldFile);
				}
			});

			fileMenuSaveAsDefaultItem.addActionListener(e -> saveProject(defaultProjectFile));

			fileMenuSaveAsSkinDefaultItem.addActionListener(e -> saveAsSkinDefault());

			openConfigDirectoryMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_C,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK,
					false));
			openConfigDirectoryMenuItem.addActionListener(e -> {
				try {
					BrowserLauncher.openLocal(MiniConfig.getMiniConfig().configDir);
				} catch (IOException e1) {
					// Ignore
				}
			});

			// Shift is added so this does not clash with the plain shortcut on the same key used
			// by Save. The same applies to the O shortcut used by Open.
			openSkinDirectoryMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_S,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK,
					false));
			openSkinDirectoryMenuItem.addActionListener(e -> {
				try {
					File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
					BrowserLauncher.openLocal(skinDir);
				} catch (IOException e1) {
					// Ignore
				}
			});

			openProgramDirectoryMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_P,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK,
					false));
			openProgramDirectoryMenuItem.addActionListener(e -> {
				try {
					BrowserLauncher.openLocal(cfg.progDir);
				} catch (IOException e1) {
					// Ignore
				}
			});

			openImageDirectoryMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_I,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK,
					false));
			openImageDirectoryMenuItem.addActionListener(e -> {
				try {
					// Called before engine is read, so the directory opened comes after it.
					ui2Engine();
					Tracer.getInstance().trace("open image directory");
					BrowserLauncher.openLocal(new File(engine.getDirectory()));
				} catch (IOException e1) {
					// Ignore
				}
			});

			openOutputDirectoryMenuItem.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_O,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK,
					false));
			openOutputDirectoryMenuItem.addActionListener(e -> {
				try {
					ui2Engine();
					Tracer.getInstance().trace("open output directory");
					BrowserLauncher.openLocal(engine.getInterpretedOutputDirectory());
				} catch (IOException e1) {
					// Ignore
				}
			});

			fileMenuRecentFilesMenu.addFileListMenuListener(e -> {
				JFileMenuItem item = (JFileMenuItem) e.getSource();
				loadProject(item.getFullPath());
			});

			helpMenuCheckForUpdates.addActionListener(e -> checkForUpdates(false));

			LicenseManager mgr = context.getLicenseManager();
			// The license item switches between activate and detach whenever identification
			// changes. A user id of -1 means no license is identified.
			mgr.addPropertyChangeListener("identified", (evt) -> {
				helpMenuActivateLicenseMenuItem.setAction(
					mgr.getUserId() != -1 ?
						actions.detachLicenseAction : actions.activateLicenseAction);
			});
			// Sets the initial state, since the listener only fires on later changes.
			helpMenuActivateLicenseMenuItem.setAction(
				mgr.getUserId() != -1 ? actions.detachLicenseAction : actions.activateLicenseAction);

			// Must stay last, after every item above is configured.
			buildMenu();
		}
	}
}

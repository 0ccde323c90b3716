package se.dradedex.milenix;

import digfx.util.FXBinder;

import edu.stanford.ejalbert.BrowserLauncher;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import net.milenix.undo.UndoHandler;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JStackLabel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.URLChecker;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.WebBinder;

public class MileNixFrame extends EasyJFrame implements MileNixWindow {

	/** Frame wide context, like the active project */
	public final MileNixContext context = MileNixContext.getInstance(this);

	/** Special property maintaining a flag as to whether there is a project being visited */
	private BooleanProperty projectLoadedProperty = new SimpleBooleanProperty(false);
	
	/** Data binder */
	public final BeanBinder binder = new BeanBinder();
	
	/** Preferences settings window */
	public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);

	/** Undo handler */
	public final UndoHandler undoHandler = UndoHandler.getInstance();

	/** Update checker */
	private Thread updateCheckerThread = null;

	private ProjectSettings previousProjectSettings = null;

	public MileNixFrameActions actions = new MileNixFrameActions();
	
	/** Main settings panel */
	public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);
	
	NotificationManager notificationManager = new NotificationManager();

	JChangeStatus changeStatus = new JChangeStatus(this);

	public MileNixExplorer albumExplorer;
	
	// Menus
	MileNixFrameMenus frameMenus;

	JShareWindow shareWindow;

	public JSettingsWindow settingsWindow;

	public JProgressDialog progressDialog;

	public JStackLabel statusBar;

	public AlbumBean engine;

	public FileChooser projectChooser;

	/** Puts current settings from windows into the engine bean. */
	void applySettings() {
		// These old values must be captured before ui2Engine overwrites the engine, so the checks
		// below can compare them with the new values.
		boolean oldVisibleOnProfiePage = engine.isVisibleOnProfilePage();
		String oldWebPassword = engine.getWebPassword();

		File oldOutputDirectory=engine.getInterpretedOutputDirectory();
		ui2Engine();
		File outputDirectory=engine.getInterpretedOutputDirectory();

		if(!outputDirectory.equals(oldOutputDirectory) && oldOutputDirectory.exists()){
			// changed album directory
			int answer=JOptionPane.showConfirmDialog(this,
					Msg.get("ui.outputDirectoryChangedPrompt", outputDirectory.getAbsolutePath()),
					Msg.get("ui.outputDirectoryChangedTitle"),
					JOptionPane.YES_NO_OPTION
			);

			if(answer==JOptionPane.YES_OPTION){
				// move directory
				boolean success=oldOutputDirectory.renameTo(outputDirectory);
				// renameTo fails when the target already exists. File.delete only removes an empty
				// directory, so the retry succeeds only if the existing target was empty. A failed
				// move leaves both directories as they were.
				if(!success && outputDirectory.exists()){
					// Remove an existing target directory and retry
					outputDirectory.delete();
					success=oldOutputDirectory.renameTo(outputDirectory);
				}
				if(success){
					directorySelected();
					statusBar.setText(Msg.get("ui.albumMoved", outputDirectory.getAbsolutePath()));
				}
			}
		}

		if(oldVisibleOnProfiePage != engine.isVisibleOnProfilePage() ||
				!oldWebPassword.equals(engine.getWebPassword())){
			// This also triggers when adding something to web password
			messageBox(Msg.get("ui.changesAppliedOnUpload"), Msg.get("ui.shareOnMilenixNet"));
		}

		if (previousProjectSettings != null) {
			try {
				ProjectSettings currentSettings = getProjectSettings();
				// A "settings" event fires only when a baseline exists and differs from the
				// current settings. While previousProjectSettings is null, nothing is compared.
				if (!currentSettings.unionEquals(previousProjectSettings)) {
					// The old and new values always differ, so the property change event is always
					// delivered.
					firePropertyChange("settings", false, true);
				}
				// The baseline advances after every apply, so the next apply is compared against
				// this one, not against the settings as first loaded.
				previousProjectSettings = currentSettings;
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

	@Override
	public void ui2Engine() throws BeanBinderException {
		ui2Engine(engine);
		changeStatus.refresh();
	}

	public void skinUI2Engine(AlbumBean engine) {
		if ((!context.getLicenseManager().isLicenseValid()) &&
			(freeSettings != null)) {
			/* explicitly add static and qt properties... */
			BeanBinder.setProperties (engine, freeSettings.main);
			engine.setSkinVariables(freeSettings.skin);
		}
		else {
			Map vars = getSkinUIVariables();
			// With no skin UI, the engine's existing skin variables are left unchanged.
			if (vars != null) {
				engine.setSkinVariables(vars);
			}
		}
	}
	
	/** Returns getSkinUI() as Map, or null if no skin UI available. */
	public Map getSkinUIVariables() {
		// A skin UI can be a Swing holder, a JavaFX Parent or a web browser. Any other kind yields
		// null.
		Object ui = getSkinUI();
		if (ui instanceof JComponentHolder) {
			Map props = PropertyBinder.getProperties((JComponentHolder)ui);
			return props;
		} else if (ui instanceof Parent) {
			return FXBinder.getMap((Parent)ui);
		} else if (ui instanceof JWebBrowser) {
			try {
				return WebBinder.getMap(((JWebBrowser)ui).getBrowser().getEngine());
			} catch(IOException ex) {
				// The IOException is rethrown unchecked, so callers see a RuntimeException.
				throw new RuntimeException(ex);
			}
		} else {
			return null; // not available...
		}
	}

	/** Put settings from windows into the specified bean */
	public void ui2Engine(AlbumBean engine) throws BeanBinderException {
		// Without a valid license and with free settings loaded, only directory, output directory,
		// skin and style are taken from the UI. Everything else comes from freeSettings, whose
		// main map is updated in place.
		if ((!context.getLicenseManager().isLicenseValid()) &&
			(freeSettings != null)) {
			freeSettings.main.put("directory", settingsWindow.generalPanel.directory.getText());
			freeSettings.main.put("outputDirectory", settingsWindow.generalPanel.outputDirectory.getText());
			freeSettings.main.put("skin", mainSettingsPanel.getSelectedSkin());
			String style = mainSettingsPanel.getSelectedStyle();
			if (style != null) {
				freeSettings.main.put("style", style);
			}
			BeanBinder.setProperties (engine, freeSettings.main);
			engine.setSkinVariables(freeSettings.skin);
		}

		else {
			binder.writeModel(engine);

			skinUI2Engine(engine);

			Map userVariables = settingsWindow.userVariablesTable.getMap();
			engine.setUserVariables(userVariables);

			// When the table is disabled, the engine keeps its previous video parameters.
			if (settingsWindow.videosPanel.videoParametersTable.isEnabled()){
				engine.setVideoParameters(settingsWindow.videosPanel.videoParametersTable.getData());
			}
		}

		// Both branches save the editor state and copy the preferences.
		albumExplorer.editor.saveState();

		BeanBinder.setProperties(engine, preferencesWindow);
	}

	public void fixUIdisabling() {
		// Enable or disable buttons
		frameMenus.fileMenuSaveItem.setEnabled(projectChooser.getSelectedFile() != null);
		actions.duplicateProjectAction.setEnabled(projectChooser.getSelectedFile() != null);
		directorySelected();
	}

	void directorySelected() {
		// Both the project directory and the output directory must be non-empty.
		boolean selected = settingsWindow.getDirectory().length() > 0 && settingsWindow.getOutputDirectory().length() > 0;
		// Building is blocked while an album is being made.
		boolean ready = selected && !engine.isMakingAlbum();

		shareWindow.setShareCurrentEnabled(ready);
		albumExplorer.albumManager.infoAction.setEnabled(ready);
		// Make and publish also stay disabled while the browser panel is rebuilding.
		actions.makeAction.setEnabled(ready && !albumExplorer.browserPanel.isRebuilding());
		actions.makeInBackgroundAction.setEnabled(ready);
		actions.makeAndUploadInBackgroundAction.setEnabled(ready);
		actions.uploadInBackgroundAction.setEnabled(ready);
		actions.forceRebuildAction.setEnabled(ready);
		actions.makeTestAction.setEnabled(ready);
		actions.embedAlbumAction.setEnabled(ready);
		albumExplorer.reviewModeAction.setEnabled(ready);

		// Enable or disable external view and external phone preview
		boolean hasFiles = albumDirHasFiles();
		// Viewing needs only existing output files, not "ready", so it stays available while an
		// album is being made.
		actions.viewAlbumAction.setEnabled(selected && hasFiles);
		actions.phonePreviewerAction.setEnabled(selected && hasFiles && Config.getConfig().isServerBasedPreview()); // Needs files and local server
		actions.publishAction.setEnabled(ready && hasFiles && !albumExplorer.browserPanel.isRebuilding());
	}

	private boolean albumDirHasFiles() {
		File dir=new File(settingsWindow.getOutputDirectory());
		// A relative output directory is resolved against the project directory, e.g. "album"
		// under "/photos" gives "/photos/album".
		if(!dir.isAbsolute()){
			dir=new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
		}
		if(dir.exists() && dir.isDirectory()){
			// Only files accepted by the upload filter count as album files.
			File[] files=dir.listFiles(new UploadBean.UploadFileFilter());
			return files.length > 0;
		} else {
			return false;
		}
	}

	public AlbumObject getRoot() {
		return albumExplorer.getRootFolder();
	}

	private File editDirectory;

	public void initView() {
		File f = new File(settingsWindow.getDirectory());
		// The view is rebuilt only when the project directory changes. Reopening the same
		// directory keeps the current root and the undo history.
		if (editDirectory == null || !editDirectory.equals(f)) {
			editDirectory = f;

			AlbumObjectFactory factory = new AlbumObjectFactory(engine) {
				@Override
				public AlbumFileFilter getFileFilter() {
					// The filter is built lazily, once per factory. The resource directory is
					// removed from the ignored dirs so it stays visible and selectable.
					if (fileFilter == null) {
						fileFilter = new AlbumFileFilter(engine);
						// Allow resources dir to be selected...
						String resName = engine.getResourceDirectory();
						fileFilter.getIgnoreDirs().remove(resName);
					}

					return fileFilter;
				};
				@Override
				public boolean isCacheThumbnails() {
					return Config.getConfig().isCacheThumbnails();
				}
			};

			factory.setUndoNotifier(undoHandler);
			context.setAlbumObjectfactory(factory);

			AlbumObject root = factory.createInstance(f);
			AlbumObject oldRoot = albumExplorer.getRootFolder();
			albumExplorer.setRootFolder(root);
			albumExplorer.viewFolder(root);
			/* Does not make sense to undo this, so reset undo handler */
			undoHandler.discardAllEdits();

			actions.updateCollaborationActions();

			// Fired after the explorer has switched, so listeners see the new root already in
			// place.
			firePropertyChange("rootFolder", oldRoot, root);

			// A project counts as loaded only when the root exists and returns a child list.
			projectLoadedProperty.set(root != null && root.getChildren(false) != null);
		}
	}
	
	void checkForUpdates(final boolean onStartup) {
		
		updateCheckerThread = new Thread("UpdateChecker") {

			@Override
			public void run() {
				try {
					statusBar.pushText(Msg.get("ui.updateCheckInfo"));

					String padVersion = MileNixSite.getTrueInstance().getClientVersion();
					int compare = new VersionNumber(padVersion).compareTo(new VersionNumber(AlbumBean.getInternalVersion()));
					// A positive result means the published version is newer than this build.
					if (compare > 0) {
						LicenseManagerImpl mgr = (LicenseManagerImpl) (MileNixContext.getInstance().getLicenseManager());
						String msg = Msg.get("ui.newUpdateAvailable",padVersion,
								mgr.isLicenseValidFor(padVersion)?Msg.get("ui.freeUpdate"):Msg.get("ui.updateNotFree"));
						int answer = JOptionPane.showConfirmDialog(MileNixFrame.this, msg, Msg.get("ui.checkForUpdatesTitle"),JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (answer == JOptionPane.YES_OPTION) {
							/*
						 * Launch browser to download new update, then exit
						 */
							String uic = "";
							// The UIC is appended only for a valid license with a known UIC.
							if (mgr.isLicenseValid() && mgr.getUIC()!=null) {
								uic = "&uic=" + mgr.getUIC();
							}
							BrowserLauncher.openURL(MileNixSite.getTrueInstance().getUpgradeUrl() + 
									"?utm_source=client&utm_medium=yesButton&utm_campaign=checkForUpdatesDialog" + 
									uic);
							doExit();
						}
					} else if (!onStartup) {
						String msg = Msg.get("ui.versionIsCurrentInfo");
						javax.swing.JOptionPane.showMessageDialog(MileNixFrame.this, msg, Msg.get("ui.checkForUpdates"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (HeadlessException | IOException | ElementException ex) {
					if (!onStartup) {
						ex.printStackTrace(System.err);
						javax.swing.JOptionPane.showMessageDialog(MileNixFrame.this, ex.toString(), Msg.get("ui.checkForUpdatesTitle"),
								JOptionPane.ERROR_MESSAGE);
					}
				} finally {
					// Popping in finally removes the status text on every outcome, including
					// errors.
					statusBar.popText(Msg.get("ui.updateCheckInfo"));
				}
			}
		};
		
		// Daemon, so a pending update check never keeps the JVM alive at exit.
		updateCheckerThread.setDaemon(true);
		updateCheckerThread.start();
	}
	
	void prepareWindow(Window win) {
		// An already visible window is only raised, keeping its current size and position.
		if (win.isShowing()) {
			win.toFront();
			return;
		}

		// Limit window size to the available screen area
		win.pack();
		Dimension windowPreferedSize = win.getPreferredSize();
		GraphicsConfiguration gc = getGraphicsConfiguration();
		Rectangle sb = gc.getBounds();
		// On the default screen the maximum window bounds are used, which leave out taskbars and
		// menu bars. Other screens use their full bounds.
		if (gc.getDevice() == GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()) {
			sb = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		}
		// Each axis is clamped separately. For example, preferred 1600x1200 on 1440x900 bounds
		// gives 1440x900.
		Dimension assignedSize = min(windowPreferedSize, sb.getSize());
		win.setSize(assignedSize);
		win.setLocationRelativeTo(this);
	}
	
	public void show(Window win) {
		prepareWindow(win);
		win.setVisible(true);
	}
	
	public static void centerRelativeTo(Component comp, Component ref) {
		Point refLoc = ref.getLocationOnScreen();
		Dimension refSize = ref.getSize();
		Dimension compSize = comp.getSize();
		// For example, a reference at (100,50) sized 800x600 and a 200x100 component give
		// (400,300). A component larger than the reference gets an offset to the left or above it.
		int xpos = (refSize.width - compSize.width)/2 + refLoc.x;
		int ypos = (refSize.height - compSize.height)/2 + refLoc.y;
		comp.setLocation(xpos, ypos);
	}
	
	private Dimension min(Dimension d1, Dimension d2) {
		int minWidth = d1.width < d2.width ? d1.width : d2.width;
		int minHeight = d1.height < d2.height ? d1.height : d2.height;
		return new Dimension(minWidth, minHeight);
	}
	
	public AlbumBean getEngine() {
		return engine;
	}
	
	public NotificationManager getNotificationManager() {
		return notificationManager;
	}
	
	/** Skin UI component, or null if not present */
	@Override
	public Object getSkinUI() {
		if (settingsWindow == null) {
			return null;
		}
		// A JavaFX skin UI is unwrapped to its scene root. The result is null until a scene is
		// set.
		if (settingsWindow.skinUIHolder.skinUI instanceof JFXPanel) {
			JFXPanel jfxPanel = (JFXPanel)settingsWindow.skinUIHolder.skinUI;
			return jfxPanel.getScene() != null ? jfxPanel.getScene().getRoot() : null;
		}
		return settingsWindow.skinUIHolder.skinUI;
	}	
	
	/* Default is false, to not exit the program */
	boolean exitOnClose;
	
	public boolean isExitOnClose() {
		return exitOnClose;
	}
	
	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}	
	
	public void addFiles(List<File> files) {
		albumExplorer.explorer.handleFileAdd(files);
	}

	ProjectSettings freeSettings;
	
	private static boolean isJustPreferences(Properties props) {
		// Properties without a "skin" key count as preferences only.
		return !props.containsKey("skin");
	}
	
	void setPreviousProjectSettings(ProjectSettings projectSettings) {
		previousProjectSettings = projectSettings;
	}
	
	private void showBrowserErrorMessage() {
		JOptionPane.showMessageDialog(this,
				Msg.get("browser.notWorking"), 
				Msg.get("browser.notWorkingTitle"),
				JOptionPane.ERROR_MESSAGE);
	}
	

	/* Visit URL specified by string. Make sure to use http:-format on url */
	public void openInBrowser(String urlString) {
		try {
			openInBrowser(new URL(urlString), null);
		} catch(java.net.MalformedURLException ex) {
			Debug.showErrorDialog(this, new MalformedURLException(urlString));
		}
	}
	
	/* 
	 * Visit URL specified by string with external or internal browser. Make sure to use http:-format on url 
	 * @param urlString URL to visit
	 * @param useInternal true for the internal browser, false for an external one, null to follow the preferences 
	 **/
	public void openInBrowser(String urlString, Boolean useInternal) {
		try {
			openInBrowser(new URL(urlString), useInternal);
		} catch(java.net.MalformedURLException ex) {
			Debug.showErrorDialog(this, new MalformedURLException(urlString));
		}
	}

		/* 
		 * Visit URL with external or internal browser. Make sure to use http:-format on url 
		 * @param url URL to visit
		 * @param useInternal true for the internal browser, false for an external one, null to follow the preferences 
		 **/
		public void openInBrowser(URL url, Boolean useInternal) {
			openInBrowser(getCurrentProject(), url, useInternal);
		}

	void openInBrowser(AlbumProject ap, URL url, Boolean useInternal) {
		openInBrowser(ap, url, useInternal, 0);
	}

		/** Opens url in the browser.
		 * Special case: Converts file-URL to server URL for serverside preview
		 */
		void openInBrowser(AlbumProject ap, URL url, Boolean useInternal, int modifiers) {
			// A file URL is rewritten first for server based preview, then for the local server.
			// If either step fails, the failure is logged and the file URL is used.
			boolean fileURL = url.getProtocol().equals("file");
			if (fileURL && Config.getConfig().isServerBasedPreview()) {
				try {
					url = prepareServerBasedPreview(ap, new File(url.toURI()));
					fileURL = false;
				} catch (Exception ex) {
					Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

			/* Fix local server URL */
			if (fileURL && Config.getConfig().getLocalServerURL().length() > 0) {
				try {
					File f = new File(url.toURI());
					String relPath = IO.relativePath(f, new File(Config.getConfig().getWebDirectory()));
					// The URL is mapped only for files inside the web directory. A relative path
					// starting with "../" lies outside it.
					if (!relPath.startsWith("../")) {
						url = new URL(IO.combinePaths(Config.getConfig().getLocalServerURL(), relPath));
						fileURL = false;
					}
				} catch (Exception ex) {
					Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

			try {
				if (useInternal == null) {
					// Null follows the preview mode. Every mode except external uses the internal
					// browser.
					useInternal = Config.getConfig().getPreviewMode() != Config.PreviewMode.external;
				}

				// Bit 1 means Shift. Phone preview returns before any browser is chosen and needs
				// an http or https URL.
				if ((modifiers & 1) != 0) {
					// Shift modifier => PhonePreview
					if(url.getProtocol().startsWith("http")){
						JPhonePreviewer.showDialog(this, url);
						return;
					} else {
						Toolkit.getDefaultToolkit().beep();
						JOptionPane.showMessageDialog(this,
								Msg.get("ui.activateEmbeddedWebServer"),
								Msg.get("ui.phonePreviewer"),
								JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				
				// If the internal browser fails with a runtime exception, an Error or an
				// IOException, the page falls back to the external launcher.
				if(useInternal){
					// Use internal browser
					try {
						openWithInternalBrowser(url, fileURL);
					} catch(RuntimeException ex) {
						showBrowserErrorMessage();
						Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
						if (fileURL) {
							openLocalWithBrowserLauncher(new File(url.toURI()));
						} else {
							openWithBrowserLauncher(url);
						}
					} catch (Error error) {
						showBrowserErrorMessage();
						Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, error);
						if (fileURL) {
							openLocalWithBrowserLauncher(new File(url.toURI()));
						} else {
							openWithBrowserLauncher(url);
						}
					} catch (IOException error) {
						showBrowserErrorMessage();
						Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, error);
						if (fileURL) {
							openLocalWithBrowserLauncher(new File(url.toURI()));
						} else {
							openWithBrowserLauncher(url);
						}
					}
				} else {
					if (fileURL) {
						Tracer.getInstance().trace("preview album", "previewMode:external");
						openLocalWithBrowserLauncher(new File(url.toURI()));
					} else {
						openWithBrowserLauncher(url);
					}
				}
			} catch (URISyntaxException ex ) {
				// URISyntaxException is rethrown unchecked.
				throw new RuntimeException( ex );
			}
		}
	

	private void openWithInternalBrowser(URL url, boolean local) throws IOException {
		// Local files skip the check. A remote response code of 401 or higher shows an error
		// instead of the page.
		if (local || URLChecker.getResponseCode(url) < 401) {
			JToggleButton tb = (JToggleButton)albumExplorer.previewAction.getValue("toggleButton");
			// The toggle button may be absent, so it is set only when present.
			if (tb != null) {
				tb.setSelected(true);
			}
			albumExplorer.showPreview();
			albumExplorer.browserPanel.openURL(url);
		} else {
			javax.swing.JOptionPane.showMessageDialog(this,
					Msg.get("browser.URLnotWorking"), 
					Msg.get("browser.URLnotWorking"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void openWithBrowserLauncher(URL url) {
		try {
			BrowserLauncher.openURL(url.toExternalForm());
		} catch(IOException ex) {
			Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	private void openLocalWithBrowserLauncher(File local) {
		try {
			BrowserLauncher.openLocal(local);
		} catch(java.io.IOException ex) {
			System.err.println(ex);
			statusBar.setText(ex.getMessage());
		}
	}

	public File getIndexFile() {
		File dir = new File(settingsWindow.getOutputDirectory());
		if (!dir.isAbsolute()) {
			dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
		}
		// The name and extension are concatenated, e.g. "index" + ".html".
		return new File(dir, settingsWindow.indexPageName.getText() + settingsWindow.pageExtension.getText());
	}
	
	public boolean indexFileExists() {
		if (!getIndexFile().exists()) {
			int answer=JOptionPane.showConfirmDialog(
					this,
					Msg.get("ui.albumNotFoundInfo"),
					Msg.get("ui.preview"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE
					);
			if (answer != JOptionPane.YES_OPTION) {
				albumExplorer.setExplorerView();
				return false;
			}

			// This is a one-shot listener. After the first build finishes it opens the preview,
			// closes the progress dialog and removes itself.
			addMileNixListener(new MileNixAdapter() {
				@Override
				public void albumCreationFinished(MileNixEvent e) {
					try {
						openWithInternalBrowser(getIndexFile().toURI().toURL(), true);
					} catch (IOException ex) {
						Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
					}
					progressDialog.dispose();
					removeMileNixListener(this);
				}
			});
			actions.makeTestAction.actionPerformed(null);
			// Returns true as soon as the test build is started, before the index file exists.
			return true;
		}
		return true;
	}
	
	private static boolean isScreenMenuBar() {
		// Only a value of "true" (case-insensitive) enables the screen menu bar. The default is
		// false.
		return new Boolean(System.getProperty("apple.laf.useScreenMenuBar", "false"));
	}
	
	void setProjectName(String newName) {
		AlbumProject ap = getCurrentProject();
		File oldProjectFile = ap.getProjectFile();
		// The new project file stays in the same folder with a ".jap" extension, e.g. "Trip"
		// becomes "Trip.jap".
		File newProjectFile = new File(ap.getProjectFile().getParentFile(), newName + ".jap");
		ap.setProjectFile(newProjectFile);
		albumExplorer.albumManager.setCurrentProject(ap);
		projectChooser.setSelectedFile(newProjectFile);
		frameMenus.fileMenuRecentFilesMenu.replaceFile(oldProjectFile, newProjectFile);
		setTitle();
	}
	
	public URL prepareServerBasedPreview(File indexFile) throws Exception {
		return prepareServerBasedPreview(getCurrentProject(), indexFile);
	}


}

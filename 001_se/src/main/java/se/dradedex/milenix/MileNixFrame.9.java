package se.dradedex.milenix;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.SmartAction;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.MultilingualAction;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixFrame extends EasyJFrame implements MileNixWindow {

    public final MileNixContext context = MileNixContext.getInstance(this);
    
    public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
    
	// Class members
	JConsoleFrame console = new JConsoleFrame(this);

	public MileNixFrameActions actions = new MileNixFrameActions();


	public MileNixExplorer albumExplorer;	
	JShareWindow shareWindow;
	JSkinInfo skinInfoFrame;
	public JSettingsWindow settingsWindow;
	JPublishWizard publishWizard;
	public JProgressDialog progressDialog;
	public AlbumBean engine;
	JMultiMaker multiMaker;

	
	/**
	 * Holds the frame's menu and toolbar actions. The annotations supply localized text, tooltips
	 * and icons. Several actions start disabled and are enabled elsewhere once an album is loaded.
	 */
	public class MileNixFrameActions {

		// Make, display and publish actions
		@Text("ui.makeTest") 
		@ToolTipText("ui.makeAlbumToolTip")
		public Action makeTestAction = new AbstractAction() {

			{
				setEnabled(false);
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.ALT_DOWN_MASK));
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {				
				makeAlbum(false);
			}
		};
		@Text("ui.forceRemake") 
		@ToolTipText("ui.rebuildAllToolTip")
		Action forceRebuildAction = new AbstractAction() {

			{
				setEnabled(false);
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.SHIFT_DOWN_MASK));				
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {				
				makeAlbum(true);
			}
		};
		@Text(value = "ui.multiMaker", postfix = "...")
		public SmartAction multiMakerAction = new SmartAction() {

			{
				updateToolTip();
				
				// The tooltip is recomputed whenever license validity changes, so it switches
				// between the normal and licensed-only text.
				context.getLicenseManager().addPropertyChangeListener("licenseValid", pce -> updateToolTip());

				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK));
			}

			private void updateToolTip() {
				putValue(SHORT_DESCRIPTION, context.getLicenseManager().isLicenseValid() ? Msg.get("ui.multiMakerToolTip") : Msg.get("ui.licensedOnlyMask"));
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {				
				// multiMaker must be assigned before this action fires. setState(NORMAL) restores
				// it if it was iconified.
				multiMaker.setVisible(true);
				multiMaker.setState(JFrame.NORMAL);
				multiMaker.toFront();
			}
		};
		@Text("ui.settings")
		@Icon("16x16/btn-settings.svg")
		public Action settingsAction = new AbstractAction() {

			{
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Tracer.getInstance().trace("show settings");
				show(settingsWindow);
			}			
		};
		@Icon("16x16/btn-settings.svg")
		public Action skinSettingsAction = new MultilingualAction() {

			{
				setEnabled(false);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Does nothing when the current skin has no settings UI.
				if (getSkinUI() != null) {
					if (!settingsWindow.isShowing()) {
						settingsWindow.pack();
						settingsWindow.setVisible(true);
					}
					Tracer.getInstance().trace("show skin settings");
					settingsWindow.buttonBarPane.show(settingsWindow.skinSettingsPanel);
					settingsWindow.toFront();
				}
			}

			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				// Re-derives the name on every enable change, so the label follows the current
				// skin or shows the no-settings text.
				languageUpdated();
			}

			@Override
			public void languageUpdated() {
				putValue(NAME, getSkinUI() != null ? Msg.get("ui.skinSettings", engine.getSkin()) + "..." : Msg.get("ui.noSkinSettings"));
			}
		};
		@ToolTipText(value = "skinInfo.title", postfix = "...")
		@Icon("16x16/information.svg")
		public Action skinInfoAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {				
				// Created on first use and reused afterwards.
				if (skinInfoFrame == null){
					skinInfoFrame = new JSkinInfo(MileNixContext.getInstance());
				}
				show(skinInfoFrame);
				skinInfoFrame.toFront();
			}			
		};
		@Icon("20x20/btn-view-uploaded.svg")
		public Action viewRemoteAlbumAction = new AbstractAction() {

			{
				setEnabled(false);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
	            // The event may be null; in that case Alt counts as not held.
	            boolean altDown = e!=null && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
				AlbumObjectProperties props = albumExplorer.getRootFolder().getProperties();
				String url = (String) props.get("albumURL");
				// The URL is encoded before parsing. On failure, the error dialog reports the
				// encoded string.
				url = IO.urlEncode(url);
				try {
					if (altDown)
						openInBrowser(getCurrentProject(), new URL(url), Boolean.FALSE, e.getModifiers());
					else
						openInBrowser(getCurrentProject(), new URL(url), null, e.getModifiers());
				} catch (MalformedURLException ex) {
					Debug.showErrorDialog(MileNixFrame.this, new MalformedURLException(url));
				}
			}			
		};
		@Text("ui.preview")
		@ToolTipText("ui.viewAlbumToolTip")
		@Icon("20x20/btn-view.svg")
		public Action viewAlbumAction = new AbstractAction() {

			{
				setEnabled(false);
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					final boolean altDown = e != null && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
					final File indexFile = getIndexFile();
					// With no index page yet, the user confirms, a test build runs, and the page
					// opens when creation finishes.
					if (!indexFile.exists()) {
						// Confirm before creating the index page
						int answer = JOptionPane.showConfirmDialog(MileNixFrame.this,
								Msg.get("ui.albumNotFoundInfo"),
								Msg.get("ui.preview"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE);
						if (answer != JOptionPane.YES_OPTION) {
							return;
						}
						// We'll get a call when the album creation is finished
						// so that we can display the actual page
						final MileNixListener myListener =
								new MileNixAdapter() {
									@Override
									public void albumCreationFinished(MileNixEvent e) {
										try {
											if (altDown)
												openInBrowser(indexFile.toURI().toURL(), false);
											else
												openInBrowser(indexFile.toURI().toURL(), null);
										} catch (MalformedURLException ex) {
											// albumCreationFinished can't throw checked
											// exceptions, so the URL error is rethrown unchecked.
											throw new RuntimeException(ex);
										}
										progressDialog.dispose();
										// The listener removes itself after the first finished
										// build, so later builds don't reopen the browser or
										// dispose the progress dialog again.
										removeMileNixListener(this);
									}
								};
						addMileNixListener(myListener);
						// Start album creation
						makeTestAction.actionPerformed(e);
					} else {
						if (altDown)
							openInBrowser(getCurrentProject(), indexFile.toURI().toURL(), false, e.getModifiers());
						else
							openInBrowser(getCurrentProject(), indexFile.toURI().toURL(), null, e.getModifiers());
					}
				} catch (HeadlessException | MalformedURLException ex) {
					// HeadlessException can come from the confirm dialog when there is no display.
					Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

		};
		@Text("ui.phonePreviewer")
		public Action phonePreviewerAction =  new AbstractAction() {

			{
				setEnabled(false);
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, InputEvent.SHIFT_DOWN_MASK));
			}

			@Override
			public void actionPerformed(ActionEvent e) {				
				// The forwarded event carries only SHIFT_MASK; any modifiers on the original
				// event, Alt included, are dropped.
				viewAlbumAction.actionPerformed(new ActionEvent(e.getSource(), 
						e.getID(), 
						e.getActionCommand(), 
						e.getWhen(), 
						ActionEvent.SHIFT_MASK));
			}
		};
		@Text(value = "ui.sharePanel", postfix = "...")
		Action showShareWindowAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				show(shareWindow);
			}
		};
		@Text(value = "ui.publishPanel", postfix = "...")
		Action showPublishWindowAction = new AbstractAction() {

			{
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK));				
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Holding Shift always builds a new wizard, even if one is already showing.
				if (publishWizard != null && publishWizard.isShowing() && (e.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
					// Already open: just bring it to front
					publishWizard.toFront();
					return;
				}
				// Each call replaces the previous wizard reference.
				publishWizard = new JPublishWizard(context);
				show(publishWizard);
			}
		};
		@Text("ui.upload")
		@ToolTipText("ui.publishToolTip")
		@Icon("20x20/upload.svg")
		public Action publishAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				AccountManager manager = AccountManager.getInstance();
				AccountProfile currentAccount = manager.findCurrentAccount(engine);
				boolean externalAccount = currentAccount != null && !currentAccount.isMyjalbum();
				boolean altDown = e != null && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
				boolean shiftDown = e != null && ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
				if (manager.hasAccounts() && shiftDown) {
					showPublishWindowAction.actionPerformed(e);
				} else if (manager.hasAccounts()) {
					// Display the wizard and immediately start publishing
					// but, first, make sure the album is already made
					ui2Engine();
					File dir = engine.getInterpretedOutputDirectory();
					// A missing output directory means the album hasn't been made, so publishing
					// stops here.
					if (!dir.isDirectory()) {
						JOptionPane.showMessageDialog(MileNixFrame.this,
								Msg.get("publish.invalidOutputDirectoryError"),
								Msg.get("publish.publishAlbumTitle"),
								JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					Tracer.getInstance().trace("open quick publish window");
					final JPublishWizard pw = new JPublishWizard(context);
					prepareWindow(pw);
					// The connect step runs before either branch below, so the wizard opens with a
					// connection already being made.
					pw.accountsStep.connectAction.actionPerformed(null);
					// Upload starts at once when Alt and an external account agree: no Alt with a
					// milenix.net account, or Alt with an external one. In the other two cases the
					// wizard is shown instead.
					if (!(altDown ^ externalAccount)) {
						pw.publishStep.smartUploadAction.actionPerformed(null);
					} else {
						// Internet connection is established
						// before we pop up the publish wizard
						SwingUtilities.invokeLater(() -> show(pw));
					}
				} else {
					JButton toMilenix = new JButton(Msg.get("upload.toMilenixNet"), Icons.get("dor-32-gradient", 24));
					toMilenix.addActionListener(e2 -> {
						// The button sits inside the option dialog, so this finds that dialog and
						// then hides and disposes it.
						getDialogAncestor((JButton) e2.getSource()).setVisible(false);
						getDialogAncestor((JButton) e2.getSource()).dispose();
						ensureSignedIn(Msg.get("ui.upload"), actions.publishAction);
					});
					JButton toOwnSite = new JButton(Msg.get("upload.toOwnWebSite"), Icons.get("earth_mini", 24));
					toOwnSite.addActionListener(e2 -> {
						getDialogAncestor((JButton) e2.getSource()).setVisible(false);
						getDialogAncestor((JButton) e2.getSource()).dispose();
						// A new placeholder account is added first, so the publish window opens
						// with an account to edit.
						AccountManager.getInstance().addAccount(new AccountProfile(Msg.get("publish.NewAccount")));
						actions.showPublishWindowAction.actionPerformed(e);
					});
					try {
						File signupFile = new File(Config.getConfig().progDir, "system/signup.properties");
						if (signupFile.exists()) {
							Map props = IO.readPropertyFile(signupFile);
							String pName = (String) props.get("partnerName");
							String pIconUrl = (String) props.get("partnerIconUrl");
							String pServerName = (String) props.get("partnerServerName");
							String pProtocol = (String) props.get("partnerProtocol");
							if (pName != null && pIconUrl != null) {
								// The partner button replaces the default milenix.net button only
								// when both the name and the icon URL are set. A malformed icon
								// URL is a MalformedURLException, which is an IOException, so it
								// falls through to the catch and the default button stays.
								toMilenix = new JButton(pName, new ImageIcon(new URL(pIconUrl)));
								toMilenix.addActionListener(e2 -> {
									getDialogAncestor((JButton) e2.getSource()).setVisible(false);
									getDialogAncestor((JButton) e2.getSource()).dispose();
									// This has to run before publishWizard is read below, because
									// it is what creates or refreshes the wizard. It reuses the
									// outer event, so Shift from the original click forces a new
									// wizard.
									actions.showPublishWindowAction.actionPerformed(e);
									AccountProfile ap = new AccountProfile(Msg.get("publish.NewAccount"));
									if (pServerName != null)
										ap.setFtpServer(pServerName);
									if (pProtocol != null)
										ap.setProtocol(TransferProtocol.valueOf(pProtocol));
									publishWizard.accountsStep.addAccount(ap);
									publishWizard.accountsStep.ftpUser.requestFocusInWindow();
								});
							}
						}
					} catch (IOException ex) {
						ex.printStackTrace(System.err);
					}
					// The dialog's return value is ignored; each button's own listener closes the
					// dialog and does the work. toMilenix is the initially selected option.
					JOptionPane.showOptionDialog(MileNixFrame.this,
							Msg.get("upload.destinationQuestion"),
							Msg.get("ui.upload"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							new Object[]{toMilenix, toOwnSite},
							toMilenix);
				}
			}
			
		};
		@Text("ui.uploadInBackground")
		public Action uploadInBackgroundAction = new LambdaAction<>(() -> {
			// Without any accounts, this falls back to the interactive publish flow with a null
			// event.
			if (!AccountManager.getInstance().hasAccounts()) {
				publishAction.actionPerformed(null);
			} else
				multiMaker.uploadInBackground(engine);
		}).accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
		@Text("ui.embedAlbum")
		@ToolTipText
		@Icon("16x16/embed.svg")
		public Action embedAlbumAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JSmartDialog dialog = new JSmartDialog(MileNixFrame.this, Msg.get("ui.embedAlbum"));
				JEmbedPanel embedPanel = new JEmbedPanel(context);
				embedPanel.setBorder(null);
				dialog.getContentPane().add(embedPanel);
				dialog.pack();
				dialog.setLocationRelativeTo(MileNixFrame.this);
				dialog.setVisible(true);
			}			
		};

		// Various other actions
		Action showPreferencesWindowAction = new AbstractAction() {

			{
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Tracer.getInstance().trace("show preferences");
				show(preferencesWindow);
			}
		};
		Action showConsoleWindowAction = new AbstractAction() {

			{
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				console.setVisible(true);
			}
		};		
		@Text(value = "ui.activateLicense", postfix = "...")
		Action activateLicenseAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				LicenseManagerImpl mgr = (LicenseManagerImpl) context.getLicenseManager();
				mgr.activateLicense();
			}
		};
		@Text(value = "ui.detachLicense", postfix = "...")
		Action detachLicenseAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				LicenseManagerImpl mgr = (LicenseManagerImpl) context.getLicenseManager();
				int answer = JOptionPane.showConfirmDialog(MileNixFrame.this,
						Msg.get("ui.detachLicenseConfirmation", mgr.getUserName()),
						Msg.get("ui.detachLicense"),
						JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.YES_OPTION) {
					mgr.detachLicense();
				}
			}

		};

		@Text("ui.contextHelp")
		Action contextHelpAction =new AbstractAction()  {
			{
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				Window activeWindow = keyboardFocusManager.getActiveWindow();
				ContextHelp ch = ContextHelp.getInstance();
				// Shows the help registered for whichever window is active at the moment F1 is
				// pressed.
				ch.getContext(activeWindow).getHelpAction().actionPerformed(null);
			}
			
		};

	}

	/**
	 * Walks up the parent chain to the nearest Dialog. Returns null if the component isn't inside
	 * one.
	 */
	private static Window getDialogAncestor(Component c) {
		Container p = c.getParent();
		while (p != null && !(p instanceof Dialog)) {
			p = p.getParent();
		}
		return (Dialog) p;
	}
}

/*
 * Swing dialog that edits a set of album shares kept in a ShareBean and starts or stops the web
 * server that serves them. Picking a share in the list copies its fields into the edit panel and
 * the security dialog. The update action turns those fields back into a Share, replaces the equal
 * entry in the bean's set, refreshes the list and saves settings. Starting pushes window and
 * dialog values into the bean, starts the server, then may map a port over UPnP and test outside
 * access, warning on failure. Start, stop and selection changes call updateURL so the link label
 * and copy button follow the server's running state.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

import net.sbbi.upnp.messages.UPNPResponseException;

import org.eclipse.jetty.util.MultiException;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.event.StatusListener;
import se.dradedex.net.Share;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;

/**
 * Implements StatusListener so that status text from the bean is shown in the parent frame's
 * status bar.
 */
@SuppressWarnings("serial")
public class JShareWindow extends JSmartDialog implements StatusListener { 
	MileNixFrame parent;
	/**
	 * Holds server state, settings and the share set, and this window is registered as its status
	 * listener in jbInit.
	 */
	ShareBean shareBean = new ShareBean();

	Action closeAction;
	Action startAction;
	Action stopAction;
	Action settingsAction;
	Action shareCurrentAlbumAction;
	Action updateShareAction;
	Action removeShareAction;
	Action securitySettingsAction;
	Action copyURLAction;

	Icon copyIcon;
	Icon addShareIcon;
	Icon deleteShareIcon;
	Icon infoIcon;
	Icon startIcon;
	Icon stopIcon;
	Icon settingsIcon;
	
	JLabel infoLabel = new JLabel();
	JButton shareCurrentAlbumButton;
	
	ControlPanel currentShare = new ControlPanel();
	JCheckBox active = new JCheckBox();
	JButton securitySettingsButton;
	JLabel localPathLabel = new JLabel();
	JTextField localPath = new JSmartTextField();
	JLabel uriLabel = new JLabel();
	JTextField uri = new JSmartTextField();
	JLabel urlLabel = new JLabel();
	JLinkLabel url = new JLinkLabel("");
	JButton copyURLButton;
	JButton updateShareButton;
	JButton removeShareButton; 

	JLabel sharesLabel = new JLabel();
	JList<Share> sharesList = new JList<Share>();
	JScrollPane sharesScrollPane = new JScrollPane(sharesList);

	ControlPanel serverControl = new ControlPanel();
	ButtonGroup serverControlButtons = new ButtonGroup();
	JToggleButton startButton;
	JToggleButton stopButton;
	JButton settingsButton;
	JWebServerSettingsDialog settingsDialog;
	/**
	 * Its passwordProtect, userName and password fields act as the edit state for the selected
	 * share's access settings.
	 */
	JShareSecuritySettingsDialog securityDialog;

	/**
	 * Tray popup entry that is added at the top of the menu while the server runs and removed when
	 * it stops.
	 */
	MenuItem shareItem;

	/**
	 * Any exception from jbInit is only printed, so a failure there leaves a partly built dialog.
	 */
	public JShareWindow(MileNixFrame parent) {
		super(parent);
		this.parent = parent;
		try {
			jbInit();
			parent.prepareWindow(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order here matters: actions must exist before the buttons that wrap them and before
	 * setTexts, and securityDialog must exist before the last list entry is selected, because that
	 * selection runs updateCurrentShare.
	 */
	private void jbInit() throws Exception { 
		shareBean.addStatusListener(this);
		
		addShareIcon = Icons.small("share-album");
		deleteShareIcon = Icons.small("stop-sharing-album");
		copyIcon = Icons.small("copy");
		infoIcon = Icons.small("info");
		startIcon = Icons.small("start");
		stopIcon = Icons.small("stop");
		settingsIcon = Icons.small("btn-settings");
		
		closeAction = new AbstractAction("closeAction") {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		// The event is null when another action calls this one, and addTrayIcon(e != null) uses
		// that to show the tray balloon only after a real click.
		startAction = new AbstractAction("startAction", startIcon) {
			public void actionPerformed(ActionEvent e) {
				// Nothing to do if the server is already running
				if (shareBean.isRunning()) return;
				// Copies values into the bean before starting; settingsAction uses getProperties
				// to fill a dialog from the bean and setProperties to read it back, which shows
				// the direction.
				BeanBinder.setProperties(shareBean, JShareWindow.this);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				try {
					shareBean.start();
					startButton.setSelected(true);
					updateURL();
					addTrayIcon(e != null);
				} catch (MultiException ex) {
					setCursor(Cursor.getDefaultCursor());
					// Selecting the stop toggle puts the button group back into the stopped state
					// after a failed start.
					stopButton.setSelected(true);
					if (ex.getThrowable(0) instanceof BindException)
						JOptionPane.showMessageDialog(JShareWindow.this, 
								Msg.get("share.bindErrorInfo", shareBean.getPort()),
								Msg.get("share.shareAlbum"), JOptionPane.ERROR_MESSAGE);
					else
						Debug.showErrorDialog(parent, ex);
					return;
				} catch (Exception ex) {
					setCursor(Cursor.getDefaultCursor());
					stopButton.setSelected(true);
					Debug.showErrorDialog(parent, ex);
					return;
				}
				// This phase runs only after a successful start, and none of its failures stop the
				// server again.
				try {
					// A host name of "localhost" means no outside access, so both the port mapping
					// and the access test are skipped.
					if (shareBean.isDoPortMapping() 
							&& !"localhost".equals(shareBean.getHostName()))
						shareBean.ensurePortMapping();
					if (!"localhost".equals(shareBean.getHostName())
							&& !shareBean.albumAccessTest())
						JOptionPane.showMessageDialog(JShareWindow.this,
								Msg.get("share.softwareFirewallInfo"),
								Msg.get("share.shareAlbum"), JOptionPane.WARNING_MESSAGE);
				} catch (HeadlessException | IOException | UPNPResponseException e1) {
					// When mapping fails, port forwarding advice with this machine's address is
					// shown only if the album still cannot be reached; if that address cannot be
					// read, the advice is silently dropped.
					if (!shareBean.albumAccessTest())
						try {
							JOptionPane.showMessageDialog(JShareWindow.this,
									Msg.get("share.portForwardingInfo", shareBean.getPort(), 
											InetAddress.getLocalHost().getHostAddress()),
									Msg.get("share.shareAlbum"), JOptionPane.WARNING_MESSAGE);
						} catch (IOException e2) {
						}
					return;
				} finally {
					// The cursor is reset here on every path of the second phase, while the early
					// returns in the first phase reset it themselves.
					setCursor(Cursor.getDefaultCursor());
				}	
			}
		};
		// The stop toggle is not selected here; a click on it already selects it through the
		// button group.
		stopAction = new AbstractAction("stopAction", stopIcon) {
			public void actionPerformed(ActionEvent e) {
				try {
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					shareBean.stop();
					updateURL();
					removeTrayIcon();
				} catch (Exception ex) {
					setCursor(Cursor.getDefaultCursor());
					Debug.showErrorDialog(parent, ex);
				}
				setCursor(Cursor.getDefaultCursor());	
			}
		};
		settingsAction = new AbstractAction("settingsAction", settingsIcon) {
			public void actionPerformed(ActionEvent e) {
				try {
					BeanBinder.getProperties(shareBean, settingsDialog);
					settingsDialog.setVisible(true);
					// Settings are applied only when OK was pressed. A running server is stopped
					// and restarted so that values such as the port take effect, and the restart
					// passes a null event, so no tray balloon appears.
					if (settingsDialog.isOkPressed()) {
						boolean running = shareBean.isRunning();
						if (running) stopAction.actionPerformed(null);
						BeanBinder.setProperties(shareBean, settingsDialog);
						shareBean.updateLogger();
						if (running) startAction.actionPerformed(null);
						shareBean.saveSettings();
					}
				} catch (IOException e1) {
					Debug.showErrorDialog(JShareWindow.this, e1);
				} catch (BeanBinderException e1) {
					Debug.showErrorDialog(JShareWindow.this, e1);
				}
				
			}
		};
		shareCurrentAlbumAction = new AbstractAction("shareCurrentAlbumAction") {
			public void actionPerformed(ActionEvent e) {
				// The engine is updated from the UI first so its directory is current. A directory
				// ending in Summer gives the uri /Summer, and the local path is the engine's
				// output directory.
				parent.ui2Engine();
				uri.setText("/" + new File(parent.engine.getDirectory()).getName());
				File dir = parent.engine.getInterpretedOutputDirectory();
				localPath.setText(dir.getAbsolutePath());
				active.setSelected(true);
				updateShareAction.actionPerformed(null);
				startAction.actionPerformed(null);
				JOptionPane.showMessageDialog(parent, Msg.get("share.shareCurrentAlbumInfo"), 
						Msg.get("share.shareAlbum"), JOptionPane.INFORMATION_MESSAGE);
			}
		};
		// Kept disabled unless updateURL finds the server running.
		copyURLAction = new AbstractAction(null, copyIcon) {
			public void actionPerformed(ActionEvent e) {
				StringSelection stringSelection = new StringSelection(url.getText());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
			}
		};
		updateShareAction = new AbstractAction("updateShareAction") {
			public void actionPerformed(ActionEvent e) {
				try {
					Share updatedShare = new Share(localPath.getText(), uri.getText(), active.isSelected());
					updatedShare.passwordProtect = securityDialog.passwordProtect.isSelected();
					updatedShare.userName = securityDialog.userName.getText();
					updatedShare.password = securityDialog.password.getText();
					// Roots the uri under "/" before the share is stored.
					validateShareUri(updatedShare);
					Set<Share> shares = shareBean.getShares();
					// Removing before adding matters: Set.add keeps an existing equal element, so
					// without the remove an edited share would keep its old field values.
					shares.remove(updatedShare);
					shares.add(updatedShare);
					shareBean.setShares(shares);
					sharesList.setListData(shares.toArray(new Share[shares.size()]));
					updateURL();
					shareBean.saveSettings();
				} catch (IOException ex) {
					Debug.showErrorDialog(parent, ex);
				} catch (ValidationFailedException ex) {
					System.err.println("Err: " + ex);
					// The dialog text is the description passed to ValidationFailedException.
					JOptionPane.showMessageDialog(JShareWindow.this,
					    ex.getLocalizedMessage(),
					    "This is the title",
					    JOptionPane.ERROR_MESSAGE);
				}
					
			}
		};
		removeShareAction = new AbstractAction("removeShareAction") {
			public void actionPerformed(ActionEvent e) {
				Set<Share> shares = shareBean.getShares();
				// The share to remove is built from the edit fields rather than taken from the
				// list selection, so what is removed is whatever entry equals those field values.
				Share share = new Share(localPath.getText(), uri.getText(), active.isSelected());
				shares.remove(share);
				shareBean.setShares(shares);
				sharesList.setListData(shares.toArray(new Share[shares.size()]));
				try {
					shareBean.saveSettings();
				} catch (IOException ex) {
					Debug.showErrorDialog(parent, ex);
				}
			}
		};
		securitySettingsAction = new AbstractAction("securitySettingsAction", settingsIcon) {
			public void actionPerformed(ActionEvent e) {
				// The dialog is read right after setVisible returns, and only passwordProtect is
				// copied into the selected share; user name and password are stored at the next
				// update.
				securityDialog.setVisible(true);
				Share share = getCurrentShare();
				if (share != null)
					share.passwordProtect = securityDialog.passwordProtect.isSelected();
			}
		};
		url.addActionListener( e -> {
			// The link opens directly when loopback access works or proxy access is not confirmed;
			// otherwise the user is asked, and on yes the address built from the local host is
			// opened instead.
			if (shareBean.loopbackAccessOk || !shareBean.accessViaProxyOk)
				try {
					System.out.println("Opening " + url.getURI());
					Desktop.getDesktop().browse(url.getURI());
				} catch (IOException e1) {
				}
			else {
				int answer = JOptionPane.showConfirmDialog(JShareWindow.this, 
						Msg.get("share.loopbackAccessInfo"),
						Msg.get("share.shareAlbum"), 
						JOptionPane.YES_NO_OPTION,
						JOptionPane.INFORMATION_MESSAGE);
				if (answer == JOptionPane.YES_OPTION)
					try {
						BrowserLauncher.openURL(getFinalLocalURL(uri.getText()));
					} catch (IOException | UPNPResponseException e1) {
					}
			}
		});
		shareCurrentAlbumButton = new JButton(shareCurrentAlbumAction);
		shareCurrentAlbumButton.setIcon(addShareIcon);
		copyURLButton = new JButton(copyURLAction);
		copyURLAction.setEnabled(false);
		updateShareButton = new JButton(updateShareAction);
		removeShareButton = new JButton(removeShareAction);
		removeShareButton.setIcon(deleteShareIcon);
		securitySettingsButton = new JButton(securitySettingsAction);
		
		startButton = new JToggleButton(startAction);
		stopButton = new JToggleButton(stopAction);
		serverControlButtons.add(startButton);
		serverControlButtons.add(stopButton);
		settingsButton = new JButton(settingsAction);

		settingsDialog = new JWebServerSettingsDialog(parent, true); 
		securityDialog = new JShareSecuritySettingsDialog(parent, true); 
		
		// The window starts in the stopped state, which matches the bean before any start.
		stopButton.setSelected(true);

		sharesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sharesList.addListSelectionListener(e -> updateCurrentShare());
		sharesList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if  (e.getKeyCode() == KeyEvent.VK_DELETE)
					removeShareAction.actionPerformed(null);
			}
		});
		
		registerActions(closeAction);
		setTexts();

		Container content = getContentPane();
		content.setLayout(new RiverLayout());

		Font boldFont = sharesLabel.getFont().deriveFont(Font.BOLD);
		sharesLabel.setFont(boldFont);
		content.add("br hfill", sharesLabel);
		content.add(infoLabel);
		content.add("br", shareCurrentAlbumButton);
		content.add(removeShareButton);
		
		sharesScrollPane.setPreferredSize(new Dimension(370, 130));
		content.add("br vtop hfill", sharesScrollPane);

		serverControl.setUseExtraSpace(false);
		serverControl.add(startButton);
		serverControl.add(stopButton);
		serverControl.add("br", settingsButton);
		content.add("", serverControl);
		
		currentShare.add(uriLabel);
		currentShare.add("tab hfill", uri);
		currentShare.add(securitySettingsButton);
		currentShare.add(active);
		currentShare.add("br", localPathLabel);
		currentShare.add("tab hfill", localPath);
		currentShare.add("br", urlLabel);
		currentShare.add("tab", url);
		currentShare.add(copyURLButton);
		currentShare.add("hfill", new JLabel());
		currentShare.add(updateShareButton);
		content.add("br hfill", currentShare);

		shareBean.loadSettings();
		Set<Share> shares = shareBean.getShares();
		sharesList.setListData(shares.toArray(new Share[shares.size()]));
		// If the list is empty, index is -1 and nothing is selected; otherwise the last share is
		// selected, which fills the edit panel through the selection listener.
		int index = sharesList.getModel().getSize() - 1; 
		if (index >= 0)
			sharesList.setSelectedIndex(index);
		
		// Created once and reused, so adding and removing it on each start and stop does not build
		// new items.
		shareItem = MileNixTrayIcon.createMenuItem(parent.actions.showShareWindowAction);
	}

	/**
	 * The share is changed in place, so the caller's Share object carries the joined uri
	 * afterwards.
	 */
	private void validateShareUri(Share share)
			throws ValidationFailedException {
		share.uri = IO.combinePaths("/", share.uri);
		
	}

	@SuppressWarnings("unused") // Ignore exception here...
	private void addTrayIcon(boolean showMsg) {
		try {
			MileNixTrayIcon trayIcon = MileNixTrayIcon.getInstance();
			trayIcon.getPopupMenu().insert(shareItem, 0); // Place Share at the top of the popup menu
			trayIcon.workStarted();
			if (!Platform.isLinux())
				trayIcon.displayMessage(Msg.get("trayIcon.title"), 
										Msg.get("trayIcon.message"),
										TrayIcon.MessageType.INFO);
		} catch (UnsupportedOperationException e) {
		}
	}

	@SuppressWarnings("unused") // Ignore exception here...
	private void removeTrayIcon() {
		try {
			MileNixTrayIcon trayIcon = MileNixTrayIcon.getInstance();
			trayIcon.getPopupMenu().remove(shareItem);
			trayIcon.workDone();
		} catch (UnsupportedOperationException e) {
		}
	}
	
	private Share getCurrentShare() {
		return sharesList.getSelectedValue();
	}

	/**
	 * With no selection nothing changes. Firing passwordProtectAction lets the security dialog
	 * react to the checkbox state it was just given.
	 */
	private void updateCurrentShare() {
		Share share = getCurrentShare();
		if (share != null) {
			uri.setText(share.uri);
			localPath.setText(share.localPath);
			active.setSelected(share.active);
			securityDialog.passwordProtect.setSelected(share.passwordProtect);
			securityDialog.userName.setText(share.userName);
			securityDialog.password.setText(share.password);
			securityDialog.passwordProtectAction.actionPerformed(null);
			updateURL();
		}
	}

	/**
	 * Names are set on the actions, not the buttons, so every button built from an action takes
	 * the new text.
	 */
	public void setTexts() {
		setTitle(Msg.get("ui.sharePanel"));
		infoLabel.setIcon(infoIcon);
		infoLabel.setToolTipText(Msg.get("share.infoLabel"));
		sharesLabel.setText(Msg.get("share.sharesList"));
		shareCurrentAlbumAction.putValue(Action.NAME, Msg.get("share.shareCurrentAlbum"));
		updateShareAction.putValue(Action.NAME, Msg.get("share.update"));
		removeShareAction.putValue(Action.NAME, Msg.get("remove"));
		securitySettingsAction.putValue(Action.NAME, Msg.get("share.securitySettings"));
		serverControl.setTitle(Msg.get("share.serverControlBorder")) ;
		closeAction.putValue(Action.NAME, Msg.get("close"));
		startAction.putValue(Action.NAME, Msg.get("share.start"));
		stopAction.putValue(Action.NAME, Msg.get("share.stop"));
		settingsAction.putValue(Action.NAME, Msg.get("share.settings"));	
		currentShare.setTitle(Msg.get("share.currentShareBorder"));
		active.setText(Msg.get("share.active"));
		uriLabel.setText(Msg.get("share.name"));
		localPathLabel.setText(Msg.get("share.localPath"));
		urlLabel.setText(Msg.get("share.url"));
		copyURLAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("share.urlToolTip"));
	}

	/**
	 * Port 80 is left out of the URL, so port 8080 with uri /Summer gives the host followed by
	 * :8080/Summer. An empty host name falls back to the bean's external address, which can raise
	 * the UPnP exception.
	 */
	private String getFinalURL(String uri) throws IOException, UPNPResponseException {
		String portStr = shareBean.getPort() == 80 ? "" : ":" + shareBean.getPort();
		return  "http://" 
				+ (shareBean.getHostName().length() > 0 ? 
						shareBean.getHostName() :
						shareBean.getExternalAddress())
				+ portStr+ uri;
	}

	/**
	 * Same format as getFinalURL, but it always uses this machine's address so the share can be
	 * opened from here.
	 */
	private String getFinalLocalURL(String uri) throws IOException, UPNPResponseException {
		String portStr = shareBean.getPort() == 80 ? "" : ":" + shareBean.getPort();
		return  "http://" 
				+ InetAddress.getLocalHost().getHostAddress()
				+ portStr+ uri;
	}

	/**
	 * If building the URL fails, the label and copy button keep their previous state.
	 */
	private void updateURL() {
		if (shareBean.isRunning())
			try {
				url.setText(getFinalURL(uri.getText()));
				url.setURL(getFinalURL(uri.getText()));
				copyURLAction.setEnabled(true);
			} catch (UPNPResponseException e) {
			} catch (IOException e) {
			}
		else {
			url.setText("Web server not running");
			url.setURL((String)null);
			copyURLAction.setEnabled(false);
		}
	}

	/**
	 * Each status message goes both to standard output and to the parent frame's status bar.
	 */
	public void statusChanged(String msg) {
		System.out.println(msg);
		parent.statusBar.setText(msg);
	}

	/**
	 * The description given to the constructor is returned as the localized message that
	 * updateShareAction shows.
	 */
	private static class ValidationFailedException extends Exception {
		private String description;
		ValidationFailedException(String description) {
			this.description = description;
		}
		public String getLocalizedMessage() {
			return description;
		}
	}

	/**
	 * Lets the parent enable or disable sharing the current album; the button follows because it
	 * wraps this action.
	 */
	public void setShareCurrentEnabled(boolean enabled) {
		shareCurrentAlbumAction.setEnabled(enabled);
	}
}

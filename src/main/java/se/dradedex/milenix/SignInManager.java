/*
 * Manages the user's sign-in session through a lazily created singleton that keeps the credentials
 * in two Swing fields, shows a modal undecorated sign-in dialog, and copies the dialog's choices
 * into the preferences window before saving them. doSignIn sets the signed-in flags at once, then
 * a daemon thread asks AccountManager for the account status and updates the license state, the
 * toolbar action, the status panel and the stored expiry. That thread may also create or update a
 * local account profile. Listeners hear of changes through a PropertyChangeSupport created on
 * first registration, and a one-shot Runnable set by setOnConfirmedSignIn runs on the event thread
 * after a confirmed sign-in. Failed authentication resets the flags and reopens the dialog.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.milenix.resty.web.RobustResty;

import se.dradedex.component.JLinkLabel;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.Platform;

public class SignInManager {

	/**
	 * Fired as true to false by doSignOut; doSignIn fires the same literal "signIn" as false to
	 * true, so a listener registered for this name hears both.
	 */
	public static final String SIGNIN_PROPERTY = "signIn";

	private static final String MILENIX_SUPPORTER = "mileNixSupporter";

	/**
	 * Set by the first getInstance call and reused afterwards.
	 */
	private static SignInManager theInstance;

	protected MileNixContext context;
	/**
	 * Null until getDialog builds it; signUpAction and closeAction read it directly, because they
	 * are only reached from widgets inside this dialog.
	 */
	protected JSignInDialog theDialog;

	/**
	 * The dialog lays out these same field instances, so whatever the user types is what
	 * getUserName and getPassword return.
	 */
	protected JTextField userName = new JTextField(10);
	protected JPasswordField password = new JPasswordField(10);

	/**
	 * Are we trying a signin at the moment
	 */
	protected boolean signedIn;

	/**
	 * If we have confirmed the signin with the servers
	 */
	protected boolean confirmedSignedIn;
	/**
	 * Mirrors signedIn for JavaFX observers; each place that writes signedIn sets this property to
	 * the same value.
	 */
	private ReadOnlyBooleanWrapper signedInProperty = new ReadOnlyBooleanWrapper(false);

	/**
	 * Created by the first listener registration; until then firePropertyChange does nothing.
	 */
	private PropertyChangeSupport changeSupport;
	/**
	 * One-shot callback: cleared once it has been scheduled or dropped, and cleared when the user
	 * closes the dialog.
	 */
	private Runnable onConfirmedSignIn;

	/**
	 * Null until a background sign-in gets an answer; if the request throws IOException it keeps
	 * its previous value.
	 */
	protected AccountManager.AccountStatus status;
	/**
	 * Holds the "accountExpires" timestamp written by doSignIn.
	 */
	protected Preferences preferences = Preferences.userNodeForPackage(SignInManager.class);

	/**
	 * Copies the dialog's checkboxes into the preferences window. With remember me ticked it
	 * stores both credentials and enables background sign-in on start; otherwise it blanks only
	 * the stored password and leaves the stored user name alone. Preferences are saved before
	 * doSignIn, so these choices persist even if authentication then fails.
	 */
	protected Action signInAction = new AbstractAction(Msg.get("ui.signIn"), Icons.small("sign-in")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			getDialog().setVisible(false);
			JPreferencesWindow prefs = getWindow().preferencesWindow;
			theDialog.doNotShowAgain.setSelected(false);
			prefs.doNotShowSigninAgain.setSelected(false);
			boolean rememberMe = theDialog.rememberMe.isSelected();
			prefs.rememberSignIn.setSelected(rememberMe);
			prefs.backgroundSignInOnStart.setSelected(rememberMe);
			if (rememberMe) {
				prefs.userName.setText(getUserName());
				prefs.password.setText(getPassword());
			} else {
				prefs.password.setText(""); // No password for auto signin
			}
			prefs.savePreferences();
			doSignIn();
		}
	};

	/**
	 * Seeds the sign-up dialog with the current credentials and copies its fields back only when
	 * isSignupOk reports success, so cancelling leaves the typed values untouched.
	 */
	protected Action signUpAction = new AbstractAction(Msg.get("ui.noUserName")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			JSignUpDialog dialog = new JSignUpDialog(theDialog);
			dialog.userName.setText(userName.getText());
			dialog.password.setText(new String(password.getPassword()));
			dialog.setVisible(true);
			if (dialog.isSignupOk()) {
				userName.setText(dialog.userName.getText());
				password.setText(new String(dialog.password.getPassword()));
			}
		}
	};

	/**
	 * Declines sign-in: clears both flags and drops any pending callback so it never runs later.
	 * Background sign-in on start is always switched off here, and the stored credentials are
	 * erased unless remember me is ticked. It is also called with a null event from the dialog's
	 * close hit area.
	 */
	protected Action closeAction = new AbstractAction(Msg.get("ui.noThanks")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			Tracer.getInstance().trace("close signin clicked");
			signedIn = false;
			signedInProperty.set(false);
			theDialog.setVisible(false);
			onConfirmedSignIn = null;
			Tracer.getInstance().trace("close signin confirmed");
			// Save doNotShowAgain and rememberMe state
			JPreferencesWindow prefs = getWindow().preferencesWindow;
			prefs.doNotShowSigninAgain.setSelected(theDialog.doNotShowAgain.isSelected());
			boolean rememberMe = theDialog.rememberMe.isSelected();
			prefs.rememberSignIn.setSelected(rememberMe);
			prefs.backgroundSignInOnStart.setSelected(false);
			if (!rememberMe) {
				prefs.userName.setText("");
				prefs.password.setText("");
			}
			prefs.savePreferences();
		}
	};

	/**
	 * Prefills the credentials from the preferences window when the frame exists; if the instance
	 * is created before the frame, both fields start empty.
	 */
	protected SignInManager() {
		context = MileNixContext.getInstance();
		if (getWindow() != null) {
			JPreferencesWindow prefs = getWindow().preferencesWindow;
			userName.setText(prefs.userName.getText());
			password.setText(prefs.password.getText());
		}
	}

	public static SignInManager getInstance() {
		if (theInstance == null) {
			theInstance = new SignInManager();
		}
		return theInstance;
	}

	/**
	 * Users should call getInstance() instead
	 */
	@Deprecated
	public static SignInManager getInstance(MileNixFrame window) {
		return getInstance();
	}

	/**
	 * The constructor allows a null frame, but the other methods use the result without a check,
	 * so they need the frame to exist.
	 */
	protected MileNixFrame getWindow() {
		return context.getFrame();
	}

	@Deprecated
	public String getLicenseCode() {
		return context.getLicenseManager().getLicenseCode();
	}

	@Deprecated
	public boolean isLicenseValid() {
		return context.getLicenseManager().isLicenseValid();
	}

	@Deprecated
	public boolean isOldDonor() {
		return context.getLicenseManager().isOldDonor();
	}

	/**
	 * Null until a background sign-in has received a status.
	 */
	public AccountManager.AccountStatus getAccountStatus() {
		return status;
	}

	/**
	 * Blanks the stored and typed password and turns off background sign-in, so the next start
	 * does not sign in again; the user name is kept. Also hides the account status panel.
	 */
	public void doSignOut() {
		Tracer.getInstance().trace("signout");
		JPreferencesWindow prefs = getWindow().preferencesWindow;
		prefs.backgroundSignInOnStart.setSelected(false);
		prefs.password.setText("");
		password.setText("");
		prefs.savePreferences();

		signedIn = false;
		signedInProperty.set(false);
		confirmedSignedIn = false;
		getWindow().accountStatusPanel.setVisible(false);
		firePropertyChange(SIGNIN_PROPERTY, true, false);
	}

	/**
	 * Returns at once: both flags are set on the calling thread, while the network work runs on a
	 * daemon thread that does not keep the JVM alive.
	 */
	private void doSignIn() {
		Tracer.getInstance().trace("signin");
		signedIn = true;
		signedInProperty.set(true);
		Thread backgroundThread = new Thread("Background authenticator") {
			@Override
			public void run() {
				try {
					try {
						// An AuthenticationException here skips everything down to the outer
						// catch. An IOException is caught just below instead, so the
						// confirmed-sign-in steps still run with status unchanged.
						status = AccountManager.getMilenixAccountStatus(getUserName(), getPassword());
						((LicenseManagerImpl) context.getLicenseManager()).checkLicenseStatus(status);
						String userName = status.get("username");
						setUserName(userName); // Trust the user name returned in the status
						getWindow().actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", getUserName()));
						Date accountExpires = status.getAccountExpires();
						if (accountExpires == null) {
							// Never expires
							accountExpires = new Date(99999999999999L);
						}
						// The expiry is stored only for paid, unexpired accounts; an unpaid
						// account, or a paid one whose date has passed, has the key removed
						// instead.
						if (status.isPaid() && new Date().before(accountExpires)) {
							preferences.putLong("accountExpires", accountExpires.getTime());
						} else {
							preferences.remove("accountExpires");
						}
						// Display status
						getWindow().accountStatusPanel.setStatus(status);
						getWindow().accountStatusPanel.setVisible(true);
						firePropertyChange("signIn", false, true);
					} catch (IOException ex) {
						if (Config.getConfig().isDebugMode()) {
							ex.printStackTrace(System.err);
						}
					}
					// Reached after a successful status fetch and also after an IOException, so
					// the toolbar switches to the sign-out action in both cases.
					confirmedSignedIn = true;
					getWindow().actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", getUserName()));
					getWindow().toolBars.signInOutButton.setAction(getWindow().actions.signOutAction);
					// The presence of accountType in the status gates all local account handling;
					// a null status skips it.
					if (status != null && status.containsKey("accountType")) {
						// Check if active mileNix account exists
						AccountManager mgr = AccountManager.getInstance();
						AccountProfile existing = mgr.findMileNixAccountByUserName(getUserName());
						// With no local accounts at all, the profile created by activating the
						// remote account is used in place of the lookup result, which may be null.
						if (!mgr.hasAccounts()) {
							// First time user
							existing = activateMilenixAccount(mgr);
						}
						// Keeps the stored FTP password equal to the one just used to sign in; a
						// failure to save is only printed.
						if (existing != null && !existing.getFtpPassword().equals(getPassword())) {
							// If signing in with a new password
							existing.setFtpPassword(getPassword());
							try {
								mgr.saveAccounts();
							} catch (Exception ex) {
								ex.printStackTrace(System.err);
							}
						}
						AccountProfile previouslySelected = mgr.findAccountByName(MileNixContext.getInstance().getEngine().getAccountProfileName());
						// Switches the engine to this account only when no profile was selected or
						// the selected one reports isMyjalbum, then calls markAsClean on the
						// window.
						if (existing != null && !existing.equals(previouslySelected)) {
							if (previouslySelected == null || previouslySelected.isMyjalbum()) {
								getWindow().getEngine().setAccountProfileName(existing.getName());
								getWindow().markAsClean();
							}
						}
					}
					// With a status that lacks accountType, the callback is dropped and the user
					// is offered an upgrade page instead. With accountType present, or with a null
					// status after a network failure, the callback is queued on the event thread.
					// In every case it is then cleared.
					if (onConfirmedSignIn != null) {
						if (status != null && !status.containsKey("accountType")) {
							try {
								SwingUtilities.invokeLater(() -> {
									int answer = JOptionPane.showConfirmDialog(getWindow(), Msg.get("ui.noActiveStorage"), Msg.get("ui.upload"),
															JOptionPane.YES_NO_OPTION,
															JOptionPane.ERROR_MESSAGE);
									if (answer == JOptionPane.YES_OPTION) {
										// If no external browser can be opened, the IOException is
										// ignored and nothing else happens.
										String upgradeURL = MileNixSite.getInstance().getMyMileNixUpgradeUrl() + "/?utm_source=client&utm_medium=yesButton&utm_campaign=signInDialog&referrer=milenixSignInDialog&cid=" + AccountManager.getCid(getUserName(), getPassword());
										try {
											BrowserLauncher.openURL(upgradeURL);
										} catch (IOException e) {
											// No external browser available
										}
									}
								});
							} catch (Exception ex) {
								ex.printStackTrace(System.err);
							}
						} else {
							SwingUtilities.invokeLater(onConfirmedSignIn);
						}
						onConfirmedSignIn = null;
					}
				} catch (AuthenticationException ex) {
					signedIn = false;
					signedInProperty.set(false);
					try {
						SwingUtilities.invokeAndWait(() -> {
							JOptionPane.showMessageDialog(theDialog != null && theDialog.isVisible() ? theDialog : context.getFrame(), Msg.get("ui." + ex.getMessage()), Msg.get("ui.signIn"), JOptionPane.INFORMATION_MESSAGE);
							showDialog();
						});
					} catch (InterruptedException | InvocationTargetException ex1) {
						ex1.printStackTrace(System.err);
					}
				}
			}
		};
		backgroundThread.setDaemon(true);
		backgroundThread.start();
	}

	/**
	 * Posts the credentials and language as a form to the activation URL and parses the "result"
	 * and "account" elements from the reply. A missing result throws a RuntimeException that is
	 * not caught here. A missing account, a parse error or a network failure returns null.
	 * Otherwise it builds a profile from the account attributes and adds it to the manager without
	 * saving the accounts.
	 */
	private AccountProfile activateMilenixAccount(AccountManager manager) {
		try {
			Map data = new HashMap();
			data.put("userName", getUserName());
			data.put("password", getPassword());
			data.put("language", Config.getConfig().getInterpretedLanguage());
			data.put("confirmed", "true");
			RobustResty r = new RobustResty();
			String doc = r.text(MileNixSite.getTrueInstance().getMyMileNixActivationUrl(), RobustResty.form(data)).toString();
			Debug.log("Response from authetication: " + doc);
			String result = Elements.contentOfElement("result", doc);
			Element account = Elements.getElementByName("account", doc, false);
			if (result == null) {
				throw new RuntimeException("Script error. Please contact support@host.example:\n" + doc);
			}
			if (account == null) {
				return null;
			}
			Map attributes = account.getAttributes();
			AccountProfile newProfile = new AccountProfile((String) attributes.get("webRootURL"));
			BeanBinder.setProperties(newProfile, attributes);
			newProfile.setName();
			manager.addAccount(newProfile);
			return newProfile;
		} catch (ElementException ex) {
			ex.printStackTrace(System.err);
			return null;
		} catch (IOException e) {
			// Not able to connect to server
			return null;
		}
	}

	/**
	 * Either signs in in the background with the stored credentials, or runs a background license
	 * check and shows the sign-in button.
	 */
	public void onStart() {
		JPreferencesWindow prefs = getWindow().preferencesWindow;
		if (prefs.backgroundSignInOnStart.isSelected()) {
			Tracer.getInstance().trace("bg signin");
			doSignIn();
		} else {
			((LicenseManagerImpl) context.getLicenseManager()).backgroundCheckLicenseStatus();
			getWindow().toolBars.signInOutButton.setVisible(true);
		}
	}

	public ReadOnlyBooleanProperty signedInProperty() {
		return signedInProperty.getReadOnlyProperty();
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public boolean isConfirmedSignedIn() {
		return confirmedSignedIn;
	}

	/**
	 * Trimmed, while getPassword returns the password exactly as typed.
	 */
	public String getUserName() {
		return userName.getText().trim();
	}

	public void setUserName(String userName) {
		this.userName.setText(userName);
	}

	public String getPassword() {
		return new String(password.getPassword());
	}

	public void setPassword(String password) {
		this.password.setText(password);
	}

	/**
	 * Synchronized so that only one dialog is built; the window's sign-in action is disabled while
	 * it is being built and enabled again afterwards.
	 */
	private synchronized JSignInDialog getDialog() {
		if (theDialog == null) {
			getWindow().actions.signInAction.setEnabled(false);
			theDialog = new JSignInDialog(getWindow());
			getWindow().actions.signInAction.setEnabled(true);
		}
		return theDialog;
	}

	public void showDialog() {
		Tracer.getInstance().trace("signin presented");
		getDialog();
		// Centers on the frame when it is showing, otherwise on the screen: a 500x300 dialog on a
		// 1920x1080 screen lands at (710, 390). The modal setVisible call then blocks until the
		// dialog closes.
		if (getWindow().isShowing()) {
			MileNixFrame.centerRelativeTo(theDialog, getWindow());
		} else {
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension screenSize = tk.getScreenSize();
			Dimension frameSize = theDialog.getSize();
			theDialog.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		}
		theDialog.setVisible(true);
	}

	/**
	 * Replaces any pending callback; the callback runs at most once, after the next confirmed
	 * sign-in.
	 */
	public void setOnConfirmedSignIn(Runnable r) {
		this.onConfirmedSignIn = r;
	}

	/**
	 * Null listeners are ignored; the support object is created on first use.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null || changeSupport == null) {
			return;
		}
		changeSupport.removePropertyChangeListener(listener);
	}

	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Does nothing until a listener has been added.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		if (changeSupport == null) {
			return;
		}
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Modal, undecorated dialog whose buttons and links are bound to the manager's actions and
	 * credential fields.
	 */
	public class JSignInDialog extends JDialog {
		JSmartBackgroundPanel backgroundPanel = new JSmartBackgroundPanel();

		JLabel userNameLabel = new JLabel(Msg.get("ui.userName"));
		JLinkLabel signupLink = new JLinkLabel(signUpAction);
		JLabel passwordLabel = new JLabel(Msg.get("ui.password"));
		JLinkLabel forgotPasswordLink = new JLinkLabel(MileNixSite.getInstance().getForgotPasswordUrl(), Msg.get("ui.forgotPassword"), Msg.get("ui.forgotPasswordToolTip"));
		JCheckBox rememberMe = new JCheckBox(Msg.get("ui.rememberMe"), true);

		JButton signInButton = new JButton(signInAction);

		JCheckBox doNotShowAgain = new JCheckBox(Msg.get("ui.doNotShowAgain"));

		JButton noThanksButton = new JButton(closeAction);

		JLinkLabel whySignInLink = new JLinkLabel(MileNixSite.getInstance().getWhySignInUrl(), Msg.get("ui.whySignIn"));

		public JSignInDialog(JFrame frame) {
			super(frame, true);
			init();
		}

		private void init() {
			getRootPane().putClientProperty("apple.awt.draggableWindowBackground", "false");
			setUndecorated(true);

			rememberMe.setOpaque(false);
			doNotShowAgain.setOpaque(false);

			ImageIcon icon = new ImageIcon(getClass().getResource("images/signinwindow.png"));

			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A 22x20 area at the top-right edge, starting 6 px from the top: for a
					// 400-px-wide dialog it covers x 378 to 400 and y 6 to 26.
					Rectangle hitArea = new Rectangle(getWidth() - 22, 6, 22, 20);
					if (hitArea.contains(e.getPoint())) {
						closeAction.actionPerformed(null);
					}
				}
			});

			JPreferencesWindow prefs = getWindow().preferencesWindow;
			// Overrides the constructor's default of true with the saved preference.
			rememberMe.setSelected(prefs.rememberSignIn.isSelected());
			doNotShowAgain.setSelected(prefs.doNotShowSigninAgain.isSelected());

			backgroundPanel.setBackground(MileNixColor.control);
			backgroundPanel.setBackgroundImage(convertColorFormat(icon));
			backgroundPanel.setOpaque(true);
			if (!Platform.isMac()) {
				backgroundPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.darkGray));
			}
			setContentPane(backgroundPanel);

			setLargerFont(userNameLabel);
			setLargerFont(userName);
			setLargerFont(passwordLabel);
			setLargerFont(password);
			if (Platform.isMac()) {
				setSmallerFont(signupLink);
				setSmallerFont(forgotPasswordLink);
			}

			// Outer panel with 30 px of empty border on the top, bottom and right; the 56-px-high
			// top container and the zero-width west panel only reserve space.
			JPanel c = new JGlassPanel();
			c.setLayout(new BorderLayout());
			c.setBorder(BorderFactory.createEmptyBorder(30, 0, 30, 30));
			backgroundPanel.add(c);

			JPanel topContainer = new JGlassPanel();
			topContainer.setLayout(new BorderLayout());
			topContainer.setPreferredSize(new Dimension(200, 56));
			JPanel centeredLabelPanel = new JGlassPanel();
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.CENTER;
			gridbag.setConstraints(centeredLabelPanel, constraints);
			centeredLabelPanel.setLayout(gridbag);
			c.add(topContainer, BorderLayout.NORTH);

			JPanel fieldsContainer = new JGlassPanel();
			fieldsContainer.setPreferredSize(new Dimension(300, 140));
			if (Platform.isMac()) {
				fieldsContainer.setLayout(new RiverLayout(5, 3));
			} else {
				fieldsContainer.setLayout(new RiverLayout(5, 4));
			}
			fieldsContainer.add("p right", userNameLabel);
			fieldsContainer.add(userName);
			fieldsContainer.add("br", signupLink);
			fieldsContainer.add("p", passwordLabel);
			fieldsContainer.add(password);
			fieldsContainer.add("br", forgotPasswordLink);
			c.add(fieldsContainer, BorderLayout.CENTER);
			JPanel emptyPanel = new JGlassPanel();
			emptyPanel.setPreferredSize(new Dimension(0, 140));
			c.add(emptyPanel, BorderLayout.WEST);

			JPanel southContainer = new JGlassPanel();
			southContainer.setPreferredSize(new Dimension(260, 55));
			southContainer.setLayout(new RiverLayout(1, 2));
			southContainer.add("p right", rememberMe);
			southContainer.add(new JLabel("    "));
			southContainer.add(signInButton);
			c.add(southContainer, BorderLayout.SOUTH);

			// Pressing Enter triggers sign-in.
			getRootPane().setDefaultButton(signInButton);
			setLargerFont(signInButton);

			pack();
		}

		/**
		 * Redraws the icon at its own size into an ARGB buffer, so the result keeps its alpha
		 * channel.
		 */
		private Image convertColorFormat(ImageIcon ii) {
			// Convert image to keep PNG alpha levels intact
			BufferedImage bi = new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.drawImage(ii.getImage(), 0, 0, bi.getWidth(), bi.getHeight(), this);
			return bi;
		}
	}

	/**
	 * Sets an absolute 15-point size, whatever the current size is.
	 */
	private static void setLargerFont(JComponent comp) {
		Font f = comp.getFont();
		comp.setFont(f.deriveFont(15F));
	}

	/**
	 * Shrinks by two points relative to the current size, for example from 13 to 11.
	 */
	private static void setSmallerFont(JComponent comp) {
		Font f = comp.getFont();
		comp.setFont(f.deriveFont(f.getSize2D() - 2F));
	}

	// A transparent panel letting the parent's background show through
	class JGlassPanel extends JPanel {
		public JGlassPanel() {
			super();
			setOpaque(false);
			// Zero alpha, so nothing is painted even if opacity is turned back on.
			setBackground(new Color(255, 255, 255, 0));
		}
	}

	/**
	 * Fills its background when opaque, then draws bg and image at the origin with the Src
	 * composite, so their pixels and alpha replace what lies beneath instead of blending with it.
	 */
	static class JSmartBackgroundPanel extends JPanel {
		Image bg;
		Image image;

		public void setBackgroundImage(Image im) {
			image = im;
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			if (isOpaque()) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			Composite backup = g2d.getComposite();
			g2d.setComposite(AlphaComposite.Src); // Full replace of pixels, not using old alpha
			if (bg != null) {
				g.drawImage(bg, 0, 0, null);
			}
			if (image != null) {
				g.drawImage(image, 0, 0, null);
			}
			g2d.setComposite(backup);
		}

		/**
		 * At least as large as the image in each direction: a 400x300 image with a layout size of
		 * 350x320 gives 400x320.
		 */
		@Override
		public Dimension getPreferredSize() {
			if (image == null) {
				return super.getPreferredSize();
			}
			Dimension sp = super.getPreferredSize();
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			return new Dimension(Math.max(width, sp.width), Math.max(height, sp.height));
		}
	}

}

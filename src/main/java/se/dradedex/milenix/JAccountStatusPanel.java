/*
 * Shows how much hosting storage the signed-in account uses: a bordered meter with a percentage
 * label over a coloured bar, a gift-card button and an "upgrade" link. setStatus parses the usage,
 * quota and gift-card strings from an account status map, stores them in the meter, then refreshes
 * the texts and repaints. updateAction fetches a fresh status on a SwingWorker and feeds it back
 * through setStatus on the event thread. The meter's popup menu and left click open browser pages,
 * each URL built from a site address, tracking parameters and a cid taken from
 * AccountManager.getCid with the stored credentials. Each time the meter is shown it fades in,
 * driven by a background thread.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * A Swing component for displaying and managing an accounts status.
 * This component shows the amount of storage used by a certain hosting account.
 */
public class JAccountStatusPanel extends JComponent implements Multilingual {
	final MileNixContext context;

	private AccountManager.AccountStatus accountStatus;

	private JLabel mileNixStorageLabel = new JLabel();
	/**
	 * Starts as a plain JLabel's default font; the constructor shrinks it by 2 points on the Mac
	 * before the meter is built, and the meter's label then uses this font.
	 */
	Font font = mileNixStorageLabel.getFont();

	@Text("ui.upgrade")
	@ToolTipText("ui.upgradeStorage")
	private JLinkLabel upgradeStorageLink;
	private JProgressSpinner updateSpinner;
	private JAccountStatusMeter meter;

	/**
	 * Null when the last status had no "giftCards" entry, which hides giftsButton in
	 * languageUpdated.
	 */
	private Integer giftCards;
	private JButton giftsButton;

	Action showGiftsPageAction = new AbstractAction() {
	{
		putValue(SMALL_ICON, Icons.small("gift"));
	}

	// Does nothing when nobody is signed in; an IOException from launching the browser is printed
	// to standard output.
	public void actionPerformed(ActionEvent e) {
		try {
			SignInManager mgr = SignInManager.getInstance();
			String userName = mgr.getUserName();
			
			if (userName == null)
				return;
			
			// Give-away base URL, then fixed tracking parameters, then the cid derived from the
			// current user name and password.
			String giveAwayHostingURL = MileNixSite.getInstance().getGiveAwayHostingUrl()
					+ "/?utm_source=client&utm_medium=giveAwayHostingAction&utm_campaign=accountStatusPanel&referrer=milenixStatusBar"
					+ "&cid=" + AccountManager.getCid(userName, mgr.getPassword());
			BrowserLauncher.openURL(giveAwayHostingURL);
		}
		catch (IOException ex) {
			ex.printStackTrace(System.out);
		}
	}
	};

	/**
	 * Set the value of this panel using an account status object.
	 *
	 * @param accountStatus the status object.
	 */
	public void setStatus(AccountManager.AccountStatus accountStatus) {
		this.accountStatus = accountStatus;
		String usage = accountStatus.get("usage");
		String quota = accountStatus.get("quota");
		// Reset first so that a status without "giftCards" hides a button left visible by an
		// earlier status.
		giftCards = null;

		if (accountStatus.containsKey("giftCards"))
			giftCards = Integer.parseInt(accountStatus.get("giftCards"));
		
		// Both values are needed; if either is absent both are cleared and the meter shows "---"
		// and "--". A non-numeric value makes parseInt or parseLong throw NumberFormatException
		// before setValues runs.
		if (usage != null && quota != null)
			setValues(Long.parseLong(usage), Long.parseLong(quota));
		else
			setValues(null, null);
	}

	public AccountManager.AccountStatus getStatus() {
		return accountStatus;
	}

	private void setValues(Long used, Long quota) {
		// Writes the meter's private fields directly; languageUpdated then rebuilds the label, the
		// tooltip and the gift button state from them.
		meter.used = used;
		meter.quota = quota;
		languageUpdated();
		repaint();
	}

	/**
	 * Construct a new account status panel.
	 */
  public JAccountStatusPanel(MileNixContext context) {
	  // Use a somewhat smaller font on the Mac.
	  if (Platform.isMac())
		  font = font.deriveFont(font.getSize2D()-2);

	  upgradeStorageLink = new JLinkLabel("", "");
	  updateSpinner = new JProgressSpinner(16);
	  giftsButton = new JPlainButton(showGiftsPageAction);
	  this.context = context;
    // Created only after the font has been adjusted, because the meter's init applies this panel's
    // font to its label.
    meter = new JAccountStatusMeter();
		Msg.maintainTranslated(this);

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		upgradeStorageLink.setFont(font);
		// Forwards link clicks to upgradeStorageAction; that field's initializer has already run
		// before the constructor body, so it is non-null here.
		upgradeStorageLink.addActionListener(upgradeStorageAction::actionPerformed);

		updateSpinner.setVisible(false);

		add(updateSpinner);
		add(meter);
		add(giftsButton);
		add(Box.createHorizontalStrut(6));
		add(upgradeStorageLink);
		add(Box.createHorizontalStrut(6));
	}

	/**
	 * Also forwarded to the meter so that its fade-in animation restarts.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		meter.setVisible(visible);
	}

	public void languageUpdated() {
		giftsButton.setVisible(giftCards != null);
		if (giftCards != null)
			giftsButton.setToolTipText(Msg.get("ui.giftCardsLeft", giftCards));
		// meter is null until the constructor assigns it, so this check covers any call made
		// before then.
		if (meter != null)
			meter.setTexts();
	}

	@Text("ui.upgradeStorage")
	Action upgradeStorageAction = new AbstractAction(){
		public void actionPerformed(ActionEvent e) {
			try {
				SignInManager mgr = SignInManager.getInstance();
				String userName = mgr.getUserName();
				if (userName == null)
					return;
				
				String upgradeURL = MileNixSite.getInstance().getMyMileNixUpgradeUrl() + "/?" +
						"utm_source=client&utm_medium=upgradeStorageAction&utm_campaign=accountStatusPanel&referrer=milenixStatusBar"
						+ "&cid=" + AccountManager.getCid(userName, mgr.getPassword());
				BrowserLauncher.openURL(upgradeURL);
			}
			catch (IOException ex) {
				ex.printStackTrace(System.out);
			}
		}
	};

	Action gotoSiteAction = new AbstractAction(){
		public void actionPerformed(ActionEvent e) {
			try {
				SignInManager mgr = SignInManager.getInstance();
				String userName = mgr.getUserName();
				if (userName == null)
					return;

				// Points to the user's own page under "/users/<userName>/" on the home URL.
				String siteURL = MileNixSite.getInstance().getHomeUrl() + "/users/" + userName + "/?" +
						"utm_source=client&utm_medium=gotoSiteAction&utm_campaign=accountStatusPanel&referrer=milenixStatusBar"
						+ "&cid=" + AccountManager.getCid(userName, mgr.getPassword());
				BrowserLauncher.openURL(siteURL);
			}
			catch (IOException ex) {
				ex.printStackTrace(System.out);
			}
		}
	};

	@Text("edit.update")
	Action updateAction = new AbstractAction(){
		public void actionPerformed(ActionEvent e) {
			// Acts as a reentry guard: the action stays disabled while a fetch runs, so a second
			// click during the fetch is ignored.
			if (!isEnabled())
				return;

			setEnabled(false);
			updateSpinner.setVisible(true);

			new SwingWorker<AccountManager.AccountStatus, Object>() {
				// Runs off the event thread. The "Not signed in" exception reaches done() wrapped
				// in an ExecutionException and is shown as an error dialog.
				protected AccountManager.AccountStatus doInBackground() throws Exception {
					SignInManager mgr = SignInManager.getInstance();
					if (!mgr.isSignedIn())
						throw new RuntimeException("Not signed in");

					return AccountManager.getMilenixAccountStatus(mgr.getUserName(), mgr.getPassword());
				}

				// Runs on the event thread. Whether get() returns, is interrupted or fails, the
				// action is re-enabled and the spinner hidden afterwards.
				protected void done() {
					try {
						AccountManager.AccountStatus status = get();
						setStatus(status);
					} catch (InterruptedException e) { // Ignore
					} catch (ExecutionException ex) {
						Debug.showErrorDialog(JAccountStatusPanel.this, ex.getCause());
					}
					updateAction.setEnabled(true);
					updateSpinner.setVisible(false);
				}
			}.execute();
		}
	};

	private class JAccountStatusMeter extends JComponent implements Multilingual{
    private JLabel accountStatusLabel = new JLabel();

		/**
		 * Both values count units of 1024 bytes; see formatUsed and formatQuota.
		 */
		private Long used = null;
		private Long quota = null;

    private DecimalFormat formatter = new DecimalFormat("0.0");

		/**
		 * Opacity from 0 to 1 used by paintComponent; setVisible animates it.
		 */
		private float alpha = 1;

		public JAccountStatusMeter() {
			init();
		}

		private void init() {
			JPopupMenu popupMenu = new JPopupMenu();

			popupMenu.addPopupMenuListener(new PopupMenuListener() {
				// Refreshes gotoSiteAction each time the menu opens. It is enabled and named after
				// the account's FTP server only when a signed-in user has a matching account
				// profile.
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					String userName = SignInManager.getInstance().getUserName();
					if (userName != null) {
						AccountProfile account = AccountManager.getInstance().findMileNixAccountByUserName(userName);
						if (account != null) {
							gotoSiteAction.setEnabled(true);
							gotoSiteAction.putValue(AbstractAction.NAME, Msg.get("share.gotoURL") + " " + account.getFtpServer());
							return;
						}
					}
					gotoSiteAction.setEnabled(false);
					gotoSiteAction.putValue(AbstractAction.NAME, "No account activated");
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});

			popupMenu.add(gotoSiteAction);
			popupMenu.add(upgradeStorageAction);
			popupMenu.addSeparator();
			popupMenu.add(updateAction);

			setComponentPopupMenu(popupMenu);

			addMouseListener(new MouseListener() {

				public void mouseClicked(MouseEvent e) {
					// Only a left click opens the site; the action ignores its event argument and
					// returns early when no user is signed in.
					if (e.getButton() == MouseEvent.BUTTON1)
						gotoSiteAction.actionPerformed(null);
				}

				public void mousePressed(MouseEvent e) {
				}

				public void mouseReleased(MouseEvent e) {
				}

				public void mouseEntered(MouseEvent e) {
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}

				public void mouseExited(MouseEvent e) {
					setCursor(Cursor.getDefaultCursor());
				}
			});

			accountStatusLabel.setFont(font);

			setTexts();

			setLayout(new BorderLayout());

			setBorder(BorderFactory.createLineBorder(MileNixColor.border));
			updateSpinner.setVisible(false);

			JPanel textPanel = new JPanel(new BorderLayout());
			textPanel.setOpaque(false);
			textPanel.setBorder(BorderFactory.createEmptyBorder(0,6,0,6));
			textPanel.add(accountStatusLabel, BorderLayout.CENTER);

			add(textPanel, BorderLayout.CENTER);
		}

		private void setTexts() {
			accountStatusLabel.setText(Msg.get("ui.percentUsed",
					used!=null && quota!=null && quota!=0 ? 100l*used/quota : "---"));
			setToolTipText(Msg.get("ui.mileNixStorage") + ": "
					+ Msg.get("publish.quotaInfo", formatUsed(), formatQuota()));
		}

		private String formatUsed() {
			if (used == null)
				return "--";
			// For example, used = 2048 is formatted as 2,097,152 bytes.
			return DataSizeFormatter.formatBytes(used*1024).toString();
		}

		private String formatQuota() {
			if (quota == null)
				return "--";
			return DataSizeFormatter.formatBytes(quota*1024).toString();
		}

		public void setVisible(boolean visible) {
			// alpha is reset before super.setVisible so that the first paint after showing is
			// fully transparent.
			if (visible)
				alpha = 0;
			super.setVisible(visible);
			if (visible) {
				new Thread("animator") {
					public void run() {
						try {
						alpha = 0;
						// alpha rises by 0.08 every 30 ms: after 12 steps it is 0.96 and still
						// passes the test, and step 13 leaves about 1.04, so the fade takes about
						// 390 ms.
						while (alpha <= 1f) {
							sleep(30);
							repaint();
							alpha += 0.08f;
						}
						}
						catch (InterruptedException e) {
							// ignore
						}
					}
				}.start();
			}
		}

		protected void paintComponent(Graphics g2) {
			Graphics2D g = (Graphics2D) g2;
			// Clamped because the animator overshoots to about 1.04, and
			// AlphaComposite.getInstance accepts only values from 0 to 1.
			if (alpha < 0)
				alpha = 0;
			else if (alpha > 1f)
				alpha = 1f;
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			g.setComposite(composite);

			g.setColor(this.getBackground());

			Insets in = this.getInsets();
			// Drawing area inside the line border's insets.
			int w = this.getWidth() - in.left - in.right;
			int h = this.getHeight() - in.top - in.bottom;

			g.fillRect(in.left, in.top, w, h);

			if (used != null && quota != null) {
				try {
					// Float division, capped at 1 so that the bar never exceeds the width. Used
					// 600 and quota 1000 give 0.6, a bar 60% of w wide.
					float ratio = used / (float) quota;
					if (ratio > 1)
						ratio = 1f;
					Color c = rainbow(ratio);
					g.setColor(c);
					g.fillRect(in.left + 0, in.top, (int) (w * ratio), h);
				}
				catch (ArithmeticException e) {
					// ignore
				}
			}
			// Called after the fills, so the text panel holding the label is painted over the bar.
			super.paintComponent(g);
		}

    public void languageUpdated() {
	    setTexts();
    }
  }

	/**
	 * Maps a usage ratio to a colour: flat green below 0.5, then 0.5 to 1 is rescaled to 0 to 1,
	 * the first half blending green to yellow and the second yellow to red. Ratio 0.8 rescales to
	 * 0.6, giving mix(yellow, red, 0.2).
	 */
	private static Color rainbow(float ratio) {
		Color green = new Color(0, 180, 0,100);
		// dilute lowers only alpha: yellow becomes (int)(255*0.7) = 178 and red (int)(255*0.2) =
		// 51.
		Color yellow = dilute(Color.yellow,.3f);
		Color red = dilute(Color.red,.8f);

		// Red is only in the last 50%

		float threshold = 0.5f;
		if (ratio < threshold)
			return green;

		ratio = (ratio-threshold)/(1.0f-threshold);

		if (ratio < 0.5)
			return mix(green, yellow, ratio * 2);
		return mix(yellow, red, (ratio - 0.5f) * 2);
	}

	/**
	 * Linear blend of each channel, alpha included: balance 0 returns c1's values and balance 1
	 * returns c2's.
	 */
	private static Color mix(Color c1, Color c2, float balance) {
		float invBal = 1 - balance;
		return new Color(
			(int)(c1.getRed() * invBal + c2.getRed() * balance),
			(int)(c1.getGreen() * invBal + c2.getGreen() * balance),
			(int)(c1.getBlue() * invBal + c2.getBlue() * balance),
			(int)(c1.getAlpha() * invBal + c2.getAlpha() * balance)
		);
	}

	private static Color dilute(Color c, float amount) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)(c.getAlpha()*(1f-amount)));
	}

	private static Color darker(Color c) {
		// Scales RGB by 0.6 and sets a fixed alpha of 150.
		float FACTOR = 0.6f;
		return new Color((int)(c.getRed() * FACTOR),
				(int)(c.getGreen() * FACTOR),
				(int)(c.getBlue() * FACTOR), 150);
	}

}

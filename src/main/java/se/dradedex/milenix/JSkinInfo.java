/*
 * Shows a non-modal dialog about the skin the engine currently has loaded, with local details from
 * its skin properties, remote details fetched from the skin site and buttons to update, delete or
 * reset it. Each call to update() rebuilds the general panel from local data, shows spinners, then
 * starts a RemoteInformationWorker. That worker fetches XML off the event thread and, in done(),
 * fills in the latest version, support and homepage links and feature icons, or falls back to a
 * "no remote info" message. The dialog refreshes itself when it is shown and when the frame fires
 * "skinLoaded" while it is visible.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import us.monoid.web.Resty;
import us.monoid.web.XMLResource;
import net.miginfocom.swing.MigLayout;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JPackingCollapsiblePanel;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.RiverLayout;
import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.AliasAction;
import se.dradedex.util.IO;
import se.dradedex.util.VersionNumber;

public class JSkinInfo extends JDialog {
	MileNixContext context;
	SkinProperties props;

	JLinkLabel moreSkinsLink = new JLinkLabel();

	JCollapsiblePanel generalPanel = new JPackingCollapsiblePanel(Msg
			.get("skinInfo.general"), new RiverLayout());

	JCollapsiblePanel featurePanel = new JPackingCollapsiblePanel(Msg
			.get("skinInfo.features"), new MigLayout("insets 8, wrap 2",
			"[]20[]"));

	JPanel buttonPanel = new JPanel(new RiverLayout());

	JProgressSpinner versionSpinner = new JProgressSpinner(16, true);

	JProgressSpinner featureSpinner = new JProgressSpinner(32, true);

	/**
	 * Worker for the most recent update() call; closing the dialog cancels it, and a new one
	 * replaces it on each refresh.
	 */
	RemoteInformationWorker remoteInfoWorker;

	/**
	 * Downloads and installs the skin named by the "title" property from the site's download URL;
	 * a malformed URL is only logged.
	 */
	Action updateSkin = new AbstractAction(Msg.get("edit.update")) {
		{
			this.putValue(Action.SMALL_ICON, Icons.small("download"));
		}

		public void actionPerformed(ActionEvent e) {
			String skinName = props.getProperty("title");
			SkinManager sm = new SkinManager();
			try {
				URL url = new URL(MileNixSite.getInstance().getSkinDownloadUrl(
						skinName));
				sm.installSkin(skinName, url, null);
			} catch (MalformedURLException ex) {
				java.util.logging.Logger.getLogger(JSkinInfo.class.getName())
						.log(Level.SEVERE, null, ex);
			}
		}
	};

	Action deleteSkin = new AbstractAction(Msg.get("edit.delete")) {
		{
			this.putValue(Action.SMALL_ICON, Icons.small("delete"));
		}

		public void actionPerformed(ActionEvent e) {
			MileNixFrame window = context.getFrame();
			// Pushes the UI state into the engine first, so the skin name read next is the one
			// currently selected in the frame.
			context.getFrame().ui2Engine();
			String name = context.getEngine().getSkin();
			int answer = JOptionPane.showConfirmDialog(window, Msg.get(
					"skinInfo.deleteQuestion", name), Msg
					.get("skinInfo.deleteLabel"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Any answer other than Yes, including closing the prompt, leaves the skin untouched.
			if (answer != JOptionPane.OK_OPTION) {
				return;
			}
			ChainedDirectory chainedSkinsDir = Config.getConfig().chainedSkinsDir;
			File skinDir = chainedSkinsDir.getFile(name);
			try {
				// The skin is unloaded and deselected before its directory is recycled, so the
				// engine no longer holds it; an unload failure is ignored and the delete goes
				// ahead.
				context.getEngine().unloadCurrentSkin();
			} catch (IOException ex) {
			}
			context.getEngine().setSkin("");
			IO.recycle(skinDir);
			// The chained directory is resolved again after recycling: if the same name now maps
			// to a different existing directory, a copy in another layer remains, so the user is
			// told and that copy is selected again.
			File remainingSkinDir = chainedSkinsDir.getFile(name);
			if (remainingSkinDir.exists() && !remainingSkinDir.equals(skinDir)) {
				JOptionPane.showMessageDialog(window, Msg.get(
						"skinInfo.deleteInfo", name), Msg
						.get("skinInfo.deleteLabel"),
						JOptionPane.INFORMATION_MESSAGE);
				context.getEngine().setSkin(name);
			}
			// Rescans the skin list in the main settings panel and refreshes this dialog to
			// reflect the skin that is now active.
			window.mainSettingsPanel.scanSkins();
			update();
		}
	};

	Action resetDefaults = new AbstractAction(Msg.get("ui.resetDefaults")) {
		{
			this.putValue(Action.SMALL_ICON, Icons.small("reset"));
		}

		public void actionPerformed(ActionEvent e) {
			// The status message appears only when a defaults file was actually deleted; if it is
			// absent, delete() returns false and nothing is shown.
			if (context.getFrame().getSkinDefaultsFile().delete()) {
				context.getFrame().statusBar.setText(Msg
						.get("ui.skinDefaultsResetInfo"));
			}
		}
	};

	/**
	 * Bound to Escape in init(); it cancels any pending remote lookup before hiding the dialog.
	 */
	Action closeAction = new AbstractAction("close") {
		public void actionPerformed(ActionEvent e) {
			onClose();
			setVisible(false);
		}
	};

	JLabel name;

	JLabel author;

	JLabel currentVersion;

	JLabel latestVersion;

	JLinkLabel downloadURL;

	JLinkLabel supportURL;

	JLinkLabel homepageURL;

	JLinkLabel location;

	JButton deleteButton = new JButton(deleteSkin);

	JButton updateButton = new JButton(updateSkin);

	JButton resetButton = new JButton(resetDefaults);

	JButton settingsButton;

	public JSkinInfo(MileNixContext context) {
		super(context.getFrame(), Msg.get("skinInfo.title"));
		try {
			this.context = context;
			// Created here rather than in update() because update() adds it to the panel on every
			// call, and checkVersion() later writes to this same label; it stays hidden until a
			// remote version or "???" is known.
			latestVersion = new JLabel();
			latestVersion.setVisible(false);
			this.setLayout(new RiverLayout());
			init();
		} catch (Exception ex) {
			java.util.logging.Logger.getLogger(JSkinInfo.class.getName()).log(
					Level.SEVERE, null, ex);
		}
	}

	private void onClose() {
		if (remoteInfoWorker != null)
			remoteInfoWorker.cancel(true);
	}

	private void init() {
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JComponent pane = getLayeredPane();
		// Registered WHEN_IN_FOCUSED_WINDOW on the layered pane so Escape closes the dialog
		// whichever child has focus.
		pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

		moreSkinsLink.setText(Msg.get("ui.downloadSkins"));
		moreSkinsLink.setToolTipText(Msg.get("ui.downloadSkinsToolTip"));
		moreSkinsLink.setURL(MileNixSite.getInstance().getSkinsUrl());

		// Must run before the panels are packed, because it fills the general panel; it runs again
		// whenever the dialog is shown.
		update();

		settingsButton = new JButton(new AliasAction(context.getFrame().actions.skinSettingsAction, Msg.get("ui.settings")));
		updateButton.setVisible(false);

		this.add("br hfill", generalPanel);
		this.add("br hfill", featurePanel);
		this.add("br hfill", buttonPanel);
		buttonPanel.add("br", settingsButton);
		buttonPanel.add("tab", updateButton);
		buttonPanel.add("tab", deleteButton);
		buttonPanel.add("tab", resetButton);
		buttonPanel.add("br right", moreSkinsLink);
		generalPanel.setExpanded(true);
		featurePanel.setExpanded(true);
		pack();
		// Refreshes only while visible; a hidden dialog catches up through componentShown instead.
		context.getFrame().addPropertyChangeListener("skinLoaded",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (isVisible()) {
							update();
						}
					}
				});
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				update();
			}
		});
		deleteButton.setFocusable(false);
		settingsButton.setFocusable(false);
		updateButton.setFocusable(false);
		this.setResizable(false);
	}

	/**
	 * Rebuilds every label from the engine's current skin, because the content panels are cleared
	 * each time and the old label objects are dropped. Skins stored under the program directory
	 * cannot be deleted, so the delete action is disabled for them.
	 */
	public void update() {
		String skinName = context.getEngine().getSkin();
		ChainedDirectory chainedSkinsDir = Config.getConfig().chainedSkinsDir;
		File skinDir = chainedSkinsDir.getFile(skinName);
		File programDir = MiniConfig.getMiniConfig().progDir;
		if (IO.isSubdirectoryOf(skinDir, programDir)) {
			// We don't remove built-in skins.
			deleteSkin.setEnabled(false);
		} else {
			deleteSkin.setEnabled(true);
		}

		props = context.getEngine().getSkinProperties();

		name = new JLabel(props.getProperty("title"));
		author = new JLabel(props.getProperty("author"));
		currentVersion = new JLabel(props.getProperty("version"));
		try {
			// Decodes the site's skin URL for display; UTF-8 is always supported by the Java
			// platform, so the catch is not expected to run.
			String dlURL = URLDecoder.decode(MileNixSite.getInstance().getSkinUrl(skinName), "UTF-8");
			downloadURL = new JLinkLabel(dlURL);
			downloadURL.setURL(dlURL);
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
		supportURL = new JLinkLabel(props.getProperty("supportForum"));
		supportURL.setURL(props.getProperty("supportForum"));
		homepageURL = new JLinkLabel(props.getProperty("homePage"));
		homepageURL.setURL(props.getProperty("homePage"));
		// Shows the skin's absolute path; clicking it opens that directory locally rather than
		// following the link target.
		location = new JLinkLabel("http://www.dummy.com", skinDir
				.getAbsolutePath());
		location.addActionListener(e -> {
			try {
				BrowserLauncher.openLocal(skinDir);
			} catch (IOException ex) {
				java.util.logging.Logger.getLogger(JSkinInfo.class.getName())
						.log(Level.SEVERE, null, ex);
			}
		});

		generalPanel.getContentPanel().removeAll();
		featurePanel.getContentPanel().removeAll();
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.name") + ":"));
		generalPanel.add("tab", name);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.author") + ":"));
		generalPanel.add("tab", author);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.currentVersion")
				+ ":"));
		generalPanel.add("tab", currentVersion);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.latestVersion")
				+ ":"));
		generalPanel.add("tab", versionSpinner);
		generalPanel.add("tab", latestVersion);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.downloadURL") + ":"));
		generalPanel.add("tab", downloadURL);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.supportURL") + ":"));
		generalPanel.add("tab", supportURL);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.homepageURL") + ":"));
		generalPanel.add("tab", homepageURL);
		generalPanel.add("br", new JLabel(Msg.get("info.location") + ":"));
		generalPanel.add("tab", location);
		// Hidden again on every refresh; checkVersion() shows it only when the remote version is
		// newer.
		updateButton.setVisible(false);

		// The spinner is the only feature content until the worker's done() removes it.
		featurePanel.add(featureSpinner, "wrap");
		pack();

		// A new worker is created per refresh because a SwingWorker can run only once.
		remoteInfoWorker = new RemoteInformationWorker();
		remoteInfoWorker.execute();
	}

	class RemoteInformationWorker extends SwingWorker<XMLResource, Object> {

		@Override
		protected XMLResource doInBackground() throws Exception {
			// Uses the "title" property as the lookup key, falling back to the engine's skin name
			// when the property is missing; the name is URL-encoded and appended to the site's
			// skin-info URL.
			String name = props.getProperty("title");
			if (name == null) {
				name = context.getEngine().getSkin();
			}
			XMLResource remoteInfo = new Resty().xml(
					MileNixSite.getInstance().getSkinInfoUrl() + IO.urlEncode(name));
			return remoteInfo;
		}

		@Override
		protected void done() {
			try {
				XMLResource remoteInfo = get();
				if (remoteInfo != null
						&& remoteInfo.get("/reply/skin").item(0) != null) {
					checkVersion(remoteInfo);
					setSkinURLs(remoteInfo);
					List<JLabel> featureList = createFeatureList(remoteInfo);
					if (featureList != null) {
						featurePanel.getContentPanel().removeAll();
						for (JLabel label : featureList) {
							featurePanel.add(label);
						}
					}
				} else {
					remoteUnavailable();
				}
			} catch (Exception ignore) {
				remoteUnavailable();
			} finally {
				featurePanel.getContentPanel().remove(featureSpinner);
				pack();
			}
		}

		private void setSkinURLs(XMLResource remoteInfo) throws Exception {
			String supportForumUrl = remoteInfo.get(
					"/reply/skin/supportForumUrl", String.class);
			String homepageUrl = remoteInfo.get("/reply/skin/homepageUrl",
					String.class);
			supportURL.setText(supportForumUrl);
			supportURL.setURL(supportForumUrl);
			homepageURL.setText(homepageUrl);
			homepageURL.setURL(homepageUrl);
		}

		/**
		 * Its failures are logged and swallowed, so a bad version string does not stop the links
		 * and features from loading. The update button is shown only when VersionNumber orders the
		 * installed version below the remote one.
		 */
		private void checkVersion(XMLResource remoteInfo) {
			try {
				String remoteVersion = remoteInfo.get(
						"/reply/skin/current-version", String.class);
				versionSpinner.setVisible(false);
				latestVersion.setText(remoteVersion);
				latestVersion.setVisible(true);
				if (new VersionNumber(currentVersion.getText())
						.compareTo(new VersionNumber(latestVersion.getText())) < 0) {
					updateButton.setVisible(true);
				}
			} catch (Exception ex) {
				java.util.logging.Logger.getLogger(JSkinInfo.class.getName())
						.log(Level.SEVERE, null, ex);
			}
		}

		/**
		 * Replaces the version spinner with "???" and the feature area with a single message
		 * label.
		 */
		private void remoteUnavailable() {
			versionSpinner.setVisible(false);
			latestVersion.setText("???");
			latestVersion.setVisible(true);
			featurePanel.getContentPanel().removeAll();
			JLabel noInfo = new JLabel(Msg.get("skinInfo.noRemoteInfo"));
			featurePanel.add(noInfo);
		}

		/**
		 * Each /reply/features/feature element must carry iconUrl and description attributes. If
		 * either is missing, a null attribute throws, which makes done() treat the whole reply as
		 * unavailable. With zero features the list is empty and the panel is left blank.
		 */
		private List<JLabel> createFeatureList(XMLResource remoteInfo)
				throws Exception {
			List<JLabel> featureList = new ArrayList<>();
			NodeList features = remoteInfo
					.get("/reply/features/feature");
			for (int i = 0; i < features.getLength(); i++) {
				NamedNodeMap attrs = features.item(i).getAttributes();
				URL iconUrl = new URL(attrs.getNamedItem("iconUrl")
						.getTextContent());
				MileNix.logger.finer("Icon: " + iconUrl);
				javax.swing.ImageIcon image = new javax.swing.ImageIcon(iconUrl);
				JLabel imageLabel = new JLabel(attrs
						.getNamedItem("description").getTextContent(), image,
						JLabel.CENTER);

				featureList.add(imageLabel);
			}
			return featureList;
		}
	}
}

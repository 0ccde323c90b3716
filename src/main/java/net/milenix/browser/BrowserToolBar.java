/*
 * Builds the browser preview toolbar: back, forward, reload and stop buttons, an address field, a
 * responsive device-size menu, and buttons to open the page externally, show a phone preview, open
 * the output folder, publish and share, plus a local/published view toggle. Most actions are field
 * initializers taken from the shared MileNixContext. The constructor then wires the
 * browser-dependent actions and adds components in a fixed order. JavaFX property listeners on the
 * WebBrowser keep button states and the address text in step with navigation. updateIconStates
 * switches between the online and offline button sets for a given location.
 */
package net.milenix.browser;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Worker;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JRoundedToggleButtonGroup;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.JToolBarButton;
import se.dradedex.component.MiddleLayout;
import se.dradedex.component.ShareIcons;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.ToggleAliasAction;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.JPhonePreviewer;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.net.NetUtil;
import se.dradedex.util.AliasAction;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class BrowserToolBar extends JCleanToolBar {
	private MileNixContext context = MileNixContext.getInstance();

	@Text("ui.share")
	JMenuButton shareButton = new JMenuButton();
	/**
	 * Field initializers run before the constructor body, so the explorer and frame must already
	 * exist in MileNixContext when this toolbar is built.
	 */
	Action milenixAction = new AliasAction(context.getExplorer().sharePanel.milenixSharingAction, ShareIcons.milenix);
	/**
	 * Each share entry wraps an action from the explorer's share panel. As a SocialAction it shows
	 * a "not available offline" label while disabled.
	 */
	Action facebookAction = new SocialAction(context.getExplorer().sharePanel.facebookAction, ShareIcons.facebook);
	Action twitterAction = new SocialAction(context.getExplorer().sharePanel.twitterAction, ShareIcons.twitter);
	Action tumblrAction = new SocialAction(context.getExplorer().sharePanel.tumblrAction, ShareIcons.tumblr);
	Action redditAction = new SocialAction(context.getExplorer().sharePanel.redditAction, ShareIcons.reddit);
	Action pinterestAction = new SocialAction(context.getExplorer().sharePanel.pinterestAction, ShareIcons.pinterest);
	Action mailAction = new SocialAction(context.getExplorer().sharePanel.emailAction, ShareIcons.email);
	
	@Icon("16x16/upload.svg")
	Action uploadAction = new AliasAction(context.getFrame().actions.publishAction);
	
	@Text("ui.openFolder")
	@ToolTipText("browser.folder")
	@Icon("16x16/open-folder.svg")
	Action folderAction = new OfflineAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				Tracer.getInstance().trace("open album folder clicked");
				BrowserLauncher.openLocal(context.getFrame().engine.getInterpretedOutputDirectory());
			} catch (IOException ex) {
				Logger.getLogger(BrowserToolBar.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	};

	@Text("browser.openexternal")
	@ToolTipText("browser.openexternal")
	@Icon("16x16/open-in-browser.svg")
	Action openExternalAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// The location is percent-decoded as UTF-8 before it goes to the external browser.
				// An IOException from opening is logged.
				BrowserLauncher.openURL(URLDecoder.decode(browser.getLocation(), "UTF-8"));
			} catch (IOException ex) {
				Logger.getLogger(BrowserToolBar.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	};
	
	@Icon("16x16/qr-code.svg")
	@ToolTipText("ui.phonePreviewer")
	Action phonePreviewerAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Enabled only while the location starts with "http", through the location listener in
			// createAddressBar.
			JPhonePreviewer.showDialog(
					MileNixContext.getInstance().getFrame(),
					browser.getLocation());
		}
	};
	
	@Text("ui.localView")
	public ToggleAction localViewAction = new ToggleAliasAction(context.getFrame().actions.viewAlbumAction);
	@Text("ui.publishedView")
	public ToggleAction publishedViewAction = new ToggleAliasAction(context.getFrame().actions.viewRemoteAlbumAction);
	
	@Text("ui.rotateDevice")
	@Icon("16x16/rotate-device.svg")
	Action rotateDeviceAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Swaps the current view's width and height, so a 375x667 view becomes 667x375, then
			// resizes the window through setScreenSize.
			Dimension browserSize = browser.getView().getSize();
			setScreenSize(new Dimension(browserSize.height, browserSize.width));
		}
	};
	
	@ToolTipText("ui.responsive")
	@Icon("16x16/responsive.svg")
	JMenuButton responsiveButton = new JMenuButton() {{
		// The responsive menu is shown only while the preview mode is windowed. The callback runs
		// on each change of the "previewMode" setting.
		Config.getConfig().bind("previewMode",
				(pce) -> setVisible(Config.getConfig().getPreviewMode() == Config.PreviewMode.windowed));

		menu.setName(Msg.get("ui.responsive"));
		menu.add(rotateDeviceAction);
		menu.addSeparator();
		
		// Device screen sizes offered as responsive preview presets
		HashMap<String, Dimension> devices = new LinkedHashMap<String, Dimension>() {{
					put("Galaxy Note 3", new Dimension(360, 640));
					put("Nexus 10", new Dimension(800, 1280));
					put("Pixel 2", new Dimension(411, 731));
					put("Pixel 2XL", new Dimension(411, 823));
					put("iPhone 5SE", new Dimension(320, 568));
					put("iPhone 6/7/8", new Dimension(375, 667));
					put("iPhone 6/7/8 Plus", new Dimension(414, 736));
					put("iPhone X", new Dimension(375, 812));
					put("iPad", new Dimension(768, 1024));
					put("iPad Mini", new Dimension(768, 1024));
					put("iPad Pro", new Dimension(1024, 1366));
					put("Laptop with HiDpi Screen", new Dimension(1440, 900));
					put("Laptop with touch", new Dimension(1280, 950));
				}};

		// A LinkedHashMap keeps insertion order, so the menu lists devices in the order they are
		// put. Each item's listener captures its own entry's Dimension.
		for (Map.Entry<String, Dimension> e : devices.entrySet()) {
			JMenuItem mi = new JMenuItem(e.getKey() + " (" + e.getValue().width + "x" + e.getValue().height + ')');
			mi.addActionListener((al) -> setScreenSize(e.getValue()));
			menu.add(mi);
		}
	}};

	/**
	 * Assigned first in the constructor, because the address-bar listeners and the lambda actions
	 * below dereference it. The anonymous actions above read it only when clicked.
	 */
	private final WebBrowser browser;
	
	@Text("ui.backward")
	@Icon("16x16/previous.svg")
	private final Action backwardAction;
	
	@Text("ui.forward")
	@Icon("16x16/next.svg")
	private final Action forwardAction;
	
	@Text("ui.reload")
	@Icon("16x16/refresh.svg")
	private final Action reloadAction;
	
	@Text("ui.stop")
	@Icon("16x16/cancel.svg")
	private final Action stopAction;


	public BrowserToolBar(WebBrowser browser) {
		this.browser = browser;
		backwardAction = new LambdaAction<>(browser::goBack);
		forwardAction = new LambdaAction<>(browser::goForward);
		// Holding Alt while clicking reloads while ignoring the cache. A null event counts as no
		// modifiers, so it does a normal reload.
		reloadAction = new LambdaAction<>(ae -> {
			boolean altDown = ae != null && (ae.getModifiers() & ActionEvent.ALT_MASK) != 0;
			if (altDown) {
				browser.reloadIgnoringCache();
			} else {
				browser.reload();
			}
		});
		stopAction = new LambdaAction<>(browser::stop);
		// Components are added in call order: navigation buttons, then the address bar, then the
		// right-hand group. Reordering these calls reorders the toolbar.
		createActionsToolBar();

		// On Linux the address field is added directly. Elsewhere it is wrapped in MiddleLayout
		// first.
		if (Platform.isLinux()) {
			add(createAddressBar());
		} else {
			add(MiddleLayout.wrap(createAddressBar()));
		}

		createRightToolBar();

		Msg.maintainTranslated(this);
	}

	/**
	 * Resizes the window so the browser view gets exactly dim, keeping the space taken by
	 * everything else. Example: window 1200x900 and view 1000x700 leave 200x200 extra, so a
	 * 375x667 request sets the window to 575x867. The toolbar must already be inside a window, or
	 * getWindowAncestor yields null.
	 */
	private void setScreenSize(Dimension dim) {
		Window win = SwingUtilities.getWindowAncestor(this);
		Dimension winSize = win.getSize();
		Dimension browserSize = browser.getView().getSize();
		int extraWidth = winSize.width - browserSize.width;
		int extraHeight = winSize.height - browserSize.height;
		win.setSize(dim.width + extraWidth, dim.height + extraHeight);
	}

	private void createActionsToolBar() {
		add(responsiveButton);
		addFirst(new JToolBarButton(backwardAction, false));
		addMiddle(new JToolBarButton(forwardAction, false));
		addMiddle(new JToolBarButton(reloadAction, false));
		addLast(new JToolBarButton(stopAction, false));
	}

	private void createRightToolBar() {
		
		add(new JToolBarButton(openExternalAction, false));
		add(new JToolBarButton(phonePreviewerAction, false));
		add(new JToolBarButton(folderAction, false));

		add(new JToolBarButton(uploadAction, true));
		
		shareButton.addActions(milenixAction, facebookAction, twitterAction, tumblrAction, redditAction, pinterestAction, mailAction);
		add(shareButton);
		
		addSeparator();
		
		// The local view starts selected before the toggle group is built.
		localViewAction.setSelected(true);
		add(new JRoundedToggleButtonGroup(localViewAction, publishedViewAction));
		
	}

	private JTextField createAddressBar() {
		final JTextField address = new JSmartTextField("about:blank");
		// Pressing Enter loads the field's text exactly as typed; no scheme is added.
		address.addActionListener((e) -> browser.load(address.getText()));

		browser.canGoBackProperty().addListener((observable, oldValue, newValue) -> backwardAction.setEnabled(newValue));
		browser.canGoForwardProperty().addListener((observable, oldValue, newValue) -> forwardAction.setEnabled(newValue));

		// This assumes the new location is non-null; a null location here throws.
		browser.locationProperty().addListener((observable, oldValue, newValue)
				-> phonePreviewerAction.setEnabled(newValue.toLowerCase().startsWith("http")));
		// Back and forward start disabled until the canGoBack/canGoForward listeners report a
		// change.
		backwardAction.setEnabled(false);
		forwardAction.setEnabled(false);

		browser.stateProperty().addListener((observable, oldValue, newValue) -> {
			// Reload and stop are mutually exclusive: stop is enabled only while loading is
			// RUNNING, and reload in every other state.
			reloadAction.setEnabled(newValue != Worker.State.RUNNING);
			stopAction.setEnabled(newValue == Worker.State.RUNNING);
		});

		browser.locationProperty().addListener((observable, oldValue, newValue) -> {
			String loc = newValue;
			// Null or empty locations leave the address field unchanged, so the initial
			// "about:blank" text stays until a real location arrives.
			if (loc != null && loc.length() > 0) {
				address.setText(browser.getLocation());
			}
		});
		
		return address;
	}
	
	/**
	 * Treats any URL that NetUtil does not call local as online. Online enables sharing and the
	 * published view; offline enables the folder action and the local view. If the location is not
	 * a valid URL, the catch below leaves every state as it was.
	 */
	void updateIconStates(String location, WebBrowser browser) {
		try {
			URL url = new URL(location);
			boolean online = !NetUtil.isLocal(url);
			publishedViewAction.setSelected(online);
			localViewAction.setSelected(!online);
			shareButton.setEnabled(online);
			shareButton.setToolTipText(online ? "" : Msg.get("ui.notAvailableOffline"));
			folderAction.setEnabled(!online);
			
			// Online sharing also needs an "albumURL" property on the root folder. Without it, the
			// share button stays disabled even though the page is online.
			if (online) {
				MileNixExplorer ax = context.getExplorer();
				String albumURL = (String)ax.getRootFolder().getProperties().get("albumURL");
				shareButton.setEnabled(albumURL != null);
				if (albumURL != null) {
					String title = (String)ax.getRootFolder().getProperties().get("title");
					// With no "title" property, the root folder's name is used as the share title.
					if (title == null) {
						title = ax.getRootFolder().getName();
					}
					ax.sharePanel.updateAlbumInformation(albumURL, title, ax.getRootFolder().getThumbnailPath());
				}
			}
		} catch (MalformedURLException ex) {
		}
	}
	
	/**
	 * While disabled, this action reports the offline message as its NAME. Components showing the
	 * action then display that text instead of the network name.
	 */
	private class SocialAction extends AliasAction {

		public SocialAction(Action target, javax.swing.Icon icon) {
			super(target, icon);
		}

		@Override
		public void setEnabled(boolean newValue) {
			boolean oldValue = this.isEnabled();
			super.setEnabled(newValue);

			if (newValue != oldValue) {
				// NAME is fired on each enabled-state flip, even though the stored name did not
				// change. This makes bound buttons re-read it through getValue below.
				firePropertyChange(Action.NAME, "", getValue(Action.NAME));
			}
		}

		@Override
		public Object getValue(String key) {
			if (key.equals(Action.NAME) && !isEnabled()) {
				return Msg.get("ui.notAvailableOffline");
			}
			return super.getValue(key);
		}
	}

	/**
	 * The counterpart of SocialAction for offline-only actions: while disabled, its tooltip
	 * (SHORT_DESCRIPTION) becomes the "not available online" message.
	 */
	abstract class OfflineAction extends AbstractAction {

		public OfflineAction() {
		}

		public OfflineAction(javax.swing.Icon icon) {
			super(null, icon);
		}

		@Override
		public void setEnabled(boolean newValue) {
			boolean oldValue = this.isEnabled();
			super.setEnabled(newValue);

			if (newValue != oldValue) {
				// Firing SHORT_DESCRIPTION on each enabled-state flip makes components refresh the
				// swapped tooltip.
				firePropertyChange(Action.SHORT_DESCRIPTION, "", getValue(Action.SHORT_DESCRIPTION));
			}
		}

		@Override
		public Object getValue(String key) {
			if (key.equals(Action.SHORT_DESCRIPTION) && !isEnabled()) {
				return Msg.get("ui.notAvailableOnline");
			}
			return super.getValue(key);
		}
	}
}

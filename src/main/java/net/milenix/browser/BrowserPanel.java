package net.milenix.browser;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.MileNixContext;

/**
 * The internal album preview: a web browser with its tool bar, shown either in the explorer or in
 * the separate preview window. The browser is created on first use.
 */
public class BrowserPanel extends JPanel {

	private final JFrame previewWindow;
	private BrowserPane pane;
	/**
	 * Volatile because isRebuilding may be read off the event dispatch thread.
	 */
	private volatile boolean rebuilding;

	public BrowserPanel(MileNixContext context, JFrame previewWindow) {
		super(new BorderLayout());
		this.previewWindow = previewWindow;
	}

	private BrowserPane pane() {
		if (pane == null) {
			pane = new BrowserPane(new WebViewBrowser());
			// The preview window is titled after the page it shows.
			pane.addPropertyChangeListener("PageTitleChanged", pce -> {
				// The title changes only while this panel sits inside the preview window, not
				// while it is shown in the explorer.
				if (SwingUtilities.getWindowAncestor(this) == previewWindow && pce.getNewValue() != null) {
					previewWindow.setTitle(pce.getNewValue().toString());
				}
			});
			// The pane is added on first use, so revalidate is needed to lay it out.
			add(pane, BorderLayout.CENTER);
			revalidate();
		}
		return pane;
	}

	/**
	 * Loads the page; returns once it has loaded. Call on the event dispatch thread.
	 */
	public void openURL(URL url) {
		// The flag brackets the whole load; finally clears it even when load throws.
		rebuilding = true;
		try {
			pane().load(url.toExternalForm());
		} finally {
			rebuilding = false;
		}
	}

	/**
	 * Loads the shown page again, e.g. after the album was made anew.
	 */
	public void reload() {
		// Nothing has been loaded yet, so reload does not create the browser.
		if (pane == null) {
			return;
		}
		rebuilding = true;
		try {
			pane.reload(true);
		} finally {
			rebuilding = false;
		}
	}

	/**
	 * True while a page is being loaded.
	 */
	public boolean isRebuilding() {
		return rebuilding;
	}

	/**
	 * Unloads the shown page, stopping its scripts and media.
	 */
	public void dispose() {
		if (pane != null) {
			pane.dispose();
		}
	}
}

/*
 * Shows underlined link text and reacts to clicks while enabled. A click goes to the registered
 * action listeners, with the URL as the action command. Only when there are no listeners and the
 * URL parses as a URI does it open the URL in the browser, logging a warning if that fails.
 * setText stores the plain text and renders an escaped HTML anchor, so getText returns what was
 * set. The Action constructor mirrors the action's name and enabled state as they change.
 */
package se.dradedex.component;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.event.EventListenerList;

import edu.stanford.ejalbert.BrowserLauncher;

/**
 * Label looking like a web link. A click notifies the action listeners; without listeners it opens the
 * link's URL in the browser.
 */
public class JLinkLabel extends JLabel {

	private final EventListenerList listeners = new EventListenerList();
	private String url;
	/**
	 * Kept apart because the label's real text is HTML markup; it is never null.
	 */
	private String plainText = "";

	public JLinkLabel() {
		this("");
	}

	public JLinkLabel(String text) {
		this(null, text);
	}

	public JLinkLabel(String url, String text) {
		this(url, text, null);
	}

	public JLinkLabel(String url, String text, String toolTip) {
		this.url = url;
		setText(text);
		// Without a tooltip, the URL becomes the tooltip; later setURL calls do not update it.
		setToolTipText(toolTip != null ? toolTip : url);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (isEnabled()) {
					activate(e.getModifiersEx());
				}
			}
		});
	}

	/** A link running action; text and tooltip come from the action. */
	public JLinkLabel(Action action) {
		this(null, (String) action.getValue(Action.NAME), (String) action.getValue(Action.SHORT_DESCRIPTION));
		addActionListener(action);
		setEnabled(action.isEnabled());
		action.addPropertyChangeListener(pce -> {
			if ("enabled".equals(pce.getPropertyName())) {
				setEnabled(action.isEnabled());
			}
			else if (Action.NAME.equals(pce.getPropertyName())) {
				setText((String) action.getValue(Action.NAME));
			}
		});
	}

	/** Shows text underlined in link style. */
	@Override
	public void setText(String text) {
		plainText = text == null ? "" : text;
		// Empty text gives an empty label rather than an empty anchor. JLabel does not follow the
		// href; clicks go through the mouse listener.
		super.setText(plainText.isEmpty() ? "" : "<html><a href=\"\">" + escape(plainText) + "</a></html>");
	}

	/** The text as given, without link markup. */
	@Override
	public String getText() {
		return plainText;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setURL(URL url) {
		this.url = url != null ? url.toExternalForm() : null;
	}

	public String getURL() {
		return url;
	}

	/** The link as URI, or null if none or malformed. */
	public URI getURI() {
		// An empty string counts as no link, as does one that new URI rejects, e.g. one containing
		// a space.
		if (url == null || url.isEmpty()) {
			return null;
		}
		try {
			return new URI(url);
		} catch (URISyntaxException ex) {
			return null;
		}
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(ActionListener.class, listener);
	}

	public void removeActionListener(ActionListener listener) {
		listeners.remove(ActionListener.class, listener);
	}

	private void activate(int modifiers) {
		// getListeners returns a fresh array, so a listener added or removed during dispatch does
		// not affect this click.
		ActionListener[] ls = listeners.getListeners(ActionListener.class);
		if (ls.length > 0) {
			ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, url, modifiers);
			for (ActionListener l : ls) {
				l.actionPerformed(e);
			}
		}
		else if (getURI() != null) {
			try {
				BrowserLauncher.openURL(url);
			} catch (IOException ex) {
				java.util.logging.Logger.getLogger(JLinkLabel.class.getName()).warning("Cannot open " + url + ": " + ex);
			}
		}
	}
}

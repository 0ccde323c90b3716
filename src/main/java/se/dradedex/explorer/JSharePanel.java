/*
 * Builds share links for the current project's published album and opens them in the system
 * browser. The root folder's albumURL and title properties are read each time the panel is shown.
 * updateAlbumInformation stores them, enables or disables all seven actions together and sets the
 * info label. Each action percent-encodes the address and title and passes them to its own
 * shareUrl, which only assembles the target address for one site or a mailto link.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import edu.stanford.ejalbert.BrowserLauncher;
import se.dradedex.component.ShareIcons;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixSite;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * Share mode: links to share the published album on milenix.net, social sites or by e-mail. The
 * actions are enabled once the album has an address (it has been published).
 */
@SuppressWarnings("serial")
public class JSharePanel extends JPanel {

	private final MileNixContext context;
	private final JLabel info = new JLabel("", SwingConstants.CENTER);
	/**
	 * Null while the album has no address; the actions are then disabled and actionPerformed
	 * returns early.
	 */
	private String albumURL;
	private String title = "";
	private String thumbnailPath;

	private abstract class ShareAction extends AbstractAction {
		ShareAction(String name, Icon icon) {
			super(name, icon);
			// Actions start disabled; only updateAlbumInformation turns them on, once an address
			// is known.
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Repeats the enabled check, so a direct call with no address opens nothing.
			if (albumURL == null) {
				return;
			}
			try {
				// shareUrl receives values that are already encoded, so the subclasses join them
				// into the query string as they are.
				BrowserLauncher.openURL(shareUrl(enc(albumURL), enc(title)));
			} catch (IOException ex) {
				Debug.showErrorDialog(JSharePanel.this, ex);
			}
		}

		abstract String shareUrl(String url, String title);
	}

	public final Action milenixSharingAction = new ShareAction("milenix.net", ShareIcons.milenix) {
		@Override
		String shareUrl(String url, String title) {
			return MileNixSite.getInstance().getHomeUrl() + "/share?url=" + url + "&title=" + title;
		}
	};

	public final Action facebookAction = new ShareAction("Facebook", ShareIcons.facebook) {
		@Override
		String shareUrl(String url, String title) {
			// Only the address is passed here; the title is not used.
			return "https://www.facebook.com/sharer/sharer.php?u=" + url;
		}
	};

	public final Action twitterAction = new ShareAction("Twitter", ShareIcons.twitter) {
		@Override
		String shareUrl(String url, String title) {
			return "https://twitter.com/intent/tweet?url=" + url + "&text=" + title;
		}
	};

	public final Action tumblrAction = new ShareAction("Tumblr", ShareIcons.tumblr) {
		@Override
		String shareUrl(String url, String title) {
			return "https://www.tumblr.com/share/link?url=" + url + "&name=" + title;
		}
	};

	public final Action redditAction = new ShareAction("Reddit", ShareIcons.reddit) {
		@Override
		String shareUrl(String url, String title) {
			return "https://www.reddit.com/submit?url=" + url + "&title=" + title;
		}
	};

	public final Action pinterestAction = new ShareAction("Pinterest", ShareIcons.pinterest) {
		@Override
		String shareUrl(String url, String title) {
			// The thumbnail path is joined to the raw album address before encoding, so media is
			// one encoded absolute address; with no thumbnail the parameter is left out.
			String media = thumbnailPath != null ? "&media=" + enc(combine(albumURL, thumbnailPath)) : "";
			return "https://www.pinterest.com/pin/create/button/?url=" + url + media + "&description=" + title;
		}
	};

	public final Action emailAction = new ShareAction(Msg.get("ui.email"), ShareIcons.email) {
		@Override
		String shareUrl(String url, String title) {
			// No recipient is given, so the mail program opens a new message with the title as
			// subject and the album address as body.
			return "mailto:?subject=" + title + "&body=" + url;
		}
	};

	public JSharePanel(MileNixContext context) {
		super(new BorderLayout());
		this.context = context;
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		buttons.setOpaque(false);
		for (Action a : new Action[] { milenixSharingAction, facebookAction, twitterAction, tumblrAction, redditAction, pinterestAction, emailAction }) {
			JButton b = new JButton(a);
			b.setVerticalTextPosition(SwingConstants.BOTTOM);
			b.setHorizontalTextPosition(SwingConstants.CENTER);
			buttons.add(b);
		}
		info.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
		add(info, BorderLayout.NORTH);
		add(buttons, BorderLayout.CENTER);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// Reread on every showing, so an album published since the last view becomes
				// shareable.
				readRootFolder();
			}
		});
		updateAlbumInformation(null, "", null);
	}

	/** Takes the address and title of the current project's published album. */
	private void readRootFolder() {
		MileNixExplorer explorer = context.getExplorer();
		AlbumObject root = explorer != null ? explorer.getRootFolder() : null;
		if (root == null) {
			updateAlbumInformation(null, "", null);
			return;
		}
		Object url = root.getProperties().get("albumURL");
		Object t = root.getProperties().get("title");
		// The title falls back to the root folder's name when the title property is missing.
		updateAlbumInformation(url != null ? url.toString() : null, t != null ? t.toString() : root.getName(), root.getThumbnailPath());
	}

	/** Sets the album to share; a null address disables sharing (not published). */
	public void updateAlbumInformation(String albumURL, String title, String thumbnailPath) {
		this.albumURL = albumURL;
		this.title = title != null ? title : "";
		this.thumbnailPath = thumbnailPath;
		boolean published = albumURL != null;
		for (Action a : new Action[] { milenixSharingAction, facebookAction, twitterAction, tumblrAction, redditAction, pinterestAction, emailAction }) {
			a.setEnabled(published);
		}
		// The label is HTML with the bold title over the address, or the not-published message.
		info.setText(published ? "<html><center><b>" + this.title + "</b><br>" + albumURL : Msg.get("ui.notPublished"));
	}

	private static String enc(String s) {
		// URLEncoder writes spaces as "+" in form style; the replace turns "My album" into
		// "My%20album", which reads as a space in query strings and mailto subjects alike. Null
		// encodes to an empty string.
		return URLEncoder.encode(s != null ? s : "", StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String combine(String base, String path) {
		// Adds a slash only when needed: combine("album", "thumb.jpg") and combine("album/",
		// "thumb.jpg") both give "album/thumb.jpg".
		return base.endsWith("/") ? base + path : base + "/" + path;
	}
}

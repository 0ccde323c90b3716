/*
 * Loads the sharing icons into constants once, when the class is first used, and the rest of the
 * program reads those fields directly. load returns a blank icon 16 pixels square for any name the
 * resources lack.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import se.dradedex.milenix.Icons;

/**
 * 16 point icons of the sharing targets. An icon missing from the resources is a blank placeholder.
 */
public final class ShareIcons {

	public static final Icon milenix = load("share-milenix");
	public static final Icon facebook = load("share-facebook");
	public static final Icon twitter = load("share-twitter");
	public static final Icon tumblr = load("share-tumblr");
	public static final Icon reddit = load("share-reddit");
	public static final Icon pinterest = load("share-pinterest");
	public static final Icon email = load("share-email");
	public static final Icon embed = load("share-embed");

	private ShareIcons() {
	}

	/**
	 * Icons.exists is checked first, so Icons.small is only called for names that are present.
	 */
	private static Icon load(String name) {
		return Icons.exists(name) ? Icons.small(name) : new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
			}

			@Override
			public int getIconWidth() {
				return 16;
			}

			@Override
			public int getIconHeight() {
				return 16;
			}
		};
	}
}

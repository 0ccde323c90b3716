package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon with empty space around another icon. It is an ImageIcon so it can also serve as window or tray
 * image: getImage renders the icon with its margin.
 */
public class MarginIcon extends ImageIcon {

	private final Insets margin;
	private final Icon icon;
	private Image image;

	public MarginIcon(int margin, Icon icon) {
		// The same margin on all four sides.
		this(new Insets(margin, margin, margin, margin), icon);
	}

	public MarginIcon(Insets margin, Icon icon) {
		this.margin = margin;
		this.icon = icon;
	}

	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		if (icon != null) {
			// Nothing is painted in the margin, so it stays transparent.
			icon.paintIcon(c, g, x + margin.left, y + margin.top);
		}
	}

	@Override
	public int getIconWidth() {
		// Example: a 16-wide icon with margin 2 is 20 wide; with no icon only the margin counts.
		return (icon != null ? icon.getIconWidth() : 0) + margin.left + margin.right;
	}

	@Override
	public int getIconHeight() {
		return (icon != null ? icon.getIconHeight() : 0) + margin.top + margin.bottom;
	}

	@Override
	public synchronized Image getImage() {
		if (image == null) {
			// At least 1 by 1, since BufferedImage rejects a zero size, as with no icon and zero
			// margin. Built once; later calls return the same image.
			BufferedImage bi = new BufferedImage(Math.max(1, getIconWidth()), Math.max(1, getIconHeight()), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			// Painted without a component; icons that need one to paint may draw differently here.
			paintIcon(null, g, 0, 0);
			g.dispose();
			image = bi;
		}
		return image;
	}
}

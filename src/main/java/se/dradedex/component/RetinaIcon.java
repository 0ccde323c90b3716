package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;

import javax.swing.Icon;

/**
 * Icon of a double resolution image: it takes half the image's pixel size and draws the whole image in
 * it, so the image is sharp on high density (2x) screens.
 */
public class RetinaIcon implements Icon {

	private final Image image;

	public RetinaIcon(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Drawing on a copy keeps the rendering hints out of the caller's graphics; the copy is
		// disposed afterwards.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// The whole image is scaled into the half size box; c is the observer, so it repaints as
		// the image loads.
		g2.drawImage(image, x, y, getIconWidth(), getIconHeight(), c);
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		// A 64 pixel wide image gives a 32 wide icon; an image of unknown size gives 0.
		return Math.max(0, image.getWidth((ImageObserver) null) / 2);
	}

	@Override
	public int getIconHeight() {
		return Math.max(0, image.getHeight((ImageObserver) null) / 2);
	}
}

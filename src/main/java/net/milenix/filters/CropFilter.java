package net.milenix.filters;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;
import se.dradedex.milenix.ModifiesSize;

/**
 * Cuts a region of the given size out of the image. The weights place the region: 0 keeps the
 * left (top) edge, 1 the right (bottom) edge and 0.5 the middle.
 */
public class CropFilter implements JAFilter, ModifiesSize {

	private Dimension bounds;
	private float xWeight = 0.5f;
	private float yWeight = 0.5f;

	public void setBounds(Dimension bounds) {
		this.bounds = bounds;
	}

	public void setXWeight(float xWeight) {
		this.xWeight = xWeight;
	}

	public void setYWeight(float yWeight) {
		this.yWeight = yWeight;
	}

	@Override
	public String getName() {
		return "Crop";
	}

	@Override
	public String getDescription() {
		return "Crops the image to a given size";
	}

	@Override
	public Dimension getModifiedSize(Dimension size, Map vars) {
		if (bounds == null) {
			return size;
		}
		// Never larger than the input: bounds bigger than the image leave that side uncropped.
		return new Dimension(Math.min(bounds.width, size.width), Math.min(bounds.height, size.height));
	}

	@Override
	public BufferedImage filter(BufferedImage img, Map vars) {
		if (bounds == null) {
			return img;
		}
		Dimension size = getModifiedSize(new Dimension(img.getWidth(), img.getHeight()), vars);
		// Zero or negative bounds still give a 1-pixel image, since BufferedImage rejects a size
		// of 0.
		int w = Math.max(1, size.width);
		int h = Math.max(1, size.height);
		// Example: 1000 wide, crop 600, weight 0.5 gives x = 200; weights outside 0 to 1 are
		// clamped.
		int x = Math.round((img.getWidth() - w) * clamp(xWeight));
		int y = Math.round((img.getHeight() - h) * clamp(yWeight));
		// Copies the region, so the result does not share pixels with the input.
		int type = img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType();
		// Indexed types get the source's colour model; a default palette would change the colours.
		BufferedImage out = type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY
				? new BufferedImage(w, h, type, (java.awt.image.IndexColorModel) img.getColorModel())
				: new BufferedImage(w, h, type);
		Graphics2D g = out.createGraphics();
		// Drawing at -x, -y puts the region's corner at the origin; the rest falls outside.
		g.drawImage(img, -x, -y, null);
		g.dispose();
		return out;
	}

	private static float clamp(float weight) {
		return Math.max(0f, Math.min(1f, weight));
	}
}

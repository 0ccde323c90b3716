package net.milenix.filters;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;

/**
 * Draws a text, such as a copyright line or a watermark, onto the image it is given. The text is
 * drawn in place and the same image is returned. Sizes are in pixels and are multiplied by the
 * "scale" variable when one is passed.
 */
public class TextFilter implements JAFilter {

	private String text = "";
	private int size = 24;
	private int strengthPercent = 100;
	private double angle;
	private int margin = 10;
	private boolean tile;
	private boolean antialias = true;
	private int rowOffsetPercent;
	private Color color = Color.white;
	private int shadowDistance;
	private Color shadowColor = new Color(0, 0, 0, 128);
	private Alignment align = Alignment.right;
	private VerticalAlignment valign = VerticalAlignment.bottom;

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Font size in pixels.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Opacity of the text, 0 to 100.
	 */
	public void setStrengthPercent(int strengthPercent) {
		this.strengthPercent = strengthPercent;
	}

	/**
	 * Counterclockwise rotation of the text in degrees.
	 */
	public void setAngle(double angle) {
		this.angle = angle;
	}

	/**
	 * Distance from the image edges, and the spacing between tiles.
	 */
	public void setMargin(int margin) {
		this.margin = margin;
	}

	/**
	 * Repeats the text over the whole image.
	 */
	public void setTile(boolean tile) {
		this.tile = tile;
	}

	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
	}

	/**
	 * When tiling, how far each row is shifted sideways from the one above, in percent of a tile.
	 */
	public void setRowOffsetPercent(int rowOffsetPercent) {
		this.rowOffsetPercent = rowOffsetPercent;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * A positive distance draws a drop shadow that far down and right of the text; a negative
	 * distance draws a halo of that radius around it; 0 draws no shadow.
	 */
	public void setShadowDistance(int shadowDistance) {
		this.shadowDistance = shadowDistance;
	}

	public void setShadowColor(Color shadowColor) {
		this.shadowColor = shadowColor;
	}

	public void setAlign(Alignment align) {
		this.align = align;
	}

	public void setValign(VerticalAlignment valign) {
		this.valign = valign;
	}

	@Override
	public String getName() {
		return "Text";
	}

	@Override
	public String getDescription() {
		return "Draws a text on the image";
	}

	@Override
	public BufferedImage filter(BufferedImage img, Map vars) {
		// Returns the input untouched when there is nothing to draw or no opacity.
		if (text == null || text.isEmpty() || strengthPercent <= 0) {
			return img;
		}
		double scale = 1;
		if (vars != null && vars.get("scale") instanceof Number) {
			scale = ((Number) vars.get("scale")).doubleValue();
		}
		Graphics2D g = img.createGraphics();
		try {
			Object aa = antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa);
			// A scaled size under 1 becomes 1.
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 1).deriveFont((float) Math.max(1, size * scale)));
			// Strength above 100 counts as 100.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(100, strengthPercent) / 100f));
			FontMetrics fm = g.getFontMetrics();
			int tw = fm.stringWidth(text);
			// Height of one line, without leading.
			int th = fm.getAscent() + fm.getDescent();
			int m = (int) Math.round(margin * scale);
			int d = (int) Math.round(shadowDistance * scale);
			int w = img.getWidth();
			int h = img.getHeight();
			// Negated because a positive Graphics2D rotation turns clockwise on screen.
			double radians = -Math.toRadians(angle);

			if (tile) {
				// Tile gaps are at least the margin, and at least half (across) or a quarter
				// (down) of the line height. Example: tw 100, th 20, margin 5 gives steps of 110
				// and 25.
				int stepX = tw + Math.max(m, th / 2);
				int stepY = th + Math.max(m, th / 4);
				double cx = w / 2.0;
				double cy = h / 2.0;
				g.rotate(radians, cx, cy);
				// The rotated grid must still cover the corners, so it spans the diagonal.
				int reach = (int) Math.ceil(Math.hypot(w, h) / 2) + stepX;
				int row = 0;
				for (int y = (int) cy - reach; y <= cy + reach; y += stepY, row++) {
					// The long keeps row * percent * stepX from overflowing, and % keeps the
					// offset inside one tile. Example: 50% of 110 gives 55, then 0 on the next
					// row.
					int offset = (int) (((long) row * rowOffsetPercent * stepX / 100) % stepX);
					for (int x = (int) cx - reach + offset; x <= cx + reach; x += stepX) {
						// y is the top of the row; the baseline is an ascent lower.
						drawText(g, x, y + fm.getAscent(), d);
					}
				}
			} else {
				int x = align == Alignment.left ? m : align == Alignment.center ? (w - tw) / 2 : w - tw - m;
				int y = valign == VerticalAlignment.top ? m : valign == VerticalAlignment.center ? (h - th) / 2 : h - th - m;
				// Turns the text around its own centre, so the alignment stays put.
				g.rotate(radians, x + tw / 2.0, y + th / 2.0);
				drawText(g, x, y + fm.getAscent(), d);
			}
		} finally {
			g.dispose();
		}
		return img;
	}

	private void drawText(Graphics2D g, int x, int baseline, int d) {
		if (d != 0 && shadowColor != null) {
			g.setColor(shadowColor);
			if (d > 0) {
				// The shadow is drawn first so the text lies on top of it.
				g.drawString(text, x + d, baseline + d);
			} else {
				int r = -d;
				for (int dy = -r; dy <= r; dy++) {
					for (int dx = -r; dx <= r; dx++) {
						// Every offset within the radius except the centre; radius 2 means 12
						// draws, and the count grows with the square of the radius.
						if (dx * dx + dy * dy <= r * r && (dx != 0 || dy != 0)) {
							g.drawString(text, x + dx, baseline + dy);
						}
					}
				}
			}
		}
		g.setColor(color);
		g.drawString(text, x, baseline);
	}
}

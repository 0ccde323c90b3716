package net.milenix.filters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;

/**
 * Draws a logo image onto the image it is given, in place. The logo is drawn at its set width
 * times the "scale" variable, but never larger than half the image.
 */
public class LogoFilter implements JAFilter {

	private BufferedImage logo;
	private int width;
	private Alignment align = Alignment.center;
	private VerticalAlignment valign = VerticalAlignment.center;
	private int margin;

	/**
	 * A filter that marks video thumbnails with a play button in the middle.
	 */
	public static LogoFilter getVideoOverlay() {
		LogoFilter f = new LogoFilter();
		// Drawn large so it stays sharp when scaled down for high-resolution variants.
		f.logo = createPlayButton(192);
		f.width = 48;
		return f;
	}

	private static BufferedImage createPlayButton(int s) {
		BufferedImage im = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// For the 192-pixel button this is 8 pixels.
		float stroke = s / 24f;
		g.setColor(new Color(0, 0, 0, 110));
		g.fillOval(0, 0, s - 1, s - 1);
		g.setColor(new Color(255, 255, 255, 230));
		g.setStroke(new BasicStroke(stroke));
		// Inset by half the stroke so the whole ring lies inside the image.
		g.drawOval(Math.round(stroke / 2), Math.round(stroke / 2), Math.round(s - stroke - 1), Math.round(s - stroke - 1));
		Path2D.Float triangle = new Path2D.Float();
		triangle.moveTo(s * 0.38, s * 0.28);
		triangle.lineTo(s * 0.74, s * 0.5);
		triangle.lineTo(s * 0.38, s * 0.72);
		triangle.closePath();
		g.fill(triangle);
		g.dispose();
		return im;
	}

	@Override
	public String getName() {
		return "Logo";
	}

	@Override
	public String getDescription() {
		return "Draws a logo on the image";
	}

	@Override
	public BufferedImage filter(BufferedImage img, Map vars) {
		if (logo == null) {
			return img;
		}
		double scale = 1;
		if (vars != null && vars.get("scale") instanceof Number) {
			scale = ((Number) vars.get("scale")).doubleValue();
		}
		// A width of 0 or less uses the logo's own width. Height keeps the logo's aspect ratio.
		double w = (width > 0 ? width : logo.getWidth()) * scale;
		double h = w * logo.getHeight() / logo.getWidth();
		// Example: width 48, scale 1 on an 80x80 image gives fit = min(1, 40/48) = 0.83, so a
		// 40-pixel logo.
		double fit = Math.min(1, Math.min(img.getWidth() / 2.0 / w, img.getHeight() / 2.0 / h));
		int lw = Math.max(1, (int) Math.round(w * fit));
		int lh = Math.max(1, (int) Math.round(h * fit));
		int m = (int) Math.round(margin * scale);
		// Center ignores the margin.
		int x = align == Alignment.left ? m : align == Alignment.center ? (img.getWidth() - lw) / 2 : img.getWidth() - lw - m;
		int y = valign == VerticalAlignment.top ? m : valign == VerticalAlignment.center ? (img.getHeight() - lh) / 2 : img.getHeight() - lh - m;
		// Draws into img itself, so the caller's image is changed.
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(logo, x, y, lw, lh, null);
		g.dispose();
		return img;
	}
}

package se.dradedex.util;

import java.awt.Color;

/**
 * Conversions between colors and their hex text form ("#rrggbb", or "#aarrggbb" with alpha).
 */
public class Colors {

	/** "#rrggbb"; alpha is left out. */
	public static String toHTMLColor(Color c) {
		// The mask drops the alpha byte and %06x pads with zeros. For example, pure blue gives
		// "#0000ff".
		return String.format("#%06x", c.getRGB() & 0xffffff);
	}

	/** "#aarrggbb" for a translucent color, "#rrggbb" for an opaque one. */
	public static String toARGBHexColor(Color c) {
		return c.getAlpha() == 255 ? toHTMLColor(c) : String.format("#%08x", c.getRGB());
	}

	/**
	 * Parses "#rrggbb" or "#aarrggbb" (the '#' may be left out).
	 * @throws IllegalArgumentException for any other text
	 */
	public static Color getHTMLColor(String s) {
		String hex = s.trim();
		if (hex.startsWith("#"))
			hex = hex.substring(1);
		if ((hex.length() != 6 && hex.length() != 8) || !hex.matches("[0-9a-fA-F]+"))
			throw new IllegalArgumentException("Not a color: " + s);
		// Parsed as a long because eight hex digits can exceed Integer.MAX_VALUE, for example
		// ffffffff. The int cast keeps the low 32 bits.
		long v = Long.parseLong(hex, 16);
		// The one-argument constructor makes the color opaque. Only eight digits supply an alpha
		// byte.
		return hex.length() == 6 ? new Color((int) v) : new Color((int) v, true);
	}
}

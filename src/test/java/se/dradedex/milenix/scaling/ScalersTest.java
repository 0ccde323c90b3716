package se.dradedex.milenix.scaling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The scalers the settings' scaling methods pick (ImageScaler.getScaler), as the engine's scaleToFit uses them. */
class ScalersTest {

	@Test
	void everyMethodAndFilterGivesTheSizeAndKeepsColoursAndTransparency() {
		// Left half red, right half transparent
		BufferedImage src = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 400, 600);
		g.dispose();
		for (String method : new String[] {"ScaleFast", "ScaleMedium", "ScaleSmooth"}) {
			for (boolean hardware : new boolean[] {true, false}) {
				for (CustomScaler.Type type : CustomScaler.Type.values()) {
					ImageScaler scaler = ImageScaler.getScaler(method, hardware, type);
					String what = method + " " + hardware + " " + type + " " + scaler.getClass().getSimpleName();
					BufferedImage out = scaler.scale(src, 133, 100);
					assertEquals(133, out.getWidth(), what);
					assertEquals(100, out.getHeight(), what);
					assertEquals(0xFFFF0000, out.getRGB(20, 50), what);
					assertEquals(0, out.getRGB(120, 50) >>> 24, what);
					// No dark fringe at the edge: colour is weighted by alpha
					int edge = out.getRGB(66, 50);
					assertTrue((edge >>> 24) == 0 || (edge >> 16 & 0xFF) > 200, what + " edge " + Integer.toHexString(edge));
				}
			}
		}
	}

	@Test
	void customScalerWidensItsKernelWhenShrinkingSoFineDetailAverages() {
		// One pixel wide black and white stripes average to grey, not to every fourth stripe
		BufferedImage src = new BufferedImage(400, 10, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 10; y++) {
				src.setRGB(x, y, x % 2 == 0 ? 0xFFFFFF : 0);
			}
		}
		BufferedImage out = new CustomScaler(CustomScaler.Type.LANCZOS3).scale(src, 100, 10);
		for (int x = 10; x < 90; x += 7) {
			int v = out.getRGB(x, 5) & 0xFF;
			assertTrue(Math.abs(v - 128) < 20, "grey at " + x + ": " + v);
		}
	}
}

package se.dradedex.milenix.scaling;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Abstract base class for image scaling.
 * 
 *
 */
public abstract class ImageScaler {

	/**
	 * Registered scalers, kept sorted by name. Built-in names are matched before this map, so
	 * registering one of them has no effect.
	 */
	private static TreeMap scalers = new TreeMap();

	/**
	 * Returns the ImageScaler specified by name.
	 * 
	 * @param name A scaler name
	 * 
	 * @return An ImageScaler or null if none was found
	 */
	public static ImageScaler getScaler(String name) {
		return getScaler(name, true);
	}
	
	/**
	 * Returns the ImageScaler specified by name.
	 * 
	 * @param name A scaler name
	 * @param hardwareScaling Whether hardware scaling should be used if possible
	 * 
	 * @return An ImageScaler or null if none was found
	 */
	public static ImageScaler getScaler(String name, boolean hardwareScaling) {
		return getScaler(name, hardwareScaling, CustomScaler.Type.BLACKMAN_SINC);
	}
	
	/**
	 * Returns the ImageScaler specified by name.
	 * 
	 * @param name A scaler name
	 * @param hardwareScaling Whether hardware scaling should be used if possible
	 * @param type The type of scaling to perform
	 * 
	 * @return An ImageScaler or null if none was found
	 */
	public static ImageScaler getScaler(String name, boolean hardwareScaling, CustomScaler.Type type) {
		if ("ScaleFast".equals(name)) {
			return new FastScaler();
		} else if ("ScaleSmooth".equals(name) || "ScaleCustom".equals(name)) {
			// ScaleSmooth and ScaleCustom share this branch. Only the STANDARD type uses the
			// smooth scalers, and every other type goes to CustomScaler.
			if (type == CustomScaler.Type.STANDARD) {
				return hardwareScaling ? new HardwareSmoothScaler() : new SmoothScaler();
			} else {
				return new CustomScaler(type);
			}
		} else if ("ScaleMedium".equals(name)) {
			// Without hardware scaling, medium falls back to a default CustomScaler.
			return hardwareScaling ? new BetterMediumScaler() : new CustomScaler(); 
		}
		// Returns null for an unknown name.
		return (ImageScaler) scalers.get(name);
	}
	
	/**
	 * The names of all available scaling strategies.
	 *  
	 * @return An array of strategy names
	 */
	public static String[] getScalerNames() {
		LinkedList names = new LinkedList();
		names.add("ScaleFast");
		names.add("ScaleMedium");
		names.add("ScaleSmooth");
		names.addAll(scalers.keySet());
		// The size hint is smaller than the list, so toArray allocates a correctly sized array.
		// For example, 2 registered scalers give 5 names.
		return (String[]) names.toArray(new String[scalers.size()]);
	}
	
	/**
	 * Scales the given image to the given width and height, returns the buffered image.
	 */
	public abstract BufferedImage scale(Image image, int width, int height);
	
	BufferedImage createBufferedImage(Image src, int w, int h) {
		// ARGB is used for sources that are not BufferedImages, such as getScaledInstance results.
		int type = BufferedImage.TYPE_INT_ARGB;
		if (src instanceof BufferedImage) {
			type = ((BufferedImage) src).getType();
		}
		BufferedImage buf = new BufferedImage(w, h, type);
		Graphics g = buf.getGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		// src is flushed after copying, so its cached pixel resources are released.
		src.flush();
		return buf;
	}
	
	/**
	 * Register a custom scaler for use in MileNix.
	 * 
	 * @param name The custom name of the scaler
	 * @param scaler The scaler to use
	 * 
	 * @see ImageScaler
	 */
	public static void registerScaler(String name, ImageScaler scaler) {
		scalers.put(name, scaler); 
	}
}

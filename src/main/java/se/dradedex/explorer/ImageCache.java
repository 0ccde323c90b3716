/*
 * Caches scaled images, converted to RGB, for album objects, keyed by each object's file in a
 * Cache sized by the image count. On a miss, getImage stores a LoadingImageIndicator placeholder
 * and holds that placeholder's monitor while loading. Other callers asking for the same key
 * therefore block until the finished image is stored. preload hands a single pending object to one
 * low-priority daemon thread, which loads it through getImage. A newer request overwrites a
 * pending one. dispose interrupts that thread and empties the cache.
 */
package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.scaling.ImageScaler;

public class ImageCache {
	private Cache cache;
	Dimension imageDim;
	private AlbumObject toLoad;
	private Thread preloaderThread;
	private Object preloadMonitor = new Object();
	private boolean debug = false;
	private boolean applyFilters = false;
	
	// Placeholder kept in the cache while the real image is being loaded
	class LoadingImageIndicator {
	}

	public ImageCache(int nImages, Dimension imageDim) {
		cache = new Cache(nImages);
		this.imageDim = imageDim;
	}
	
	public boolean contains(AlbumObject ao) {
		return cache.get(ao.getFile()) != null;
	}
	
	public void setImageDimension(Dimension imageDim) {
		this.imageDim = imageDim;
	}
	
	public void clear() {
		cache.clear();
	}
	
	public void dispose() {
		if (preloaderThread != null)
			preloaderThread.interrupt();
		clear();
	}
	
	public void preload(AlbumObject ao) {
		// A placeholder counts as contained, so objects already being loaded are not queued again.
		if (ao == null || contains(ao))
			return;
		synchronized (preloadMonitor) {
			toLoad = ao;
			preloadMonitor.notify();
		}
		if (preloaderThread == null) {
			preloaderThread = new Thread("PreloaderThread") {
				@Override
				public void run() {
					log("Launching preloader thread");
					while (true) {
						log("preloading " + toLoad.getName());
						try {
							AlbumObject ao = toLoad;
							toLoad = null;
							getImage(ao);
						}
						catch (IOException ex1) {
							ex1.printStackTrace(System.err);
						}
						synchronized (preloadMonitor) {
							try {
								log("Waiting...");
								// An interrupt from dispose ends the loop and clears the field, so
								// a later preload starts a new thread.
								preloadMonitor.wait();
							}
							catch (InterruptedException ex) {
								log("Preloader thread quitting");
								preloaderThread = null;
								return;
							}
						}
					}
				}
			};
			preloaderThread.setDaemon(true);
			preloaderThread.setPriority(Thread.MIN_PRIORITY);
			preloaderThread.start();
		}
	}
	
	public void setImage(AlbumObject ao, Image im) {
		File key = ao.getFile();
		cache.put(key, im);
	}
	
	public Image getImage(AlbumObject ao) throws IOException {
		File key = ao.getFile();
		Object value = cache.get(key);
		if (value != null) {
			if (!(value instanceof LoadingImageIndicator))
				return (Image)value;
			// The loading thread holds this placeholder's monitor until it has stored its result.
			// Locking here waits for that, then rereads the entry, which is the image or null if
			// the load failed.
			synchronized (value) {
				return (Image)cache.get(key);
			}
		}
		LoadingImageIndicator loading = new LoadingImageIndicator();
		synchronized (loading) {
			cache.put(key, loading);
			Image im;
			try {
				im = load(ao);
			}
			catch (IOException e) {
				// Replacing the placeholder with null lets later lookups treat the file as missing
				// and retry.
				cache.put(key, null);
				throw e;
			}
			im = ensureRgbMode(im);
			cache.put(key, im);
			return im;
		}
	}

	public boolean isApplyFilters() {
		return applyFilters;
	}

	public void setApplyFilters(boolean applyFilters) {
		this.applyFilters = applyFilters;
	}
	
	private Image load(AlbumObject ao) throws IOException {
		// If no image comes back, the object's representing icon at the same size is used instead.
		// A loaded image is fitted to imageDim and the original is flushed.
		Image im = ao.loadImage(true, imageDim, applyFilters);
		if (im != null) {
			log("Scaling to " + imageDim);
			Image scaled = scaleToFit(im, imageDim);
			im.flush();
			return scaled;
		}
		else {
			return ao.getRepresentingIcon(imageDim, false).getImage();
		}
	}
	
	private Image ensureRgbMode(Image im) {
		if (im instanceof BufferedImage) {
			BufferedImage i = (BufferedImage)im;
			// Other image types are redrawn into a new TYPE_INT_RGB image. Images that are not a
			// BufferedImage pass through unchanged.
			if (i.getType() != BufferedImage.TYPE_INT_RGB) {
				i = new BufferedImage(i.getWidth(), i.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics g = i.getGraphics();
				g.drawImage(im, 0, 0, null);
				g.dispose();
				im = i;
			}
		}
		return im;
	}
	
	public static Image scaleToFit(Image image, Dimension boundingBox) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		// Images that already fit are returned as they are, so nothing is ever enlarged.
		if (width <= boundingBox.width
				&& height <= boundingBox.height)
			return image;
		double widthScale = ((double) width) / ((double) boundingBox.width);
		double heightScale = ((double) height) / ((double) boundingBox.height);
		// Dividing both sides by the larger ratio keeps the aspect ratio. For example, 4000x3000
		// in an 800x800 box gives ratios 5 and 3.75 and a result of 800x600.
		double maxScale = Math.max(widthScale, heightScale);
		int newWidth = (int) (((double) width) / maxScale);
		int newHeight = (int) (((double) height) / maxScale);
		return scale(image, newWidth, newHeight);
	}

	public static BufferedImage scale(Image image, int destinationWidth, int destinationHeight) {
		ImageScaler scaler = ImageScaler.getScaler("ScaleMedium");
		BufferedImage bufImage = scaler.scale(image, destinationWidth, destinationHeight);
		// The source is flushed after scaling, so callers should not expect to reuse it.
		image.flush();
		return bufImage;
	}

	private void log(String s) {
		if (debug)
			System.out.println(s);
	}
}

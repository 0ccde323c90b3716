package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.ImageIcon;

/**
 * Reads and writes the EXIF orientation of JPEG files and turns images upright accordingly.
 */
public class RotationSupport {
	private static final int ORIENTATION_TAG = 0x0112;

	/**
	 * The EXIF orientation value (1-8), or 0 when the Exif data has no orientation.
	 * @throws IOException when f is no JPEG with Exif data
	 */
	public static int getOrientation(File f) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			long pos = findOrientationValue(raf);
			if (pos < 0)
				return 0;
			return readShort(raf, pos, isBigEndian(raf));
		}
	}

	/**
	 * Changes the orientation value in place. The file must already have an orientation tag.
	 * @throws IOException when it has none or cannot be written
	 */
	public static void setOrientation(int value, File f) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			long pos = findOrientationValue(raf);
			if (pos < 0)
				throw new IOException("No orientation tag in " + f);
			raf.seek(pos);
			if (isBigEndian(raf)) {
				// write() keeps only the low eight bits; value 6 goes out as 00 06 in big-endian
				// files and 06 00 in little-endian ones.
				raf.write(value >> 8);
				raf.write(value);
			} else {
				raf.write(value);
				raf.write(value >> 8);
			}
		}
	}

	/** img turned upright as its file's EXIF orientation says; unchanged when the file has none. */
	public static BufferedImage adjustOrientation(BufferedImage img, File f) {
		try {
			Orientation o = Orientation.fromValue(getOrientation(f));
			return o != null ? adjustOrientation(img, o) : img;
		} catch (IOException ex) {
			return img;
		}
	}

	public static ImageIcon adjustOrientation(ImageIcon ii, File f) {
		BufferedImage bi = createBufferedImage(ii.getImage(), ii.getIconWidth(), ii.getIconHeight());
		BufferedImage turned = adjustOrientation(bi, f);
		// Identity check: the original icon is kept when nothing was turned.
		return turned == bi ? ii : new ImageIcon(turned);
	}

	/** img turned upright for an image stored with the given EXIF orientation value; unchanged for unknown values. */
	public static BufferedImage adjustOrientation(BufferedImage img, int orientation) {
		return adjustOrientation(img, Orientation.fromValue(orientation));
	}

	/** img turned upright for an image stored with orientation o. */
	public static BufferedImage adjustOrientation(BufferedImage img, Orientation o) {
		if (o == null || o == Orientation.normal)
			return img;
		int w = img.getWidth(), h = img.getHeight();
		AffineTransform t = new AffineTransform();
		// Applied after the rotation, these shifts move the turned image back to positive
		// coordinates: one quarter turn takes (x, y) to (-y, x), and shifting by h gives (h - y,
		// x).
		switch (o.getQuarterTurns()) {
			case 1:
				t.translate(h, 0);
				break;
			case 2:
				t.translate(w, h);
				break;
			case 3:
				t.translate(0, w);
				break;
		}
		t.quadrantRotate(o.getQuarterTurns());
		// Concatenated last, the mirror acts first on source pixels, taking x to w - x.
		if (o.isFlipped()) {
			t.translate(w, 0);
			t.scale(-1, 1);
		}
		BufferedImage out = o.isRotated() ? new BufferedImage(h, w, imageType(img)) : new BufferedImage(w, h, imageType(img));
		Graphics2D g = out.createGraphics();
		g.drawImage(img, t, null);
		g.dispose();
		return out;
	}

	protected static BufferedImage createBufferedImage(Image image, int width, int height) {
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		// BufferedImage refuses sizes below 1, so an icon reporting no size still gets a one-pixel
		// image.
		BufferedImage bi = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

	private static int imageType(BufferedImage img) {
		return img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
	}

	// ---- EXIF (TIFF) parsing: IFD0 entries are 12 bytes: tag, type, count, value

	/** File position of the orientation value in IFD0, or -1 when there is no such entry. */
	private static long findOrientationValue(RandomAccessFile raf) throws IOException {
		long tiff = JPEGUtil.findTiffHeader(raf);
		raf.seek(tiff);
		boolean big = isBigEndian(raf);
		// The offset at header + 4 counts from the start of the TIFF header, not from the start of
		// the file.
		long ifd = tiff + readInt(raf, tiff + 4, big);
		int count = readShort(raf, ifd, big);
		for (int i = 0; i < count; i++) {
			// Entries follow the two-byte count: entry 3 starts at ifd + 38.
			long entry = ifd + 2 + 12L * i;
			if (readShort(raf, entry, big) == ORIENTATION_TAG)
				return entry + 8;
		}
		return -1;
	}

	/** Reads the byte order mark of the TIFF header found last; the file pointer stays where it was. */
	private static boolean isBigEndian(RandomAccessFile raf) throws IOException {
		long pos = raf.getFilePointer();
		long tiff = JPEGUtil.findTiffHeader(raf);
		raf.seek(tiff);
		int order = raf.readUnsignedShort();
		raf.seek(pos);
		if (order != 0x4D4D && order != 0x4949)
			throw new IOException("Bad TIFF header");
		return order == 0x4D4D;
	}

	private static int readShort(RandomAccessFile raf, long pos, boolean big) throws IOException {
		raf.seek(pos);
		int a = raf.read(), b = raf.read();
		// read() gives -1 at end of file; the OR is negative if either byte is missing.
		if ((a | b) < 0)
			throw new IOException("Truncated Exif data");
		return big ? (a << 8) | b : (b << 8) | a;
	}

	private static long readInt(RandomAccessFile raf, long pos, boolean big) throws IOException {
		int hi = readShort(raf, big ? pos : pos + 2, big), lo = readShort(raf, big ? pos + 2 : pos, big);
		return ((long) hi << 16) | lo;
	}
}

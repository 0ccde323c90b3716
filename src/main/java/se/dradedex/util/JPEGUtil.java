package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.ImageIcon;

/**
 * Reads parts of the EXIF block of JPEG files directly.
 */
public class JPEGUtil {

	/**
	 * The EXIF thumbnail of a JPEG file.
	 * @param offset the thumbnail offset as the EXIF tag gives it (from the TIFF header)
	 */
	public static ImageIcon getEmbeddedThumbnail(File file, int offset, int length) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			long start = findTiffHeader(raf) + offset;
			// Checked after adding the header position, so offsets outside the file never reach
			// seek.
			if (offset < 0 || length <= 0 || start + length > raf.length())
				throw new IOException("Thumbnail outside file: " + file);
			byte[] bytes = new byte[length];
			raf.seek(start);
			raf.readFully(bytes);
			ImageIcon ii = new ImageIcon(bytes);
			// ImageIcon reports a width of -1 for bytes it cannot decode rather than throwing.
			if (ii.getIconWidth() <= 0)
				throw new IOException("Unreadable thumbnail in " + file);
			return ii;
		}
	}

	/**
	 * The file position of the TIFF header inside the Exif APP1 segment.
	 * @throws IOException when the file is no JPEG or has no Exif segment
	 */
	static long findTiffHeader(RandomAccessFile raf) throws IOException {
		raf.seek(0);
		if (raf.readUnsignedShort() != 0xFFD8)
			throw new IOException("Not a JPEG file");
		while (true) {
			int marker = raf.readUnsignedShort();
			// Exif precedes the scan data, so start of scan, end of image or a non-marker ends the
			// search.
			if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9)
				throw new IOException("No Exif data");
			int len = raf.readUnsignedShort();
			// The length includes its own two bytes, e.g. len 16 ends the segment 14 bytes after
			// here.
			long next = raf.getFilePointer() + len - 2;
			if (marker == 0xFFE1 && len > 8) {
				byte[] id = new byte[6];
				raf.readFully(id);
				if (new String(id, "ISO-8859-1").equals("Exif\0\0"))
					return raf.getFilePointer();
			}
			raf.seek(next);
		}
	}
}

/*
 * Reads and writes a sorted string map stored as one struct in a JPEG's XMP metadata. Loading
 * walks the struct's direct children and keys each value by the text after the last colon of its
 * path. Writing replaces the whole struct with the map's current entries and saves the file.
 */
package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPIterator;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.options.IteratorOptions;
import com.adobe.internal.xmp.properties.XMPPropertyInfo;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.imaging.ImageReadException;

/**
 * Sorted key/value pairs kept in a JPEG's XMP as fields of the "properties" struct in the milenix
 * namespace.
 */
public class EmbeddedProperties extends TreeMap<String, String> {

	public static final String FILE_PROPERTIES_KEY = "properties";

	private File file;

	public EmbeddedProperties() {
		super();
	}

	public EmbeddedProperties(Map<? extends String, ? extends String> m) {
		super(m);
	}

	/**
	 * Read failures are only logged at fine level. The map is then left empty but still remembers
	 * the file for write().
	 */
	public EmbeddedProperties(File jpegFile) {
		this.file = jpegFile;
		try {
			XmpManager mgr = new XmpManager(jpegFile);
			XMPMeta meta = mgr.getXMPMeta();
			XMPIterator it = meta.iterator("http://ns.milenix.net/1.0/", FILE_PROPERTIES_KEY, new IteratorOptions().setJustChildren(true));
			while (it.hasNext()) {
				XMPPropertyInfo item = (XMPPropertyInfo) it.next();
				// A child path ending in ":title" yields the key "title"; a path without a colon
				// is skipped.
				int index = item.getPath().lastIndexOf(':');
				if (index >= 0) {
					put(item.getPath().substring(index + 1), item.getValue());
				}
			}
		} catch (XMPException | IOException | ImageReadException ex) {
			MileNix.logger.fine(ex.toString());
		}
	}

	public void write(File jpegFile) throws IOException {
		try {
			XmpManager mgr = new XmpManager(jpegFile);
			XMPMeta meta = mgr.getXMPMeta();
			// Deleting first ensures that entries removed from the map also disappear from the
			// file.
			meta.deleteProperty("http://ns.milenix.net/1.0/", FILE_PROPERTIES_KEY);
			for (Map.Entry<String, String> e : entrySet()) {
				meta.setStructField("http://ns.milenix.net/1.0/", FILE_PROPERTIES_KEY, "http://ns.milenix.net/1.0/", e.getKey(), e.getValue());
			}
			mgr.save();
		} catch (XMPException | ImageReadException ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * Only instances built from a file can use this form.
	 */
	public void write() throws IOException {
		if (file == null) {
			throw new IllegalStateException("No file specified when created");
		}
		write(file);
	}

}

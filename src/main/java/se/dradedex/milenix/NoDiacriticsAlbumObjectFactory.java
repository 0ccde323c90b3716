package se.dradedex.milenix;

import java.io.File;
import java.text.Normalizer;

import se.dradedex.io.LinkFile;
import se.dradedex.util.IO;

/**
 * Album object factory used when the album is set to remove diacritics from file names. The web
 * names of its objects are written in plain Latin letters: accents are dropped and letters such as
 * ø, æ and ß are spelled o, ae and ss, so "Smørrebrød Café.jpg" becomes "Smorrebrod_Cafe.jpg".
 */
public class NoDiacriticsAlbumObjectFactory extends AlbumObjectFactory {

	// ß æ Æ ø Ø œ Œ đ Đ ł Ł þ Þ ð Ð ı
	private static final String LETTERS = "\u00df\u00e6\u00c6\u00f8\u00d8\u0153\u0152\u0111\u0110\u0142\u0141\u00fe\u00de\u00f0\u00d0\u0131";
	/**
	 * Parallel to LETTERS: SPELLED[i] replaces the i-th character there, so both must keep the
	 * same length and order.
	 */
	private static final String[] SPELLED = { "ss", "ae", "AE", "o", "O", "oe", "OE", "d", "D", "l", "L", "th", "Th", "d", "D", "i" };

	public NoDiacriticsAlbumObjectFactory(AlbumBean engine) {
		super(engine);
	}

	@Override
	public AlbumObject createInstance(File file, AlbumObject parent) {
		if (isForAlbumMaking() && file instanceof LinkFile && ((LinkFile) file).isDynamic()) {
			// As in AlbumObjectFactory: dynamic links are resolved when updating the album
			file = ((LinkFile) file).getResolvedLink(engine);
		}
		return new NoDiacriticsAlbumObject(file, parent, this);
	}

	/** The name without diacritics, then made web safe. */
	static String removeDiacritics(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (char c : name.toCharArray()) {
			// These letters have no NFD decomposition, so they must be spelled out before
			// normalizing.
			int i = LETTERS.indexOf(c);
			if (i >= 0) {
				sb.append(SPELLED[i]);
			} else {
				sb.append(c);
			}
		}
		// NFD splits é into e plus a combining accent, which \p{M} then removes.
		String s = Normalizer.normalize(sb, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return IO.webSafe(s);
	}

	static class NoDiacriticsAlbumObject extends FileAlbumObject {

		NoDiacriticsAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
			super(file, parent, factory);
		}

		@Override
		public String getWebName() {
			return removeDiacritics(getName());
		}
	}
}

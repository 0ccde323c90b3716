package se.dradedex.util;

import java.nio.charset.Charset;

/**
 * Character set checks.
 */
public class StringCodec {

	/** Whether every character of s can be written in the named encoding; false for unknown encodings. */
	public static boolean isEncodable(String s, String encoding) {
		try {
			Charset cs = Charset.forName(encoding);
			// Decode-only charsets report canEncode() false, and newEncoder() would throw for
			// them.
			return cs.canEncode() && cs.newEncoder().canEncode(s);
		} catch (IllegalArgumentException ex) {
			// Unknown or malformed names and a null name all throw IllegalArgumentException
			// subclasses.
			return false;
		}
	}
}

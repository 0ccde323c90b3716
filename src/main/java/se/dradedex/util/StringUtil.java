/*
 * Static string helpers: UTF-8 hex encoding, joining, tag stripping, truncation, and a text form
 * for maps, parameter lists and sets. The writers escape ',', '=' and backslash with a backslash.
 * The readers first split with the private split, which steps over escaped characters, and only
 * then unescape each piece, so names and values containing those characters survive a round trip.
 */
package se.dradedex.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.milenix.util.Parameters;

public class StringUtil {
	public static String concat(String delim, String... strings) {
		StringBuilder sb = new StringBuilder();
		for (String s : strings) {
			// The delimiter is added only between two non-empty pieces, so empty strings leave no
			// doubled or leading delimiter: concat("/", "", "a", "", "b") gives "a/b".
			if (sb.length() > 0 && s.length() > 0)
				sb.append(delim);
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Get hex string for unicode string
	 */
	public static String toHexString(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			byte[] bytes = s.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				// Negative bytes sign-extend (byte -29 gives "ffffffe3") and small ones have one
				// digit (byte 10 gives "0a" after the "0" prefix), so keeping the last two
				// characters always yields two hex digits.
				String hex = "0" + Integer.toHexString(bytes[i]);
				sb.append(hex.substring(hex.length() - 2, hex.length()));
			}
			return sb.toString();
		} catch (java.io.UnsupportedEncodingException ex) {
			return null;
		}
	}

	/**
	 * Get unicode string for hex string
	 */
	public static String fromHexString(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each byte is read from two hex digits, and a trailing odd digit is ignored.
		for (int i = 0; i < s.length() - 1; i += 2) {
			out.write(Integer.parseInt(s.substring(i, i + 2), 16));
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Convert map to string
	 */
	public static String mapToString(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Map.Entry e : map.entrySet()) {
			if (!first)
				sb.append(',');
			sb.append(escape(e.getKey().toString()));
			sb.append('=');
			sb.append(escape(e.getValue().toString()));
			first = false;
		}
		return sb.toString();
	}

	/**
	 * Convert parameters to string
	 */
	public static String parametersToString(Parameters p) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> e : p) {
			if (!first)
				sb.append(',');
			sb.append(escape(e.getKey()));
			sb.append('=');
			sb.append(escape(e.getValue()));
			first = false;
		}
		return sb.toString();
	}
	
	/**
	 * Convert string to map
	 */
	public static LinkedHashMap<String, String> stringToMap(String values) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		if (values != null) {
			// Pieces that do not split into exactly one name and one value, such as "a" or an
			// empty piece, are dropped; a repeated name keeps its last value at its first
			// position.
			String[] pairs = split(values, ',');
			for (String nvs : pairs) {
				String[] nv = split(nvs, '=');
				if (nv.length == 2) {
					map.put(unescape(nv[0]), unescape(nv[1]));
				}
			}
		}
		return map;
	}

	/**
	 * Convert string to parameters
	 */
	public static Parameters stringToParameters(String values) {
		Parameters p = new Parameters();
		if (values != null) {
			String[] pairs = split(values, ',');
			for (String nvs : pairs) {
				String[] nv = split(nvs, '=');
				if (nv.length == 2) {
					p.add(unescape(nv[0]), unescape(nv[1]));
				}
			}
		}
		return p;
	}

	/**
	 * Convert set to a comma separated string
	 */
	public static String setToString(Set set) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object o : set) {
			if (!first)
				sb.append(", ");
			sb.append(escape(o.toString()));
			first = false;
		}
		return sb.toString();
	}
	
	/**
	 * Convert string to a set of strings
	 */
	public static TreeSet<String> stringToSet(String s) {
		TreeSet<String> set = new TreeSet<>();
		if (s != null) {
			String[] items = split(s, ',');
			for (String item : items) {
				// Trimming removes the space that setToString puts after each comma; empty items
				// are dropped, and the TreeSet sorts the rest and drops duplicates.
				String value = unescape(item.trim());
				if (value.length() > 0)
					set.add(value);
			}
		}
		return set;
	}

	/**
	 * Strip all html/xml tags.
	 */
	public static String stripTags(String s) {
		if (s == null) return null;
		if (s.indexOf('<') == -1) return s;
		// Each tag becomes a space so that text on both sides does not run together.
		return s.replaceAll("\\<[^>]*>"," ");
	}
		
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == ',' || c == '=' || c == '\\')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	public static String unescape(String s) { 
		StringBuilder sb = new StringBuilder();
		boolean escaped = false;
		for (char c : s.toCharArray()) {
			// A backslash is dropped and the character after it is kept literally, so a backslash
			// followed by a comma gives a comma and two backslashes give one.
			if (c == '\\' && !escaped) {
				escaped = true;
			} else {
				sb.append(c);
				escaped = false;
			}
		}
		return sb.toString();
	}
	
	public static String limit(String s, int len) {
		if (s != null && s.length() > len)
				s = s.substring(0, len) + "...";
		return s;
	}
	
	/**
	 * Escape pairs stay in the pieces for the caller to unescape, and the text after the last
	 * delimiter is always added, so "a," gives "a" and "", and "" gives one empty piece.
	 */
	private static String[] split(String s, char delim) {
		LinkedList<String> list = new LinkedList<>();
		int last = 0;
		for (int i = 0; i < s.length(); i++) {
			// A backslash makes the next character literal, so a delimiter right after it stays
			// inside the piece.
			if (s.charAt(i) == '\\') {
				i++;
			} else if (s.charAt(i) == delim) {
				list.addLast(s.substring(last, i));
				last = i + 1;
			}
		}
		list.addLast(s.substring(last, s.length()));
		return list.toArray(new String[list.size()]);		
	}
}

package se.dradedex.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces several strings in one pass over a text. Where keys overlap, the longest key matching
 * at a position wins ("$fileName" before "$file"); replaced text is not searched again.
 */
public class Replacer {
	private final Map<String, String> replacements = new HashMap<>();
	private final Map<Character, List<String>> keysByFirstChar = new HashMap<>();

	/** Adds or changes a replacement. An empty key is ignored. */
	public void add(String key, String value) {
		if (key.isEmpty())
			return;
		// Only a key not yet present goes into the first-character index; changing a value leaves
		// the index as it is.
		if (replacements.put(key, value) == null) {
			List<String> keys = keysByFirstChar.computeIfAbsent(key.charAt(0), c -> new ArrayList<>());
			keys.add(key);
			// Longest keys first, so the first match found in replace() is the longest; keys of
			// equal length keep the order they were added in, since List.sort is stable.
			keys.sort((a, b) -> b.length() - a.length());
		}
	}

	public String replace(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		outer: while (i < s.length()) {
			List<String> keys = keysByFirstChar.get(s.charAt(i));
			if (keys != null) {
				for (String key : keys) {
					if (s.startsWith(key, i)) {
						sb.append(replacements.get(key));
						i += key.length();
						continue outer;
					}
				}
			}
			// No key starts here, so one character is copied unchanged.
			sb.append(s.charAt(i++));
		}
		return sb.toString();
	}

	/** Reads all of in, writes it replaced to out and flushes out. Neither is closed. */
	public void processStreams(Reader in, Writer out) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			sb.append(buf, 0, n);
		out.write(replace(sb.toString()));
		out.flush();
	}
}

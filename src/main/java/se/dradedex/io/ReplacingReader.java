package se.dradedex.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader that replaces strings in the text it reads, in a single pass: at each position the first
 * listed string that matches there is replaced, and the replacement is not looked at again. So
 * swapping two strings works, and a longer string has to be listed before its own prefix.
 */
public class ReplacingReader extends FilterReader {

    private final List<String[]> replacements = new ArrayList<>();
    private Reader replaced;

    public ReplacingReader(Reader in) {
        super(in);
    }

    /**
     * Replacements must be added before the first read, because the text is replaced once and
     * kept.
     */
    public ReplacingReader replace(String from, String to) {
        replacements.add(new String[] { from, to });
        return this;
    }

    private Reader replaced() throws IOException {
        if (replaced == null) {
            StringBuilder read = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            // The whole underlying text is read into memory on first use.
            while ((n = in.read(buf)) > 0) {
                read.append(buf, 0, n);
            }
            String text = read.toString();
            StringBuilder out = new StringBuilder(text.length());
            int i = 0;
            outer:
            while (i < text.length()) {
                for (String[] r : replacements) {
                    // Empty search strings are skipped, since they would match at every position
                    // without moving forward.
                    if (!r[0].isEmpty() && text.startsWith(r[0], i)) {
                        out.append(r[1]);
                        i += r[0].length();
                        continue outer;
                    }
                }
                // When nothing matches, one character is copied and the search moves on to the
                // next position.
                out.append(text.charAt(i++));
            }
            replaced = new StringReader(out.toString());
        }
        return replaced;
    }

    @Override
    public int read() throws IOException {
        return replaced().read();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return replaced().read(cbuf, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return replaced().skip(n);
    }

    @Override
    public boolean ready() throws IOException {
        return replaced().ready();
    }

    @Override
    public boolean markSupported() {
        // Reading goes through the replaced text, so mark and reset are not offered.
        return false;
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        throw new IOException("mark() not supported");
    }

    @Override
    public void reset() throws IOException {
        throw new IOException("reset() not supported");
    }
}

package se.dradedex.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Drops the first given number of bytes written and passes the rest on, e.g. to cut off a header.
 */
public class SkipBytesOutputStream extends FilterOutputStream {

    /**
     * Bytes still to drop. It only counts down, so once it reaches zero every later byte passes
     * straight through.
     */
    private long toSkip;

    public SkipBytesOutputStream(OutputStream out, long skip) {
        super(out);
        this.toSkip = skip;
    }

    @Override
    public void write(int b) throws IOException {
        if (toSkip > 0) {
            toSkip--;
        } else {
            out.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Never more than len, so the cast to int loses nothing. With 10 bytes left to skip and a
        // 4-byte write, all 4 are dropped and 6 remain to skip.
        int skip = (int) Math.min(toSkip, len);
        toSkip -= skip;
        if (len > skip) {
            // With 3 bytes left to skip and a 4-byte write, only the single byte at off+3 is
            // passed on.
            out.write(b, off + skip, len - skip);
        }
    }
}

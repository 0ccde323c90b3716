/*
 * Duplicates output: each byte or byte range goes first to the constructor's first stream
 * (autoflushed) and then to the second; flush and close reach both streams in that same order.
 */
package se.dradedex.io;

import java.io.PrintStream;

/**
 * Print stream that writes everything to two streams.
 */
public class DualPrintStream extends PrintStream {

    private final PrintStream second;

    public DualPrintStream(PrintStream first, PrintStream second) {
        super(first, true);
        this.second = second;
    }

    @Override
    public void write(int b) {
        super.write(b);
        second.write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        second.write(buf, off, len);
    }

    @Override
    public void flush() {
        super.flush();
        second.flush();
    }

    @Override
    public void close() {
        super.close();
        second.close();
    }
}

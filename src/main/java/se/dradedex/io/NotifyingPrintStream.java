package se.dradedex.io;

import java.io.PrintStream;

/**
 * Print stream that passes output on to another stream and calls {@link #dataPrinted()} after
 * each write.
 */
public abstract class NotifyingPrintStream extends PrintStream {

    public NotifyingPrintStream(PrintStream out) {
        // Autoflush is on, so each println flushes the wrapped stream.
        super(out, true);
    }

    /**
     * Called after data has been written.
     */
    public abstract void dataPrinted();

    @Override
    public void write(int b) {
        super.write(b);
        // Called after the byte has been passed on, so the listener sees output that is already
        // written.
        dataPrinted();
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        // Empty writes do not call dataPrinted.
        if (len > 0) {
            dataPrinted();
        }
    }
}

package se.dradedex.milenix;

import java.io.OutputStream;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * A console log handler writing to a given stream (the console window's System.out), flushed per record.
 */
class MyConsoleHandler extends StreamHandler {

    MyConsoleHandler(OutputStream out) {
        super(out, new SimpleFormatter());
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        // Flushed per record so console output appears at once instead of staying in
        // StreamHandler's buffer.
        flush();
    }

    /** The stream is System.out, so it is flushed but never closed. */
    @Override
    public synchronized void close() {
        flush();
    }
}

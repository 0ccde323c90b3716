package se.dradedex.milenix;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records usage and crash events to the program's log ("milenix" logger). It sends nothing
 * anywhere: the record stays on this machine.
 */
public class Tracer {

    private static final Tracer instance = new Tracer();
    private final Logger logger = Logger.getLogger("milenix");

    private Tracer() {
    }

    public static Tracer getInstance() {
        return instance;
    }

    /**
     * Logs an event with its details. A Throwable among the details makes it a crash record
     * with the stack trace, logged as a warning; other events are logged at fine level.
     */
    public void trace(String event, Object... details) {
        StringBuilder sb = new StringBuilder("trace: ").append(event);
        Throwable thrown = null;
        for (Object d : details) {
            // Only the first Throwable gets a stack trace. Later ones are appended as their
            // toString text, like any other detail.
            if (d instanceof Throwable && thrown == null) {
                thrown = (Throwable) d;
                StringWriter sw = new StringWriter();
                thrown.printStackTrace(new PrintWriter(sw));
                sb.append(" | ").append(sw.toString().trim());
            } else {
                sb.append(" | ").append(d);
            }
        }
        // FINE usage records only appear when the logger or its handlers are set to FINE or lower.
        logger.log(thrown != null ? Level.WARNING : Level.FINE, sb.toString());
    }
}

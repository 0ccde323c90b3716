package se.dradedex.milenix.event;

import java.util.EventListener;

/** Receives status messages, e.g. of the share server. */
public interface StatusListener extends EventListener {

    /**
     * Only the message text is passed, with no level or source.
     */
    void statusChanged(String msg);
}

package se.dradedex.net;

import java.util.EventListener;

/** Receives progress messages of a router port mapping. */
public interface PortMappingListener extends EventListener {

    /**
     * Called with each new progress message of the mapping.
     */
    void statusChanged(String msg);
}

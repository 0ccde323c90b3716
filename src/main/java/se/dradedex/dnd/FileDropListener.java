package se.dradedex.dnd;

import java.util.EventListener;

/**
 * Hears files being dropped on a JFileDropPanel.
 */
@FunctionalInterface
public interface FileDropListener extends EventListener {

    /**
     * Called during the drop; an exception marks the drop as failed.
     */
    void filesDropped(FileDropEvent e);
}

package se.dradedex.explorer.event;

import java.util.EventListener;

/** Told when objects are added to or removed from an explorer panel. */
public interface StructureListener extends EventListener {

    /**
     * The details of what changed come in the event.
     */
    void structureChanged(StructureEvent e);
}

package se.dradedex.milenix.event;

import java.util.EventListener;

/** Receives the main window's events; MileNixAdapter has empty implementations. */
public interface MileNixListener extends EventListener {

    /**
     * Every method must be implemented. MileNixAdapter lets a listener override only some of them.
     */
    void skinUIDisplayed(MileNixEvent e);

    void skinUIHidden(MileNixEvent e);

    void styleChanged(MileNixEvent e);

    void skinChanged(MileNixEvent e);

    void albumCreationStarted(MileNixEvent e);

    void albumCreationFinished(MileNixEvent e);
}

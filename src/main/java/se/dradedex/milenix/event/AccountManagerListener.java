package se.dradedex.milenix.event;

import java.util.EventListener;

/** Told when the list of publishing accounts changes. */
public interface AccountManagerListener extends EventListener {

    /**
     * Carries no details of what changed in the list.
     */
    void accountListUpdated();
}

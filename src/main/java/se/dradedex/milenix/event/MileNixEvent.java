package se.dradedex.milenix.event;

import java.util.EventObject;

/** An event of the main window: skin, style, skin UI or album making changed. */
public class MileNixEvent extends EventObject {

    /**
     * Carries only its source. The listener method called tells what happened.
     */
    public MileNixEvent(Object source) {
        super(source);
    }
}

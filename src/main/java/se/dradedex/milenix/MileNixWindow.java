package se.dradedex.milenix;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.util.BeanBinderException;

/**
 * What skin code may use of the main window: the real MileNixFrame or a MileNixFakeFrame.
 */
public interface MileNixWindow {

    void setSkinUI(ControlPanel ui);

    /** Skin UI component, or null if not present */
    Object getSkinUI();

    void pack();

    /**
     * Declared to throw BeanBinderException, so every caller must handle or pass on a failed
     * binding.
     */
    void ui2Engine() throws BeanBinderException;

    void addMileNixListener(MileNixListener l);
}

package se.dradedex.milenix;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.util.BeanBinderException;

/**
 * A stand-in for the MileNix main window that only holds a skin UI
 * and ignores all other calls.
 */
public class MileNixFakeFrame implements MileNixWindow {

    /**
     * Only the skin UI is kept so skin code can still find its controls.
     */
    @Override
    public void setSkinUI(ControlPanel ui) {
        this.ui = ui;
    }

    @Override
    public ControlPanel getSkinUI() {
        return ui;
    }

    @Override
    public void pack() {
        /* Ignore */
    }
    
    @Override
    public void ui2Engine() throws BeanBinderException {
        /* Ignore */
    }

    @Override
    public void addMileNixListener(MileNixListener l) {
        /* Ignore - no events to publish */
    }
    
    private ControlPanel ui;
}

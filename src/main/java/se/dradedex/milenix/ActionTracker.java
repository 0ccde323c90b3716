package se.dradedex.milenix;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import se.dradedex.util.AliasAction;

/** Wraps an action so that its use is recorded (Tracer) and it becomes the Last tool before it runs. */
public class ActionTracker extends AliasAction {

    public ActionTracker(Action target) {
        super(target);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The name is recorded as text; a missing name becomes "null".
        Tracer.getInstance().trace("action", String.valueOf(getValue(Action.NAME)));
        // Set before the action runs, so it is the Last tool even if it throws. A frame must exist
        // at this point.
        MileNixContext.getInstance().getFrame().actions.setLastTool(this);
        super.actionPerformed(e);
    }
}

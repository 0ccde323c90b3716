/*
 * A Swing action that keeps a name, an optional icon and an array of sub-actions for other code to
 * set and read.
 */
package se.dradedex.component;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class CompoundAction extends AbstractAction {

    private Action[] subActions;
    
    public CompoundAction(String name, Icon icon) {
        super(name, icon);
    }

    public CompoundAction(String name) {
        super(name);
    }
    
    public CompoundAction() {
        super();
    }

    public void actionPerformed(ActionEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public void setSubActions(Action[] subActions) {
        // The array is kept as given, not copied; getSubActions returns null until this has been
        // called.
        this.subActions = subActions;
    }
    
    public Action[] getSubActions() {
        return subActions;
    }
}

/*
 * An action whose enabling can be refused by vetoable listeners; disabling is never passed to
 * them.
 */
package se.dradedex.component;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class VetoableAction extends AbstractAction {

  protected VetoableChangeSupport vetoSupport = new VetoableChangeSupport(this);
   
  public VetoableAction(String name, Icon icon) {
    super(name, icon);
  }

  public VetoableAction(String name) {
    super(name);
  }
     
  public VetoableAction() {
    super();
  }

  public void addVetoableChangeListener(VetoableChangeListener listener) {
    vetoSupport.addVetoableChangeListener(listener);
  }
  
  public void removeVetoableChangeListener(VetoableChangeListener listener) {
    vetoSupport.removeVetoableChangeListener(listener);
  }

  public void setEnabled(boolean newValue) {
    try {
      // A veto is swallowed and skips super.setEnabled, so the action stays in its current state.
      // If the action is already enabled, old and new values are equal and no listener is asked.
      if (newValue) vetoSupport.fireVetoableChange("enabled", isEnabled(), newValue);
      super.setEnabled(newValue);
    } catch (PropertyVetoException e) {}
  }
  
}

package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Class to alias one Action, a delegate.
 * Several aliases can share one Action instance, but
 * with different GUI-related attributes such as name, icon, accelerator etc. 
 * Attributes that should be specific for an AliasAction are set using putValue.
 */
public class AliasAction extends AbstractAction implements PropertyChangeListener {

  /** The target action */
  protected Action target;
  /** Keys that should not be updated when the target action is changed */
  protected Set<String> blockedKeys = new HashSet<String>();


  /**
   * Constructor that creates an AliasAction pointing to an Action
   */
  public AliasAction(Action target) {
    setAction(target);
  }

  /**
   * Constructor that sets a specified name
   */
  public AliasAction(Action target, String name) {
    this(target);
    putValue(NAME, name);
  }

  /**
   * Constructor that sets an icon
   */
  public AliasAction(Action target, Icon icon) {
    this(target);
    putValue(SMALL_ICON, icon);
  }
  
  /**
   * Set the action that this one should point to
   */
  public void setAction(Action target) {
    // Detaches from the previous target so its property changes no longer reach this alias.
    if (this.target != null) {
      this.target.removePropertyChangeListener(this);
    }
    this.target = target;
    // Copies go through super.putValue, so they do not block keys. A later setAction overwrites
    // values set with putValue, but those keys stay blocked for target change events.
    copyValue(ACCELERATOR_KEY);
    copyValue(ACTION_COMMAND_KEY);
    copyValue(DISPLAYED_MNEMONIC_INDEX_KEY);
    copyValue(LARGE_ICON_KEY);
    copyValue(LONG_DESCRIPTION);
    copyValue(MNEMONIC_KEY);
    copyValue(NAME);
    copyValue(SELECTED_KEY);
    copyValue(SHORT_DESCRIPTION);
    copyValue(SMALL_ICON);
    // target must be non-null here. The listener is added only after all values are copied.
    setEnabled(this.target.isEnabled());
    target.addPropertyChangeListener(this);
  }

  /**
   * Get the action that this Action points to
   */
  public Action getAction() {
    return target;
  }

  /**
   * Copy an attribute from the target action to this one.
   */
  private void copyValue(String key) {
    super.putValue(key, target.getValue(key));
  }
 
  /**
   * Set an attribute value of this action.
   * Puts the key in the blocked set, so later changes to the value of the target action
   * are not updated in this one.
   */
  public void putValue(String key, Object newValue) {
    // Once a key is set here, it stays blocked for the life of this object.
    blockedKeys.add(key);
    super.putValue(key, newValue);
  }

  /**
   * Perform the target action
   */
  public void actionPerformed(ActionEvent e) {
    target.actionPerformed(e);
  }

  /**
   * Listen to attribute changes in the target action
   */
  public void propertyChange(PropertyChangeEvent evt) {
    String key = evt.getPropertyName();
    if (!blockedKeys.contains(key)) {
      super.putValue(key, evt.getNewValue());
    }
  }

  /**
   * Override isEnabled, since the target may be disabled while this action is not.
   */
  public boolean isEnabled() {
    // Enabled only when both this alias and its current target are enabled.
    return super.isEnabled() && target.isEnabled();
  }
}

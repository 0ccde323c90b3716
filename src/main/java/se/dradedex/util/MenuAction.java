/*
 * Wraps another Action. On a Mac with a dark look and feel, it swaps a DeferredSVGIcon small icon
 * for a clone with color adaptation turned off, and it repeats this check whenever the icon
 * changes.
 */
package se.dradedex.util;

import java.beans.PropertyChangeEvent;

import javax.swing.Action;
import javax.swing.Icon;

import se.dradedex.component.DeferredSVGIcon;

public class MenuAction extends AliasAction {
  public MenuAction(Action target) {
    super(target);
    adjustIcon();
  }

  private void adjustIcon() {
    Icon icon = (Icon) getValue("SmallIcon");
    if(icon instanceof DeferredSVGIcon && Platform.isMac() && LaF.isDark()) {
        DeferredSVGIcon iconClone = ((DeferredSVGIcon)icon).cloneMe();
        iconClone.setAdaptColors(false);
        super.putValue("SmallIcon", iconClone);
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    super.propertyChange(evt);
    // Rechecks after the superclass has handled the change, so a newly set SmallIcon gets the same
    // treatment.
    if(evt.getPropertyName().equals("SmallIcon")) {
        adjustIcon();
    }
  }
}

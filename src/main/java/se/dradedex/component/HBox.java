/*
 * Horizontal Box that adds the given components left to right in argument order; with no arguments
 * it is an empty box.
 */
package se.dradedex.component;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class HBox extends Box {

  public HBox(Component... comps) {
    super(BoxLayout.X_AXIS);
    for (Component comp : comps) {
      add(comp);
    }
  }

}

/*
 * Paints a small filled downward triangle, 10 by 4 pixels, in the arrow color, or in the inactive
 * text color when the component is disabled.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

import se.dradedex.milenix.MileNixColor;

public class DropDownIcon implements Icon {

  /**
   * Read once when the class loads, falling back to MileNixColor.textText when the look and feel
   * defines no arrow color.
   */
  private static Color arrowColor;

  static {
    arrowColor = UIManager.getColor("ArrowButton.arrowColor");
    if (arrowColor == null) {
      arrowColor = MileNixColor.textText;
    }
  }


  public DropDownIcon() {
  }

  public void paintIcon(Component component, Graphics g, int x, int y) {
    // The component must be a JComponent, or this cast throws.
    JComponent c = (JComponent) component;
    int w = getIconWidth() - 2;
    int h = getIconHeight();
    
    Graphics2D g2d = (Graphics2D)g;
    AffineTransform backup = g2d.getTransform();
    
    g.translate(x+1, y);
    g.setColor(c.isEnabled() ? arrowColor : MileNixColor.textInactiveText);
    // With w = 8 and h = 4 the points are (0,0), (8,0) and (4,4), which form a downward arrow
    // shifted one pixel right. The saved transform is restored afterwards.
    int[] xs = { 0, w, w/2 };
    int[] ys = { 0, 0, h };
    g.fillPolygon(xs, ys, xs.length);
    g2d.setTransform(backup);
  }

  public int getIconWidth() {
    return 10;
  }

  public int getIconHeight() {
    return 4;
  }

}

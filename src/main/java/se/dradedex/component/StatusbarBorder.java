/*
 * Paints a four-line shaded band across the top of a component, derived from the window background
 * colour; the border is reported as non-opaque.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.UIManager;
import javax.swing.border.Border;

public class StatusbarBorder implements Border {

  
  public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
    Color color = UIManager.getColor("window");
    if (color == null) {
      color = SystemColor.window;
    }
    // four lines, each one drawn darker than the line below it
    for (int i = 3; i >= 0; i--) {
      // Darkening happens before each draw, so even the bottom line is one step darker than the
      // base. A channel of 200 gives 180, 162, 145 and 130 from y+3 up to y, because int
      // truncation rounds each step down.
      color = darker(color);
      g.setColor(color);
      g.drawLine(x, y+i, w-1, y+i);
    }
  }

  private Color darker(Color c) {
    
    final float FACTOR = 0.9f;
    
    return new Color( (int)(c.getRed()*FACTOR), 
                      (int)(c.getGreen()*FACTOR), 
                      (int)(c.getBlue()*FACTOR));
  }

  public Insets getBorderInsets(Component c) {
      return new Insets( 3, 0, 0, 0 );
  }

  public boolean isBorderOpaque() {
      return false;
  }
}

/*
 * Paints a shaded frame with rounded corners only on the sides chosen by the left and right flags.
 * A side that is not chosen is drawn as if the frame went on past the component, so its corners
 * fall outside the painted area. Layers go in order: corners filled with the window color, two
 * translucent black outlines, shaded top lines, small corner strokes and a faint white bottom
 * line.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.Border;

import se.dradedex.milenix.MileNixColor;

/**
 * Semitransparent
 */
public class CutCornersBorder implements Border {

  private static final int CUT_WIDTH = 20;
  private static final int RIGHT_CUT = 7;
  
  private static final int roundness = 10;
  
  private boolean left, right;
  
  public CutCornersBorder(boolean left, boolean right) {
    this.left = left;
    this.right = right;
  }


  @Override
  public void paintBorder(Component c, Graphics gg, int x, int y, int w, int h) {
    
    Graphics2D g = (Graphics2D) gg;
    
    // Outside fills
    g.setColor(MileNixColor.window);
    // A side without rounding widens the shape by CUT_WIDTH. For w = 100 with only left set, cw =
    // 120, and the extra 20 pixels reach past the right edge.
    int cw = w + (left ? 0 : CUT_WIDTH) + (right ? 0 : CUT_WIDTH);
    // Outlines with arcs from 1 to 9 paint the window color over the pixels between a square
    // corner and the rounded one.
    for (int i = 1; i < 10; i++) {
      g.drawRoundRect(x + (left ? 0 : -1 - CUT_WIDTH), -1, cw, h, i, i);
    }
    
    g.setColor(new Color(0x0, 0x0, 0x0, 17));
    g.drawRoundRect(x + (left ? 1 : -CUT_WIDTH), +1, cw - 2, h - 2, roundness, roundness);
    
    g.setColor(new Color(0x0, 0x0, 0x0, 60));
    g.drawRoundRect(x + (left ? 0 : -CUT_WIDTH), 0, cw - 1, h - 1, roundness, roundness);
    
    // The top lines are inset 5 pixels on a rounded left side and pulled in by 7 on a rounded
    // right side.
    int x0 = x + (left ? 5 : 0);
    int x1 = x + 1 + w - (right ? RIGHT_CUT : 0);
    
    Color c0 = new Color(0xff, 0, 0, 222);
    g.setColor(c0);
    drawLine(g, x0 - 1, 0, x1 + 1, 0, new Color(0, 0, 0, 16));
    drawLine(g, x0 + 0, 0, x1  - 0, 0, new Color(0, 0, 0, 40));
    drawLine(g, x0 - 1, 1, x1 + 1, 1, new Color(0, 0, 0, 65));
    drawLine(g, x0 - 2, 2, x1 + 2, 2, new Color(0, 0, 0, 20));
    
    g.setColor(new Color(0, 0, 0, 64));
    if (left) {
      g.drawLine(x0 - 2, 1, x0 - 4, 3);
    }
    if (right) {
      g.drawLine(x1 + 2, 1, x1 + 4, 3);
    }
    g.setColor(new Color(255, 255, 255, 64));
    g.drawLine(x0 - 1, h - 1, x1 + 1, h - 1);
    
  }


  private void drawLine(Graphics g, int x0, int y0, int x1, int y1, Color c) {
    g.setColor(c);
    g.drawLine(x0, y0, x1, y1);
  }
  
  @Override
  public Insets getBorderInsets(Component c) {
    // The side insets make room for the rounding only on the rounded sides.
    return new Insets(3, left ? 4 : 0, 1, right ? 4 : 0);
  }

  @Override
  public boolean isBorderOpaque() {
    return false;
  }

}

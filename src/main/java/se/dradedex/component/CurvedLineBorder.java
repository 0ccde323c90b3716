/*
 * Paints a rounded-rectangle outline as a Swing border with a one-pixel inset on every side, and
 * can fill the same shape with a background color first. The corner arc is chosen per platform in
 * the no-argument constructor, which the other constructors run before they set their colors.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.Border;

import se.dradedex.util.LaF;
import se.dradedex.util.Platform;

public class CurvedLineBorder implements Border {

  private int roundness;
  
  /**
   * Defaults to the look and feel's separator color, read once for each instance when it is
   * constructed.
   */
  private Color lineColor = UIManager.getColor("Separator.foreground");
  
  private Color backgroundColor = null;
  
  public CurvedLineBorder() {
    // The arc diameter is 11 pixels on macOS and 8 elsewhere, and it is passed as both arc width
    // and arc height.
    if (Platform.isMac()) { // Maybe radius should be relative to theme
      roundness = 11;
      if (LaF.isDark()) {
      }

    } else {
      roundness = 8;
    }
    
  }
  
  public CurvedLineBorder(Color lineColor) {
    this();
    this.lineColor = lineColor;
  }

  public CurvedLineBorder(Color lineColor, Color backgroundColor) {
    this();
    this.lineColor = lineColor;
    this.backgroundColor = backgroundColor;    
  }

  @Override
  public void paintBorder(Component c, Graphics gg, int x, int y, int w, int h) {
    
    Graphics2D g = (Graphics2D) gg;
    if (backgroundColor != null) {
      g.setColor(backgroundColor);
      // Width and height are reduced by one because drawRoundRect covers one extra pixel to the
      // right and below. The fill uses the same bounds so it sits under the outline.
      g.fillRoundRect(x, y, w - 1, h - 1,  roundness, roundness);
    }
    g.setColor(lineColor);
    g.drawRoundRect(x, y, w - 1, h - 1,  roundness, roundness);
    
  }
  
  @Override
  public Insets getBorderInsets(Component c) {
    return Platform.isMac() ? new Insets(1,1,1,1) : new Insets(1,1,1,1);
  }

  @Override
  public boolean isBorderOpaque() {
    return false;
  }

  public Color getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

}

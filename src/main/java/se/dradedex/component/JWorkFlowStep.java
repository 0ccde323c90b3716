/*
 * Draws one translucent ring with a step number, centred over a target component. The ring's side
 * comes from the text bounds of the number, and its position from the target's location converted
 * into the window's layered pane. JWorkFlow drives alpha to fade it, and setVisible restarts each
 * showing from transparent. The target is given directly or found by walking a dotted path of
 * declared fields from a start object.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.dradedex.util.LaF;

public class JWorkFlowStep extends JComponent {
  /**
   * Number drawn in the ring; a value of 0 or below leaves only the ring.
   */
  private int step;
  private JComponent relativeComp;
  private float alpha = 1;
  /**
   * Cached text bounds of the step number, cleared by setStep and rebuilt from a live Graphics.
   */
  private Rectangle2D stringBounds;

  public JWorkFlowStep(int step, Object start, String path) {
    this(step, walkPath(start, path));
  }

  public JWorkFlowStep(int step, JComponent relativeComp) {
    this.step = step;
    this.relativeComp = relativeComp;
    setFont(new Font("Lucida Grande", Font.BOLD, 36));
    setForeground(LaF.isDark() ? new Color(0xe6, 0xe6, 0x00) : new Color(0, 200, 0));
    setDoubleBuffered(false);
  }

  /**
   * Reads each dotted name as a field declared on the current value's own runtime class, private
   * ones included: for "a.b", field a of start, then field b of that value. A missing field throws
   * a RuntimeException naming it and the path, and the final value must be a JComponent.
   */
  private static JComponent walkPath(Object start, String path) {
    Object current = start;

    for (String fieldName : path.split("\\.")) {
      try {
        Class clazz = current.getClass();
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        current = field.get(current);
      } catch (NoSuchFieldException ex) {
        throw new RuntimeException("No such field: " + fieldName + " in " + path);
      } catch (SecurityException | IllegalArgumentException | IllegalAccessException ex) {
        throw new RuntimeException(ex);
      }
    }

    return (JComponent) current;
  }

  public float getAlpha() {
    return alpha;
  }

  public void setAlpha(float alpha) {
    this.alpha = alpha;
    // getGraphics is null until the component is displayable, and getRealBounds needs a Graphics
    // to measure the text, so no repaint is requested before then.
    if (getGraphics() != null)
      repaint(getRealBounds());
  }

  @Override
  public void setVisible(boolean visible) {
    // Re-showing a visible step keeps its alpha; a step that becomes visible starts at alpha 0 so
    // its fade begins transparent.
    if (isVisible() && visible)
      return;
    if (visible)
      alpha = 0;
    super.setVisible(visible);
  }

  public int getStep() {
    return step;
  }

  public void setStep(int step) {
    this.step = step;
    stringBounds = null;
    repaint();
  }

  Rectangle getRealBounds() {
    if (stringBounds == null) {
      Graphics g = getGraphics();
      FontMetrics metrics = g.getFontMetrics();
      stringBounds = metrics.getStringBounds(step + "", g);
    }
    // Side is 1.2 times the larger text dimension, centred on the target: text 20 by 42 gives side
    // 50, and a 100 by 30 target at (10, 10) puts the square at (35, 0).
    double w = Math.max(stringBounds.getWidth(), stringBounds.getHeight());
    int side = (int)(w * 1.2);
    Point compLoc = getLocationRelativeLayeredPane(relativeComp);
    Dimension compSize = relativeComp.getSize();
    return new Rectangle(compLoc.x + (compSize.width - side) / 2, compLoc.y + (compSize.height - side) / 2, side, side);
  }

  protected void paintComponent(Graphics g2d) {
    Graphics2D g = (Graphics2D)g2d.create();
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

    if (!relativeComp.isShowing())
      return;

    Rectangle bounds = getRealBounds();
    Rectangle2D sb = stringBounds;
    int side = bounds.width;
    g.translate(bounds.x, bounds.y);

    AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
    g.setComposite(composite);

    // Subtracting the bounds' x and y, which are measured from the baseline, centres the glyphs in
    // the square.
    if (step > 0)
        g.drawString("" + step, (float) ((side - sb.getWidth()) / 2 - sb.getX()), (float) ((side - sb.getHeight()) / 2 - sb.getY()));

    // Stroke width is an eighth of the font size, 4.5 for the 36-point font.
    g.setStroke(new BasicStroke(getFont().getSize2D() / 8));
    g.drawOval(0, 0, side, side);

    g.dispose();
  }

  Point getLocationRelativeLayeredPane(JComponent comp) {
    Component layeredPane = JWorkFlow.getLayeredPane(SwingUtilities.getWindowAncestor(comp));
    // The location is in the parent's coordinates, so it is converted from the parent into the
    // layered pane.
    return SwingUtilities.convertPoint(comp.getParent(), comp.getLocation(), layeredPane);
  }
}

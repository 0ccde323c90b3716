/*
 * Overlays a window's drag layer and flashes numbered JWorkFlowStep children one at a time over
 * the components they point at. A paint with animate set and no running cycle starts a cycle on
 * the Animator that fades in the step at currentIndex. When a cycle ends, the index advances,
 * wrapping to the first step. The next cycle then starts, or, without repeat, the overlay removes
 * itself. A listener on refComp restarts from the first step and makes the overlay follow
 * refComp's showing state. uninstall finds the window through refComp, so install should be given
 * that same window.
 */
package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

import net.milenix.util.Animator;

public class JWorkFlow extends JComponent {
  JComponent refComp;
  private Animator.Control animControl;
  private boolean animate = false;
  private int currentIndex = 0;
  private boolean repeat = true;

  /** Creates a work flow indicator that is shown while refComp is showing. */
  public JWorkFlow(JComponent refComp) {
    this.refComp = refComp;
    setLayout(new OverlayLayout(this));
    refComp.addHierarchyListener(e -> {
      // Only showing changes matter: the sequence restarts at index 0 and visibility mirrors
      // refComp.
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
        currentIndex = 0;
        setVisible(refComp.isShowing());
      }
    });
  }

  private JWorkFlowStep getCurrentStep() {
    // Every child must be a JWorkFlowStep, since children are cast here and in steps().
    return (JWorkFlowStep) getComponent(currentIndex);
  }

  public Stream<JWorkFlowStep> steps() {
    return Stream.of(getComponents()).map(e -> (JWorkFlowStep) e);
  }

  public void addStep(JWorkFlowStep step) {
    add(step);
  }

  public boolean isAnimate() {
    return animate;
  }

  public void setAnimate(boolean animate) {
    this.animate = animate;
    repaint();
  }

  public boolean isRepeat() {
    return repeat;
  }

  public void setRepeat(boolean repeat) {
    this.repeat = repeat;
  }

  private void animate() {
    // Aborts any running cycle so only one drives the steps, then hides every step at zero alpha;
    // a new cycle starts only while both this overlay and refComp are showing.
    if (animControl != null)
      animControl.abort();

    steps().forEach(step -> step.setAlpha(0));
    steps().forEach(step -> step.setVisible(false));
    if (isShowing() && refComp.isShowing()) {
      animControl = Animator.getInstance().playFor(1000, ctrl -> {
        if (isVisible() && refComp.isShowing()) {
          JWorkFlowStep step = getCurrentStep();
          if (!step.isVisible())
            step.setVisible(true);
          // Ease-out curve 1 - (1 - t)^2 over normalized time t: t = 0.5 gives 0.75 and t = 1
          // gives 1.
          step.setAlpha(1 - (1 - ctrl.getCurrentTimeNormalized()) * (1 - ctrl.getCurrentTimeNormalized()));
          Rectangle bounds = step.getRealBounds();
          // Grown by 3 pixels so the part of the ring's stroke that reaches past the square is
          // repainted too.
          bounds.grow(3, 3);
          step.repaint(bounds);
        } else
          ctrl.abort();
      }).setCycleCount(1).setAutoReverse(true);
      animControl.onDone(() -> {
        getCurrentStep().setVisible(false);
        // With 3 steps, index 2 wraps back to 0.
        currentIndex = currentIndex < getComponentCount() - 1 ? currentIndex + 1 : 0;
        if (repeat)
          animate();
        else {
          uninstall();
          refComp.repaint();
        }
      });
    }
  }

  /**
   * Paints nothing itself; painting only serves to start the animation when it is on and no cycle
   * is running.
   */
  protected void paintComponent(Graphics g2d) {
    if (animate && (animControl == null || animControl.isAborted()))
      animate();
  }

  /** Installs this in the layered pane of the given window. */
  public void install(Window window) {
    setBounds(SwingUtilities.getLocalBounds(window));
    window.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        setBounds(SwingUtilities.getLocalBounds(window));
      }
    });
    getLayeredPane(window).add(this, JLayeredPane.DRAG_LAYER);
    getLayeredPane(window).validate();
  }

  public void uninstall() {
    Window window = SwingUtilities.getWindowAncestor(refComp);
    getLayeredPane(window).remove(this);
    getLayeredPane(window).validate();
  }

  /**
   * Only JFrame and JDialog are handled; any other window throws IllegalArgumentException.
   */
  static JLayeredPane getLayeredPane(Window window) {
    if (window instanceof JFrame)
      return ((JFrame) window).getLayeredPane();
    else if (window instanceof JDialog)
      return ((JDialog) window).getLayeredPane();
    else
      throw new IllegalArgumentException("window not of Swing type");
  }

}

/*
 * A large text overlay centred over a reference component. It sits in the window's layered pane at
 * the drag layer, sized to the whole window, and fades from full to no opacity over 2000 ms.
 * install adds it to the layered pane. The first paint starts the fade, and when the fade ends the
 * overlay hides itself, removes itself and repaints the reference component. Geometry is computed
 * in layered-pane coordinates from cached string metrics.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import net.milenix.util.Animator;

import se.dradedex.milenix.MileNixColor;

public class JFadingText extends JComponent
{
	private String text;
	private JComponent refComp;
	private float alpha = 1;
	private Animator.Control animControl;
	/**
	 * Shared label used only to obtain the default font, which is then derived at 40 points.
	 */
	private static JLabel dummyLabel = new JLabel();
	private Rectangle2D stringBounds;
	private Window installedWindow;
	private ComponentAdapter resizeListener;
	
	public JFadingText(String text, JComponent refComp)
	{
		// The spaces widen the measured string, giving the rounded background some padding around
		// the text.
		this.text = " " + text + " ";
		this.refComp = refComp;
		setFont(dummyLabel.getFont().deriveFont(Font.PLAIN, 40f));
		setForeground(MileNixColor.textText);
		setBackground(MileNixColor.control);
		setDoubleBuffered(false);
	}
	
	public float getAlpha()
	{
		return alpha;
	}
	
	public void setAlpha(float alpha)
	{
		this.alpha = alpha;
		// getGraphics is null until the component is displayable; getRealBounds needs it to
		// measure the string the first time.
		if (getGraphics() != null) {
			repaint(getRealBounds());
		}
	}
	
	Rectangle getRealBounds()
	{
		// The metrics are measured once and cached, so later font changes are not reflected.
		if (stringBounds == null) {
			Graphics g = getGraphics();
			FontMetrics metrics = g.getFontMetrics();
			stringBounds = metrics.getStringBounds(text, g);
		}
		
		// The side is 1.2 times the larger of the string's width and height. For example, a 200×50
		// string gives 240; for a reference at (100, 100) sized 80×30, x = 100 + (80−240)/2 = 20
		// and y = 100 + (30−240)/2 = −5.
		double w = Math.max(stringBounds.getWidth(), stringBounds.getHeight());
		int side = (int)(w*1.2);
		Point compLoc = getLocationRelativeLayeredPane(refComp);
		Dimension compSize = refComp.getSize();
		return new Rectangle(compLoc.x + (compSize.width - side) / 2, compLoc.y + (compSize.height - side) / 2, side, side);		
	}
	
	private void animate()
	{
		// Any earlier animation is aborted so two fades never run at once.
		if (animControl != null) {
			animControl.abort();
		}
		if (isShowing() && refComp.isShowing()) {
			animControl = Animator.getInstance().playFor(2000, ctrl -> {
				if (!isVisible() || !refComp.isShowing()) {
					ctrl.abort();
					return;
				}
				// Alpha falls from 1 toward 0 as normalized time advances.
				setAlpha(1f - ctrl.getCurrentTimeNormalized());
				Rectangle bounds = getRealBounds();
				repaint(bounds);
			}).setCycleCount(1);
			
			animControl.onDone(() -> {
				setVisible(false);
				uninstall();
				refComp.repaint();
			});
		}		
	}
	
	protected void paintComponent(Graphics g)
	{
		// The fade starts lazily on the first paint and restarts if the previous one was aborted.
		if (animControl == null || animControl.isAborted()) {
			animate();
		}
		
		// Works on a copy so the hints, translation and composite do not leak into the caller's
		// Graphics.
		g = g.create();
		
		Graphics2D g2 = (Graphics2D) g;
		
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		if (!refComp.isShowing())
			return;
		Rectangle bounds = getRealBounds();
		
		Rectangle2D sb = stringBounds;
		g2.translate(bounds.x, bounds.y);
		AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		g2.setComposite(composite);
		g2.setColor(getBackground());
		// Pill-shaped background behind the text; the corner arcs equal the string height.
		g2.fillRoundRect((int)((bounds.width  - sb.getWidth())/2.0 - sb.getX()), (int)((bounds.width - sb.getHeight())/2.0), (int)sb.getWidth(), (int)sb.getHeight(), (int)sb.getHeight(), (int)sb.getHeight());
		g2.setColor(getForeground());
		// Subtracting getY, the negative ascent, turns the vertical centre into a baseline
		// position.
		g2.drawString(text, (float)((bounds.width  - sb.getWidth())/2.0 - sb.getX()), (float)((bounds.height - sb.getHeight())/2.0 - sb.getY()));
		g2.dispose();
	}
	
	
	Point getLocationRelativeLayeredPane(JComponent comp)
	{
		Component layeredPane = JWorkFlow.getLayeredPane(SwingUtilities.getWindowAncestor(comp));
		// Converts the reference component's location from its parent's coordinates into the
		// layered pane's coordinates.
		return SwingUtilities.convertPoint(comp.getParent(), comp.getLocation(), layeredPane);
	}

	public void install(final Window window)
	{
		// The overlay covers the whole window, and the resize listener keeps it matching the
		// window.
		setBounds(SwingUtilities.getLocalBounds(window));
		resizeListener = new ComponentAdapter(){
			public void componentResized(ComponentEvent e) {
				setBounds(SwingUtilities.getLocalBounds(window));
			}
		};
		installedWindow = window;
		window.addComponentListener(resizeListener);
		// DRAG_LAYER puts the overlay above the window's normal content.
		getLayeredPane(window).add(this, JLayeredPane.DRAG_LAYER);
		getLayeredPane(window).validate();
	}

	public void uninstall()
	{
		// Removal uses the reference component's window, while the listener is removed from the
		// window passed to install.
		Window window = SwingUtilities.getWindowAncestor(refComp);
		if (installedWindow != null) {
			installedWindow.removeComponentListener(resizeListener);
		}
		getLayeredPane(window).remove(this);
		getLayeredPane(window).validate();
	}

	static JLayeredPane getLayeredPane(Window window)
	{
		if (window instanceof JFrame)
			return ((JFrame) window).getLayeredPane();
		if (window instanceof JDialog)
			return ((JDialog) window).getLayeredPane();

		// Only JFrame and JDialog expose a layered pane here; any other window type is rejected.
		throw new IllegalArgumentException("window not of Swing type");
	}
}

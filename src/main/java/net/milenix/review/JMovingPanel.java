/*
 * Keeps a bottom-docked panel that holds one content component, draws a chequered top border, and
 * slides down out of view or back up by animating a vertical offset that setBounds adds to
 * whatever position the layout manager assigns. setHidden starts a short animation whose frames
 * update yOffset and re-lay out the parent, which is what actually moves the panel. The first
 * paint schedules a pointer check three seconds later that installs the visibility handler; from
 * then on handleVisibility hides the panel when the pointer is above its top edge and shows it
 * otherwise.
 */
package net.milenix.review;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.milenix.util.Animator;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.MileNixColor;

class JMovingPanel extends JPanel {

	/**
	 * Single-thread executor used only for the delayed first pointer check, which therefore runs
	 * off the event dispatch thread.
	 */
	ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1);
	/**
	 * Null until the first paint, so it also serves as the marker that first-paint work has been
	 * done.
	 */
	Future mouseChecker;
	
	private boolean hidden;
	public boolean isHidden() {
		return hidden;
	}
	
	/**
	 * Only the top edge gets a 4-pixel stroke, painted with the chequered texture.
	 */
	private final Border topBorder = new FlexibleStrokeBorder(
			new BasicStroke(4),
			null, null, null,
			createChequeredPaint(MileNixColor.textText));
	
	/**
	 * Fills an 8x8 image with two 4x4 squares on the diagonal and leaves the rest transparent; the
	 * 4x4 anchor makes TexturePaint scale each tile to 4x4, so each square is drawn as 2x2.
	 */
	private TexturePaint createChequeredPaint(Color c) {
		int s = 4;
		int doubleSize = s*2;
		BufferedImage im = new BufferedImage(doubleSize, doubleSize, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = im.createGraphics();
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(c);
		g.fillRect(0, 0, s, s);
		g.fillRect(s, s, s, s);
		g.dispose();
		
		return new TexturePaint(im, new Rectangle(0, 0, s, s));
	}

	/**
	 * Acts only on a change of state, so repeated calls start no extra animation. The offset runs
	 * between 0 and height minus top inset, so the top border stays visible when hidden; for
	 * example, height 120 and inset 4 slide the panel 116 pixels over 180 ms.
	 */
	public void setHidden(final boolean hidden) {
		if (this.hidden != hidden) {
			final Insets in = getInsets();
			if (hidden) {
				this.hidden = true;
				// The flag flips at once, so isHidden reports the target state while the animation
				// is still running.
				Animator.getInstance().playFor(180, ctrl -> {
					yOffset = (int) ( (getHeight() - in.top) * ctrl.getCurrentTimeNormalized() );
					if (getParent() != null) {
						// Re-laying out the parent makes it call setBounds again, which is the
						// only place yOffset takes effect.
						getParent().doLayout();
						repaint();
					}
				});
			} else {
				this.hidden = false;
				Animator.getInstance().playFor(180, ctrl -> {
					yOffset = (int) ( (getHeight() - in.top) * (1 - ctrl.getCurrentTimeNormalized()) );
					if (getParent() != null) {
						getParent().doLayout();
						repaint();
					}
				});
			}
		}
	}
	public JMovingPanel() {
		super(new BorderLayout());
		init();
	}
	public JMovingPanel(JComponent content) {
		super(new BorderLayout());
		setContent(content);
		init();
	}
	public final void setContent(JComponent content) {
		removeAll();
		add(content);
	}
	public JComponent getContent() {
		// Relies on setContent having added exactly one child; with no child, getComponent throws.
		return (JComponent) getComponent(0);
	}
	
	private int yOffset = 0;
	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y + yOffset, width, height);
	}

	/**
	 * Null for the first three seconds after the first paint, so handleVisibility does nothing
	 * until then.
	 */
	private Consumer<Point> visibilityHandler;
	
	// On first paint, schedule the initial hide check after a delay
	@Override
	protected void paintComponent(Graphics g) {
		if (mouseChecker == null) {
			mouseChecker = scheduledExecutor.schedule(() -> {
				// getY already includes yOffset, so the threshold moves down with the panel as it
				// hides.
				visibilityHandler = p -> setHidden(p.y < getY());
				PointerInfo pi = MouseInfo.getPointerInfo();
				Point point = pi.getLocation();
				// Converts screen coordinates into the parent's space, the same space getY uses.
				SwingUtilities.convertPointFromScreen(point, getParent());
				
				visibilityHandler.accept(point);
				}, 3000, TimeUnit.MILLISECONDS);
			
			// ensure focused image scrolled into view
			JThumbnailStrip thumbStrip = (JThumbnailStrip)(((JScrollPane)getContent()).getViewport().getView());
			MileNixObject focused = thumbStrip.selectionModel.getFocusedObject();
			if (focused != null) {
				thumbStrip.scrollRectToVisible(focused.getBounds());
			}			
			
		}
		
		super.paintComponent(g);
	}
	
	private void init() {
		setOpaque(false);
		setBorder(topBorder);
	}

	/**
	 * The point must be in the parent's coordinates.
	 */
	void handleVisibility(Point point) {
		if (visibilityHandler != null) {
			visibilityHandler.accept(point);
		}
	}
}

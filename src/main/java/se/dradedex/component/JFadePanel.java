/*
 * A non-opaque container that fades its children in over 250 ms each time it changes from hidden
 * to visible. It can also be dimmed to half opacity. All fading goes through the alpha composite
 * applied in paintChildren, so the panel's own background is never affected.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.milenix.util.Animator;

public class JFadePanel extends JPanel
{
	private float alpha = 1;
	private boolean dimmed;
	
	public JFadePanel()
	{
		setLayout(new BorderLayout());
		setOpaque(false);
	}

	public JFadePanel(JComponent content)
	{
		this();
		add(content);
	}
	
	public JFadePanel(LayoutManager mgr)
	{
		super(mgr);
		setOpaque(false);
	}
	
	public boolean isDimmed()
	{
		return dimmed;
	}

	public void setDimmed(boolean dimmed)
	{
		this.dimmed = dimmed;
		repaint();
	}
	
	public void setVisible(boolean visible)
	{
		// Showing a panel that is already visible does not restart the fade.
		if (isVisible() && visible)
			return;

		// Alpha is reset before showing, so the first paint draws the children fully transparent.
		if (visible)
			alpha = 0f;

		super.setVisible(visible);
		
		if (visible) {
			animateAlpha();
		}
	}

	protected void paintChildren(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		// Dimming halves the animated value; for example, an alpha of 0.8 paints at 0.4.
		float effectiveAlpha = dimmed ? alpha*0.5f : alpha;
		Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, effectiveAlpha);
		g.setComposite(composite);
		super.paintChildren(g);
	}
	
	/**
	 * Gives callers the same alpha-composited child painting through a public method.
	 */
	public void doPaintChildren(Graphics graphics)
	{
		paintChildren(graphics);
	}
	
	private void animateAlpha()
	{
		// Each frame sets alpha to the animator's normalized time and repaints; if the panel is
		// hidden mid-fade, the animation is aborted.
		Animator.getInstance().playFor(250, c -> {
			if (!isVisible())
			{
				c.abort();
				return;
			}
			alpha = c.getCurrentTimeNormalized();
			repaint();
			
		});
	}	
}

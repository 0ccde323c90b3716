/*
 * A vertical separator that draws a single line in the look-and-feel's separator color, centred
 * horizontally within the insets; its width is fixed at 3 pixels while its height can stretch.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class JDividerBar extends JComponent
{
	private Dimension prefSize= new Dimension(3, 12);
	private Color lineColor = UIManager.getColor("Separator.foreground");
	
	protected void paintComponent(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		Insets in = getInsets();
		g.setColor(lineColor);
		g.drawLine(getWidth()/2, in.top, getWidth()/2, getHeight()-in.bottom);
	}
	
	public Dimension getPreferredSize()
	{
		return prefSize;
	}
	
	public Dimension getMinimumSize()
	{
		return prefSize;
	}
	
	public Dimension getMaximumSize()
	{
		// Keeps the maximum height from the superclass but caps the width at 3, so layouts can
		// stretch the bar only vertically.
		Dimension d = super.getMaximumSize();
		d.width = prefSize.width;
		return d;
	}
}

/*
 * Text field that shows gray italic hint text while it is empty and unfocused. Focus changes
 * repaint it so the hint appears or disappears, and leaving the field trims whitespace from both
 * ends of the text.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

public class JBackgroundTextField extends JSmartTextField
{
	private String backgroundText;
	
	public String getBackgroundText()
	{
		return backgroundText;
	}

	public void setBackgroundText(String backgroundText)
	{
		this.backgroundText = backgroundText;
		
		repaint();
	}
	
	/**
	 * Fluent setter for chained setup; the cast to T is unchecked, so the caller's target type
	 * must match the actual class.
	 */
	public <T extends JBackgroundTextField> T backgroundText(String backgroundText)
	{
		setBackgroundText(backgroundText);
		
		return (T)this;
	}
	
	public JBackgroundTextField(int chars) 
	{
		super(chars);
		
		init();
	}
	
	private void init()
	{
		addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				repaint();
			}
			
			@Override
			public void focusLost(FocusEvent e)
			{
				// Trimming happens before the repaint, so a field holding only spaces becomes
				// empty and shows its hint again.
				setText(getText().trim());
				
				repaint();
			}
		});
	}

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		if (!hasFocus() && getText().isEmpty() && backgroundText != null)
		{
			Graphics2D g2d=(Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			
			g.setColor(Color.gray);
		    
			Font originalFont = g.getFont();
			g.setFont(originalFont.deriveFont(Font.ITALIC));
			
		    FontMetrics fm = g.getFontMetrics();
			String s = backgroundText;
			
		    Rectangle2D rect = fm.getStringBounds(s, g);
		    LineMetrics lm = fm.getLineMetrics(s, g);
		    
			// The baseline is the ascent plus half the spare height, which centers the hint: with
			// height 24, text height 16 and ascent 12 it falls at 16. x is fixed at 6 pixels.
			g.drawString(s, 6, (int) (lm.getAscent() + (getHeight() - rect.getHeight()) / 2));
			
			// Restores the font so later painting with this Graphics is not italic.
			g.setFont(originalFont);
		}
	}
}

/*
 * Toggle button that always uses one shared basic toggle UI, whatever the look and feel. Its
 * pressed or selected state is a "textHighlight" fill inside the insets, with the text drawn in
 * "textHighlightText". The UI passes pressed painting back to the button, so subclasses can
 * override paintButtonPressed. Setting a DeferredSVGIcon also sets a clone of it, with color
 * adaptation turned off, as the selected icon.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class JBasicToggleButton extends JToggleButton
{
	public JBasicToggleButton() 
	{
		super();
	}

	public JBasicToggleButton(Icon icon)
	{
		super(icon);
	}

	public JBasicToggleButton(Icon icon, boolean selected)
	{
		super(icon, selected);
	}

	public JBasicToggleButton(String text) 
	{
		super(text);
	}

	public JBasicToggleButton(String text, boolean selected)
	{
		super(text, selected);
	}

	public JBasicToggleButton(Action a)
	{
		super(a);
	}

	public JBasicToggleButton(String text, Icon icon) 
	{
		super(text, icon);
	}

	public JBasicToggleButton(String text, Icon icon, boolean selected) 
	{
		super(text, icon, selected);
	}

	@Override
	public void updateUI()
	{
		// Overriding updateUI keeps this UI when the look and feel changes.
		setUI(BasicToggleButtonUI2.create());
	}
	
	protected void paintButtonPressed(Graphics g, AbstractButton b) 
	{
		// Fill the button area with the selection color when pressed
		g.setColor(UIManager.getColor("textHighlight"));
		// The insets keep the fill off the border area.
		Insets in = b.getInsets();
		g.fillRect(in.left, in.top, b.getWidth() - in.left - in.right, 
									b.getHeight() - in.top - in.bottom);
    }
	
	@Override
	public void setIcon(Icon defaultIcon) 
	{
		super.setIcon(defaultIcon);
		
		if (defaultIcon instanceof DeferredSVGIcon)
		{
			DeferredSVGIcon icon = (DeferredSVGIcon)defaultIcon;
			// A clone is used so the normal icon keeps its own adapt-colors setting.
			DeferredSVGIcon selectedIcon = ((DeferredSVGIcon)defaultIcon).cloneMe();
			selectedIcon.setAdaptColors(false);
			
			setSelectedIcon(selectedIcon);
		}		
	}

	
	private static class BasicToggleButtonUI2 extends BasicToggleButtonUI
	{
		/**
		 * One instance serves all such buttons and is created on first use; it holds no per-button
		 * state.
		 */
		private static BasicToggleButtonUI2 ui;
		
		public static BasicToggleButtonUI2 create()
		{
			if (ui == null)
				ui = new BasicToggleButtonUI2();
			
			return ui;
		}
		
		/**
		 * Casts to JBasicToggleButton, so this UI works only on that class.
		 */
		@Override
		protected void paintButtonPressed(Graphics g, AbstractButton b) 
		{
			((JBasicToggleButton)b).paintButtonPressed(g, b);
	    }
		
		@Override
		protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text)
	    {
			Color foreground = b.getForeground();
			
			// The foreground is swapped only for this call and restored afterwards, so the button
			// keeps its own color.
			if (b.isSelected() || b.getModel().isArmed())
				b.setForeground(UIManager.getColor("textHighlightText"));
			
			super.paintText(g, b, textRect, text);
			
			b.setForeground(foreground);
	    }
	}	
}

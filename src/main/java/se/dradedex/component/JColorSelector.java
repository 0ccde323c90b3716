/*
 * A color swatch panel that shows an opaque color and opens a modal chooser dialog when clicked
 * while enabled, storing the picked color and notifying its action listeners. An optional text
 * field is kept in sync both ways: a "color" property change rewrites the field's text, and edits
 * to the field are parsed back into the color. Each direction briefly detaches the other
 * direction's listener so one change does not echo back into the other. Action listeners live in a
 * copy-on-write Vector, so firing works from a snapshot without holding the lock.
 */
package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.util.Colors;

public class JColorSelector extends JPanel
{
	protected String title;
	/**
	 * Stays opaque: setColor stores only the RGB components, and init passes this default through
	 * setColor.
	 */
	protected Color color = Color.black;
	/**
	 * Striped tile built from the current color and rebuilt on every setColor; painted instead of
	 * the solid swatch while the component is disabled.
	 */
	private TexturePaint disabledColor;
	protected JTextField textComponent;
	
	/**
	 * Any insert, remove or attribute change in the field's document parses the field's whole text
	 * as a color.
	 */
	private DocumentListener documentListener = new DocumentListener() {

		@Override
		public void insertUpdate(DocumentEvent e)
		{
			textComponentChanged();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			textComponentChanged();
		}

		@Override
		public void changedUpdate(DocumentEvent e)
		{
			textComponentChanged();
		}
	};
	
	/**
	 * Reacts to the "color" event that setColor fires and to the component's "enabled" event; does
	 * nothing until a text field is attached.
	 */
	private PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (textComponent != null)
			{
				if (evt.getPropertyName().equals("color"))
				{
					// The document listener is detached while the text is written, so the write
					// does not call textComponentChanged and parse the text straight back.
					textComponent.getDocument().removeDocumentListener(documentListener);
					textComponent.setText(getHTMLColor());
					textComponent.getDocument().addDocumentListener(documentListener);
				}
				else if (evt.getPropertyName().equals("enabled"))
				{
					textComponent.setEnabled(isEnabled());
				}
			}
		}
	};
	
	/**
	 * Copy-on-write: the add and remove methods build a new Vector and swap it in rather than
	 * changing the published one.
	 */
	Vector listeners;

	/**
	 * One-pixel top margin, used in both the preferred height and every shape drawn in
	 * paintComponent.
	 */
	private final int Y_OFFSET = 1;

	public JColorSelector()
	{
		this("");
	}
	
	public JColorSelector(String title)
	{
		this.title = title;
		this.addPropertyChangeListener(propertyChangeListener);
		try
		{
			// A failure in init is only printed, and the constructor still returns a usable
			// object.
			init();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void textComponentChanged()
	{
		// The property listener is taken off so the "color" event from this parse does not write
		// back into the field while its document is notifying listeners.
		this.removePropertyChangeListener(propertyChangeListener);
		setColor(textComponent.getText(), false);
		this.addPropertyChangeListener(propertyChangeListener);
	}

	public JColorSelector(JTextField comp)
	{
		this("");
		setTextComponent(comp);
	}

	public JColorSelector(String title, JTextField comp)
	{
		this(title);
		setTextComponent(comp);
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public JTextField getTextComponent()
	{
		return textComponent;
	}

	public void setTextComponent(JTextField textComponent)
	{
	 	// The new field must be non-null; the old field stops being watched, and the new field's
	 	// text is replaced with the current color.
	 	if (this.textComponent != null) 
	 	   this.textComponent.getDocument().removeDocumentListener(documentListener);
		this.textComponent = textComponent;
		textComponent.setText(getHTMLColor());
		textComponent.getDocument().addDocumentListener(documentListener);
	}

	public String getHTMLColor()
	{
		return Colors.toHTMLColor(color);
	}

	public String toString()
	{
		return getHTMLColor();
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(String htmlColor)
	{
		setColor(htmlColor, true);
	}

	void setColor(String htmlColor, boolean detectOldAlphaFormat)
	{
		try
		{
			// A string the parser rejects with IllegalArgumentException leaves the color unchanged
			// and fires no event.
			setColor(Colors.getHTMLColor(htmlColor));
		}
		catch (IllegalArgumentException iae)
		{
		}
	}

	public void setColor(Color color)
	{
		Color oldColor = this.color;
		// For example, a color with RGBA (255, 0, 0, 128) is stored as (255, 0, 0) at full
		// opacity.
		this.color = stripAlpha(color);
		disabledColor = createDisabledColor(this.color);
		repaint();
		// The old value is a Color and the new value a String; the two never compare equal, so the
		// event is sent even when the color is unchanged.
		firePropertyChange("color", oldColor, getHTMLColor());
	}

	private TexturePaint createDisabledColor(Color c)
	{
		// A 20×20 transparent tile crossed by 2-pixel diagonals. The offset i takes -20, -14, -8,
		// -2, 4, 10, 16, so the lines span the whole tile; TexturePaint repeats it across the
		// swatch.
		int s = 20;
		BufferedImage im = new BufferedImage(s, s, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(c);
		g.setStroke(new BasicStroke(2));
		for (int i = -s; i <= s; i += 6)
		{
			g.drawLine(0 + i, 0, s + i, s);
		}
		g.dispose();
		TexturePaint paint = new TexturePaint(im, new Rectangle(0, 0, s, s));
		return paint;
	}

	/**
	 * Registered as the dialog's OK listener, so it records the chooser's color only when OK is
	 * pressed; otherwise color stays null and showDialog returns null.
	 */
	static class ColorTracker implements ActionListener, Serializable
	{
		JColorChooser chooser;
		Color color;

		public ColorTracker(JColorChooser chooser)
		{
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e)
		{
			color = chooser.getColor();
		}

		public Color getColor()
		{
			return color;
		}
	}

	/**
	 * Disposes the window once it has been hidden.
	 */
	static class DisposeOnClose extends ComponentAdapter implements Serializable
	{

		public void componentHidden(ComponentEvent e)
		{
			Window w = (Window) e.getComponent();
			w.dispose();
		}
	}

	/**
	 * Shows a modal color-chooser dialog and blocks until the dialog is hidden.
	 * If the user presses the "OK" button, then this method hides/disposes the
	 * dialog and returns the selected color. If the user presses the "Cancel"
	 * button or closes the dialog without pressing "ok", then this method
	 * hides/disposes the dialog and returns null.
	 */
	public static Color showDialog(Component component, String title, Color initialColor, boolean colorTransparencySelectionEnabled)
			throws HeadlessException
	{
		// With no initial color, the chooser starts at white.
		final JColorChooser pane = new JColorChooser(initialColor != null ? initialColor : Color.white);
		AbstractColorChooserPanel[] panels = pane.getChooserPanels();
		try
		{
			for (AbstractColorChooserPanel ccPanel : panels)
			{
				// Runtimes without this method have no alpha transparency slider
				ccPanel.setColorTransparencySelectionEnabled(colorTransparencySelectionEnabled);
			}
		}
		catch (NoSuchMethodError nsme)
		{
		}
		// Move the first panel to the end by removing and adding it again
		pane.removeChooserPanel(panels[0]);
		pane.addChooserPanel(panels[0]);

		ColorTracker ok = new ColorTracker(pane);
		// Modal dialog with no cancel listener; cancelling leaves the tracker's color null.
		JDialog dialog = JColorChooser.createDialog(component, title, true, pane, ok, null);

		dialog.addComponentListener(new DisposeOnClose());

		// Blocks here until the modal dialog is hidden, after which DisposeOnClose disposes it.
		dialog.setVisible(true);
		return ok.getColor();
	}

	private void init() throws Exception
	{
		setOpaque(false);
		// Preferred size is 20×16: a 15-pixel swatch plus the top offset.
		setPreferredSize(new Dimension(20, 15 + Y_OFFSET));
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (!isEnabled())
					return;
				// The transparency slider is offered, but setColor strips any alpha the user
				// chooses.
				Color newColor = showDialog(JColorSelector.this, title, color, true);
				if (newColor != null)
				{
					setColor(newColor);
					// Listeners are notified only for a choice made in the dialog, not for
					// programmatic setColor calls; the command string is the HTML form of the
					// color.
					fireActionOccured(new ActionEvent(JColorSelector.this, 0, getHTMLColor()));
				}
			}
		});
		// Routed through setColor so the disabled texture exists before the first paint.
		setColor(color);
	}

	public synchronized void removeActionListener(ActionListener l)
	{
		if (listeners == null)
			return;

		// The list is replaced only when the listener is present; removing an unknown listener
		// leaves it unchanged.
		if (listeners.contains(l)) {
			Vector v = (Vector) listeners.clone();
			v.removeElement(l);
			listeners = v;
		}
	}

	public synchronized void addActionListener(ActionListener l)
	{
		// A duplicate listener is ignored, and the list is allocated on the first add.
		Vector v = listeners == null ? new Vector(2) : (Vector) listeners.clone();
		if (!v.contains(l))
		{
			v.addElement(l);
			listeners = v;
		}
	}

	protected void fireActionOccured(ActionEvent e)
	{
		// Reads the field once, so listeners added or removed while firing take effect on the next
		// event.
		Vector v = listeners;
		if (v != null)
		{
			int l = v.size();
			for (int i = 0; i < l; i++)
			{
				((ActionListener) v.elementAt(i)).actionPerformed(e);
			}
		}
	}

	protected void paintComponent(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		int w = getWidth();
		int h = getHeight();

		// While disabled, the striped paint fills the inner square, and no brighter outer fill is
		// drawn.
		if (!isEnabled() && disabledColor != null)
		{
			g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			g.setPaint(disabledColor);
		}
		else
		{
			// Draw shadow
			g.setColor(color.brighter());
			// The outer rounded fill uses the brighter shade; the inner square below is inset by
			// one pixel, so this shade shows only as a thin rim.
			g.fillRoundRect(0, Y_OFFSET, w - 1, h - 1 - Y_OFFSET, 5, 5);
			g.setColor(color);
		}

		// Draw square
		g.fillRoundRect(1, Y_OFFSET + 1, w - 2, h - 1 - Y_OFFSET - 2, 0, 0);

		// Draw frame
		g.setColor(color.darker());
		// The outline sits on the same rectangle as the outer fill, in the darker shade.
		g.drawRoundRect(0, Y_OFFSET, w - 1, h - 1 - Y_OFFSET, 5, 5);
	}

	private Color stripAlpha(Color color)
	{
		return new Color(color.getRed(), color.getGreen(), color.getBlue());
	}

}

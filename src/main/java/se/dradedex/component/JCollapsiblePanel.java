/*
 * Panel with a clickable title row whose triangle and text show or hide a content area, followed
 * by a bottom strip with a one-pixel line. The panel's own add methods put children into the
 * content component, while init builds the title, content and bottom rows with the superclass add.
 * setExpanded keeps the panel flag, the triangle label and the content visibility in step, and
 * fires an "expanded" property change.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import se.dradedex.milenix.MileNixColor;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.Platform;

public class JCollapsiblePanel extends JPanel implements JComponentHolder
{
	/**
	 * Plain panel that also carries the JComponentHolder type; it is the default content.
	 */
	private static class JComponentHolderPanel extends JPanel implements JComponentHolder
	{}
	
	/**
	 * Transparent 9x9 image used only for its size: the label reserves that space, and
	 * JTriangleLabel draws its triangle from the icon width and height.
	 */
	private static ImageIcon collapsedTriangle = new ImageIcon(new BufferedImage(9,9, BufferedImage.TYPE_4BYTE_ABGR));
	/**
	 * Starts as a JComponentHolderPanel; setContent can replace it.
	 */
	private JComponent 		content = new JComponentHolderPanel();
	
	@Override
	public void add(Component comp, Object constraints, int index)
	{
		// Children go into content, so callers fill the collapsible area as they would a normal
		// panel.
		content.add(comp, constraints, index);
	}
	@Override
	public void add(Component comp, Object constraints)
	{
		content.add(comp, constraints);
	}
	@Override
	public Component add(Component comp, int index)
	{
		return content.add(comp, index);
	}
	@Override
	public Component add(String name, Component comp)
	{
		return content.add(name, comp);
	}
	@Override
	public Component add(Component comp)
	{
		return content.add(comp);
	}

	private JTriangleLabel	titleLabel = new JTriangleLabel(collapsedTriangle);
	private JPanel			titlePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	private Border			titleBorder = BorderFactory.createMatteBorder(0,0,1,0, MileNixColor.sublimeBorder);
	private JPanel			bottomPanel = new JPanel();
	/**
	 * Starts collapsed, and init hides the content to match.
	 */
	private boolean			expanded = false;
	
	public JCollapsiblePanel() 
	{
	  init(null);
	}
	
	public JCollapsiblePanel(LayoutManager layout) 
	{
		// The layout goes to the content; the outer panel keeps the BorderLayout that init sets.
		content.setLayout(layout);
		
		init(null);
	}
	
	public JCollapsiblePanel(String title) 
	{
		init(title);
	}
	
	public JCollapsiblePanel(String title, JComponent content) 
	{
		init(title);
		
		setContent(content);
	}

	public JCollapsiblePanel(String title, LayoutManager layout) 
	{
		content.setLayout(layout);
		
		init(title);
	}

	private void init(String title)
	{
		// super.setLayout and super.add are needed here because this class's add overloads would
		// put the rows inside content.
		super.setLayout(new BorderLayout());
		super.setOpaque(false);
		
		titlePanel.setOpaque(false);

		content.setOpaque(false);
		content.setVisible(false);
		
		bottomPanel.setOpaque(false);
		
		titleLabel.setText(title);
		
		// The "mrj.version" property marks a Mac runtime, where the title font is made one point
		// smaller.
		if (System.getProperty("mrj.version") != null)
		{
			// On Mac, make the title text a little smaller
			Font f = titleLabel.getFont();
			titleLabel.setFont(f.deriveFont(f.getSize2D()-1));
		}
		
		titlePanel.add(titleLabel);	
		
		super.add(titlePanel, BorderLayout.NORTH);
		super.add(content, BorderLayout.CENTER);
		super.add(bottomPanel, BorderLayout.SOUTH);
		
		titlePanel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A click anywhere on the title row toggles the state.
				setExpanded(!expanded);
			}
			@Override
			public void mouseEntered(MouseEvent e)
			{
				// setCursor here is the outer panel's own, so the cursor changes for the whole
				// panel.
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent e)
			{
				setCursor(Cursor.getDefaultCursor());
			}
		});
		
		bottomPanel.setBorder(BorderFactory.createMatteBorder(0,0,1,0, MileNixColor.sublimeBorder));
	}
	
	public JLabel getLabel()
	{
		return titleLabel;
	}
	
	public JPanel getContentPanel()
	{
		// Throws ClassCastException if setContent was given a component that is not a JPanel.
		return (JPanel)content;
	}

	public JComponent getContent()
	{
		return content;
	}
	
	public void setContentPanel(JPanel contentPanel)
	{
		setContent(contentPanel);
	}
	
	public void setContent(JComponent content)
	{
		this.content = content;
		
		// Adding at CENTER makes this the component that BorderLayout places in the middle.
		super.add(content, BorderLayout.CENTER);
		
		// New content follows the current state, so it stays hidden while the panel is collapsed.
		content.setVisible(expanded);
		
		invalidate();
	}
	
	public boolean isExpanded()
	{
		return expanded;
	}
	
	public void setExpanded(boolean expanded)
	{
		// Returns early when the state does not change, so no event fires.
		if (this.expanded == expanded)
			return;
		
		this.expanded = expanded;
		
		titleLabel.setExpanded(expanded);
		content.setVisible(expanded);
		// Validates before scrolling so the scroll uses the size after the content is shown or
		// hidden.
		validate();
		scrollRectToVisible(getBounds());
		
		firePropertyChange("expanded", !expanded, expanded);
	}
	
	public void setTitle(String title)
	{
		titleLabel.setText(title);
	}
	
	public void setText(String title)
	{
		setTitle(title);
	}
	
	public String getTitle()
	{
		return titleLabel.getText();
	}
	
	/**
	 * Label that draws a triangle at its icon position, pointing right when collapsed and down
	 * when expanded.
	 */
	class JTriangleLabel extends JLabel
	{
		private boolean expanded = false;
		
		public JTriangleLabel(Icon image) 
		{
			super(image);
		}
	
		public boolean isExpanded()
		{
			return expanded;
		}
		
		public void setExpanded(boolean expanded)
		{
			this.expanded = expanded;
		}
		
		@Override
		protected void paintComponent(Graphics graphics)
		{
			Graphics2D g = (Graphics2D)graphics;
			// The 75% opacity applies to both the text and the triangle.
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f);
			g.setComposite(composite);
			
			super.paintComponent(g);

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g.setColor(getForeground());
			
			Insets in = getInsets();
			Icon icon = getIcon();
			AffineTransform backup = g.getTransform();
			
			// Half-pixel shifts on Windows and on Mac move the triangle's antialiased edges.
			if (Platform.isWindows())
				g.translate(0,0.5);
			if (Platform.isMac())
				g.translate(0.5,0);
			
			int yOff = getHeight() / 2;
			
			// Moves the origin to the left inset and the vertical middle, so the y values below
			// are measured from the center line.
			g.translate(in.left,yOff);
			
			// For the 9x9 icon, the expanded points are (4,4), (0,-3) and (9,-3), which point
			// down; the collapsed points are (9,0), (1,4) and (1,-4), which point right.
			if (this.expanded)
				g.fillPolygon(new int[]   {icon.getIconWidth() / 2, 0, icon.getIconWidth()}, 
							  new int[]   {icon.getIconHeight() / 2, 1 - icon.getIconHeight() / 2, 1 - icon.getIconHeight() / 2}, 3);
			else
				g.fillPolygon(new int[]   {icon.getIconWidth(), 1, 1}, 
							  new int[]   {0, icon.getIconHeight() / 2, -icon.getIconHeight() / 2}, 3);
			
			// Restores the transform so later painting on this Graphics is not shifted.
			g.setTransform(backup);
		}
	}
}

/*
 * Shows a color that may be translucent as a small rounded swatch, painted over black quadrants so
 * its alpha is visible, with a striped overlay in the background color while disabled. Colors
 * arrive as Color objects or as strings: strings starting with '#' are read as #AARRGGBB or
 * #RRGGBB, and other strings go to the inherited parser. Each change repaints and fires a "color"
 * property change whose new value is the hex string from toHexValue. Static helpers turn colors or
 * hex strings into rgb(...) and rgba(...) text.
 */
package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JTextField;
import javax.swing.UIManager;

public class JAlphaColorSelector extends JColorSelector
{
	/**
	 * Striped paint built on first use from the background color by getDisabledColor;
	 * setBackground sets it back to null so it is rebuilt in the new color.
	 */
	protected TexturePaint disabledColor = null;
	/**
	 * Arc width and height used for both the rounded clip and the outline.
	 */
	protected int cornerRadius = 8;

    public JAlphaColorSelector(String title, JTextField comp) 
    {
    	super(title, comp);
        init();
    }
    
    public JAlphaColorSelector(JTextField comp) 
    {
    	super(comp);
    	init();
    }
    
    public JAlphaColorSelector(String title) 
    {
    	super(title);
    	init();
    }

	public JAlphaColorSelector() 
	{
    	init();
    }
    
    @Override
    public void setColor(Color color)
    {
    	Color oldColor = this.color;
    	
    	this.color = color;
		
		repaint();
		firePropertyChange("color", oldColor, getHTMLColor());
    }
    
    @Override
    public void setBackground(Color bg)
    {
		super.setBackground(bg);
    	disabledColor = null;
		repaint();    	
    }
    
	@Override
	public String getHTMLColor()
	{
		return toHexValue(color);
	}
    
    @Override
	public void setColor(String htmlColor) 
    {
    	// A malformed hex string throws NumberFormatException, which is an
    	// IllegalArgumentException, so it is swallowed and the current color stays.
    	try
    	{
			if (htmlColor != null
	    	&&	htmlColor.length() > 0
	    	&&  htmlColor.charAt(0) == '#')
			{	
				setColor(fromHexValue(htmlColor));
			}
	    	else
	    		super.setColor(htmlColor);
    	} catch (IllegalArgumentException e ) {}
    }
    
	@Override
	protected void paintComponent(Graphics graphics) 
	{
		Graphics2D g = (Graphics2D) graphics;
		int 	  w = getWidth();
		int 	  h = getHeight();
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		
		// Clipping to the rounded shape makes the square fills below end in rounded corners.
		g.clip(new RoundRectangle2D.Double(0,0,w,h,cornerRadius,cornerRadius));
		
		// Draw checkered background
		g.setColor(Color.black);
		// Only the top-left and bottom-right quadrants are filled black, so a translucent color
		// shows a contrast pattern; the larger second rectangle is cut off by the clip.
		g.fillRect(0, 0, w/2, h/2);
		g.fillRect(w/2, h/2, w, h);
		// Draw configured color on top of that
		g.setColor(color);
		g.fillRect(0,0,w,h);
		// When disabled, draw texturized background 
		if (!isEnabled())
		{
			// Stripes in the background color over the swatch mark it as disabled.
			g.setPaint(getDisabledColor());
		
			g.fillRect(0,0,w,h);
		}
		
		// The clip is cleared first so the rounded clip does not cut the outline drawn below.
		g.setClip(null);

	    // Draw border around it
		g.setColor(isEnabled() ? 
					        	UIManager.getColor("controlDkShadow") 
					        :	UIManager.getColor("controlShadow"));
		// Using w-1 and h-1 keeps the one-pixel outline inside the component bounds.
		g.drawRoundRect(0,0,w-1,h-1,cornerRadius,cornerRadius);
	}
    
	private TexturePaint createDisabledColor(Color c) 
	{
		int s = 100;
		BufferedImage im = new BufferedImage(s, s, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(c);
		g.setStroke(new BasicStroke(2.0f));
		for (int i = -s; i <= s; i += 6)
		{
			g.drawLine(0 + i, 0, s + i, s);
		}
		g.dispose();
		
		// The anchor rectangle repeats the 100x100 tile every 100 pixels from the component
		// origin.
		return new TexturePaint(im, new Rectangle(0, 0, s, s));
	}
	
	private void init()
	{
		setPreferredSize(new Dimension(24, 20));
	}

	public int getCornerRadius()
	{
		return cornerRadius;
	}

	public void setCornerRadius(int cornerRadius)
	{
		this.cornerRadius = cornerRadius;
		
		repaint();
	}

	public String toRGBAString()
	{
		return toRGBAString(color);
	}

	public String toRGBString()
	{
		return toRGBString(color);
	}

	/**
	 * Any parse failure, for example "#" alone or a non-hex digit, is printed to standard error
	 * and gives the black result rgba(0,0,0,1.0).
	 */
	public static String toRGBAString(String hexColor)
	{
		try
		{
			return toRGBAString(fromHexValue(hexColor));
		}
		catch (Exception ex)
		{
			// Ignore. We use black as default instead
			System.err.println(ex);
		}
		
		return toRGBAString(Color.black);
	}

	public static String toRGBString(String hexColor)
	{
		try
		{
			return toRGBString(fromHexValue(hexColor));
		}
		catch (Exception ex)
		{
			// Ignore. We use black as default instead
			System.err.println(ex);
		}
		
		return toRGBString(Color.black);
	}

	public static String toRGBAString(Color c)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("rgba(");
		sb.append(c.getRed());
		sb.append(',');
		sb.append(c.getGreen());
		sb.append(',');
		sb.append(c.getBlue());
		sb.append(',');
		// Alpha is scaled to the 0 to 1 range as a float; alpha 128 gives 0.5019608.
		sb.append(c.getAlpha() / 255.f);
		sb.append(')');
		
		return sb.toString();
	}

	public static String toRGBString(Color c)
	{
		// A fully transparent color becomes the keyword "transparent"; any other alpha is dropped.
		if (c.getAlpha() == 0)
			return "transparent";
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("rgb(");
		sb.append(c.getRed());
		sb.append(',');
		sb.append(c.getGreen());
		sb.append(',');
		sb.append(c.getBlue());
		sb.append(')');
		
		return sb.toString();
	}

	protected static String toHexValue(Color c)
	{
		// getRGB already packs alpha into the top byte as AARRGGBB, so the mask and OR below
		// rebuild the same value; red at alpha 128 gives 0x80FF0000 and "#80ff0000".
		int value = c.getRGB();
		  
	    // mask out alpha...
	    value &= 0x00FFFFFF;
	    // ...and add it in again as the top 8 bits
	    value |= c.getAlpha() << 24;
	 
	    // convert to hex string
	    return "#" + leftPad(Integer.toHexString(value), '0', 8);
	}
  
	/**
	 * Prefixes c until s is n characters long. It is needed because toHexString drops leading
	 * zeros: alpha 0 with red 16 gives "100000", which is padded to "00100000".
	 */
	private static String leftPad(String s, char c, int n)
	{
		if (s.length() >= n) return s;
		  
	    StringBuilder sb = new StringBuilder();
	    
	    for (int i = 0; i < n - s.length(); i++)
	    	sb.append(c);
	    
	    sb.append(s);

	    return sb.toString();
	}

	/**
	 * The first character is skipped without a check. Strings shorter than 8 characters, such as
	 * "#ff0000", are read as opaque RGB. Longer ones are read as AARRGGBB through long, because a
	 * value like 80ff0000 is larger than Integer.MAX_VALUE, and then cast back to the same 32
	 * bits.
	 */
	protected static Color fromHexValue(String hexColor)
	{
		if (hexColor == null || hexColor.length() == 0)
			throw new IllegalArgumentException("Cannot convert '"+hexColor+"' to a Color");
		
		if (hexColor.length() < 8)
		{
			// No alpha given
			return new Color(Integer.parseInt(hexColor.substring(1), 16));
		}
		else
		{
			// Alpha component given as the top 8 bits
			// Need to parse as long to ensure increased bit range
			return new Color((int)Long.parseLong(hexColor.substring(1), 16), true);
		}
	}

	/**
	 * Reuses the cached stripe paint until setBackground clears it.
	 */
	private Paint getDisabledColor()
	{
		if (disabledColor == null)
			disabledColor = createDisabledColor(getBackground());
					
		return disabledColor;
	}
}

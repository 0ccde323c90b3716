/*
 * Defines four colored photo flags plus an empty flag, each able to paint itself as a
 * rounded-square icon. Labels come from Msg under a key built from the constant's name. The two
 * default icons are built on first request and cached per constant, while getIcon with explicit
 * arguments creates a new FlagIcon on every call. FlagIcon paints in its enclosing constant's
 * color, which lets one inner class serve every flag.
 */
package se.dradedex.milenix;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

public enum Flag
{
    /**
     * The empty flag's color is never used as a fill, because FlagIcon draws only the outline for
     * NoFlag.
     */
    NoFlag("small.flag.empty", MileNixColor.textText),
    Select("small.flag.red", new Color(232, 49, 46)),
    Second("small.flag.yellow", new Color(236,187,79)),
    Review("small.flag.blue", new Color(72,171,233)),
    Approved("small.flag.green", new Color(80,177,70));
    
    private Icon icon;
    private Icon selectedIcon;
    final private Color color;
    public final static int DEFAULT_ICON_SIZE = 16;
    
    private Flag(String iconName, Color color)
    {
        this.color = color;
    }
    
    @Override
    public String toString()
    {
        // For example, Select looks up the key "flag.select".
        return Msg.get("flag." + name().toLowerCase());
    }
    
    public Icon getIcon()
    {
        if (icon == null)
        {
            icon = getIcon(DEFAULT_ICON_SIZE, false, MileNixColor.textText);
        }
        return icon;
    }
    
    public Icon getSelectedIcon()
    {
        if (selectedIcon == null)
        {
            // The selected variant is painted fully opaque and framed in black rather than in the
            // text color.
            selectedIcon = getIcon(DEFAULT_ICON_SIZE, true, SystemColor.black);
        }
        return selectedIcon;
    }
    
    public Icon getIcon(int size, boolean selected, Color frameColor)
    {
        return new FlagIcon(size, selected, frameColor);
    }
    
    private class FlagIcon implements Icon
    {
        private final int size;
        private final Color frameColor;
        private final boolean selected;
    
        public FlagIcon(int size, boolean selected, Color frameColor)
        {
            this.size = size;
            this.selected = selected;
            this.frameColor = frameColor;
        }
        
        @Override
        public void paintIcon(Component c, Graphics g2d, int x, int y)
        {
            Graphics2D g = (Graphics2D)g2d;
            AffineTransform at = g.getTransform();
            g.translate(x, y);
            Composite comp = g.getComposite();
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // With the default size of 16, the square is 12 wide, sits 2 in from each edge, has
            // corner arcs of 6 and is stroked 1 wide.
            int side = (int)(size*0.75);
            int margin = (size - side) / 2;
            int radius = side / 2;
            
            if (!selected)
            {
                // Unselected icons are painted at 30 percent opacity. The composite saved above is
                // restored at the end so that later painting is not faded.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
            }
            
            if (Flag.this != NoFlag)
            {                
                g.setColor(color);
                g.fillRoundRect(margin, margin, side, side, radius, radius);
            }
            
            g.setColor(frameColor);
            g.setStroke(new BasicStroke(size/16f));
            g.drawRoundRect(margin, margin, side, side, radius, radius);
        
            g.setComposite(comp);
            g.setTransform(at);
        }

        @Override
        public int getIconWidth()
        {
            return size;
        }

        @Override
        public int getIconHeight()
        {
            return size;
        }
    
    }
}

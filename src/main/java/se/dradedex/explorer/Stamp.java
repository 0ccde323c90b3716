/*
 * Draws a stamp image centred over a buffered image or a component's area, shrunk to fit inside a
 * percentage of that area and optionally made translucent. Each public press fills in the defaults
 * (70 percent, alpha 1.0) and the target size, then hands off to the private press, which does all
 * the drawing on its own copy of the Graphics.
 */
package se.dradedex.explorer;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

class Stamp {

    /**
     * Takes its own Graphics from the image and disposes it; the component overloads draw with the
     * caller's Graphics and leave disposing it to the caller.
     */
    static public void press(BufferedImage bi, Image stamp) {
        Graphics g = bi.getGraphics();
        press(g, bi.getWidth(), bi.getHeight(), stamp, 70, 1.0f);
        g.dispose();
    }

    static public void press(JComponent comp, Graphics g, Image stamp) {
        press(comp, g, stamp, 70, 1.0f);
    }

    static public void press(JComponent comp, Graphics g, Image stamp, float alpha) {
        press(comp, g, stamp, 70, alpha);
    }

    static public void press(JComponent comp, Graphics g, Image stamp, int percentage, float alpha) {
        press(g, comp.getWidth(), comp.getHeight(), stamp, percentage, alpha);
    }

    static private void press(Graphics g2D, int width, int height, Image stamp, int maxPercentage, float alpha) {
        // Works on a copy so the composite and interpolation hint set here never reach the
        // caller's Graphics.
        Graphics2D g = (Graphics2D)g2D.create();
        // The stamp starts at half its natural size, e.g. 400x200 becomes 200x100, before any
        // fitting.
        int w = stamp.getWidth(null) / 2;
        int h = stamp.getHeight(null) / 2;
        double ratio = (double)w / (double)h;
        if (alpha != 1.0f) {
            AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
            g.setComposite(composite);
        }
        // With a 200x100 canvas at 70%, the limits are 140 and 70; 200 > 140, so w becomes 140 and
        // h becomes 140 / 2.0 = 70. The new size comes from the width limit, or from the height
        // limit when the height would still exceed it, keeping the ratio.
        if (w > width * maxPercentage / 100 || h > height * maxPercentage / 100) {
            w = width * maxPercentage / 100;
            h = (int)(w / ratio);
            if (h > height * maxPercentage / 100) {
                h = height * maxPercentage / 100;
                w = (int)(h * ratio);
            }
        }
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(stamp, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
    }
}

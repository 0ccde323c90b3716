/*
 * Paints an optional image centered on the panel, shrunk to fit inside the panel insets and an
 * optional image border while keeping its aspect ratio, and never enlarged. Each paint records
 * where the image landed and how much it was shrunk, so callers can map between panel and image
 * coordinates. An image can be set directly, or produced by a task run through
 * MileNixUtilities.schedule after 300 ms; a newer request cancels one that is still pending.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.border.Border;

import se.dradedex.milenix.MileNixUtilities;

public class JBackgroundPanel extends JPanel
{
	protected  Image bg;
	protected  Border imageBorder;
	
	/**
	 * Updated by every paint that has an image; getImageBounds returns this same instance, so
	 * callers see later changes.
	 */
	private    Rectangle bounds = new Rectangle();
	/**
	 * Pending asynchronous load, cancelled when a newer image is set.
	 */
	private    Future imageFuture;
	public int getImageTopCornerXCoordinate()
	{
		return bounds.x;
	}
	public int getImageTopCornerYCoordinate()
	{
		return bounds.y;
	}
	
	public Rectangle getImageBounds()
	{
		return bounds;
	}
	
	protected  double scaleFactor = 1;
	/**
	 * Retrieves the scaling factor between the original displayed image and the scaled one.
	 * 1 means no scaling.
	 */
	public double getScaleFactor()
	{
		return scaleFactor;
	}
	
	public void setBackgroundImage(Image bg)
	{
		// Cancelling stops a slower pending load from overwriting the image set here.
		if (imageFuture != null && !imageFuture.isDone())
			imageFuture.cancel(true);
		
		this.bg = bg;
		
		repaint();
	}
	
	public void setBackgroundImageAsync(final Callable<Image> task)
	{
		if (imageFuture != null && !imageFuture.isDone())
			imageFuture.cancel(true);
		
		imageFuture = MileNixUtilities.schedule(() -> {
			try 
			{
				Image im = task.call();
				
				// If the load was cancelled with an interrupt during task.call, the result is
				// discarded, so an older load cannot replace a newer image.
				if (!Thread.currentThread().isInterrupted())
				{
					bg = im;
					repaint();
				}
			} 
			catch (Exception e) 
			{
				// A failing task leaves the current image in place.
				return;
			}
		},
		300L, TimeUnit.MILLISECONDS);
	}
	
	public Image getBackgroundImage()
	{
		return bg;
	}
	
	public Dimension getDisplayableImageSize()
	{
		// Full panel size as a copy; insets are not subtracted.
		Dimension size = (Dimension) getSize().clone();
		
		return size;
	}

	public void setImageBorder(Border border)
	{
		this.imageBorder = border;
	}
	
	@Override
	protected void paintComponent(Graphics graphics) 
	{
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D)graphics;
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		
		if (bg != null)
		{
			int iw = bg.getWidth(null);
			int ih = bg.getHeight(null);
			int cw = getWidth();
			int ch = getHeight();
			Insets    in = getInsets(); 
			Insets   in2 = new Insets(0,0,0,0);
			
			if (imageBorder != null)
				in2 = imageBorder.getBorderInsets(this);
			
			// Space left after removing the panel insets and the image border insets on both
			// sides.
			int boundingWidth  = cw - in.left - in2.left - in.right - in2.right;
			int boundingHeight = ch - in.top  - in2.top  - in.bottom - in2.bottom;
			
			// Calculate scale factor required
			Dimension scaledDim = calcDimension(iw, ih, new Dimension(boundingWidth, boundingHeight));
			
			iw = scaledDim.width;
			ih = scaledDim.height;
			
			// Centered in the full panel, not in the area inside the insets.
			int ix = (cw - iw) / 2;
			int iy = (ch - ih) / 2;
			
			bounds.setBounds(ix, iy, iw, ih);
			
			g.drawImage(bg, ix, iy, iw, ih, null);			
		
			if (imageBorder != null)
				imageBorder.paintBorder(this, g, ix - in2.left, iy - in2.top, iw + in2.left + in2.right, ih + in2.top + in2.bottom);
		}
	}

	/**
	 * Calculate the new optimum dimensions for an image
	 * based on a bounding box specification.
	 */
	private Dimension calcDimension(int width, int height, Dimension boundingBox)
	{
		// An image that already fits keeps its size and scaleFactor 1. Otherwise the larger ratio
		// is used so both sides fit: 800x600 in a 400x400 box gives ratios 2 and 1.5, so
		// scaleFactor 2 and a size of 400x300, with +0.5 rounding to the nearest pixel.
		if (width <= boundingBox.width && height <= boundingBox.height)
		{
			scaleFactor = 1;
			
		    return new Dimension(width, height);
		}
		
		// Calculate scale factor required
		double widthScale  = (double)width  / (double)boundingBox.width;
		double heightScale = (double)height / (double)boundingBox.height;
	
		double maxScale   = Math.max(widthScale, heightScale);
		
		scaleFactor = maxScale;
		
		return new Dimension(
			(int)((double)width / maxScale + 0.5),
			(int)((double)height / maxScale + 0.5));
	}
	
}

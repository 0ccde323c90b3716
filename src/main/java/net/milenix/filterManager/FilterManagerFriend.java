package net.milenix.filterManager;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * The editor component a FilterManager works for: it shows images, scales them to the view and
 * hears when a filter session ends.
 */
public interface FilterManagerFriend {

	/**
	 * Shows the image in the editor.
	 */
	void setImage( BufferedImage bi );

	/**
	 * Scales the image the way the editor shows it.
	 */
	BufferedImage scaleImage( BufferedImage bi );

	/**
	 * Called when a filter session ends; applied is false when it was cancelled, and image is the
	 * image to show from now on.
	 */
	void filterMenuClosed( BufferedImage image, boolean applied );

	/**
	 * The component that displays the image, used for cursor changes.
	 */
	JComponent getImageComponent();
}

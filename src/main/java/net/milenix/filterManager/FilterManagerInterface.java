package net.milenix.filterManager;

import java.awt.Cursor;
import java.awt.image.BufferedImage;

/**
 * What an image filter may ask of the filter manager while it is being edited: show a preview
 * image and change the cursor over the image.
 */
public interface FilterManagerInterface {

	/**
	 * Shows the given image in the editor, e.g. the filter's live preview.
	 */
	void setGUIImage( BufferedImage bi );

	/**
	 * The original, unfiltered image being edited.
	 */
	BufferedImage getImage();

	/**
	 * Sets the cursor shown over the editor's image, e.g. while the filter's settings are edited.
	 */
	void setCursor( Cursor cursor );

	Cursor getCursor();
}

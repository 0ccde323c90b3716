/*
 * Converts one Exif tag value, given with its directory, into a value for display.
 */
package se.dradedex.imaging.exif;

import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.Serializable;

/**
 * Format a given Tag
 *
 */
public interface TagFormatter extends Serializable {

    Object format(ExifSubIFDDirectory exif, Object data) throws MetadataException;
}

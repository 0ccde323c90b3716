/*
 * Works out and changes the display orientation of album objects. It prefers the orientation tag
 * in a JPEG file and falls back to an orientation saved in the object's properties. Reads go
 * through getOrientation, which defaults to normal rather than throwing when no orientation is
 * found. setOrientation writes to the file when it can and otherwise records the value in the
 * properties, and the adjustOrientation overloads turn the orientation into a rotated image.
 */
package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import javax.swing.ImageIcon;

import se.dradedex.util.FileFilters;
import se.dradedex.util.Orientation;
import se.dradedex.util.RotationSupport;

public class GenericRotationSupport extends RotationSupport
{
    
    public static ImageIcon adjustOrientation(ImageIcon ii, AlbumObject ao)
    {
        // The icon is copied into a BufferedImage first so that the inherited rotation can work on
        // its pixels.
        BufferedImage bi = createBufferedImage(ii.getImage(), ii.getIconWidth(), ii.getIconHeight());
        bi = adjustOrientation(bi, getOrientation(ao));
        return new ImageIcon(bi);
    }
    //----------------------------------------------------------------------------
    
    public static BufferedImage adjustOrientation(BufferedImage bi, AlbumObject ao)
    {
        try
        {
            return RotationSupport.adjustOrientation(bi, getOrientation(ao.getFile()));
        }
        catch (IOException ex)
        {
            // When the file cannot be read, the fallback lookup, including the stored properties,
            // decides the rotation.
            return adjustOrientation(bi, getOrientation(ao));
        }
    }
    //-------------------------------------------------------------------------
    
    public static Orientation getOrientation(AlbumObject ao) 
    {
        try
        {
            // Non-JPEG files and JPEGs without a recognized tag take the same IOException path as
            // read errors, so all three cases reach the property fallback.
            if (!FileFilters.isJPEGImage(ao.getFile()))
            {
                throw new IOException("Not a JPEG file");
            }
            Orientation o = Orientation.fromValue(getOrientation(ao.getFile()));
            if (o == null)
            {
                throw new IOException("Orientation tag not found");
            }
            return o;
        }
        catch (IOException ex)
        {
            AlbumObjectProperties props = ao.getProperties();
            try
            {
                Orientation o = (Orientation)props.get("orientation");
                if (o == null)
                {
                    if (ao.getCategory() == Category.video)
                    {
                        // Producing the representing image may store the orientation property
                        ao.getRepresentingImageFile();
                        o = (Orientation)props.get("orientation");
                    }
                }
                // A value of another type stored under the orientation key is caught below and
                // also treated as normal.
                return o != null ? o : Orientation.normal;
            }
            catch (ClassCastException ex2)
            {
                return Orientation.normal;
            }
        }
    }
    //----------------------------------------------------------------------------
    
    public static String getOrientationAsString(AlbumObject ao)
    {
        return getOrientation(ao).toString();
    }
    //----------------------------------------------------------------------------
    
    public static void setOrientation(Orientation orientation, AlbumObject ao) throws FileNotFoundException
    {
        try
        {
            setOrientation(orientation.getValue(), ao.getFile());
        }
        catch (IOException ex)
        {
            AlbumObjectProperties props = ao.getProperties();
            props.put("orientation", orientation);
            props.store(false);
            // The file's modification time is updated so that it reflects the property change even
            // though the file's contents were not rewritten.
            ao.getFile().setLastModified(new Date().getTime());
        }
    }
    //----------------------------------------------------------------------------
}

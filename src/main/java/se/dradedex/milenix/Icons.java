/*
 * Loads application icons from two sources. Scalable SVG resources are found by base name under
 * the icons folder next to this class, and bitmap icons are found by key through a properties file
 * belonging to the current icon pack. The named size helpers all funnel into get, which wraps the
 * path in a DeferredSVGIcon. Keyed lookups go through getIconResource and a lazily loaded, shared
 * Properties object that setIconPack discards and reloads.
 */
package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.dradedex.component.DeferredSVGIcon;

public class Icons
{
    private final static String ICON_PROPERTIES_FILE = "icons.properties";
    private static String iconPackName = "standard";
    private static Properties properties;

    public static ImageIcon getIcon(String key)
    {
        return new ImageIcon(getIconResource(key));
    }
    
    /**
     * The named sizes map to point sizes: small 16, smaller 14, tiny 8, toolbar 20 and big 24.
     */
    public static Icon small(String baseName)
    {
        return get(baseName, 16);
    }
    
    public static Icon smaller(String baseName)
    {
        return get(baseName, 14);
    }
    
    public static Icon tiny(String baseName)
    {
        return get(baseName, 8);
    }

    public static Icon toolbar(String baseName)
    {
        return get(baseName, 20);
    }

    public static Icon big(String baseName)
    {
        return get(baseName, 24);
    }
    
    /**
     * Loads a vector icon matching the baseName from the icons resource folder
     * 
     * @param baseName
     * @return 
     */
    public static Icon get(String baseName)
    {
        // A pointSize of -1 skips the sizing step in the three-argument get, so no preferred size
        // or autosize is set.
        return get(Icons.class, "icons/" + baseName + ".svg", -1);
    }

    /**
     * Loads a vector icon matching the baseName from the icons resource folder where the icon will be pre-scaled to the provided size
     * 
     * @param baseName
     * @param pointSize
     * @return 
     */
    public static Icon get(String baseName, int pointSize)
    {
        return get(Icons.class, "icons/" + baseName + ".svg", pointSize);
    }
    
    /**
     * 
     * @param resourceLoader
     * @param path
     * @param pointSize - the preferred size
     * @return 
     */
    public static Icon get(Class resourceLoader, String path, int pointSize)
    {
        DeferredSVGIcon icon = new DeferredSVGIcon(resourceLoader, path);
        icon.setAntiAlias(true);
        if (pointSize > 0)
        {
            icon.setPreferredSize(new Dimension(pointSize, pointSize));
            //Scale to fit available size
            icon.setAutosize(4);
        }
        return icon;
    }

    public static boolean exists(String baseName)
    {
        // This relative path resolves against this class's package, unlike the absolute icon pack
        // paths used below.
        return Icons.class.getResource("icons/" + baseName + ".svg") != null;
    }
    
    public static URL getIconResource(String key)
    {
        String path = getProperties().getProperty(key);
        if (path == null)
        {
            throw new RuntimeException("No icon set in properties file for key=" + key);
        }
        
        // Values are resolved inside the pack folder: with pack standard and value a.png, the path
        // becomes /icons/standard/a.png.
        path = "/icons/" + iconPackName + "/" + path;

        try
        {
            return Icons.class.getResource(path);
        }
        catch (NullPointerException e)
        {
            throw new RuntimeException("Icon not found for path=" + path, e);
        }
    }
    
    public static Image getImage(String key)
    {
        return getIcon(key).getImage();
    }
    
    public static void setIconPack(String name)
    {
        try
        {
            // Clearing the cache and loading immediately makes a missing or unreadable pack fail
            // here, with the pack name in the message, rather than at the first icon lookup.
            iconPackName = name;
            properties = null;
            getProperties();//force load
        }
        catch(Exception e)
        {
            throw new RuntimeException("Failed to set iconpack=" + name, e);
        }
    }
    
    private static Properties getProperties()
    {            
        // The properties are loaded once per pack and shared by every keyed lookup until
        // setIconPack resets them.
        if (properties == null)
        {
            try
            {
                properties = new Properties();
                String fileName = "/icons/" + iconPackName + "/" + ICON_PROPERTIES_FILE;
                InputStream in = Icons.class.getResourceAsStream(fileName);
                properties.load(in);
            }
            catch (IOException e)
            {
                throw new RuntimeException("Property file for icons not found", e);
            }
        }
        return properties;
    }
    
    
}

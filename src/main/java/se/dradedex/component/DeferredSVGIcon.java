/*
 * Swing SVG icon that reads its resource from the classpath only when its size is asked for or it
 * is painted, then registers it with the shared SVGCache universe. In a dark look and feel, or
 * when inversion is set, the markup is streamed through a color-replacing reader and stored under
 * a separate key. Clones made by cloneMe drop the loaded URI, so each clone loads on its own.
 */
package se.dradedex.component;

import com.kitfox.svg.SVGCache;
import com.kitfox.svg.SVGUniverse;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.MissingResourceException;

import se.dradedex.io.ReplacingReader;
import se.dradedex.util.LaF;

/**
 * An extension that delays the SVG load until it is painted.
 */
public class DeferredSVGIcon extends SVGIcon implements Cloneable {
  
  /**
   * Class whose getResourceAsStream resolves name, so a relative name is looked up next to that
   * class.
   */
  private Class resourceLoader;
  private String name;
  
  /**
   * adaptColors allows remapping only while the look and feel is dark; invertColors remaps
   * regardless of theme.
   */
  private boolean adaptColors = true;
  private boolean invertColors = false;

  @Override
  public int getIconWidth() {
    int width = super.getIconWidth();
    // A zero width is taken to mean nothing has been loaded yet, so the SVG is loaded and the
    // width is read again.
    if (width == 0) {
      ensureLoaded();
    }
    return super.getIconWidth();
  }

  @Override
  public int getIconHeight() {
    int height = super.getIconHeight();
    if (height == 0) {
      ensureLoaded();
    }
    return super.getIconHeight();
  }

  public boolean isAdaptColors() {
    return adaptColors;
  }

  public void setAdaptColors(boolean adaptColors) {
    this.adaptColors = adaptColors;
  }

  public boolean isInvertColors() {
    return invertColors;
  }

  public void setInvertColors(boolean invertColors) {
    this.invertColors = invertColors;
  }

  public DeferredSVGIcon(Class resourceLoader, String name) {
    this.resourceLoader = resourceLoader;
    this.name = name;
  }
  
  public DeferredSVGIcon cloneMe() {
    try {
      DeferredSVGIcon clone = (DeferredSVGIcon) super.clone();
      // super.clone copies the URI field, so it is cleared here to make the clone load its own SVG
      // with its own color settings.
      clone.setSvgURI(null); // Avoid same SVG shared among all clones
      return clone;
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  @Override
  public void paintIcon(Component comp, Graphics gg, int x, int y) {
    ensureLoaded();
    super.paintIcon(comp, gg, x, y);
  }

  private void ensureLoaded() {
    // A null URI marks the icon as not loaded. Once the URI is set, later calls do nothing, so
    // changing the color flags afterwards has no effect on this instance.
    if (getSvgURI() == null) {
      try {
        SVGUniverse universe = SVGCache.getSVGUniverse();
        InputStream is = resourceLoader.getResourceAsStream(name);
        if (is == null) {
          throw new MissingResourceException("Can't locate icon \"" + name + "\"",
              resourceLoader.getName(), name);
        }
        Reader reader = new InputStreamReader(is, "UTF-8");
        if (invertColors || (LaF.isDark() && adaptColors)) {
          // The rules pair dark and light hex colors in both directions and map one blue value to
          // another. How overlapping rules combine is decided by ReplacingReader.
          reader = new ReplacingReader(reader)
              .replace("#333333", "#DDDDDD")
              .replace("#333", "#DDD")
              .replace("#DDDDDD", "#333333") // Back!
              .replace("#DDD", "#333")
              .replace("#000000", "#FFFFFF")
              .replace("#000", "#FFF")
              .replace("#FFFFFF", "#000000")
              .replace("#FFF", "#000")
              
              // Default blue
              .replace("#165FB1", "#589df6")

              ;
        }
        URI uri;
        synchronized(universe) { // SVG-loading must be single-threaded 
          // The universe key is the loader class name plus the resource name, with "-adapted"
          // appended whenever the colors were remapped.
          uri = universe.loadSVG(reader, resourceLoader.getName() + name
              + ((invertColors || (LaF.isDark() && adaptColors)) ? "-adapted" : ""));
        }
        reader.close();
        setSvgURI(uri);
      } catch (IOException ex) {
        // I/O failures become the unchecked MissingResourceException, the same type thrown when
        // the resource is absent.
        throw new MissingResourceException("Missing icon: " + name,
            resourceLoader.getName(), name);
      }
    }
  }
  
  @Override
  public String toString() {
    return "DeferredSVGIcon: " + name;
  }
  
}

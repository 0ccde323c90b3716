package se.dradedex.milenix;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import net.milenix.filters.CropFilter;

import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;

/**
 * This class is responsible for collecting information about the theme image of an album folder
 * and for processing it.
 */
public class ThemeImageProcessor {
  /**
   * The file name of a theme image file.
   */
  public static final String THEME_FILE_NAME = "folderimage.jpg";

  protected AlbumBean engine;

  public void setEngine(AlbumBean engine) {
    this.engine = engine;
  }

  /**
   * Returns the relative path of the theme image for the given album folder.
   * <p>
   * The relative path of the theme image is <code>THEME_FILE_NAME</code>
   * @param folder the album folder
   * @return the relative path.
   */
  public String getThemePath(AlbumObject folder) {
    return THEME_FILE_NAME;
  }

  /**
   * Gets the theme image dimension that will be used for a scaled theme image for the given folder.
   * @param folder the album folder
   * @return a dimension that will fit inside the theme dimension area, or the original image
   *         dimension if no theme dimension is set. May be null if there is no theme image for
   *         the given folder or if it can't be read.
   */
  public Dimension getFinalThemeImageDim(AlbumObject folder) {
    try {
      /*
       * Calculate correct dimensions for the theme image
       */
      Dimension themeDim = engine.getThemeImageDim();
      AlbumObject theme = MileNixUtilities.getThemeObject(folder);
      if (theme == null) {
        return null;
      }
      FileFilters.BasicImageInfo ii = theme.getImageInfo();
      int width = ii.width;
      int height = ii.height;

      if (themeDim != null) {
        // Aspect ratio of the theme area; the source is cropped to it before scaling. With a
        // 400x200 theme area the ratio is 2.0, so a 1000x800 image gives a crop of 1000x500.
        double ratio = (double) themeDim.width / themeDim.height;
        Dimension cropRect = new Dimension(width, (int) (width / ratio));
        // A crop at full width can be taller than the image (a wide ratio on a portrait or narrow
        // image), so the crop falls back to full height. With ratio 2.0 and a 600x200 image,
        // 600x300 is too tall, so the crop becomes 400x200.
        if (cropRect.height > height) {
          cropRect = new Dimension((int) (height * ratio), height);
        }
        return GraphicsUtilities.fitWithinBounds(cropRect.width, cropRect.height, themeDim);
      }
      else {
        return new Dimension(ii.width, ii.height);
      }
    }
    catch (IOException e) {
      // An unreadable theme image counts the same as having none; callers get null.
      return null;
    }
  }

  /**
   * Generates, copies or resizes the theme image (folderimage.jpg) for <code>folder</code>.
   * <p>
   * If the theme object of <code>folder</code> is null, no theme image is created.
   * @param folder the folder whose theme image to process
   * @param outputDir the directory to write the theme image to
   * @throws IOException if an I/O error occurred.
   */
  public void processThemeImage(AlbumObject folder, File outputDir) throws IOException {
    AlbumObject theme = MileNixUtilities.getThemeObject(folder);

    Dimension themeDim = engine.getThemeImageDim();

    if (theme != null) {
      // Without a theme area the image keeps its own size, and that size is still recorded in the
      // embedded properties below.
      if (themeDim == null) {
        themeDim = new Dimension(theme.getImageInfo().width, theme.getImageInfo().height);
      }

      File themeFile = new File(outputDir, getThemePath(folder));

      // The source path and target size are stored inside the generated file. Comparing them with
      // the current values notices a changed theme source or theme size even when timestamps alone
      // would not.
      EmbeddedProperties existing = new EmbeddedProperties(themeFile);
      EmbeddedProperties current = new EmbeddedProperties();
      current.put("themeSrc", theme.getPathFrom(folder));
      current.put("themeDim", themeDim.width + "x" + themeDim.height);

      // With append images off, the image is always regenerated. Otherwise it is rebuilt only if
      // it is stale or the recorded settings differ.
      if (!engine.isAppendImages()
              || MileNixUtilities.isDirty(themeFile, theme)
              || !existing.equals(current)) {
        MileNix.logger.log(Level.FINE, "Generating theme image for {0}", folder);
        AlbumImage ai = new AlbumImage(theme);

        // This checks the engine setting rather than themeDim, because themeDim was filled in
        // above. Without a configured theme area the image is saved uncropped and unscaled.
        if (engine.getThemeImageDim() != null) {
          CropFilter cf = new CropFilter();

          double ratio = (double) themeDim.width / themeDim.height;
          int width = ai.getBufferedImage().getWidth();
          int height = ai.getBufferedImage().getHeight();
          // This is the same crop calculation as in getFinalThemeImageDim, so the predicted size
          // matches the generated one.
          Dimension bounds = new Dimension(width, (int) (width / ratio));
          if (bounds.height > height) {
            bounds = new Dimension((int) (height * ratio), height);
          }
          cf.setBounds(bounds);

          ai = ai.applyFilter(cf, theme.getVars());

          ai = ai.scaleToFit(themeDim);
        }

        ai.saveImage(themeFile);

        // Failing to write the properties is only reported. The image is already saved, but the
        // next run will see a mismatch and regenerate it.
        try {
          current.write(themeFile);
        }
        catch (IOException ex) {
          System.err.println("Can't write properties for theme image " + themeFile.getName() + ": " + ex.getMessage());
        }
      }
    }
  }
}

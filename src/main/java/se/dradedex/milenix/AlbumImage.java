/*
 * Wraps a BufferedImage together with the source file, album object, processing stage and engine
 * it belongs to. Scaling and filter methods never change this object; each returns a new
 * AlbumImage holding the result and this object's file, album object and engine. The save methods
 * write the current image and return this for chaining. The stage travels with the image and
 * decides which scale factor later scaling applies.
 */
package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;

import se.dradedex.util.FileFilters;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;

/**
 * Abstracts an image at some stage in the image 
 * processing pipeline
 **/
public class AlbumImage
{
  /**
   * Passed with the image info to choose the subsampling factor used when loading from an album
   * object.
   */
  static final Dimension OUTER_BOUNDS = new Dimension( 4000, 2000 );
  
  final BufferedImage im;
  final File file;
  final int stage;
  final AlbumBean engine;
  /**
   * Not final, and left null by the BufferedImage and File constructors; applyFilter then falls
   * back to an empty variable map.
   */
  AlbumObject ao;
  
  /**
   * Has no file, so saving it into a directory cannot derive a file name; the stage starts at 1.
   */
  public AlbumImage( BufferedImage image, AlbumBean engine )
  {
    file = null;
    im = image;
    this.engine = engine;
    stage = 1;
  }


  public AlbumImage( AlbumObject ao ) throws IOException
  {
    this.ao = ao;
    file = ao.getRepresentingImageFile();

    // Throws IOException when the object has no image file or the file is missing.
    if ( file != null && file.exists() )
    {
      int scale = FileFilters.calculateSubsamplingByScale( ao.getImageInfo(), OUTER_BOUNDS );
      BufferedImage bi = FileFilters.loadImage( file, scale );
      engine = ao.getEngine();
      stage = 1;
      // Orientation is corrected after the subsampled load, using the album object.
      bi = GenericRotationSupport.adjustOrientation( bi, ao );
      im = bi;
    }
    else
      throw new IOException( "AlbumObject " + ao + " can't be represented as an image" );
  }


  public AlbumImage( File imageFile, AlbumBean engine ) throws IOException
  {
    file = imageFile;
    BufferedImage bi = FileFilters.loadImage( imageFile, engine );
    this.engine = engine;
    stage = 1;
    im = RotationSupport.adjustOrientation( bi, imageFile );
  }


  /**
   * Used by each transforming method to carry the album object, file and engine onto the new
   * image.
   */
  protected AlbumImage( AlbumObject ao, File file, BufferedImage im, int stage, AlbumBean engine )
  {
    this.ao = ao;
    this.file = file;
    this.im = im;
    this.stage = stage;
    this.engine = engine;
  }
  
  
  /**
   * Copies the pixels by drawing into a new image of the same size and type, so applyFilter hands
   * the filter a copy and this image's pixels stay unchanged.
   */
  protected static BufferedImage cloneImage( BufferedImage im )
  {
    BufferedImage bi = new BufferedImage(  im.getWidth(), im.getHeight(), im.getType() );
    Graphics2D g = bi.createGraphics();
    g.drawImage( im, 0, 0, null );
    g.dispose();
    return bi;
  }

  AlbumImage scaleToFit(
		  Dimension dim
		  , float sharpenAmount
		  )
  {
    return new AlbumImage( ao, file, engine.scaleToFit( im, dim, engine.getScalingMethod(), sharpenAmount ), stage, engine );
  }

  public AlbumImage scaleToFit( Dimension dim )
  {
    return new AlbumImage( ao, file, engine.scaleToFit( im, dim, engine.getScalingMethod() ), stage, engine );
  }

  protected AlbumImage scaleToFit( Dimension dim, int stage )
  {
    // Only stage 2 can switch to ScaleSmooth, and only when the engine's highQualityThumbs is set;
    // stages outside 2 to 5 keep dim as given.
    String scaleMethod = ( stage == 2 && this.engine.highQualityThumbs ) ? 
                          "ScaleSmooth" : this.engine.getScalingMethod();
    
    // Stages 2 and 3 use the image scale, stages 4 and 5 the thumbnail scale
    switch ( stage )
    {
      case 2:
      case 3:
        dim = AlbumBean.getScaledDim( dim, this.engine.getImageScale() );
        break;
      case 4:
      case 5:
        dim = AlbumBean.getScaledDim( dim, this.engine.getThumbScale() );
        break;
    }
    // The result takes the stage passed in, unlike the other scaleToFit overloads, which keep this
    // image's stage.
    return new AlbumImage( ao, file, this.engine.scaleToFit( im, dim, scaleMethod ), stage, this.engine );
  }

  public AlbumImage scaleToThumbnail()
  {
    return scaleToFit( engine.thumbDim, 4 );
  }

  public AlbumImage scaleToCloseup()
  {
    return scaleToFit( engine.imageDim, 2 );
  }

  /**
   * Locking on the filter lets one filter instance be shared across threads while it processes
   * only one image at a time.
   */
  public AlbumImage applyFilter( JAFilter filter, Map vars )
  {
    synchronized ( filter )
    {
      return new AlbumImage( ao, file, filter.filter( cloneImage( im ), vars ), stage, engine );
    }
  }


  public AlbumImage applyFilter( JAFilter filter )
  {
    Map vars;
    
    if ( ao != null )
      vars = ao.getVars();
    else
      vars = new HashMap();

    return applyFilter( filter, vars );
  }


  public AlbumImage applyFilters( int stage )
  {
    Scope vars = new Scope();
    FilterRenderer filterRenderer = null;
    
    if ( file != null )
    {
      // A fresh album object is built for the file only to read its filterList property; the field
      // ao is still what processFilters receives. With no file or no list, the renderer stays
      // null.
      AlbumObject ao = engine.getFactory().createInstance( file );
      FilterList stack = (FilterList)ao.getProperties().get( "filterList" );
      if ( stack != null )
      {
        filterRenderer = new FilterRenderer();
        filterRenderer.setFilterList( stack );
      }
    }
    
    // vars is a new empty Scope on each call, and the result is tagged with the stage argument.
    return new AlbumImage( this.ao, file, engine.processFilters( filterRenderer, im, this.ao, vars, stage ), stage, engine );
  }


  public AlbumImage applyFilters()
  {
    return applyFilters( stage );
  }


  /**
   * Both getters return the held image itself, not a copy.
   */
  public Image getImage()
  {
    return im;
  }


  public BufferedImage getBufferedImage()
  {
    return im;
  }

  @Deprecated
  public AlbumImage saveJPEG( File output, int qualityPercent ) throws IOException
  {
    return saveImage(output, qualityPercent);
  }

  public AlbumImage saveImage( File output, int qualityPercent ) throws IOException
  {
    // A directory target takes the source file's name, so this needs a file. Quality is a
    // percentage scaled to 0..1, so 85 becomes 0.85f, and the image is always written as JPEG.
    if ( output.isDirectory() )
      output = new File( output, file.getName() );
    FileFilters.saveJPEG( im, output, engine, null, qualityPercent / 100.0f );
    return this;
  }

  @Deprecated
  public AlbumImage saveJPEG( File output ) throws IOException
  {
    return saveImage(output);
  }

  public AlbumImage saveImage( File output ) throws IOException
  {
    // Uses the engine's quality setting and reaches saveImage(File, int) through the deprecated
    // saveJPEG.
    return saveJPEG( output, engine.getQualityPercent() );
  }
}

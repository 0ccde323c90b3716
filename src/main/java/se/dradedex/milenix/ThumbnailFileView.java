/*
 * Supplies file-chooser icons built from the thumbnail bytes embedded in an image's EXIF data.
 * getIcon keeps the default icon for directories, drives and computer nodes, and otherwise asks
 * getThumbnail, which reads the metadata, scales the embedded image to fit thumbDim and adjusts
 * its orientation for the file, returning null on any failure so the default icon is used.
 */
package se.dradedex.milenix;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

import se.dradedex.util.Platform;
import se.dradedex.util.RotationSupport;

/**
 * A FileView which provides the embedded EXIF thumbnails as icons.
 */
public class ThumbnailFileView extends FileView {
  private File lastFile;
  private AlbumObject lastAlbumObject;
  private final AlbumObjectFactory factory;

  private FileSystemView fsv = FileSystemView.getFileSystemView();

  private Dimension thumbDim;

  /**
   * Thumbnails fit 24x24 on Mac and 42x42 elsewhere; the factory is told not to cache thumbnails.
   */
  public ThumbnailFileView() {
    if (Platform.isMac()) {
      thumbDim = new Dimension(24, 24);
    }
    else {
      thumbDim = new Dimension(42, 42);
    }

    factory = new AlbumObjectFactory(MileNixContext.getInstance().getEngine());
    factory.setCacheThumbnails(false);
  }

  @Override
  public Icon getIcon(File f) {
    // Such entries get the default icon without their metadata being read.
    if (f.isDirectory() || fsv.isDrive(f) || fsv.isComputerNode(f)) {
      return super.getIcon(f);
    }

    Icon icon = getThumbnail(f);
    if (icon != null) {
      return icon;
    }

    return super.getIcon(f);
  }

  private Icon getThumbnail(File f) {
    try {
      Metadata imageInfo = ImageMetadataReader.readMetadata(f);
      // A file without an EXIF sub-IFD directory yields null, which leads to the default icon.
      if (!imageInfo.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
        return null;
      }
      Directory dir = imageInfo.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
      byte[] rawImage = (byte[])dir.getObject(0xf001);
      ImageIcon ii = new ImageIcon(rawImage);
      return RotationSupport.adjustOrientation(AlbumObjectImpl.scaleToFit(ii, thumbDim, false), f);
    }
    catch (ImageProcessingException e) {
    }
    catch (IOException | RuntimeException e) {
    }
    return null;
  }

  /**
   * Only directories are treated as traversable.
   */
  @Override
  public Boolean isTraversable(File f) {
    return f.isDirectory();
  }
}

/*
 * Reads image or video metadata for one file once, at construction, and keeps the camera date
 * taken from it. The Exif original date is looked for first, then MP4, then QuickTime creation
 * time. When none is found, the file's last-modified time is used instead, while the real camera
 * date stays 0.
 */
package se.dradedex.milenix;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mp4.Mp4Directory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import se.dradedex.imaging.exif.ImageInfoFormatter;

/**
 * Represents image metadata from an AlbumObject.
 * 
 */
public class AlbumObjectMetadata implements Serializable
{

	Metadata metadata;

	long cameraDate;
	/**
	 * Only the date found in metadata; 0 when the file had none, unlike cameraDate.
	 */
	private long realCameraDate;

	public static AlbumObjectMetadata getInstance(File f) throws IOException
	{
		return new AlbumObjectMetadata(f);
	}

	private AlbumObjectMetadata(File f) throws IOException
	{
		// Directories get no metadata and both dates stay 0.
		if (!f.isDirectory())
		{
			try
			{
				metadata = ImageMetadataReader.readMetadata(f);
				Date cd = getCameraDate(metadata);
				if (cd != null)
				{
					cameraDate = realCameraDate = cd.getTime();
				}
			}
			catch (FileNotFoundException | ImageProcessingException e)
			{
				// No metadata available
			}
			catch (IOException | RuntimeException ex)
			{
				// Errors are printed only for files that exist; a missing file just leaves the
				// metadata null.
				if (f.exists())
				{
					System.err.println("For file " + f.getAbsolutePath());
					ex.printStackTrace(System.err);
				}
			}
			if (cameraDate == 0)
			{
				cameraDate = f.lastModified();
			}
		}
	}

	public long getCameraDate()
	{
		return cameraDate;
	}

	public long getRealCameraDate()
	{
		return realCameraDate;
	}

	public Metadata getMetadata()
	{
		return metadata;
	}

	private Date getCameraDate(Metadata metadata)
	{
		Directory dir;
		String sDate;
		// Once an Exif SubIFD directory exists, a missing original date returns null without
		// trying the MP4 or QuickTime directories.
		if ((dir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class)) != null)
		{
			sDate = dir.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
			if (sDate != null)
			{
				return ImageInfoFormatter.parseExifDate(sDate);
			}
		}
		else if ((dir = metadata.getFirstDirectoryOfType(Mp4Directory.class)) != null)
		{
			return dir.getDate(Mp4Directory.TAG_CREATION_TIME);
		}
		else if ((dir = metadata.getFirstDirectoryOfType(QuickTimeDirectory.class)) != null)
		{
			return dir.getDate(QuickTimeDirectory.TAG_CREATION_TIME);
		}
		return null;
	}

}

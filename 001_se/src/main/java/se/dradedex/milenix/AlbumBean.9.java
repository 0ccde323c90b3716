package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.StringValue;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import javax.script.ScriptException;

import net.milenix.OutputFormat;
import net.milenix.metadata.exif.ExtendedGpsDescriptor;
import net.milenix.util.Profiler;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.TargetPage;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	
	/**
	 * XMP namespace under which the panorama ProjectionType property is read.
	 */
	private final static String GENERIC_XMP_GPANO_NAMESPACE = "http://ns.google.com/photos/1.0/panorama/";
	
	private final ImageInfoFormatter formatter = new ImageInfoFormatter();
	
	Template slideTemplate;
	public AST slideAST;
		
	private boolean mediaRSS = true;
	
	private boolean widgetInjection = true;
		
	private int sharpenPercent = 25;
	
	/**
	 * Transient, so listeners are never serialized. The list is replaced whole on every change,
	 * never modified in place.
	 */
	private transient ArrayList albumBeanListeners;
	private java.beans.PropertyChangeSupport changeSupport;
	private CustomScaler.Type smoothScalingType = CustomScaler.Type.STANDARD;
	private boolean acceleratedScaling = true;
	

	private String slideDirectory = "slides";
	
	private LinkedList<JAFilterNode> filters = new LinkedList<JAFilterNode>();

	
	private String textEncoding;
	private boolean writeUTF8 = true;
	
	boolean forceJPEGThumbs = false;
	boolean forceJPEGImages = false;
	
	OutputFormat outputFormat = OutputFormat.JPEG;
		
	private DateFormat df = new SafeSimpleDateFormat();
	/**
	 * RSS dates need English day and month names whatever the default locale is.
	 */
	private DateFormat mediaRssDf = new SafeSimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH );

		
	private File slidesDir;
	private File resDir;
	private PageNamer pageNamer;
	private ChainedObjects chainedObjects = null;

	private SkinProperties skinProperties = new SkinProperties(skinDir);
	
	ASTEvaluator evaluator;
	
	/**
	 * Returns the target name for the given source file, based on the 
	 * target format. If the file is a directory, <code>defExt</code> is
	 * used as extension of the target image.<br/>
	 * The format is only used for files, i.e. not directories.
	 * @param file the source file
	 * @param thumbs if the target is a thumbnail
	 * @return the target name
	 */
	private String doGetTargetName(File file, boolean thumbs) {
		return doGetTargetName(file, thumbs, outputFormat.getExtension());
	}



	/**
	 * Returns the target name for the given source file, based on the 
	 * target format. If the file is a directory, <code>defExt</code> is
	 * used as extension of the target image.<br/>
	 * The format is only used for files, i.e. not directories.<br/>
	 * The output format is specified in the call.
	 * @param file the source file
	 * @param thumbs if the target is a thumbnail
	 * @return the target name
	 */
	private String doGetTargetName(File file, boolean thumbs, String defExt) {
		// Directories always get defExt. For files the checks run in order: page templates, JPEG
		// kept as JPEG, forced JPEG, PNG kept, GIF turned into PNG, then anything else gets
		// defExt. So forcing overrides PNG and GIF but not "htt".
		if (file.isDirectory()) {
			return file.getName()+"."+defExt;
		} else {
			String name = file.getName();
			int dotIndex = name.lastIndexOf('.');
			if (dotIndex == -1) return name+"."+defExt;
			String ext = name.substring(dotIndex+1).toLowerCase();
			if (ext.equals("htt")) {
				// The dot is cut off with the extension, so the page extension is appended exactly
				// as returned.
				return name.substring(0, dotIndex)+getPageExtension();
			} else if (outputFormat == OutputFormat.JPEG && (ext.equals("jpg") || ext.equals("jpeg"))) {
				return name;
			} else if ((thumbs && this.forceJPEGThumbs) || (!thumbs && forceJPEGImages)) {
				// For example "logo.png" becomes "logo.jpg" when the matching force flag is set
				// and defExt is "jpg".
				return name.substring(0, dotIndex+1)+defExt;
			} else if (ext.equals("png")) {
				return name;
			} else if (ext.equals("gif")) {
				// For example "anim.GIF" becomes "anim.png"; the extension test is
				// case-insensitive.
				return name.substring(0, dotIndex+1)+"png";
			}
			return name.substring(0, dotIndex+1)+defExt;
		}
	}
	
	/**
	 * Extracts the files from the given array album objects.
	 * @param objects the album objects
	 * @return an array containing the albums files, or
	 *  <code>null</code> if the parameter is <code>null</code>
	 */
	static File[] toFileArray(AlbumObject[] objects) {
		if (objects == null) return null;
		File[] files = new File[objects.length];
		for (int i=0; i<objects.length; i++) {
			files[i] = objects[i].getFile();
		}
		return files;
	}
	
	/**
	 * Adds next/previous links when the slides has been generated.
	 * @param outputDir the output dir
	 * @param objects links in these objects
	 * @throws IOException if some I/O error occurs
	 */
	private void adjustImageLinks(File outputDir, AlbumObject[] objects) throws IOException {
		if (slideTemplate != null) {
			File slidesDir = new File(outputDir, slideDirectory);
			// Without a resource directory the paths fall back to the output root, one level above
			// the slides directory.
			String resPath = resDir != null ? IO.relativePath(resDir, slidesDir) : "../gifs";
			String stylePath = resDir != null ? IO.relativePath(resDir, slidesDir)+"/styles.css" : "../styles.css";
			File[] files = toFileArray(objects);
			for (int i=0; i<objects.length; i++) {
				Scope locals = objects[i].getVars();
				locals.put("resPath",resPath);
				locals.put("stylePath",stylePath);
				addImageLinks(objects[i], outputDir, new File(outputDir, slideDirectory), true);
				locals.put("files",files);
				locals.put("currentObjects",objects);
				locals.put("imageNum",i+1);
				locals.put("totalImages",objects.length);
				locals.put("currentPage",encode( pageNamer.getSlideName(objects[i].getFile())));
				locals.put("firstPage",encode(pageNamer.getSlideName(objects[0].getFile())));
				locals.put("lastPage",encode(pageNamer.getSlideName(objects[objects.length-1].getFile())));
				
				// The chain's neighbour wins when it has one. Otherwise the neighbour in this
				// array is used, and the first and last slide get no previous or next link.
				if (getChainedObjects() != null) {
					AlbumObject prev = chainedObjects.getPrevious(objects[i], false);
					if( prev != null ) {
						locals.put("previous",prev.getVars());
						locals.putNotNull("previousPage",chainedObjects.getPreviousPath(objects[i], false));
					} else if( i > 0 ) {
						locals.put("previous",objects[i-1].getVars());
						locals.put("previousPage",encode(pageNamer.getSlideName(objects[i-1].getFile())));
					}
					
					AlbumObject next = chainedObjects.getNext(objects[i], false);
					if( next != null ) {
						locals.put("next",next.getVars());
						locals.putNotNull("nextPage",chainedObjects.getNextPath(objects[i], false));
					} else if( i < objects.length-1 ) {
						locals.put("next",objects[i+1].getVars());
						locals.put("nextPage",encode(pageNamer.getSlideName(objects[i+1].getFile())));
					}					
					
				}
				else {
					if( i > 0 ) {
						locals.put("previous",objects[i-1].getVars());
						locals.put("previousPage",encode(pageNamer.getSlideName(objects[i-1].getFile())));
					}
					if( i < objects.length-1 ) {
						locals.put("next",objects[i+1].getVars());
						locals.put("nextPage",encode(pageNamer.getSlideName(objects[i+1].getFile())));
					}
				}
			}
		}
	}
	
	
	/**
	 * Generates a slide page for the image described by
	 * the supplied album object. This method is only called
	 * if slide template exists.
	 * @param ao the album object
	 * @param rootPath site root path (relative image path)
	 * @throws IOException if some I/O error occurs
	 * @throws ElementException  if an error occurs in the template
	 * @throws ScriptException If the template somehow seized to be thread safe
	 */
	void makeSlide(AlbumObject ao, String rootPath) throws IOException, ElementException, ScriptException {
		try (Profiler.Sample s = Profiler.profile()) {
			TargetPage p = new TargetPage(new File(slidesDir, pageNamer.getSlideName(ao.getFile())));
			
			Scope locals = ao.getVars().name("Slide");
			Scope fix = new Scope(locals).name("Fix");
			fix.put("currentDate",df.format(new Date()));
			fix.put("rootPath",rootPath);
			fix.put("widgetJavaScript", getWidgetInjectionCode( "slide", rootPath, false ));
			String slideContent;
			
			
			// The evaluator is shared by all slides, so entering, evaluating and leaving its
			// scopes must happen under one lock. Scopes are entered outer to inner and left in
			// reverse.
			synchronized (evaluator) {
				evaluator.enterScope(locals.getOuter());
				evaluator.enterScope(locals);
				evaluator.enterScope(fix);				
				slideContent = slideAST.eval(evaluator);
				evaluator.exitScope(fix);
				evaluator.exitScope(locals);
				evaluator.exitScope(locals.getOuter());	
			}
			
						
			// Media RSS code is injected before widget code, so the widget step sees the RSS
			// additions.
			if( mediaRSS ) {
				slideContent = injectMediaRssCode( slideContent, true );
			}
			
			if( widgetInjection && skinProperties.isAutoWidgetInjection() ) {
				slideContent = injectWidgetCode( slideContent, "slide", rootPath );
			}
			
			
			
			// When writeUTF8 is off, textEncoding must hold a valid charset name.
			p.writeChangesBg(slideContent, Charset.forName(writeUTF8?"UTF-8":textEncoding));
		}
	}

	
	/**
	 * Adds image info taken from the metadata of the album object
	 * to the supplied map.
	 * @param ao album object
	 * @param variables the map
	 * @throws MetadataException  if an exif-related error occurs
	 */
	private void addImageInfo(AlbumObject ao, Map<String, Object> variables) throws MetadataException {
		
		Metadata metadata = ao.getMetadata().getMetadata();
		if( metadata == null ) {
			// An empty Metadata lets every directory check below simply find nothing.
			metadata = new Metadata();
		}
		
		formatter.setDateFormat( df );
		
		ExifIFD0Directory exifIDF0Dir = null;
		
		
		
		if( metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
			exifIDF0Dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			
			// Make and model are set together or not at all.
			if( exifIDF0Dir.containsTag(ExifIFD0Directory.TAG_MAKE ) &&
					exifIDF0Dir.containsTag(ExifIFD0Directory.TAG_MODEL ) ) {
				variables.put("cameraMake",exifIDF0Dir.getString(ExifIFD0Directory.TAG_MAKE));
				variables.put("cameraModel",exifIDF0Dir.getString(ExifIFD0Directory.TAG_MODEL));
			}
		}
		
		
		if( ao.getCameraDate() != 0 ) {
			variables.put("originalDate",new FormattedDate(new Date(ao.getCameraDate()), df));
			variables.put("originalDateRSS", mediaRssDf.format( new Date(ao.getCameraDate()))); // RSS date format
		}
		
		if( metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
			ExifSubIFDDirectory exifDir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			ExifSubIFDDescriptor desc = new ExifSubIFDDescriptor(exifDir);
			variables.put("digitizedDate",formatter.
					format(exifDir,ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED));
			if( exifDir.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH) ) {
				variables.put("resolution",formatter.
						format(exifDir,ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH)+" x "+
						formatter.
						format(exifDir,ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT));
						
			}
			variables.put("flash",desc.getFlashDescription());
			variables.put("focalLength",formatter.
					format(exifDir,ExifSubIFDDirectory.TAG_FOCAL_LENGTH));
			
			// exifIDF0Dir is null here when the image has no IFD0 directory.
			String focalLength35mm = formatter.format35mmEq(exifIDF0Dir, exifDir);
			if( focalLength35mm != null ) {
				variables.put("focalLength35mm", focalLength35mm );
			}
			
			
			variables.put("exposureTime",formatter.
					format(exifDir,ExifSubIFDDirectory.TAG_EXPOSURE_TIME));
			variables.put("aperture",formatter.
					format(exifDir,ExifSubIFDDirectory.TAG_FNUMBER));
			variables.put("focusDistance",formatter.
					format(exifDir,ExifSubIFDDirectory.TAG_SUBJECT_DISTANCE));
			variables.put("meteringMode",desc.getDescription(ExifSubIFDDirectory.TAG_METERING_MODE));
			variables.put("sensorType",formatter.
					format(exifDir,ExifSubIFDDirectory.TAG_SENSING_METHOD));
			variables.put("compressionLevel",formatter.
					format(exifDir,ExifSubIFDDirectory.TAG_COMPRESSION));
			variables.put("originalWidthDpi",formatter.
					format(exifDir,ExifSubIFDDirectory.TAG_X_RESOLUTION));
			variables.put("originalHeightDpi",formatter.
					format(exifDir,ExifSubIFDDirectory.TAG_Y_RESOLUTION));
			variables.put("isoEquivalent",formatter.
					format(exifDir,ExifSubIFDDirectory.TAG_ISO_EQUIVALENT));
		}

		Double latitude = null;
		Double longitude = null;
		if( metadata.containsDirectoryOfType(GpsDirectory.class)) {
			GpsDirectory dir = metadata.getFirstDirectoryOfType(GpsDirectory.class);
			GeoLocation geoLoc = dir.getGeoLocation();
			if( geoLoc != null ) {
				latitude = geoLoc.getLatitude();
				longitude = geoLoc.getLongitude();
			}
			ExtendedGpsDescriptor desc = new ExtendedGpsDescriptor(dir);
			variables.put("gpsAltitude", desc.getGpsAltitudeDescription());
		}
		
		/// GPS position and panorama projection type from XMP
		XmpManager xmp = ao.getXmpManager();
		// Coordinates read from XMP replace those taken from the GPS directory. This runs whether
		// or not isReadXmp() is set.
		if (xmp != null) {
			try {
				latitude = xmp.getGpsLatitude();
				longitude = xmp.getGpsLongitude();
				
				/// The projection type tells panorama images apart from other images
				String projectionType = xmp.getXMPMeta().getPropertyString(GENERIC_XMP_GPANO_NAMESPACE, "ProjectionType");
				variables.put( "projectionType", projectionType );
			} catch( XMPException ex ) {
				
			}
		}
		
		// Longitude and the combined location are only published when latitude is also known.
		if( latitude != null ) {
			variables.put("gpsLatitude", GeoLocation.
					decimalToDegreesMinutesSecondsString(latitude));
			if( longitude != null ) {
				variables.put("gpsLongitude", GeoLocation.
						decimalToDegreesMinutesSecondsString(longitude));
				variables.put("gpsLocation", XmpManager.toGpsLocation(latitude, longitude));
			}
		}

		
		// Defaults keep these variables defined for templates when no metadata directory supplies
		// them.
		String author = "";
		String photographer = "";
		String objectName = "";
		String keywords = ao.getKeywords();
		String copyright = "";
		String copyrightURL = "";
		String category = "";
		String headline = "";
		String price = "";
		
		if( metadata.containsDirectoryOfType( IptcDirectory.class ) ) {
			IptcDirectory dir = metadata.getFirstDirectoryOfType( IptcDirectory.class );
			
			// IPTC text is decoded with the configured text encoding.
			author = dir.getString( IptcDirectory.TAG_CAPTION_WRITER, textEncoding );
			photographer = dir.getString( IptcDirectory.TAG_BY_LINE, textEncoding );
			objectName = dir.getString( IptcDirectory.TAG_OBJECT_NAME, textEncoding );
			headline = dir.getString(IptcDirectory.TAG_HEADLINE, textEncoding );
			copyright = dir.getString( IptcDirectory.TAG_COPYRIGHT_NOTICE, textEncoding );
			category = dir.getString( IptcDirectory.TAG_CATEGORY, textEncoding );
			
		}
		
		if( isReadXmp() ) {
			XmpManager xmpInfo = ao.getXmpManager();
			if( xmpInfo != null ) {
				try {
					author = xmpInfo.getCreator();
					copyright = xmpInfo.getRights();
					copyrightURL = xmpInfo.getRightsURL();
					price = xmpInfo.getMileNixProperty("Price","");
					
				} catch( XMPException ex ) {
					//Ignore
				}
			}
		}
		
		variables.put("author",author);
		// Templates may use any of these three names for the same value.
		variables.put("writer", author); // alias for author
		variables.put("creator", author); // alias for author
		variables.put("photographer",photographer);
		variables.put("objectName",objectName);
		variables.put("headline",headline);
		variables.put("keywords",keywords);
		variables.put("copyright",copyright);
		variables.put("copyrightURL",copyrightURL);
		variables.put("category",category);
		variables.put("price",price);
		variables.put("meta",getMetaObjectContent(metadata));
		if( metadata.containsDirectoryOfType(XmpDirectory.class)) {
			XmpDirectory dir = metadata.getFirstDirectoryOfType(XmpDirectory.class);
			variables.put("xmp",new PrintSafeHashMap(dir.getXmpProperties()));
		}
	}
	
	/**
	 * Creates a map suitable for using in a <code>meta</code> object
	 * in template contexts from the supplied <code>Metadata</code>
	 * object.
	 * @param imageInfo the <code>Metadata</code> object
	 * @return a map
	 */
	Map getMetaObjectContent(Metadata imageInfo) {
		Map result = new PrintSafeHashMap();
		for (Directory dir : imageInfo.getDirectories()) {
			String prefix = dir.getName()+".";
			// Tags of the EXIF directories are merged without a prefix, so a tag name found in
			// more than one of them keeps the value of the last directory read.
			if (prefix.equalsIgnoreCase("exif.") || prefix.equalsIgnoreCase("Exif SubIFD.") || prefix.equalsIgnoreCase("Exif IFD0.")) {
				prefix = "";
			} else if (prefix.length() >= 2) {
				// Other directory names are capitalised, so "IPTC" gives keys like
				// "Iptc.Keywords".
				prefix = Character.toUpperCase(prefix.charAt(0))+prefix.substring(1).toLowerCase();
			}
			for (Tag tag : dir.getTags()) {
				Object rawData = dir.getObject(tag.getTagType());
				if( rawData instanceof StringValue ) {
					StringValue sv = (StringValue)rawData;
					// Strings stored without a charset are decoded with the configured text
					// encoding.
					String val = sv.getCharset() != null ? sv.toString() :
						sv.toString(Charset.forName(getTextEncoding()));
					result.put(prefix+tag.getTagName(), val);
				} else {
					result.put(prefix+tag.getTagName(),tag.getDescription());
				}
			}
		}
		if( imageInfo.containsDirectoryOfType(XmpDirectory.class)) {
			XmpDirectory dir = imageInfo.getFirstDirectoryOfType(XmpDirectory.class);
			for( Map.Entry<String, String> e : dir.getXmpProperties().entrySet() ) {
				// XMP properties also appear under an "xmp." prefix, beside any XMP directory tags
				// added above.
				result.put( "xmp."+e.getKey(), e.getValue() );
			}
		}
		return result;
	}
	
	private static boolean exists(String s) {
		// Null, empty and whitespace-only strings count as absent.
		return s != null && s.trim().length() > 0;
	}


	/**
	 * Draws the given image into a new BufferedImage.
	 * @param img the original image
	 * @return a new BufferedImage containing the passed in image
	 */
	BufferedImage createBufferedImage(Image img) {
		int iw = img.getWidth(this);
		int ih = img.getHeight(this);
		return createBufferedImage(img,iw,ih);
	}
	
	/**
	 * Draws the given image into a new BufferedImage of the given size.
	 * @param img the original image
	 * @param iw width of image
	 * @param ih height of image
	 * @return a new BufferedImage containing the passed in image
	 */
	private BufferedImage createBufferedImage(Image img, int iw, int ih) {
		// Non-buffered sources get an opaque BGR image, so any alpha is lost. Buffered sources
		// keep their own type.
		int type = BufferedImage.TYPE_INT_BGR;
		if( img instanceof BufferedImage ) {
			type = ((BufferedImage)img).getType();
		}
		BufferedImage bi = new BufferedImage(iw,ih,type);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img,0,0,null);
		g.dispose();

		// The source is flushed after copying, so only the returned image should be used
		// afterwards.
		img.flush();
		return bi;
	}
	
	/**
	 * Scales the input image to the desired size, preserving aspect ratio.<br/>
	 * Uses the configured amount of sharpening.
	 * @param image the input image, may be of any type
	 * @param boundingBox maximum target size
	 * @param method String identifying the scaling method to use
	 * @return a <code> BufferedImage </code> containing the scaled image.<br/>
	 * 			It might be of any type.
	 */
	BufferedImage scaleToFit(Image image, Dimension boundingBox,
			String method) {
		return scaleToFit(image, boundingBox, method, sharpenPercent / 100f);
	}	
	
	/**
	 * Scales the input image to the desired size, preserving aspect ratio.
	 * @param image the input image, may be of any type
	 * @param boundingBox maximum target size
	 * @param method String identifying the scaling method to use
	 * @param sharpenAmount sharpening level in range 0-1.
	 * @return a <code> BufferedImage </code> containing the scaled image.<br/>
	 * 			It might be of any type.
	 */
	BufferedImage scaleToFit(Image image, Dimension boundingBox,
			String method, float sharpenAmount) {
		int width = image.getWidth(this);
		int height = image.getHeight(this);
		// Images that already fit are never upscaled. A BufferedImage that fits is returned as the
		// same instance, not a copy.
		if( width <= boundingBox.width && height <= boundingBox.height ) {
			return image instanceof BufferedImage ? (BufferedImage)image : createBufferedImage(image);
		}
		Dimension dim = GraphicsUtilities.fitWithinBounds(width, height, boundingBox);
		ImageScaler scaler = ImageScaler.getScaler(method, acceleratedScaling, smoothScalingType);
		BufferedImage bufImage = scaler.scale(image, dim.width, dim.height);
		// The source is flushed once scaled, so callers should not expect it to keep its loaded
		// pixels.
		image.flush();
		// Sharpening is skipped below 5 percent and for "ScaleFast". The amount is turned back
		// into a percent, so the default 25 gives 0.25 here and 25 again below.
		if( sharpenAmount >= 0.05 && !"ScaleFast".equals(method) ) {
					
			BufferedImageOp sharpenOp = getSharpenOperation((int)(sharpenAmount * 100));
			bufImage = sharpenOp.filter(bufImage, null);
		}
		return bufImage;
	}
	
	/**
	 * Scales the given <code>Dimension</code>, by the scaling factor
	 * <code>scale</code>.
	 * 
	 * @param dim dimensions that will be scaled
	 * @param scale scaling factor
	 * @return a <code>Dimension</code> with the scaled dimensions
	 */
	public static Dimension getScaledDim(Dimension dim, double scale) {
		// A scale of exactly 1 returns the same Dimension instance, so changing the result changes
		// the argument. Other scales truncate: 0.5 on 801 by 601 gives 400 by 300.
		if( scale == 1 ) return dim;
		return new Dimension((int)(scale*dim.width), (int)(scale*dim.height));
	}
	
	private static BufferedImageOp getSharpenOperation(int percent) {
		
			float[] sharpenKernel =
				{-(1f/12f), -(1f/4f), -(1f/12f),
				-(1f/4f), (7f/3f), -(1f/4f),
				-(1f/12f), -(1f/4f), -(1f/12f)};
			float[] originalKernel =
				{0, 0, 0,
				0, 1, 0,
				0, 0, 0};	
			float[] resultingKernel = new float[9];	
			// w reaches 1 only at percent 120, where the kernel is the pure sharpen kernel. Both
			// kernels sum to 1 (4*(-1/12) + 4*(-1/4) + 7/3 = 1), so every blend keeps overall
			// brightness. With the default 25 percent, w ≈ 0.208 and the centre weight is 1 +
			// w*4/3 ≈ 1.278.
			float w = (float)(percent/120.0);
			for( int i = 0; i < resultingKernel.length; i++ ) {
				resultingKernel[i] = w*sharpenKernel[i]+(1f-w)*originalKernel[i];
			}
			BufferedImageOp op =
				new ConvolveOp(new Kernel(3, 3, resultingKernel),ConvolveOp.EDGE_NO_OP,null);
			return op;
	}		
	
	private void myAssert(boolean test, String msg) throws IllegalArgumentException {
		if( !test ) throw new IllegalArgumentException(msg);
	}
	
	/**
	 * Parses a specified size and returns the dimension represented by the string.
	 * @param sizeString the string to parse.<br/>
	 *  Accepted formats:<br/>
	 * <dl>
	 *  <dt><code> /&lt;\d+\sx]+/ </code></dt><dd>width x height</dd>
	 *  <dt><code> /&lt;\d+\z/ </code></dt><dd>width=height</dd>
	 * </dl>
	 * @return the specified dimension
	 * @throws IllegalArgumentException
	 * 		if the size string doesn't conform to the expected format
	 */
	static Dimension parseSize(String sizeString) throws IllegalArgumentException {
		String size = sizeString.toLowerCase();
		// Both "x" and space split the string, and it was lowercased first, so "640x480", "640 X
		// 480" and "640 480" all give 640 by 480.
		StringTokenizer tokens = new StringTokenizer(size,"x ");
		int w=0;
		try {
			w = Integer.parseInt(tokens.nextToken());
			int h = Integer.parseInt(tokens.nextToken());
			if( w < 0 || h < 0 ) throw new Exception();
			return new Dimension(w,h);
		} catch (Exception ex) {
			// A single number such as "800" fails on the missing second token and falls back to a
			// square 800 by 800. A zero or unparsable width throws instead.
			if( w != 0 ) return new Dimension(w,w);
			throw new IllegalArgumentException(Msg.get("engine.invalidSizeError",sizeString));
		}
	}
	
	/**
	 * Encodes an URL.
	 * @param s the URL to encode
	 * @return the encoded URL
	 */
	private String encode( String s ) {
		return IO.urlEncode(s);
	}

	
	/**
	 * Returns <code>true</code> if the specified file is a supported
	 * image.
	 * @param file the specified file
	 * @return the return value
	 */
	static boolean isSupportedImage(File file) {
		return FileFilters.isFileSupported(file);
	}
	
	/**
	 * Removes the supplied listener.
	 * @param o the listener
	 */
	@Override
	public synchronized void removeAlbumBeanListener(AlbumBeanListener o) {
		// Listener lists are copy-on-write, so code that iterates a snapshot never sees it change
		// and needs no lock.
		if (albumBeanListeners != null && albumBeanListeners.contains(o)) {
			ArrayList clone = (ArrayList)albumBeanListeners.clone();
			clone.remove(o);
			albumBeanListeners = clone;
		}
	}
	
	/**
	 * Removes all listeners
	 */
	public synchronized void removeAllAlbumBeanListeners() {
		albumBeanListeners = null;
	}
	
	/**
	 * Adds a listener to receive album events.
	 * @param o the listener
	 */
	@Override
	public synchronized void addAlbumBeanListener(AlbumBeanListener o) {
		ArrayList list;
		if( albumBeanListeners == null ) {
			list = new ArrayList(2);
		} else {
			list = (ArrayList)albumBeanListeners.clone();
		}
		// A listener already present is not added twice.
		if (!list.contains(o)) {
			list.add(o);
			albumBeanListeners = list;
		}		
	}
 
	/**
	 * Adds a <code>PropertyChangeListener</code> to the listener list.
	 * The listener is registered for all properties.
	 * @param listener  The <code>PropertyChangeListener</code> to be added
	 */
	public synchronized void addPropertyChangeListener(java.beans.PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		// Support is created on first registration; a null listener is ignored and creates
		// nothing.
		if (changeSupport == null) {
			changeSupport = new java.beans.PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(listener);
	}
    
	/**
     * Removes a <code>PropertyChangeListener</code> from the listener list.
     * This removes a <code>PropertyChangeListener</code> that was registered
     * for all properties.
     * @param listener  The <code>PropertyChangeListener</code> to be removed
     */
    public synchronized void removePropertyChangeListener(java.beans.PropertyChangeListener listener) {
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

	/**
	 * Adds a <code>PropertyChangeListener</code> for a specific property.  The listener
	 * will be invoked only when a call on <code>firePropertyChange</code> names that
	 * specific property.
	 * @param propertyName  The name of the property to listen on
	 * @param listener  The <code>PropertyChangeListener</code> to be added
	 */
	public synchronized void addPropertyChangeListener(String propertyName, java.beans.PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new java.beans.PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * Reports a property change event
	 * @param propertyName the property
	 * @param oldValue the old value
	 * @param newValue the new value
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// Firing is a no-op until some listener has been added.
		if (changeSupport == null) {
			return;
		}
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Convenience method for addFilter(filter, 2).
	 * @param filter The filter
	 * @see #addFilter(se.dradedex.milenix.JAFilter,int)
	 */
	public void addFilter(JAFilter filter) {
		// Filters added without a stage go to stage 2.
		addFilter(filter,2);
	}

	/**
	 * Returns the filters of one stage in the order they were added, as a separate list. An
	 * unknown stage gives an empty iterator, and removing through it leaves the filters unchanged.
	 */
	public Iterator<JAFilter> filterIterator(int stage) {
		Iterator<JAFilterNode> i = filters.iterator();
		LinkedList<JAFilter> sf = new LinkedList<JAFilter>();
		while (i.hasNext()) {
			JAFilterNode n = i.next();
			if (n.getStage() == stage) sf.addLast(n.getFilter());
		}
		return sf.iterator();
	}
	
}

/*
 * Builds a web album from a folder tree and holds every user, skin and image setting that the
 * build reads. makeAlbum calls prepareMakeAlbum, which resets the per-make state, builds the album
 * object tree, the global scope and the script engines, and runs the skin's init scripts. It then
 * calls makeAlbumForFolder, which registers a variable scope for each object, renders the index
 * pages, and runs slide, image, thumbnail and video work as parallel tasks before recursing into
 * subfolders. Settings hashes stored in the project properties decide what a smart or append make
 * may skip. Listeners get status, progress and error events, and any listener may abort the make.
 */
package se.dradedex.milenix;
import bsh.Interpreter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milenix.OutputFormat;
import net.milenix.Variant;
import net.milenix.jlibraw.RAWImageReadParam;
import net.milenix.util.WorkerPool;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.Unbound;
import com.github.cliftonlabs.json_simple.Jsoner;
import java.io.Closeable;
import java.io.FileFilter;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.TreeMap;
import java.util.stream.Collectors;
import javafx.util.Pair;
import javax.script.ScriptException;
import se.dradedex.util.TargetPage;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import net.milenix.util.Profiler;
import se.dradedex.io.CachedFile;
import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.text.DecimalFormat;
import javax.imageio.ImageReadParam;
import javax.imageio.metadata.IIOMetadata;
import marcoschmidt.ImageInfo;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import se.dradedex.milenix.io.VirtualFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.Orientation;
import se.dradedex.util.RotationSupport;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Descriptor;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import java.util.Date;
import java.util.MissingResourceException;
import net.milenix.metadata.exif.ExtendedExifDescriptor;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.VersionNumber;
import bsh.engine.BshScriptEngine;
import bsh.EvalError;
import bsh.NameSpace;
import com.drew.metadata.MetadataException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.swing.JComponent;
import se.dradedex.tags.Element;
import se.dradedex.tags.Elements;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.ScriptExceptions;
import java.awt.Image;
import java.io.FileOutputStream;
import java.util.Objects;
import java.util.concurrent.Executors;
import net.milenix.util.Work;
import se.dradedex.milenix.io.FileTreeCollection;
import se.dradedex.milenix.structure.LimitTransformer;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.milenix.structure.Transformer;
import se.dradedex.util.NamedThreadFactory;
import java.nio.charset.Charset;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.Replacer;
import com.drew.lang.GeoLocation;
import com.drew.metadata.StringValue;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import java.awt.Graphics2D;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.StringTokenizer;
import net.milenix.metadata.exif.ExtendedGpsDescriptor;
import se.dradedex.milenix.scaling.ImageScaler;
import java.lang.reflect.Method;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.CallOrder;
import bsh.Primitive;
import bsh.UtilEvalError;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import net.milenix.util.Parameters;

/**
 * The main class for album making, contains properties needed for album making
 * and fires events being used by the GUI before, during and after album
 * making.
 *
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	
	// Caches parsed template trees. prepareMakeAlbum installs a new cache for each make, so a
	// template edited between makes is parsed again. Entries are keyed either by the template File
	// or by the Section object, using their equals and hashCode.
	public class ASTCache {
		private Map<Object, AST> cache = new HashMap<>();
		
		/**
		 * Drops every cached tree by swapping in a new map. The next get for any key parses its
		 * template again.
		 */
		public void clear() {
			cache = new HashMap<>();
		}		
		
		/**
		 * Resolves a link file to its target before reading, but the cache key stays the File that
		 * was passed in. The section is built with the globalVariables in place at the first
		 * request for that key.
		 */
		public AST get(File f) throws IOException, ElementException {
			AST ast = cache.get(f);
			if (ast == null) {
				ast = new AST(AlbumBean.this, new Template(LinkFile.getResolvedTarget(f, AlbumBean.this)).toSection(globalVariables));
				cache.put(f, ast);
			}
			return ast;
		}
		
		/**
		 * Same caching for a template that is already a parsed Section, keyed by that Section's
		 * equality.
		 */
		public AST get(Section sec) throws ElementException {
			AST ast = cache.get(sec);
			if (ast == null) {
				ast = new AST(AlbumBean.this, new Template(sec).toSection(globalVariables));
				cache.put(sec, ast);
			}
			return ast;
		}
	}

	// Groups of processing stages per kind of image
	private enum ImageCategory {
		/**
		 * Stage numbers match the stage argument of addFilter and processFilters, where 1 is
		 * prescale and 2 is postscale. getSizeForStage maps stages 1 to 3 to the image size, 4 and
		 * 5 to the thumbnail size and higher stages to the folder thumbnail size.
		 * getImageSettingsHash uses these sets to pick the filters that affect a hash.
		 */
		ALL(1, 2),
		CLOSEUP(3),
		THUMBNAIL(4, 5),
		FOLDER_THUMB(6, 7);

		/**
		 * Filled once by the constructor. getStages returns this live set, so callers must not
		 * modify it.
		 */
		private final Set<Integer> stages = new HashSet<>();

		ImageCategory(int... stages) {
			for (int stage : stages) {
				this.stages.add(stage);
			}
		}

		public Set<Integer> getStages() {
			return stages;
		}
	}

	public boolean compile = true;
		
	// The internal version appends one more number to the display version. It reaches templates as
	// internalVersion and softwareVersion, and it is also written into the widget code.
	public static final String PRODUCT_DISPLAY_VERSION = "34.2";
	public static final String PRODUCT_INTERNAL_VERSION = PRODUCT_DISPLAY_VERSION + ".1";
	
	// Properties file that the constructor loads from the program's system directory when there is
	// no frame. setSkin looks for a file of the same name in the skin directory.
	public static final String HEADLESS_SETTINGS_NAME = "headless-settings.jap";
							
	// Ordering keys accepted by setImageOrdering. Any other string makes it fall back to
	// ORDER_BY_SIMPLE_NAME.
	public static final String ORDER_BY_DATE = "OrderByDate";
	public static final String ORDER_BY_ADDED_DATE = "OrderByAddedDate";
	public static final String ORDER_BY_CAMERA_DATE = "OrderByCameraDate";
	public static final String ORDER_BY_NAME = "OrderByName";
	public static final String ORDER_BY_SIMPLE_NAME = "OrderBySimpleName";
	
	// Linking modes. getImageLinking derives one from includeOriginals and makeImages instead of
	// storing it, and setImageLinking maps a mode back onto those two flags.
	public static final String LINK_ORIGINALS = "LinkOriginals";
	public static final String LINK_ORIGINALS_VIA_SCALED = "LinkOriginalsViaScaled";
	public static final String LINK_SCALED = "LinkScaled";

	// Values of scalingMethod. Any value other than SCALE_SMOOTH lets processImage decode with
	// subsampling, and SCALE_FAST also skips sharpening in scaleToFit.
	public static final String SCALE_SMOOTH = "ScaleSmooth";
	public static final String SCALE_MEDIUM = "ScaleMedium";
	public static final String SCALE_FAST = "ScaleFast";

	// Name of the icon folder. It is copied from the skin into each output folder and serves as
	// resPath when the skin has no res folder.
	static final String GIFS_DIR = "gifs";

	private static final String STYLES_FILE = "styles.css";

	private boolean smartMake;

	private static final String DEFAULT_INDEX_PAGE_NAME = "index";

	// Same value that createFolderVars multiplies by cols when rows is zero, which gives
	// practically unlimited rows per index page.
	public static final int MAX_ROWS = 999;
	
	// Tries baseName with each supported script extension in turn and returns the first file that
	// exists. When none exists it returns the candidate with the first extension, so callers
	// always get a File, and processScript's exists check turns it into a no-op. A second existing
	// match is reported on stderr and ignored.
	static File resolveScriptFile(File dir, String baseName) {
		boolean found = false;
		File file = null;
		for (String ext : ScriptLanguage.getSupportedExtensions()) {
			File f = new File(dir, baseName + "." + ext);
			if (file == null) {
				file = f;
			}
			if (f.exists()) {
				if (found) {
					System.err.println("Multiple " + baseName + " files found in skin. Ignoring " + f.getName());
				}
				else {
					found = true;
					file = f;
				}
			}
		}
		return file;
	}
	
	// Lists every file in dir whose extension belongs to some ScriptLanguage. A missing or
	// unreadable directory gives an empty array instead of the null that listFiles returns, so the
	// init loop can iterate without a check.
	private static File[] resolveScriptFiles(File dir) {
		File[] files = dir.listFiles((File d, String name) -> {
			String ext = IO.extensionOf(name);
			for (ScriptLanguage sl : ScriptLanguage.values()) {
				if (ext.equals(sl.getExtension())) {
					return true;
				}
			}
			return false;
		});

		return files != null ? files : new File[0];
	}

	// Picks the language from the extension of an existing script. When the script is missing or
	// its extension is unknown, the skin's scriptLanguage property is passed to valueOf, with
	// BEANSHELL's lookup name as the default. Without skin properties, BEANSHELL is used.
	private ScriptLanguage resolveScriptLanguage(File scriptFile) {
		if (scriptFile.exists()) {
			String ext = IO.extensionOf(scriptFile);
			for (ScriptLanguage sl : ScriptLanguage.values()) {
				if (sl.getExtension().equals(ext)) {
					return sl;
				}
			}
		}
		if (skinProperties != null) {
			return ScriptLanguage.valueOf(skinProperties.getProperty("scriptLanguage", ScriptLanguage.BEANSHELL.getLookupName()));
		}
		return ScriptLanguage.BEANSHELL;
	}

	// Recursively mirrors srcDir into destDir. Each level is listed through FileCollection with
	// the same filter, so files the filter rejects are skipped at every depth.
	private void copyAlbumFolder(File srcDir, File destDir, AlbumFileFilter filter) throws IOException {
		IO.createDirectories(destDir.toPath());
		FileCollection fc = new FileCollection(this, srcDir);
		for (File f : fc.listFiles(filter)) {
			File dst = new File(destDir, f.getName());
			if (f.isDirectory()) {
				copyAlbumFolder(f, dst, filter);
			}
			else {
				IO.copyFile(f, dst);
			}
		}		
	}	
			
	// Instantiates the class named by the skin's slideModel property (default SlideModel) through
	// smartLoadClass. A skin without that class yields null silently; other reflection failures
	// are logged and also yield null. addUserVariables uses the model, when there is one, to
	// convert per-object user variables to the model's field types.
	private Object getSlideModel() {
		String modelClassName = getSkinProperties().getProperty("slideModel", "SlideModel");
		try {					
			Class modelClass = smartLoadClass(modelClassName);
			return modelClass.getDeclaredConstructor().newInstance();
		} 
		catch (ClassNotFoundException ex) {					
		} 
		catch (ReflectiveOperationException ex) {
			Logger.getLogger(AlbumBean.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}
	
	// Returns the path segment that follows a segment named skins, scanning from the end. The file
	// name itself is never returned, because i starts at length minus 2. Example:
	// /x/skins/Plain/templates/page.htt splits into empty, x, skins, Plain, templates, page.htt;
	// at i = 3, parts[2] is skins, so Plain is returned. A path without a skins segment gives
	// null.
	private static String getSkinFrom(String path) {
		String[] parts = path.split("/|\\\\");
		for (int i = parts.length - 2; i > 0; i--) {
			if ("skins".equals(parts[i-1])) {
				return parts[i];
			}
		}
		return null;
	}
	
	// Returns the last segment after splitting on forward or back slashes. Java's split drops
	// trailing empty strings, so a/b/ gives b, not an empty name.
	private static String getNameFrom(String path) {
		String[] parts = path.split("/|\\\\");
		return parts[parts.length - 1];
	}
					
	// Refreshes a web page that was created from a template whose content has since changed. Link
	// files are left alone. When originalPath lies under some skins folder, the template is looked
	// up by name in the current skin's templates folder instead. The page is replaced only if its
	// own MD5 still equals the stored originalHash, meaning it was not edited. The replaced page
	// is kept as a uniquely named .bak file.
	private void assertPageUpdated(AlbumObject ao) throws IOException {
		if (ao.getFile() instanceof LinkFile) {
			return;
		}
		AlbumObjectProperties props = ao.getProperties();
		if (props.containsKey("originalPath")) {
			String originalPath = (String) props.get("originalPath");
			File originalFile = new File(originalPath);
			String pageSkin = getSkinFrom(originalPath);
			if (pageSkin != null) {
				originalFile = new File(skinDir, "templates/" + getNameFrom(originalPath));
			}
			// empty-page.htt is never used as a source for an update.
			if (originalFile.exists() && !originalFile.getName().equals("empty-page.htt")) {
				if (!DigestUtil.md5(originalFile).equals(props.get("originalHash"))) {
					String currentFileHash = DigestUtil.md5(ao.getFile());
					// A missing originalHash defaults to the page's own hash, so the comparison
					// passes and the page is treated as unmodified.
					if (currentFileHash.equals(props.get("originalHash", currentFileHash))) {
						ao.getFile().renameTo(IO.ensureUnique(ao.getFile().getParentFile(), ao.getFile().getName() +".bak"));
						IO.copyFile(originalFile, ao.getFile());
						// Records the resolved template path and its new hash, so the next
						// comparison starts from the version just copied.
						props.put("originalPath", originalFile.getAbsolutePath());
						props.put("originalHash", DigestUtil.md5(originalFile));
						props.save();
						System.out.println("Updated page " + ao.getName() + " from " + originalFile);
					}
					else {
						System.err.println("Warning. New version of page " + ao.getName() + " exists but can't be updated (user modified). Consider removing and re-adding page");
					}
				}
			}
		}
	}

	// Twelve credit-line choices. toString looks up the localized text under ui.credit1 to
	// ui.credit12, and addGlobals publishes that text as creditText unless backlinks are excluded.
	public enum CreditText {
		credit1, credit2, credit3, credit4, credit5, credit6, 
		credit7, credit8, credit9, credit10, credit11, credit12;
		
		@Override
		public String toString(){
			return Msg.get("ui." + name());
		}
	}
		
	// How much of the album a make regenerates. getMakeMode derives it from smartMake and
	// appendImages.
	private enum MakeMode { smart, all, changes };
					
	// Static, so every bean in the process shares it. Templates see it as application.
	protected final static Map application = new PrintSafeHashMap();
	// For profiling of AST Evaluations
	public HashMap evalStats = new HashMap();
	// Formats EXIF values for addImageInfo. Its date format is set to df before each use.
	private final ImageInfoFormatter formatter = new ImageInfoFormatter();
	/**
	 * The configuration object to get global properties
	 */
	private final Config cfg = Config.getConfig();       
	// Set through setUsing. prepareMakeAlbum resets it to null before the init scripts run.
	Object using;
	// Recreated empty by each prepareMakeAlbum. Templates see it as album.
	private Map album;                     // The global album variables
	// Root scope of every template and script evaluation in a make. Object, folder and index
	// scopes are chained to it as outer scopes. prepareMakeAlbum replaces it on each make.
	Scope globalVariables;
	// Published to templates as fileVariables by createFolderVars.
	Map<File, Scope> fileVariables; 
	/** Template for index page. */
	Template indexTemplate;
	/** Template for slide page. */
	Template slideTemplate;
	/** Abstract syntax tree for the index page. */
	public AST indexAST;            
	/** Abstract syntax tree for the slides. */
	public AST slideAST;            
	// Replaced by prepareMakeAlbum, so templates changed between makes are parsed again.
	private ASTCache astCache = new ASTCache();
	private boolean mediaRSS = true;
	private boolean generateJSON = false;
	private String notes = "";
	private boolean notifyNotes = true;
	private boolean widgetInjection = true;
	private boolean excludeBacklinks = false;
	private String userName = ""; // NOI18N
	// Relative name of the Media RSS file. The injected links and makeIndexPages use the same
	// literal name.
	static final String mediaRSSPath="album.rss";
	// Atomic because the per-image tasks of makeAlbumForFolder increment it from pool threads.
	// prepareMakeAlbum resets it to zero.
	private AtomicInteger processedFiles=new AtomicInteger(0);
	// Computed by countTotalFiles during prepareMakeAlbum and used as the progress total in
	// events.
	private int totalFiles;                     // Total number of image files
	private String directory = "";              // The root of the directory being processed
	// setThumbSize keeps this in normalized WIDTHxHEIGHT form, and thumbDim holds the parsed
	// value.
	private String thumbSize = "124x124";
	// Empty by default. An empty or unparsable value makes setProcessFolderThumbs and addGlobals
	// fall back to the thumbnail size.
	private String folderThumbSize = "";
	private String imageSize = "640x480";
	private boolean processFolderThumbs = false;
	
	// Extra output renditions, serialized to JSON by the getters. processImage counts them only
	// when the skin supports variants.
	private List<Variant> imageVariants = new ArrayList<>();
	private List<Variant> thumbVariants = new ArrayList<>();
	private Color imageBackgroundColor = Color.white;
	/** The maximum size of a thumbnail */
	
	Dimension thumbDim = new Dimension(124, 124);
	Dimension folderThumbDim = null; // If null, use thumbDim instead
	/** The maximum size of a slide */
	Dimension imageDim = new Dimension(640, 480);
	// Null when no usable theme image size is set. Set through setThemeImageSize.
	private Dimension themeImageDim = null;
	private int cols = 6;                   // Number of columns in thumb pages
	private int rows = 4;                   // Number of rows in thumb pages
	// Maximum number of objects per folder. Zero or a negative value means no limit (see limitTo).
	private int limit = 0;
	// JPEG quality in percent. Thumbnails divide it by 100 when saving, unless
	// highThumbnailCompressionQuality forces 0.95.
	private int qualityPercent = 85;
	// Quality used instead of qualityPercent for target files whose extension is webp.
	private int qualityPercentWebP = 80;
	// HiDPI multipliers, which the setters set to either 1 or 2. Sizes handed to decoders and
	// scalers are multiplied by them, and sizes published to templates are divided by them.
	private int imageScale = 1;
	private int thumbScale = 1;
	private boolean highThumbnailCompressionQuality = false;
	// scaleToFit converts this to an amount between 0 and 1, and values under 5 percent skip
	// sharpening.
	private int sharpenPercent = 25;

	// Part of the image settings hash, so changing it makes a smart make regenerate images.
	private boolean progressiveMode = false;

	private boolean disableColorSubsampling = false;
		
	private boolean classicReaders = false;
	
	private boolean useThumbForFolderIcon = true;
	/** Number of threads. */

	private int cpuCores = calculateDefaultThreads();
		
	// When false, setSlides also drops slideTemplate, so no slide pages are made.
	private boolean slides = true;
	
	private boolean makeThumbs = true;
	
	private boolean makeImages = true;
	
	// Together with makeImages, this encodes the linking mode that getImageLinking returns.
	private boolean includeOriginals;
	
	// Optional. prepareMakeAlbum resets it to null before the init scripts run, so a skin must set
	// it again on every make.
	private ThemeImageProcessor themeImageProcessor = null;
		
	// Size of the embedded album that makeEmbedCode passes to the embed template.
	private int albumWidth = 560;
	private int albumHeight = 420;
	
	// Values of the from XMP property seen while registering images. They are written to the
	// project properties after a successful make. Access is synchronized on the bean because
	// registration runs in parallel.
	private Set<String> contributors = new HashSet<>();

	// Default RAW decoding parameters. An object's own imageReadParam property overrides them in
	// processImage.
	private RAWImageReadParam rawParam = new RAWImageReadParam();
	// Run by makeAlbum on every attempt, after the script language is resolved and before
	// preparation.
	private Runnable onMakeStarted;
	private AlbumProject currentProject;
	private final Stopwatch stopwatch = new Stopwatch();
	private MileNixContext context;
	// Copy-on-write list. add and remove install a modified clone while synchronized, so the fire
	// methods can iterate the current list without locking.
	private transient ArrayList albumBeanListeners;
	// Created lazily when the first property listener registers. firePropertyChange does nothing
	// until then.
	private PropertyChangeSupport changeSupport;
	
	@Unbound
	public Stopwatch getStopwatch() {
		return stopwatch;
	}

	public void setOnMakeStarted(Runnable onMakeStarted) {
		this.onMakeStarted = onMakeStarted;
	}

	// One thread per available processor, capped at 8. A 16-core machine gets 8 threads, a 4-core
	// machine 4.
	private int calculateDefaultThreads() {
		int nThreads = Runtime.getRuntime().availableProcessors();
		if (nThreads > 8) {
			nThreads = 8;
		}
		return nThreads;
	}

	public int getAlbumHeight() {
		return albumHeight;
	}

	public void setAlbumHeight(int albumHeight) {
		this.albumHeight = albumHeight;
	}

	public int getAlbumWidth() {
		return albumWidth;
	}

	public void setAlbumWidth(int albumWidth) {
		this.albumWidth = albumWidth;
	}
	
	public boolean isMakeThumbs() {
		return makeThumbs;
	}

	public void setMakeThumbs(boolean makeThumbs) {
		this.makeThumbs = makeThumbs;
	}
	
	public boolean isMakeImages() {
		return makeImages;
	}

	public void setMakeImages(boolean makeImages) {
		this.makeImages = makeImages;
	}
	
	public boolean isIncludeOriginals() {
		return includeOriginals;
	}
	
	public void setIncludeOriginals(boolean includeOriginals) {
		this.includeOriginals = includeOriginals;
	}
	
	public ThemeImageProcessor getThemeImageProcessor() {
		return themeImageProcessor;
	}

	// Binds the processor to this bean through setEngine. Passing null only clears the field.
	public void setThemeImageProcessor(ThemeImageProcessor themeImageProcessor) {
		this.themeImageProcessor = themeImageProcessor;
		if (themeImageProcessor != null) {
			themeImageProcessor.setEngine(this);
		}
	}

	// Pattern for df. An empty value makes prepareMakeAlbum use SafeSimpleDateFormat's default
	// pattern.
	private String dateFormat = "";
	
	private String scalingMethod = SCALE_SMOOTH;
	// Only consulted when scalingMethod is ScaleSmooth. A non-standard type is added to the image
	// settings hash.
	private CustomScaler.Type smoothScalingType = CustomScaler.Type.STANDARD;
	private boolean acceleratedScaling = true;
	// Controls whether makeAlbumForFolder recurses into subfolders and whether the counting
	// methods descend.
	private boolean subdirs = true;
	// When true, cleanIfRequested keeps existing output and getMakeMode reports changes instead of
	// all. Smart makes set this flag themselves.
	private boolean appendImages = false;
	private boolean forceImage = false;
	private boolean forceVideo = false;
	private boolean updatedDirsOnly = false;  // If the updated directories only option is selected
	private boolean excludeByDefault = false;
	// When true, processImage reads the source metadata and writes it into the scaled images. Also
	// part of the image settings hash.
	private boolean keepMetaData = false;
	private boolean keepXmpData = true;
	private String homepageAddress = "";
	private String homepageLinkText = "";
	// For the duration of a frameset make, makeAlbum changes this to NAME-frame, and its finally
	// block restores it.
	private String indexPageName = DEFAULT_INDEX_PAGE_NAME;
	// Holds the real index name while a frameset make runs; null otherwise.
	private String framesetPageName;
	private String imageOrdering = ORDER_BY_DATE;
	// Set by setCustomImageOrdering and cleared by setImageOrdering.
	private Comparator customImageOrdering;
	private boolean metaData = true;
	// getInterpretedOutputDirectory resolves a relative value against the source directory.
	private String outputDirectory = "album"; // NOI18N
	private String albumAddress = "";
	private boolean copyOriginals = true;
	private String skin = "Plain";
	// Previous skin, recorded by setSkin so it can tell whether the class loader and script caches
	// must be rebuilt.
	private String lastSkin = "";
	// setStyle appends .css when it is missing. The style's base name also selects styles/NAME in
	// the skin as an extra resource folder.
	private String style = "Dark.css"; // NOI18N
	// Name of the output folder that receives the skin's res content. Only used when the skin has
	// a res folder.
	private String resourceDirectory = "res"; // NOI18N
	private String thumbDirectory = "thumbs"; // NOI18N
	// Closeup and slide directories share the same default name, so scaled images and slide pages
	// land in one folder.
	private String closeupDirectory = "slides"; // NOI18N
	private String slideDirectory = "slides"; // NOI18N
	private String thumbnailPrefix = "";
	private String closeupPrefix = "";
	// setPageExtension rejects values without a dot.
	private String pageExtension = ".html"; // NOI18N
	/**
	 * Include directories in generated index pages.
	 */ 
	private boolean includeDirectories = true;
	// addGlobals copies both maps into the global scope, skin variables first, so a user variable
	// wins over a skin variable of the same name.
	private Map userVariables = new PrintSafeHashMap();      // User variables
	private Map skinVariables = new PrintSafeHashMap();
	// Created lazily. getVideoProcessor recreates it whenever its type no longer matches the
	// configured video support.
	private VideoProcessor videoProcessor;

	// When false, processImage clears the processor's custom parameters before each object.
	private boolean useCustomVideoSettings = false;
	
	// True only while a make runs with a skin that has frameset.htt.
	private boolean frames;
	private String accountProfileName = "";
	// Sentinel value. getRemoteDirectory replaces it with the current project's name.
	private String remoteDirectory = "VALUE_UNSET";
	private boolean reverseOrder;
	// Global filter chain. Each node pairs a filter with the stage it runs in, and list order is
	// the order of application.
	private LinkedList<JAFilterNode> filters = new LinkedList<>();
	// Initialized from the milenix.file.encoding system property. Used to read text from images,
	// and to write pages when writeUTF8 is false.
	private String textEncoding;
	private boolean writeUTF8 = true;
	private boolean removeDiacritics = false;
	// When set and a scaled image already exists, processImage loads that scaled file as its
	// source instead of the original.
	boolean _useScaledImagesAsOriginals = false; 
	private boolean directoriesFirst = true;
	// Regular expression. The default matches names that start with a dot.
	private String ignorePattern = "\\..*";
	private String includePattern = "";
	boolean readXmp = true;
	boolean readMileNixMetaData = true;
	// Comments
	boolean jpegComment = false;
	boolean iptcCaption = true;
	boolean exifUserComment = false;
	
	TitleSource titleSource = TitleSource.IPTCObjectName;
					
	boolean highQualityThumbs = true;

	// Forces thumbnails, or with the next flag closeups, to the output format extension even for
	// PNG and GIF sources; see doGetTargetName.
	boolean forceJPEGThumbs = false;

	boolean forceJPEGImages = false;
		
	// Output image format. Its extension is the default target extension in doGetTargetName.
	OutputFormat outputFormat = OutputFormat.JPEG;

	public OutputFormat getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(OutputFormat outputFormat) {
		this.outputFormat = outputFormat;
	}
	
	// Forces processImage to re-encode JPEG sources that it could otherwise copy unchanged.
	boolean forceProcessing = false;		

	private boolean superimposeFilmIcon = true;
	
	boolean exifImageDescription = false;

	// Date formatter for template dates. prepareMakeAlbum replaces it according to dateFormat.
	private DateFormat df = new SafeSimpleDateFormat();
	private DateFormat mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH); // RFC822
	// Directory of the current skin, resolved through the chained skins directory. setSkin updates
	// it.
	public File skinDir = cfg.chainedSkinsDir.getFile(skin);
	private File slidesDir; /* Shortcut var */
	private File thumbsDir; /* Shortcut var */
	// Output resource folder. It is null when the skin has no res folder, and pages then use a
	// gifs folder instead.
	private File resDir;
	/**
	 * File pointing to resource directory. Read-only for outside code.
	 */
	public File srcResDir;
	private File rootImageDir;                 // The root of the directory being processed
	// Created lazily by getFactory. prepareMakeAlbum discards it, so a changed removeDiacritics
	// setting takes effect on the next make.
	private AlbumObjectFactory factory;
	// Root of the album object tree. prepareMakeAlbum may replace it with a limited or transformed
	// tree, and makeAlbum clears it when done.
	transient AlbumObject root;
	File rootOutputDir;                   // The output directory
	Dimension hiResDim = new Dimension(2048, 2048);
	// Name Generator
	private PageNamer pageNamer;
	private FileNamer fileNamer;
	private boolean visibleOnProfilePage = true;
	private String webPassword = "";
	private LicenseManager licenseManager;
	// setDirectoryChaining also discards chainedObjects, so the next getChainedObjects call builds
	// the matching type.
	private DirectoryChaining directoryChaining = DirectoryChaining.NO_CHAINING;
	private ChainedObjects chainedObjects = null;
	// Rebuilt from the skin directory by setSkin and by prepareMakeAlbum.
	private SkinProperties skinProperties = new SkinProperties(skinDir);
	// Model object supplied by the skin; see getSlideModel.
	private Object slideModel;
	
	
	private String creator = "";
	private String rights = "";
	private String rightsURL = "";
	private boolean overrideExistingCopyright = false;
	// Created lazily by getJSONMaker and discarded by prepareMakeAlbum.
	private JSONMaker jsonMaker;

	// Builds a JSONMaker from the skin's data-config.json when that file exists, otherwise a
	// default one only if generateJSON is set. With neither, it returns null and caches nothing,
	// so each call checks again. An unreadable config file becomes a RuntimeException.
	public JSONMaker getJSONMaker() {
		if (jsonMaker == null) {
			File dataConfigFile = new File(skinDir, "data-config.json");
			if (dataConfigFile.exists()) {
				try {
					jsonMaker = new JSONMaker(this, dataConfigFile);
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
			else if (generateJSON) {
				jsonMaker = new JSONMaker(this);
			}
		}
		return jsonMaker;
	}

	// Fixed pool created by prepareMakeAlbum with cpuCores threads. makeAlbum shuts it down and
	// sets it to null, and isMakingAlbum tests exactly that.
	ExecutorService threadPool = null;
	// Static pool of 24 workers shared by all beans. Used for parallel variable registration and
	// for counting files.
	private static final WorkerPool bigPool = new WorkerPool(24);
	// Picked at random on first use, then kept.
	private CreditText creditText;
	// Pagination state written by createFolderVars and makeIndexPages for the folder being
	// rendered. Because these are fields, they hold only the latest folder's values.
	int currentRows;
	int indexNum;
	int imagesPerIndex;
	int indexImageCount;
	Scope indexVariables;

	// BeanShell interpreter that initInterpreter recreates. smartLoadClass also uses it to
	// evaluate skin classes from source.
	private Interpreter interpreter;
	/**
	 * Maintains reusable hierarchy of script engines
	 */

	ScriptEnginePool scriptEnginePool;

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getRights() {
		return rights;
	}

	public void setRights(String rights) {
		this.rights = rights;
	}

	public String getRightsURL() {
		return rightsURL;
	}

	public void setRightsURL(String rightsURL) {
		this.rightsURL = rightsURL;
	}

	public boolean isOverrideExistingCopyright() {
		return overrideExistingCopyright;
	}

	public void setOverrideExistingCopyright(boolean overrideExistingCopyright) {
		this.overrideExistingCopyright = overrideExistingCopyright;
	}
	
	public LicenseManager getLicenseManager() {
		if (licenseManager == null) {
			licenseManager = MileNixContext.getInstance().getLicenseManager();
		}
		return licenseManager;
	}
	
	void setLicenseManager(LicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}
			
	public PageNamer getPageNamer() {
		return pageNamer;
	}

	public void setPageNamer(PageNamer pageNamer) {
		this.pageNamer = pageNamer;
	}

	public FileNamer getFileNamer() {
		return fileNamer;
	}

	public void setFileNamer(FileNamer fileNamer) {
		this.fileNamer = fileNamer;
	}
	/**
	 * Script language of the skin's init script
	 */

	private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;
	// Template evaluator. prepareMakeAlbum creates it over globalVariables, and makeAlbum sets it
	// to null after the make.
	ASTEvaluator evaluator;
	/**
	 * Classloader for skin
	 */
	private URLClassLoader classLoader;
	// makeAlbumForFolder resets this to the configured hard-link setting for each folder.
	// processImage then updates it from the boolean each IO.copyFile call returns and passes it to
	// the next copy.
	private boolean createHardLinks;
	/* Cache of compiled scripts per file. */
	private Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache = new HashMap<>();
    // Time of the previous successful make, read from the project properties. It is 0 when the
    // album was never made.
    private long lastMadeDate;

    // Objects of the folder being rendered. currentObjects holds the visible ones, and
    // reallyAllObjects also includes web pages. makeAlbum clears both after a make.
    AlbumObject[] currentObjects;
    AlbumObject[] reallyAllObjects;
    // Hash of the current image settings and the hash stored after the last full remake. When they
    // are equal, a smart make can skip images that are otherwise up to date.
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    // Video settings hash now and as stored after the last successful make. An object's own stored
    // hash takes precedence when present.
    private String videoSettingsHash;
    private String lastVideoSettingsHash;
    // Hash over the settings and filters of the folder thumbnail stages. Stored on each folder
    // object after its thumbnail is written.
    private String folderThumbSettingsHash;

	// Filled once by the static block further down.
	private static final Set<String> ignoredVars = new HashSet<String>();
	
	// XMP namespace that addImageInfo uses to read the panorama ProjectionType property.
	private final static String GENERIC_XMP_GPANO_NAMESPACE = "http://ns.google.com/photos/1.0/panorama/";

	public static String getDisplayVersion() {
		return PRODUCT_DISPLAY_VERSION;
	}
	
	// Parses the part before the first dot, or the whole string if there is none. For 12.3 it
	// returns 12.
	private static int getMajorVersion() {
		String ver = PRODUCT_DISPLAY_VERSION;
		int dotIndex = ver.indexOf('.');
		return Integer.parseInt(dotIndex != -1 ? ver.substring(0, dotIndex) : ver);
	}
	
	public static String getInternalVersion() {
		return PRODUCT_INTERNAL_VERSION;
	}
	
	/** The bean constructor */
	public AlbumBean() {
		// Uses the process-wide context instance.
		this(MileNixContext.getInstance());
	}

	public AlbumBean(MileNixContext context) {
		this.context = context;
		// Only the first bean created for a context registers itself as the engine and creates the
		// shared AlbumObjectFactory. Later beans reuse that factory.
		if (context.getAlbumObjectfactory() == null) {
			context.setEngine(this);
			AlbumObjectFactory factory = new AlbumObjectFactory(this);
			context.setAlbumObjectfactory(factory);
		}
		// The property is expected to be set before construction. These two platform encodings are
		// replaced by ISO-8859-1, and setTextEncoding also writes that back to the system
		// property.
		textEncoding = System.getProperty("milenix.file.encoding");
		if (textEncoding.equals("MacRoman") || textEncoding.equals("Cp1252")) {
			setTextEncoding("ISO-8859-1");
		}
		// Builds the skin class loader, the interpreter and the engine pool for the default skin,
		// so scripts can run before any make.
		initInterpreter();
		// Headless defaults from the program's system directory are read only when the context has
		// no frame.
		if (context.getFrame() == null) {
			File systemDir = new File(Config.getConfig().progDir, "system");
			File headlessSettingsFile = new File(systemDir, HEADLESS_SETTINGS_NAME);
			if (headlessSettingsFile.exists()) {
				Properties props = new java.util.Properties();
				try {
					FileInputStream fis = new FileInputStream(headlessSettingsFile);
					props.load(fis);
					fis.close();
					// Routed through setProperties, so skin and user variables in the file are
					// merged the same way as from any other property source.
					setProperties(props);
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
	}

	ScriptLanguage getScriptLanguage() {
		return scriptLanguage;
	}
	
	public SkinProperties getSkinProperties() {
		return skinProperties;
	}
	
	// Built lazily from root, for FULL_TREE or SIBLINGS chaining. NO_CHAINING leaves it null, and
	// callers test for null before asking for previous and next links. makeAlbum clears it after a
	// make, so the next make builds it over the new root.
	@Unbound
	public ChainedObjects getChainedObjects() {
		if (chainedObjects == null) {
			switch (directoryChaining) {
				case FULL_TREE:
					chainedObjects = new FullTreeChainedObjects(root, this);
					break;
				case SIBLINGS:
					chainedObjects = new SiblingChainedObjects(root, this);
					break;
			}
		}
		return chainedObjects;
	}

	@Bean
	public RAWImageReadParam getRawParam() {
		return rawParam;
	}
	
	@Bean
	public void setRawParam(RAWImageReadParam rawParam) {
		this.rawParam = rawParam;
	}

	// Creates a fresh interpreter on the skin class loader on every call. An existing engine pool
	// is kept, but its BeanShell engine is reset and its engine variables are cleared.
	void initInterpreter() {
		if (classLoader == null) {
			setClassLoader();
		}
		interpreter = new bsh.Interpreter();
		interpreter.setClassLoader(classLoader);
		if (scriptEnginePool == null) {
			scriptEnginePool = new ScriptEnginePool(classLoader);
		}
		else {
			scriptEnginePool.resetBshEngine();
			scriptEnginePool.clearEngineVariables();
		}
	}

	// Class path order is the skin's plugins folder, then the jars found in its lib folder, then
	// the global plugins folder, with the bean's own loader as parent. The interpreter, if any, is
	// switched to the new loader before the old loader is closed.
	private void setClassLoader() {
		File skinPluginsDir = new File(skinDir, "plugins");
		File skinLibDir = new File(skinDir, "lib");

		try {
			LinkedList<URL> all = new LinkedList<>();
			if (skinPluginsDir.exists()) {
				all.add(skinPluginsDir.toURI().toURL());
			}
			if (skinLibDir.exists()) {
				all.addAll(Main.buildURLList(skinLibDir));
			}
			all.add(cfg.pluginsDir.toURI().toURL());
			URL[] allURLs = all.toArray(new URL[all.size()]);
			URLClassLoader oldClassLoader = classLoader;
			classLoader = new URLClassLoader(allURLs, getClass().getClassLoader());
			if (interpreter != null) {
				interpreter.setClassLoader(classLoader);
				interpreter.getClassManager().setClassLoader(classLoader);
			}
			closeClassLoader(oldClassLoader);
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}

	// A null loader is skipped because instanceof is false for null. Closing the loader and the
	// jar files behind its jar URLs releases the handles on the skin's files. I/O failures are
	// only printed.
	private void closeClassLoader(URLClassLoader cl) {
		if (cl instanceof Closeable) {
			try {
				cl.close();
				for (URL u : cl.getURLs()) {
					if (u.getProtocol().equals("jar")) {
						((JarURLConnection) u.openConnection()).getJarFile().close();
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

	// After this, the next script environment request or initInterpreter call builds a new loader,
	// engine pool and compiled-script cache.
	public void unloadCurrentSkin() throws IOException {
		System.out.println("Unloading " + getSkin());
		closeClassLoader(classLoader);
		classLoader = null;
		scriptEnginePool = null;
		compiledScriptCache = new HashMap<>();
	}

	// Captures the skin's loader, engine pool, compiled scripts and interpreter, so another bean
	// for the same skin can adopt them through setScriptEnvironment.
	ScriptEnvironment getScriptEnvironment() {
		if (classLoader == null) {
			setClassLoader();
		}
		return new ScriptEnvironment(skin, classLoader, scriptEnginePool, compiledScriptCache, interpreter);
	}

	// Adopts a captured environment only when it belongs to the current skin. Otherwise the bean
	// keeps its own.
	void setScriptEnvironment(ScriptEnvironment se) {
		if (se != null && skin.equals(se.skin)) {
			if (MileNix.logger.isLoggable(Level.CONFIG)) {
				System.out.println("Using cached scriptEnvironment");
			}
			classLoader = se.classLoader;
			scriptEnginePool = se.scriptEnginePool;
			compiledScriptCache = se.compiledScriptCache;
			interpreter = se.interpreter;
		}
	}

	// Object.clone makes a shallow copy, so the clone shares maps, lists, listeners, the class
	// loader and all other referenced objects with this bean.
	@Override
	public AlbumBean clone() {
		try {
			return (AlbumBean) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	// True when the main output format is WebP, or when the skin supports variants and any
	// thumbnail or image variant is WebP. Decides whether the WebP quality enters the settings
	// hash.
	private boolean isGeneratesWebP() {
		if (outputFormat == OutputFormat.WEBP) {
			return true;
		}
		if (skinProperties.isSupportsVariants()) {
			for (Variant v : thumbVariants) {
				if (v.getFormat() == OutputFormat.WEBP) {
					return true;
				}
			}
			for (Variant v : imageVariants) {
				if (v.getFormat() == OutputFormat.WEBP) {
					return true;
				}
			}
		}
		return false;
	}

	private String getImageSettingsHash(EnumSet<ImageCategory> categories) {
		Map props = new TreeMap<>();
		if (categories.contains(ImageCategory.CLOSEUP)) {
			props.put("imageSize", getImageSize());
		}
		if (categories.contains(ImageCategory.THUMBNAIL)) {
			props.put("thumbSize", getThumbSize());
		}
		// The folder thumbnail size counts only when folder thumbnails are active, that is when
		// folderThumbDim is set.
		if (folderThumbDim != null && categories.contains(ImageCategory.FOLDER_THUMB)) {
			props.put("folderThumbSize", getFolderThumbSize());
		}
		props.put("scalingMethod", getScalingMethod());
		props.put("sharpenPercent", getSharpenPercent());
		props.put("qualityPercent", getQualityPercent());
		if (highThumbnailCompressionQuality) {
			props.put("highThumbnailCompressionQuality", highThumbnailCompressionQuality);
		}
		props.put("progressiveMode", progressiveMode);
		props.put("keepMetaData", isKeepMetaData());
		// Only filters whose stage belongs to one of the requested categories are hashed. A
		// folder-thumbnail filter therefore does not change the image hash, and a closeup filter
		// does not change the folder thumbnail hash.
		props.put("filterStack", filters.stream().filter(fn -> {
			for (ImageCategory cat : categories) {
				if (cat.getStages().contains(fn.getStage())) {
					return true;
				}
			}
			return false;
		}).collect(Collectors.toList()));
		if (thumbScale > 1) {
			props.put("thumbScale", thumbScale);
		}
		if (imageScale > 1) {
			props.put("imageScale", imageScale);
		}
		if (isGeneratesWebP()) {
			props.put("qualityPercentWebP", getQualityPercentWebP());
		}
		if (getScalingMethod().equals("ScaleSmooth") && getSmoothScalingType() != CustomScaler.Type.STANDARD) {
			props.put("smoothScaingType", getSmoothScalingType().name());
		}
		if (!"".equals(getCreator())) {
			props.put("creator", getCreator());
		}
		if (!"".equals(getRights())) {
			props.put("rights", getRights());
		}
		if (!"".equals(getRightsURL())) {
			props.put("rightsURL", getRightsURL());
		}
		// At FINEST logging the JSON text is printed in full, which lets the hashed settings be
		// compared between makes.
		try {
			JSONEncoder jsonEnc = new JSONEncoder();
			if (MileNix.logger.isLoggable(Level.FINEST)) {
				System.out.println("--- Image settings ---");
				System.out.println(jsonEnc.serialize(props));
				System.out.println("--- End of image settings ---");
			}
			return DigestUtil.md5(jsonEnc.serialize(props));
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void setDirectory(String newDirectory) {
		String oldDirectory = directory;
		directory = newDirectory;
		firePropertyChange("directory", oldDirectory, newDirectory);
	}

	@Override
	public String getDirectory() {
		return directory;
	}
	
	public AlbumProject getCurrentProject() {
		return currentProject;
	}

	public void setCurrentProject(AlbumProject currentProject) {
		this.currentProject = currentProject;
	}

	// Normalizes the stored string through parseSize, so 200 becomes 200x200. The change event
	// carries the string as it was passed in, not the normalized one.
	public void setThumbSize(String newThumbSize) throws ParameterException {
		String oldThumbSize = thumbSize;
		thumbSize = newThumbSize;
		thumbDim = parseSize(thumbSize);
		thumbSize = thumbDim.width + "x" + thumbDim.height;
		firePropertyChange("thumbSize", oldThumbSize, newThumbSize);
	}

	public String getThumbSize() {
		return thumbSize;
	}

	public boolean isProcessFolderThumbs() {
		return processFolderThumbs;
	}

	// Recomputes folderThumbDim from scratch. It stays null unless folder thumbnails are enabled
	// and the skin declares supportsFolderThumbs=true, and an unparsable folderThumbSize falls
	// back to thumbDim. The rest of the code treats a null folderThumbDim as no folder thumbnails.
	public void setProcessFolderThumbs(boolean processFolderThumbs) {
		this.processFolderThumbs = processFolderThumbs;
		folderThumbDim = null;
		if (isProcessFolderThumbs() && "true".equals(skinProperties.getProperty("supportsFolderThumbs"))) {
			try {
				folderThumbDim = parseSize(folderThumbSize);
			} catch (IllegalArgumentException ex) {
				folderThumbDim = thumbDim;
			}
			// Keeps the running globals in step when the setting changes while they exist.
			if (globalVariables != null) {
				globalVariables.put("processFolderThumbs", processFolderThumbs);
			}
		}
	}

	// Only stores the string. folderThumbDim is derived from it the next time
	// setProcessFolderThumbs runs, which addGlobals does.
	public void setFolderThumbSize(String folderThumbSize) throws ParameterException {
		String oldFolderThumbSize = this.folderThumbSize;
		this.folderThumbSize = folderThumbSize;
		firePropertyChange("folderThumbSize", oldFolderThumbSize, folderThumbSize);
	}

	public String getFolderThumbSize() {
		return folderThumbSize;
	}

	// Same normalization as setThumbSize. The event reports the old and new Dimension objects
	// under the name imageDim.
	public void setImageSize(String newImageSize) throws ParameterException {
		Dimension oldImageDim = imageDim;
		imageSize = newImageSize;
		imageDim = parseSize(imageSize);
		imageSize = imageDim.width + "x" + imageDim.height;
		firePropertyChange("imageDim", oldImageDim, imageDim);
	}

	public String getImageSize() {
		return imageSize;
	}

	public String getImageVariants() {
		return Jsoner.serialize(imageVariants);
	}

	/*
	 * Should not be callable from scripts
	 */
	@Unbound
	List<Variant> getImageVariantList() {
		return imageVariants;
	}

	public void setImageVariants(String imageVariants) {
		this.imageVariants = Variant.deserialize(imageVariants);
	}

	public String getThumbVariants() {
		return Jsoner.serialize(thumbVariants);
	}

	/*
	 * Should not be callable from scripts
	 */
	@Unbound
	List<Variant> getThumbVariantList() {
		return thumbVariants;
	}

	public void setThumbVariants(String thumbVariants) {
		this.thumbVariants = Variant.deserialize(thumbVariants);
	}

	@Unbound
	public Dimension getThemeImageDim() {
		return themeImageDim;
	}

	public void setThemeImageDim(Dimension themeImageDim) {
		Dimension oldDim = this.themeImageDim;
		this.themeImageDim = themeImageDim;
		firePropertyChange("themeImageDim", oldDim, themeImageDim);
	}

	// A null or unparsable size clears the theme image dimension instead of throwing.
	public void setThemeImageSize(String themeImageSize) {
		if (themeImageSize != null) {
			try {
				setThemeImageDim(parseSize(themeImageSize));
			} catch (IllegalArgumentException ex) {
				setThemeImageDim(null);
			}
		} else {
			setThemeImageDim(null);
		}
	}

	// Inverse of setThemeImageSize. Returns an empty string when no dimension is set.
	public String getThemeImageSize() {
		Dimension dim = getThemeImageDim();
		if (dim != null) {
			return dim.width + "x" + dim.height;
		}
		return "";
	}

	// Returns a copy, so callers cannot change the bean's own dimension.
	@Unbound
	public Dimension getImageDim() {
		return new Dimension(imageDim);
	}

	@Unbound
	public Dimension getThumbDim() {
		return new Dimension(thumbDim);
	}

	// Zero is ignored, so cols stays usable as the divisor for row counts in makeIndexPages and as
	// a factor of imagesPerIndex.
	public void setCols(int newCols) {
		int oldCols = cols;
		if (newCols == 0) {
			return;
		}
		cols = newCols;
		firePropertyChange("cols", oldCols, newCols);
	}

	public int getCols() {
		return cols;
	}

	public void setQualityPercent(int newQualityPercent) {
		qualityPercent = newQualityPercent;
	}

	public int getQualityPercent() {
		return qualityPercent;
	}
	
	public int getQualityPercentWebP() {
		return qualityPercentWebP;
	}

	public void setQualityPercentWebP(int qualityPercentWebP) {
		this.qualityPercentWebP = qualityPercentWebP;
	}

	// HiDPI is stored as a scale factor: true means 2, false means 1.
	public boolean isHiDPIThumbs() {
		return thumbScale > 1;
	}

	public void setHiDPIThumbs(boolean hiDPI) {
		thumbScale = hiDPI ? 2 : 1;
	}

	@Unbound
	public int getImageScale() {
		return imageScale;
	}

	// Stages 1 to 3 produce closeup images and use imageScale; all other stages use thumbScale.
	@Unbound
	public int getScaleForStage(int stage) {
		switch (stage) {
			case 1:
			case 2:
			case 3:
				return getImageScale();
			default:
				return getThumbScale();
		}
	}

	// Stage 6 and above return folderThumbDim, which is null when folder thumbnails are off.
	@Unbound
	public Dimension getSizeForStage(int stage) {
		switch (stage) {
			case 1:
			case 2:
			case 3:
				return imageDim;
			case 4:
			case 5:
				return thumbDim;
			default:
				return folderThumbDim;
		}
	}

	@Unbound
	public int getThumbScale() {
		return thumbScale;
	}

	public void setSharpenPercent(int newSharpenPercent) {
		sharpenPercent = newSharpenPercent;
	}

	public int getSharpenPercent() {
		return sharpenPercent;
	}


	public boolean isDisableColorSubsampling() {
		return disableColorSubsampling;
	}

	public void setDisableColorSubsampling(boolean disableColorSubsampling) {
		this.disableColorSubsampling = disableColorSubsampling;
	}


	public boolean isHiDPIImages() {
		return imageScale > 1;
	}

	public void setHiDPIImages(boolean hiDPI) {
		int oldImageScale = imageScale;
		imageScale = hiDPI ? 2 : 1;
		firePropertyChange("imageScale", oldImageScale, imageScale);
	}

	// Makes processImage reuse existing scaled images as sources; see _useScaledImagesAsOriginals.
	public void useScaledImagesAsOriginals(boolean use) {
		_useScaledImagesAsOriginals = use;
	}

	public void setClassicReaders(boolean newClassicReaders) {
		classicReaders = newClassicReaders;
	}

	public boolean isClassicReaders() {
		return classicReaders;
	}

	public void setUseThumbForFolderIcon(boolean newUseThumbForFolderIcon) {
		useThumbForFolderIcon = newUseThumbForFolderIcon;
	}

	public boolean isUseThumbForFolderIcon() {
		return useThumbForFolderIcon;
	}

	public void setCpuCores(int cpuCores) {
		this.cpuCores = cpuCores;
	}

	public int getCpuCores() {
		return cpuCores;
	}

	// With slideTemplate dropped, addImageLinks and the per-image tasks treat the album as having
	// no slides until prepareMakeAlbum loads the template again.
	public void setSlides(boolean newSlides) {
		slides = newSlides;
		if (!newSlides) {
			slideTemplate = null;
		}
	}

	public boolean isSlides() {
		return (slides);
	}

	public void setDateFormat(String newDateFormat) {
		dateFormat = newDateFormat;
	}

	public String getDateFormat() {
		return (dateFormat);
	}

	// Returns the formatter in use now. prepareMakeAlbum replaces it, so a reference held across
	// makes can go out of date.
	public DateFormat getDateFormatAsObject() {
		return (df);
	}

	public ImageInfoFormatter getImageInfoFormatter() {
		return formatter;
	}

	public Color getImageBackgroundColor() {
		return (imageBackgroundColor);
	}

	public void setImageBackgroundColor(Color backgroundColor) {
		imageBackgroundColor = backgroundColor;
	}

	// Evaluates the cached tree for source in the evaluator's current scopes and passes the text
	// to TargetPage.writeChangesBg. The encoding is UTF-8 unless writeUTF8 is off.
	public void processTemplateFile(File source, File dest) throws IOException, ElementException, ScriptException {
		TargetPage page = new TargetPage(dest);
		String data = astCache.get(source).eval(evaluator);
		page.writeChangesBg(data, writeUTF8 ? "UTF-8" : textEncoding);
	}

	// Appends to a writer instead of a file. This lets callers concatenate several templates, as
	// makeAlbumForFolder does for base.css and common.css.
	public void processTemplateFile(File source, Writer writer) throws IOException, ElementException, ScriptException {
		String data = astCache.get(source).eval(evaluator);
		writer.write(data);
	}

	@Unbound
	public ASTCache getASTCache() {
		return astCache;
	}

	// Parses the string on every call, without using the cache.
	public String processTemplate(String s) throws ElementException, ScriptException {
		return new AST(this, new Section(s)).eval(evaluator);
	}

	// Evaluates the section with vars as an explicit scope rather than the evaluator's current
	// one.
	public String processSection(Section sec, Scope vars) throws ElementException, ScriptException {
		return new AST(this, sec).eval(evaluator, vars);
	}

	// Wraps the map in a new Scope before evaluation.
	public String processSection(Section sec, Map<String, Object> vars) throws ElementException, ScriptException {
		return new AST(this, sec).eval(evaluator, new Scope(vars));
	}

	public void processTemplateFile(File source, File dest, Map vars) throws IOException, ElementException, ScriptException {
		processTemplateFile(source, dest, vars, writeUTF8 ? "UTF-8" : textEncoding);
	}

	// Evaluates the cached tree with vars wrapped in a Scope and writes the result with the given
	// encoding.
	private void processTemplateFile(File source, File dest, Map vars, String encoding) throws IOException, ElementException, ScriptException {
		TargetPage page = new TargetPage(dest);
		String data = astCache.get(source).eval(evaluator, new Scope(vars));
		page.writeChangesBg(data, encoding);
	}
	
	// Lists the folder through FileCollection. includeDirs only chooses which of the two
	// AlbumFileFilter constructions filters the listing.
	@Deprecated
	public File[] listFiles(File dir, boolean includeDirs, File outputDir) throws IOException {
		FileCollection fc = new FileCollection(this, dir);
		FileFilter filter;
		if (includeDirs) {
			filter = new AlbumFileFilter(this);
		} else {
			filter = new AlbumFileFilter(this, null, ignorePattern);
		}
		return fc.listFiles(filter);
	}

	// Creates dir, then empties it only when the configuration asks for clean output and the make
	// is not appending.
	private void cleanIfRequested(File dir) throws IOException {
		IO.createDirectories(dir.toPath());
		if (cfg.isCleanOutputFiles() && !appendImages) {
			IO.emptyDir(dir);
		}
	}

	// Returns the first max entries as a new array, or arr itself when max is zero or negative or
	// not smaller than the length. Example: max 3 with 10 objects gives the first 3.
	private AlbumObject[] limitTo(AlbumObject[] arr, int max) {
		if ((max > 0) && (max < arr.length)) {
			AlbumObject[] limited = new AlbumObject[max];
			System.arraycopy(arr, 0, limited, 0, max);
			return limited;
		} else {
			return arr;
		}
	}

	// Keeps every object that is not a web page, in order.
	private static List<AlbumObject> excludePages(List<AlbumObject> all) {
		List<AlbumObject> filtered = new ArrayList<>();
		for (AlbumObject ao : all) {
			if (ao.getCategory() != Category.webPage) {
				filtered.add(ao);
			}
		}
		return filtered;
	}

	// Returns the input array itself when nothing matches excludeCat, so callers may get back the
	// same instance.
	private static AlbumObject[] excludeCategory(AlbumObject[] all, Category excludeCat) {
		boolean anyExcluded = false;
		List<AlbumObject> filtered = new ArrayList<>();
		for (AlbumObject ao : all) {
			if (ao.getCategory() != excludeCat) {
				filtered.add(ao);
			} else {
				anyExcluded = true;
			}
		}
		return anyExcluded ? filtered.toArray(new AlbumObject[filtered.size()]) : all;
	}

	// Same contract as excludeCategory, applied to hidden objects.
	private static AlbumObject[] excludeHidden(AlbumObject[] all) {
		boolean foundHidden = false;
		List<AlbumObject> filtered = new ArrayList<>();
		for (AlbumObject ao : all) {
			if (!ao.isHidden()) {
				filtered.add(ao);
			} else {
				foundHidden = true;
			}
		}
		return foundHidden ? filtered.toArray(new AlbumObject[filtered.size()]) : all;
	}

	// Makes two passes, one to size the result and one to fill it, and keeps only included objects
	// in their original order.
	private static AlbumObject[] toArray(List<AlbumObject> all) { // exclude unselected
		int nIncluded = 0;
		for (AlbumObject ao : all) {
			if (ao.isIncluded()) {
				nIncluded++;
			}
		}
		AlbumObject[] included = new AlbumObject[nIncluded];
		int i = 0;
		for (AlbumObject ao : all) {
			if (ao.isIncluded()) {
				included[i++] = ao;
			}
		}
		return included;
	}

    // Renders one folder and, when subdirs is set, its subtree. Order: resources and styles (root
    // only), variable registration, folder scope and predir scripts, index pages, web and data
    // pages, link adjustment, parallel slide and image tasks, theme image, postdir scripts, then
    // subfolders. The folder scope is entered before predir and exited before recursion, so each
    // subfolder starts again from the globals.
    private void makeAlbumForFolder(AlbumObject folder, File outputDir, int level)
            throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {

        fireFolderProcessingStarted(folder);

        if (!folder.isFolder()) {
            throw new IllegalArgumentException(Msg.get("engine.invalidDirectoryError"));
        }


        List<AlbumObject> children = folder.getChildren();

        // reallyAllObjects includes web pages, allObjects excludes them, and objects also excludes
        // folders. All three keep only included objects.
        AlbumObject[] reallyAllObjects = toArray(children);
        AlbumObject[] allObjects = toArray(excludePages(children));
        AlbumObject[] objects = excludeCategory(allObjects, Category.folder);
        // When neither recursion nor folder entries are wanted, folders are removed from
        // allObjects as well.
        if (!subdirs && !includeDirectories) {
            allObjects = excludeCategory(allObjects, Category.folder);
        }

        // The limit is applied after the category filters, so objects is cut to its first media
        // entries and allObjects to its first entries including folders.
        objects = limitTo(objects, limit);
        allObjects = limitTo(allObjects, limit);

        IO.createDirectories(outputDir.toPath());

        // Resources, styles and project res files are set up once, for the root folder only.
        if (level == 0) {

            if (resDir != null) {

                // Extra resources for the selected style live in the skin under styles/<style base
                // name>.
                File stylesResDir = new File(skinDir, "styles/" + IO.baseName(style));

                try (Profiler.Sample _s = Profiler.profile("Copy res files")) {
                    // Copy resources folder
                    IO.copyDirectoryContent(srcResDir, resDir, false, null, Config.getConfig().isUseHardLinks());

                    // Copy the content of the style res directory
                    if (stylesResDir.exists()) {
                        IO.copyDirectoryContent(stylesResDir, resDir, false, null, Config.getConfig().isUseHardLinks());
                    }
                }

                // Process common.css, prefixed with base.css when there is one
                File commonStyleFile = new File(skinDir, "common.css");
                // common.css is itself a template. When a base.css exists in the skin, or else in
                // the program's system folder, both are rendered into one buffer with base.css
                // first and written out together.
                if (commonStyleFile.exists()) {
                    File baseStyleFile = new File(skinDir, "base.css");
                    if (!baseStyleFile.exists()) {
                        baseStyleFile = new File(cfg.progDir, "system/base.css");
                    }
                    if (baseStyleFile.exists()) {
                        TargetPage commonStylePage = new TargetPage(new File(resDir, "common.css"));
                        StringWriter sw = new StringWriter();
                        processTemplateFile(baseStyleFile, sw);
                        processTemplateFile(commonStyleFile, sw);
                        commonStylePage.writeChangesBg(sw.toString(), writeUTF8 ? "UTF-8" : textEncoding);
                    }
                    else
                        processTemplateFile(commonStyleFile, new File(resDir, "common.css"));
                }

                // Process style
                File styleFile = new File(skinDir, "styles/" + style);
                File destFile = new File(resDir, "styles.css");

                // An empty or missing style file removes any styles.css left from an earlier make.
                if ((style != null) && (styleFile.exists()) && (styleFile.length() > 0)) {
                    processTemplateFile(styleFile, destFile);
                } else {
                    destFile.delete();
                }

            }

            // Copy project res files, after theme files
            File projectResDir = new File(rootImageDir, "res");
            // Skipped when the project res folder is the output res folder itself. The filter is
            // marked as working on a res folder.
            if (projectResDir.exists() && !projectResDir.equals(resDir) && (resDir != null)) {
                copyAlbumFolder(projectResDir, resDir, new AlbumFileFilter(this).setResDir(true));
            }

        }

        // Every output folder gets its own copy of the skin's gifs folder, cleaned first when
        // clean output is configured.
        File gifsDir = new File(skinDir, "gifs");

        if (gifsDir.exists()) {
            File outputGifsDir = new File(outputDir, "gifs");
            cleanIfRequested(outputGifsDir);
            IO.copyDirectoryContent(gifsDir, outputGifsDir, true);
        }

        // The tasks below also check this folder-level event for an abort, so a listener can stop
        // the whole folder through it.
        AlbumBeanEvent eventObject = new AlbumBeanEvent(
                this,
                folder.getFile(),
                IO.relativePath(folder.getFile(), rootImageDir.getParentFile()),
                Msg.get("engine.readingMetadataInfo"),
                0,
                objects.length,
                processedFiles.get(), totalFiles);

        fireImageProcessingStarted(eventObject);

        // Registration runs in parallel. Objects whose registration failed are removed from all
        // three lists, so no page or task refers to them.
        Collection<AlbumObject> errorObjects = registerVariables(reallyAllObjects, outputDir);
        allObjects = excludeErrors(allObjects, errorObjects);
        objects = excludeErrors(objects, errorObjects);
        reallyAllObjects = excludeErrors(reallyAllObjects, errorObjects);

        fireStatus(Msg.get("engine.makingIndexPages"));

        // Hidden objects stay registered but get no place on index pages.
        AlbumObject[] visibleObjects = excludeHidden(includeDirectories ? allObjects : objects);

        // Stored in fields because templates and helpers such as createFolderVars read them while
        // this folder is rendered.
        this.reallyAllObjects = reallyAllObjects;
        this.currentObjects = visibleObjects;

        // The folder scope chains to the globals. The folder's own variables are also installed on
        // the evaluator as the current folder scope.
        Scope folderVars = createFolderVars(folder, outputDir, visibleObjects, objects, level).name("FolderVars");
        Scope currentfolderScope = new Scope(folder.getVars().getMap()).name("Current folder");
        evaluator.setCurrentFolderScope(currentfolderScope);
        evaluator.enterScope(folderVars);
        try (Profiler.Sample _s = Profiler.profile("predir processing")) {
            // The skin's predir script runs before the system one, and both get the folder scope
            // as bindings.
            processScript(resolveScriptFile(skinDir, "predir"), folderVars);
            processScript(resolveScriptFile(cfg.progDir, "system/predir"), folderVars);
        }

        // Index pages are rendered before the slides and images of this folder are made.
        makeIndexPages(folder, outputDir, visibleObjects, folderVars);

        // Shared fields that makeSlide and processImage read during this folder's tasks.
        slidesDir = new File(outputDir, slideDirectory);
        thumbsDir = new File(outputDir, thumbDirectory);

        fireStatus(Msg.get("ui.readingFileAttributes") + "...");

        // The three directory scans run concurrently on IO's worker pool and are joined below.
        // processImage then checks existing outputs against these maps instead of touching the
        // disk for each file.
        Future<Set<String>> onf = IO.workerPool.submit(() -> {
            return CachedFile.map(outputDir).keySet();
        });

        Future<TreeMap<String, CachedFile>> tdf = IO.workerPool.submit(() -> {
            return CachedFile.map(thumbsDir);
        });

        Future<TreeMap<String, CachedFile>> sdf = IO.workerPool.submit(() -> {
            return CachedFile.map(slidesDir);
        });

        try {

            Set<String> outputNames = onf.get();
            TreeMap<String, CachedFile> thumbsContents = tdf.get();
            TreeMap<String, CachedFile> slidesContents = sdf.get();

            if (!outputNames.contains(slideDirectory)) {
                IO.createDirectories(slidesDir.toPath());
            }

            if (!outputNames.contains(thumbDirectory)) {
                IO.createDirectories(thumbsDir.toPath());
            }

            // Remove obsolete folder thumbnails
            if (!processFolderThumbs) {
                // With folder thumbnails off, thumbnail files named after a subfolder are removed.
                // The thumbnail map is sorted, so the scan starts at the folder's name and stops
                // at the first name that does not start with it or that starts with the name plus
                // an underscore. Both the file and its map entry are deleted.
                folder.getChildren().stream().
                        filter(e -> e.isFolder()).
                        forEach(ao -> {
                            String folderName = ao.getWebName();
                            SortedMap<String, CachedFile> tail = thumbsContents.tailMap(folderName);
                            for (Iterator<Map.Entry<String, CachedFile>> it = tail.entrySet().iterator(); it.hasNext();) {
                                Map.Entry<String, CachedFile> e = it.next();
                                if (!e.getKey().startsWith(folderName) || e.getKey().startsWith(folderName + "_")) {
                                    break;
                                }
                                e.getValue().delete();
                                it.remove();
                            }
                        });
            }

            // indexNum is a shared field that makeIndexPages also writes; it is reset here before
            // the per-object loop.
            indexNum = 0;

            for (AlbumObject ao : reallyAllObjects) {

                // Make each page
                if (ao.getCategory() == Category.webPage && getSkinProperties().isFullSiteSupport()) {

                    // Web pages are rendered only when the skin declares full site support. Each
                    // page's scope gets the folder scope as its outer scope before evaluation.
                    assertPageUpdated(ao);

                    File targetPage = new File(outputDir, IO.baseName(ao.getFile()) + getPageExtension());
                    ao.getVars().setOuter(folderVars);
                    processTemplateFile(ao.getFile(), targetPage, ao.getVars());
                }

                // Copy audio clips
                if (ao.getProperties().containsKey("audioClipPath")) {
                    // The audio clip is copied to its synchronized location only when
                    // MileNixUtilities.isDirty reports the destination out of date against the
                    // source.
                    File audioClip = ((AlbumObjectImpl) ao).getAudioClip();
                    if (audioClip != null && audioClip.exists()) {
                        AlbumSynchronizer synchronizer = new AlbumSynchronizer(this);
                        File translated = synchronizer.translate(ao);
                        File destAudioClip = synchronizer.getAudioClipFile(ao, translated);
                        if (MileNixUtilities.isDirty(destAudioClip, audioClip)) {
                            IO.copyFile(audioClip, destAudioClip);
                        }
                    }
                }

            }

            // Data pages are made for every folder. The tree file is made only at the root level,
            // and only when the maker asks for it.
            JSONMaker jm = getJSONMaker();

            if (jm != null) {
                jm.makeDataPages(folder, outputDir, reallyAllObjects);
                if (jm.isMakeTree() && level == 0) {
                    jm.makeTree(folder, outputDir);
                }
            }
            // Web locations get slide navigation only when the skin makes slides for them.
            adjustImageLinks(outputDir, getSkinProperties().isMakeWebLocationSlides() ? objects : excludeCategory(objects, Category.webLocation));

            // Folders join the processed objects only when folder thumbnails are on.
            AlbumObject[] objectsToProcess = folderThumbDim != null ? allObjects : objects;

            // A representing image that lives in this folder but is excluded from the album still
            // needs its thumbnail, so it is registered and appended to the work list.
            AlbumObject representing = folder.getRepresentingAlbumObject();
            if (representing != null && representing.getParent() == folder && representing.isDisplayableImage() && !representing.isIncluded()) {
                registerVariables(representing, outputDir, true);
                objectsToProcess = Arrays.copyOf(objectsToProcess, objectsToProcess.length + 1);
                objectsToProcess[objectsToProcess.length - 1] = representing;
            }

            AlbumObject[] obj = objectsToProcess;

            AtomicInteger counter = new AtomicInteger(0);

            List<Callable<Object>> tasks = new ArrayList<>();

            // Each folder starts again from the configured hard-link setting.
            createHardLinks = Config.getConfig().isUseHardLinks();

            // Relative path from the thumbs directory to the output root, passed to slides as
            // rootPath. The slides directory is also a direct child of outputDir, so the same path
            // works from there.
            String rootPath = IO.relativePath(rootOutputDir, thumbsDir);

            // Make slides and process images in parallel on the thread pool
            for (AlbumObject ao : objectsToProcess) {

                // Each task renders the slide if needed, processes the images and then reports
                // progress. The counter gives the task's position in this folder, and
                // processedFiles its position in the whole album.
                tasks.add(() -> {
                    if (!ao.isFolder()) {
                        // Included objects get a slide page when a slide template exists and the
                        // object is not a web location the skin skips. Otherwise any slide page
                        // left from an earlier make is deleted.
                        if (slideTemplate != null && (ao.getCategory() != Category.webLocation || getSkinProperties().isMakeWebLocationSlides())) {
                            if (ao.isIncluded()) {
                                makeSlide(ao, rootPath);
                            }
                        } else {
                            File f = new File(slidesDir, pageNamer.getSlideName(ao.getFile()));
                            f.delete();

                        }
                    }

                    AlbumBeanEvent eo = new AlbumBeanEvent(
                            this,
                            outputDir,
                            IO.relativePath(outputDir, rootImageDir.getParentFile()),
                            ao.getName(),
                            counter.incrementAndGet(),
                            obj.length,
                            processedFiles.get(),
                            totalFiles);

                    processImage(ao, outputDir, outputNames, thumbsContents, slidesContents, eo);

                    // Listeners request an abort through the event object. Throwing here ends the
                    // task, and the exception surfaces through invokeAll.
                    if (eo.isAborted()) {
                        throw new OperationAbortedException();
                    }

                    eo = new AlbumBeanEvent(
                            this,
                            outputDir,
                            IO.relativePath(outputDir, rootImageDir.getParentFile()),
                            ao.getName(),
                            counter.get(),
                            obj.length,
                            processedFiles.incrementAndGet(),
                            totalFiles);

                    fireImageProcessingFinished(eo);

                    // Also honors an abort set on the folder-level event created before
                    // registration.
                    if (eventObject.isAborted()) {
                        throw new OperationAbortedException();
                    }

                    return null;
                });
            }

            // invokeAll blocks until every task has finished. get then rethrows the first failure
            // in list order, wrapped in ExecutionException.
            List<Future<Object>> results = threadPool.invokeAll(tasks);

            for (Future<Object> result : results) {
                result.get();
            }

        } catch (InterruptedException e) {
        } catch (ExecutionException ex) {
            // Unwraps the task's failure so callers see the original type. Abort exceptions are
            // rethrown without printing a stack trace.
            Throwable t = ex.getCause();
            if (!(t instanceof OperationAbortedException)) {
                t.printStackTrace(System.err);
            }
            if (t instanceof ElementException) {
                throw (ElementException) t;
            }
            if (t instanceof ScriptException) {
                throw (ScriptException) t;
            }
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            if (t instanceof OperationAbortedException) {
                throw (OperationAbortedException) t;
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        }

        // Theme image processing runs only after every task of this folder has finished.
        if (themeImageProcessor != null) {
            themeImageProcessor.processThemeImage(folder, outputDir);
        }

        // postdir scripts run with the same folder scope as predir, before that scope is exited.
        processScript(resolveScriptFile(skinDir, "postdir"), folderVars);
        processScript(resolveScriptFile(cfg.progDir, "system/postdir"), folderVars);

        fireFolderProcessingFinished(folder);
        // Empty thumbs and slides folders are removed, for example when no object in the folder
        // needs them.
        removeIfEmpty(new File(outputDir, thumbDirectory));
        removeIfEmpty(new File(outputDir, slideDirectory));

        evaluator.exitScope(folderVars);

        // Subfolders are made depth-first after this folder is complete. With updatedDirsOnly,
        // unchanged ones that already have output are skipped.
        if (subdirs) {
            for (AlbumObject ao : allObjects) {
                if (ao.isFolder()) {
                    File sourceSubDir = ao.getFile();
                    File outputSubDir = new File(outputDir, sourceSubDir.getName());
                    if (needsToProcessDir(ao, outputSubDir)) {
                        makeAlbumForFolder(ao, outputSubDir, level + 1);
                    }
                }
            }
        }

        folder.invalidate();

    }

    // A folder is made when updatedDirsOnly is off, when its output does not exist yet, or when
    // something in it was modified at or after the last make.
    private boolean needsToProcessDir(AlbumObject folder, File outputDir) {
        try {
            return !updatedDirsOnly || !outputDir.exists() || MileNixUtilities.deepLastModified(folder) >= lastMadeDate;
        } catch (IOException ex) {
            // Skip the folder when its modification time can't be read
            return false;
        }
    }

    // listFiles returns null for a missing directory, which is left alone.
    private static void removeIfEmpty(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            if (files.length == 0) {
                dir.delete();
            }
        }
    }

    // Removes failed objects by equality and keeps the order. Returns the input array unchanged
    // when there were no errors.
    private AlbumObject[] excludeErrors(AlbumObject[] objects, Collection<AlbumObject> errors) {
        if (errors.isEmpty()) {
            return objects;
        } else {
            LinkedList<AlbumObject> list = new LinkedList<>();
            for (AlbumObject object : objects) {
                list.addLast(object);
            }
            list.removeAll(errors);
            return list.toArray(new AlbumObject[list.size()]);
        }
    }

    // Produces the outputs of one album object. It transcodes a supported video, or copies or
    // removes the original, and then regenerates the closeup and thumbnail when the make mode, a
    // dirty check or a settings change requires it. Runs on pool threads. I/O, XMP and runtime
    // failures are reported to listeners and do not stop other tasks; only aborts propagate.
    public void processImage(AlbumObject ao, File outputDir, Set<String> outputNames,
            Map<String, CachedFile> thumbsContents, Map<String, CachedFile> slidesContents,
            AlbumBeanEvent eventObject) {
        try {
            // Local thumbs directory computed per call, while slidesDir is the shared field set by
            // makeAlbumForFolder.
            File thumbsDir = new File(outputDir, thumbDirectory);
            Scope locals = ao.getVars();
            // Falls back to the object itself when nothing represents it.
            AlbumObject rep = ao.getRepresentingAlbumObject();
            if (rep == null) {
                rep = ao;
            }

            // Sizes are read from the object's scope, so per-object values of maxImageWidth and
            // similar variables take effect.
            Dimension imageDim = getImageDim(locals);
            boolean isFolderThumb = ao.isFolder() && folderThumbDim != null;
            Dimension thumbDim = isFolderThumb ? getFolderThumbDim(locals) : getThumbDim(locals);

            ImageRenderer imageRenderer = ao.getRenderer();
            // Removes variant files the renderer no longer produces, using the directory maps
            // instead of new disk scans.
            imageRenderer.deleteUnusedVariants(thumbsContents, slidesContents);

            Orientation orientation = ao.getOrientation();
            String imageLinking = getImageLinking(ao);
            VideoProcessor vp = getVideoProcessor();
            // Custom video parameters apply only when enabled. Otherwise they are cleared before
            // each object, so the processor uses its defaults.
            if (!useCustomVideoSettings) {
                vp.setVideoParameters(null);
            }
            boolean supportedVideo = vp.isFormatSupported(ao.getFile());

            // Synchronized on the bean, so video transcoding, the ffmpegVideo root flag and the
            // copying or deleting of originals are done by one task at a time.
            synchronized (this) {
                fireImageProcessingStarted(eventObject);
                if (supportedVideo && !ao.isIncludeOriginal()) {
                    AlbumObjectProperties props = ao.getProperties();
                    root.getProperties().put("ffmpegVideo", true);
                    // The object's own stored video hash wins. Without one, the project's last
                    // video hash stands in.
                    String lastHash = props.get("videoSettingsHash", lastVideoSettingsHash);
                    boolean changed = ! videoSettingsHash.equals(lastHash);
                    CachedFile oldOutputVideoFile = new CachedFile(vp.getOldOutputVideoFile(ao.getFile(), outputDir));
                    CachedFile outputVideoFile = new CachedFile(vp.getOutputVideoFile(ao.getFile(), outputDir));
                    // When the current output file is missing but the file from
                    // getOldOutputVideoFile exists, that file is renamed to the current name and
                    // is not transcoded again.
                    if (outputVideoFile.lastModified() == 0 && oldOutputVideoFile.lastModified() != 0) {
                        oldOutputVideoFile.renameTo(outputVideoFile);
                        outputVideoFile = oldOutputVideoFile;
                    }
                    // Transcodes on a full make, when the video settings changed, or when isDirty
                    // reports the output out of date against the source.
                    if (getMakeMode() == MakeMode.all || changed || MileNixUtilities.isDirty(outputVideoFile, ao.getFile())) {
                        // Progress callbacks put a percentage into the event message and fire it
                        // again. Example: 30000 of 120000 ms gives name (25%). An abort set by a
                        // listener stops the processor and throws.
                        vp.setProgressMonitor(new VideoProcessor.ProgressMonitor() {
                            private DecimalFormat twoDec = new DecimalFormat("0.##");

                            @Override
                            public void progress(long currentMillis, long durationMillis) {
                                eventObject.msg = ao.getName() + " (" + twoDec.format(((double) currentMillis / durationMillis) * 100) + "%)";
                                AlbumBean.this.fireImageProcessingStarted(eventObject);
                                if (eventObject.isAborted()) {
                                    vp.abortProcessing();
                                    throw (new OperationAbortedException());
                                }
                            }
                        });
                        vp.processVideo(ao.getFile(), orientation,
                                (TimeCode) props.get("videoClipStart"), (TimeCode) props.get("videoClipLength"), outputDir);
                        // The per-object hash records the settings this output was made with, and
                        // later makes compare against it.
                        props.put("videoSettingsHash", vp.getVideoSettingsHash());
                        props.save(true);
                    }
                } else if (
                        !ao.isFolder()
                        && !outputDir.equals(ao.getFile().getParentFile()) /* Do not copy to the source directory */
                        && !(ao.getCategory() == Category.webPage)
                ) {
                    // Web pages are not copied this way
                    if (((copyOriginals && (imageLinking.equals("LinkOriginals") || imageLinking.equals("LinkOriginalsViaScaled")))
                            || ((imageLinking.equals("LinkScaled") && !ao.isDisplayableImage())))
                    ) {
                        // Videos are copied into the slides folder and everything else into the
                        // folder itself. A copy is made when originals are copied and linked, or
                        // when scaled linking meets an object that is not a displayable image.
                        if (ao.getCategory() == Category.video) {
                            createHardLinks = IO.copyFile(ao.getFile(), slidesDir, !appendImages, createHardLinks);
                        } else {
                            createHardLinks = IO.copyFile(ao.getFile(), outputDir, !appendImages, createHardLinks);
                        }
                    } else if (outputNames.contains(ao.getFile().getName()) ) {
                        File f = new File(outputDir, ao.getFile().getName());
                        // Only delete if the outputDir lies within the root
                        if (IO.isSubdirectoryOf(outputDir, root.getFile())) {
                            f.delete();
                        }
                    }
                }
            }

            File file = ao.getFile(); // if no represented image use this

            File repFile = ao.getRepresentingImageFile();
            if (repFile != null) {
                file = repFile;
            }

            // Images are made only when there is a representing image file or the representing
            // object has a displayable image.
            if (repFile != null || rep.hasDisplayableImage()) {
                File thumbFile = new CachedFile(thumbsDir, getTargetThumbName(ao.getFile()));
                File scaledFile = new CachedFile(slidesDir, getTargetName(ao.getFile()));
                BufferedImage original = null;
                IIOMetadata meta = null;
                // Cached answer of isImageSettingsChanged, where null means not computed yet, so
                // the scaled file's XMP is read at most once per object.
                Boolean changed = null;
                // Per-object filter list from the object's properties. It is wrapped in a
                // FilterRenderer only when present.
                FilterList stack = (FilterList)ao.getProperties().get("filterList");
                FilterRenderer filterRenderer = null;
                if (stack != null) {
                    filterRenderer = new FilterRenderer();
                    filterRenderer.setFilterList(stack);
                }
                // The scaled image is rebuilt on a full make or when thumbnails are dirty. For
                // objects not linked straight to originals, or with a representing file, it is
                // also rebuilt when the closeup is dirty or the image settings changed. The
                // assignment inside the condition caches the settings check for the thumbnail test
                // below, and short-circuiting skips it when an earlier test is already true.
                if (getMakeMode() == MakeMode.all
                        || (makeThumbs && imageRenderer.isThumbsDirty(thumbFile, thumbsContents))
                        || ((!imageLinking.equals("LinkOriginals") || repFile != null)
                               && (!isFolderThumb && imageRenderer.isCloseupsDirty(scaledFile, slidesContents)
                                      || (changed = isImageSettingsChanged(scaledFile, changed)) /* No need to check if the other tests are already true */))
                   ) {
                    // 1 means full resolution; a larger factor n makes the decoder read only every
                    // n-th pixel.
                    int subsampling = 1;
                    boolean isPhotoSphere = PhotoSphere.isPhotoSphere(ao);
                    if (! isPhotoSphere) {
                        // Load an image large enough for both the closeup and the thumbnail
                        Dimension maxImageDim = getScaledDim(imageRenderer.getMaxCloseupDimension(imageDim), imageScale);
                        Dimension maxThumbDim = getScaledDim(imageRenderer.getMaxThumbDimension(thumbDim), thumbScale);
                        Dimension maxBounds = new Dimension(Integer.max(maxImageDim.width, maxThumbDim.width), Integer.max(maxImageDim.height, maxThumbDim.height));
                        // Non-smooth scaling may subsample. Smooth scaling subsamples only when
                        // the maxSubsampling system property is set, and then uses the smaller of
                        // that cap and the computed factor.
                        if (!scalingMethod.equals("ScaleSmooth")) {
                            subsampling = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxBounds);
                        } else if (System.getProperty("maxSubsampling") != null) {
                            int maxSubsampling = Integer.parseInt(System.getProperty("maxSubsampling"));
                            int ss = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxBounds, 0);
                            subsampling = Math.min(maxSubsampling, ss);
                        }
                    }
                    // Subsampling (and therefore the scalingMethod) is disregarded if scaledFile must be loaded in its full resolution
                    if (_useScaledImagesAsOriginals && scaledFile.exists()) {
                        original = FileFilters.loadImage(scaledFile);
                    } else {
                        // RAW files get the object's imageReadParam property, or the bean's
                        // default parameters when it has none.
                        original = FileFilters.loadImage(file, subsampling,
                                ao.getImageInfo().isRaw() ? (ImageReadParam)ao.getProperties().get("imageReadParam", getRawParam()) : null);
                    }
                    // Pixels are turned upright here, which is why written files that carry copied
                    // metadata get orientation 1 further down.
                    original = RotationSupport.adjustOrientation(original, orientation);
                    boolean writeXmpToJPEG = keepXmpData && ao.getXmpManager() != null;
                    if (writeXmpToJPEG) {
                        XmpManager mgr = ao.getXmpManager();
                        mgr.setMileNixProperty("imageSettingsHash", imageSettingsHash);
                        mgr.deleteMileNixProperty("from");
                        injectCopyrightProperty(mgr.getCreator(), creator, mgr::setCreator);
                        injectCopyrightProperty(mgr.getRights(), rights, mgr::setRights);
                        injectCopyrightProperty(mgr.getRightsURL(), rightsURL, mgr::setRightsURL);
                    }
                    // A scaled image is made unless originals are linked directly. A video that
                    // has its own representing image also gets one.
                    if (!imageLinking.equals("LinkOriginals") || (ao.getCategory() == Category.video && repFile != null)) {
                        String ext = IO.extensionOf(file).toLowerCase();
                        // A JPEG source is copied byte for byte only when nothing would change it:
                        // it fits the closeup size, has no per-object filter position, there are
                        // no global filters or supported variants, its orientation is normal and
                        // processing is not forced.
                        if ((!"jpeg".equals(ext) && !"jpg".equals(ext))
                                || forceProcessing
                                || (original.getWidth() > imageDim.width || original.getHeight() > imageDim.height)
                                || (stack != null && stack.getPosition() != 0)
                                || !filters.isEmpty()
                                || (!imageVariants.isEmpty() && skinProperties.isSupportsVariants())
                                || orientation != Orientation.normal) {
                            BufferedImage bi;
                            // Stage 1 filters run on the full-size image before scaling.
                            bi = processFilters(filterRenderer, original, ao, locals, 1);
                            // Photo spheres are scaled to a power-of-two size, their calculated
                            // fields are recorded, and then stage 2 filters run. Other non-folder
                            // objects go through the renderer's closeup pipeline.
                            if (isPhotoSphere) {
                                bi = PhotoSphere.scaleToPowerOfTwo(bi, this);
                                PhotoSphere.addAutoCalculatedFields(ao, bi);
                                // Apply filters for the scaled version also
                                bi = processFilters(filterRenderer, bi, ao, locals, 2);
                            } else {
                                if (! ao.isFolder()) {
                                    bi = imageRenderer.processCloseups(bi, filterRenderer, slidesDir);
                                }
                            }
                            Dimension realImageDim = getScaledDim(imageDim, imageScale);
                            Dimension realThumbDim = getScaledDim(thumbDim, thumbScale);
                            // When the closeup exceeds the thumbnail in both directions, the full
                            // original is flushed and the thumbnail is made from the renderer's
                            // intermediate image.
                            if (realImageDim.width > realThumbDim.width && realImageDim.height > realThumbDim.height) {
                                // If the original file is not needed for thumbnail generation, help the garbage collector.
                                original.flush();
                                original = imageRenderer.getAndResetIntermediateImage();
                            }
                            // Metadata is only read when keeping it is configured.
                            if (keepMetaData) {
                                try {
                                    meta = FileFilters.getMetaData(file);
                                } catch (UnsupportedOperationException e) {
                                    // Use "empty" meta data instead
                                }
                            }
                            // Nothing is written when the target is the source file itself, and
                            // folders get no closeup.
                            if (! scaledFile.equals(file) && !ao.isFolder()) {
                                if (!scaledFile.getParentFile().exists()) {
                                    Files.createDirectory(scaledFile.getParentFile().toPath());
                                }
                                // For JPEG targets with XMP to keep, the image is encoded into
                                // memory first, and the XMP manager writes the final file with the
                                // packet added.
                                if (writeXmpToJPEG && FileFilters.isJPEGImage(scaledFile)) {
                                    byte[] bytes = FileFilters.saveImage(bi, new VirtualFile(scaledFile), IO.extensionOf(scaledFile), this, meta);
                                    ao.getXmpManager().save(bytes, scaledFile);
                                } else {
                                    FileFilters.saveImage(bi, scaledFile, IO.extensionOf(scaledFile), this, meta);
                                }
                                bi.flush();
                                // Copied metadata still carries the source orientation while the
                                // pixels are already upright, so the orientation is set to 1.
                                if (meta != null && orientation != Orientation.normal) {
                                    // Reset orientation
                                    try {
                                        RotationSupport.setOrientation(1, scaledFile);
                                    } catch (IOException e) {
                                        // If orientation cannot be reset just ignore it.
                                    }
                                }
                            }
                        } else {
                            // An unchanged JPEG is copied directly to the closeup location.
                            IO.copyFile(file, scaledFile);
                        }
                    }
                }
                // A folder thumbnail is remade when the folder thumbnail settings hash differs
                // from the one stored on the folder object.
                boolean folderThumbChanged = false;
                if (isFolderThumb) {
                    AlbumObjectProperties props = ao.getProperties();
                    folderThumbChanged = ! folderThumbSettingsHash.equals(props.get("folderThumbSettingsHash"));
                }
                // Thumbnails are skipped when the thumbnail file is the source itself.
                if (makeThumbs && !thumbFile.equals(file) && (getMakeMode() == MakeMode.all
                        || imageRenderer.isThumbsDirty(thumbFile, thumbsContents) || isImageSettingsChanged(scaledFile, changed)
                        || folderThumbChanged)) {
                    // The closeup branch may not have loaded the image. In that case it is loaded
                    // here, subsampled for the thumbnail size only.
                    if (original == null) {
                        int subsampling = 1;
                        if (!scalingMethod.equals("ScaleSmooth")) {
                            Dimension maxThumbDim = getScaledDim(imageRenderer.getMaxThumbDimension(thumbDim), thumbScale);
                            subsampling = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxThumbDim);
                        }
                        // Subsampling is disregarded if scaledFile must be loaded in its full resolution
                        if (_useScaledImagesAsOriginals && scaledFile.exists()) {
                            original = FileFilters.loadImage(scaledFile);
                        } else {
                            original = FileFilters.loadImage(file, subsampling, (ImageReadParam)ao.getProperties().get("imageReadParam"));
                            original = RotationSupport.adjustOrientation(original, orientation);
                        }
                    }
                    BufferedImage bi = imageRenderer.processThumbs(original, repFile, filterRenderer, thumbsDir);
                    String ext = IO.extensionOf(thumbFile).toLowerCase();
                    // WebP thumbnails use their own quality, and high thumbnail quality overrides
                    // both with 0.95. Example: a qualityPercent of 85 gives 0.85.
                    int qualityPercent = "webp".equals(ext) ? getQualityPercentWebP() : getQualityPercent();
                    FileFilters.saveImage(bi, thumbFile, ext, this, meta,
                            highThumbnailCompressionQuality ? 0.95f : (float)qualityPercent / 100);
                    if (meta != null && orientation != Orientation.normal) {
                        // Reset orientation
                        try {
                            RotationSupport.setOrientation(1,  thumbFile);
                        } catch (IOException e) {
                            // If orientation cannot be reset just ignore it.
                        }
                    }
                    // Records the folder thumbnail settings, so the next make can skip this
                    // thumbnail when they are unchanged.
                    if (isFolderThumb) {
                        AlbumObjectProperties props = ao.getProperties();
                        props.put("folderThumbSettingsHash", folderThumbSettingsHash);
                        props.save(true);
                    }
                }
            }
        } catch (OperationAbortedException ex) {
            // Aborts must reach invokeAll unchanged; every other failure is reported for this
            // object only.
            throw(ex);
        } catch (IOException | XMPException | RuntimeException ex) {
            // Runtime exceptions are also printed with the file path. I/O and XMP failures are
            // only reported to listeners.
            if (ex instanceof RuntimeException) {
                // Print unexpected exceptions
                System.out.println("Error processing "+ao.getFile().getAbsolutePath()+":");
                ex.printStackTrace(System.err);
            }
            fireErrorOccured(ex, ao);
        }
    }

    // Applies the default only when it is non-empty and either overriding is enabled or the image
    // has no value of its own.
    private void injectCopyrightProperty(String existing, String def, XMPConsumer<String> consumer)
            throws XMPException {
        if (def.length() > 0) {
            if (overrideExistingCopyright || existing == null || existing.length() == 0) {
                consumer.accept(def);
            }
        }
    }

    // all always reports a change, and changes never does. smart reuses an earlier answer if one
    // was given. If the scaled file is older than the last make, the two global hashes decide.
    // Otherwise the hash stored in the scaled file's XMP is compared, with the last global hash as
    // the default when it cannot be read or is absent.
    private boolean isImageSettingsChanged(File scaledFile, Boolean lastResult) {
        switch (getMakeMode()) {
        case all: return true;
        case changes: return false;
        default: { // smart
            if (lastResult != null) {
                return lastResult;
            }
            if (scaledFile.lastModified() < lastMadeDate) {
                return !imageSettingsHash.equals(lastImageSettingsHash);
            }
            String currentSettingsHash = lastImageSettingsHash; // Default value if nothing is found
            try {
                String xml = Imaging.getXmpXml(scaledFile);
                XMPMeta meta = XMPMetaFactory.parseFromString(xml);
                String current = meta.getPropertyString("http://ns.milenix.net/1.0/", "milenix:imageSettingsHash");
                if (current != null) {
                    currentSettingsHash = current;
                }
            } catch (RuntimeException | XMPException | IOException | ImageReadException ex) {
                // Read failures are only logged at FINE, and the default hash then stands.
                MileNix.logger.log(Level.FINE, "For file: {0}: {1}", new Object[]{scaledFile, ex.toString()});
            }
            return !imageSettingsHash.equals(currentSettingsHash);
        }
        }
    }

    /**
     * Return an ImageInfo object for the file.
     * @param file
     * @return ImageInfo for file
     * @throws IOException
     */
    ImageInfo getImageInfo(File file) throws IOException {
        // Collects comments, decodes text with textEncoding and checks the format. An unrecognized
        // format becomes an IOException naming the file.
        ImageInfo imageInfo;
        imageInfo = new ImageInfo();

        try (FileInputStream fis = new FileInputStream(file)) {
            imageInfo.setCollectComments(true);
            imageInfo.setInput(fis);
            imageInfo.setEncoding(textEncoding);
            if (! imageInfo.check()) {
                throw new IOException(Msg.get("engine.unsupportedFileFormatError") + file.getName());
            }
        }
        return imageInfo;
    }

    // Finds where the original of ao will be, relative to fromDir. A supported video points to its
    // transcoded file when originals are copied or not included, and a web page to its rendered
    // page. Other files point to their copy when originals are copied or links are scaled.
    // Otherwise the source file itself is used, which can yield a file URL.
    private String getOriginalPath(AlbumObject ao, File outputDir, File fromDir) throws IOException {
        File file = ao.getFile();
        ao.getVars();
        VideoProcessor vp = getVideoProcessor();
        vp.setAllowPrompting(true);

        if (vp.isFormatSupported(file)) {
            if (copyOriginals || ! includeOriginal(ao)) {
                file = vp.getOutputVideoFile(ao.getFile(), outputDir);
            }
        } else if (ao.getCategory() == Category.webPage) {
            file = new File(outputDir, IO.baseName(file) + this.getPageExtension());
        } else
        if (copyOriginals || getImageLinking(ao).equals("LinkScaled")) {
            file = new File(outputDir, file.getName());
        }
        String path = attemptRelativePath(file, fromDir);
        // Example: ./slides/a.jpg becomes slides/a.jpg.
        if (path.startsWith("./")) {
            path = path.substring(2); // Remove any superfluous starting ./
        }
        return path;
    }

    /**
     * Attempt to make a relative path from the given file to the base dir.
     *
     * @param file the file
     * @param baseDir the base dir
     * @return a relative path, or a file: URL if no relative path could be made
     */
    private String attemptRelativePath(File file, File baseDir) {
        String rel = IO.relativePath(file, baseDir);
        File relativeFile = new File(rel);
        if (relativeFile.isAbsolute()) {
            // No relative path possible, so build a file:/// URL
            String uri = relativeFile.toURI().toString();
            String prefix = "file:";
            int i; // Remove all initial / from URL, we will add them back
            for (i = prefix.length(); i < uri.length() && uri.charAt(i) == '/'; i++) ;
            return prefix + "///" + uri.substring(i);
        } else {
            return encode(rel);
        }
    }

    /**
     * Read the folder's meta properties, leaving out empty values.
     */
    static Map getFolderProperties(File dir) throws IOException {
        // Prefers the control-file location for the meta properties and falls back to
        // meta.properties in the folder. Entries with empty values are dropped, and a folder with
        // neither file gives an empty map.
        try (Profiler.Sample _s = Profiler.profile()) {
            File mapFile = ControlFiles.meta(dir);
            if (!mapFile.exists()) {
                mapFile = new File(dir, "meta.properties");
            }
            if (mapFile.exists()) {
                Map props = IO.readMapFile(mapFile);
                Iterator it = props.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry e = (Map.Entry) it.next();
                    if (((String) e.getValue()).isEmpty()) {
                        it.remove();
                    }
                }
                return props;
            }
            return new HashMap<>();
        }
    }

    /**
      * Adds links to the album object
      *
      * @param	ao	The album object
      * @param	outputDir	root output directory for the album
      * @param	fromDir	the links are calculated relative to this directory
      * @param   inSlides if the object is added to the slides dir
      */
    File addImageLinks(AlbumObject ao, File outputDir, File fromDir, boolean inSlides) throws IOException {
        // Seen from a folder page, slides are inside the slide directory; seen from a slide page,
        // the folder is one level up. With slides as the slide directory, inSlides false gives
        // toSlides slides/ and an empty fromSlides, and inSlides true gives an empty toSlides and
        // ../ as fromSlides.
        String toSlides = inSlides ? "" : (slideDirectory + "/");
        String fromSlides = inSlides ? "../" : "";

        File file = ao.getFile();

        Scope vars = ao.getVars();

        // The target names for thumb and slide
        String fileName = encode(getTargetName(file));
        String thumbFileName = encode(getTargetThumbName(file));

        // Names of the path fields to be added to the vars scope
        String closeupPath = null;
        String originalPath = null;
        String hiResPath = null;
        String videoPath = null;
        String iconPath = null;

        // Relative path from the slide page to the gifs directory
        String resPath = resDir != null ? IO.relativePath(resDir, fromDir) : fromSlides + "gifs";

        String targetURL = null;

        File representingFile;
        String imagePath, thumbPath;
        File thmFile = ao.getRepresentingImageFile();
        // A folder links to its own index page. Its image comes either from a folder thumbnail in
        // this folder's thumbs directory or from the thumbnail and closeup of its representing
        // image somewhere in the subtree.
        if (ao.isFolder()) {
            // Calculate paths
            closeupPath = fromSlides + encode(file.getName()) + "/" + getMileNixWeb();

            representingFile = ao.getRepresentingImageFile();

            if (representingFile != null) {
                String path = "";
                // With folder thumbnails, the folder's own thumbnail, named after the folder,
                // serves as both image and thumbnail.
                if (folderThumbDim != null) {
                    imagePath = fromSlides + thumbDirectory + "/" + thumbFileName;
                    thumbPath = imagePath;
                } else {
                    // Otherwise the path starts at the representing object's folder, taken
                    // relative to this folder and prefixed with this folder's name, and leads into
                    // that folder's thumbs and closeup directories.
                    AlbumObject rep = ao.getRepresentingAlbumObject();
                    String pathFromRoot = rep.getPathFromRoot();
                    int slashIndex = pathFromRoot.lastIndexOf('/');
                    if (slashIndex > -1) {
                        path = pathFromRoot.substring(0, slashIndex);
                    }

                    path = IO.relativePath(path, ao.getPathFromRoot());
                    // A representing image directly inside the folder gives a path of ., which is
                    // dropped to avoid a ./ segment.
                    if (".".equals(path)) {
                        path = "";
                    }

                    path = IO.combinePaths(file.getName(), path);
                    imagePath = path;

                    path = IO.combinePaths(path, thumbDirectory);
                    path = IO.combinePaths(path, getTargetThumbName(representingFile));
                    thumbPath = encode(path);

                    imagePath = IO.combinePaths(imagePath, closeupDirectory);
                    imagePath = IO.combinePaths(imagePath, closeupPrefix + getTargetName(representingFile));
                    imagePath = encode(imagePath);
                }
            } else {
                // A folder without a representing image shows its type icon, copied into res. A
                // missing icon is an error.
                representingFile = FileFilters.getIconFor(file, this);
                if (representingFile == null) {
                    throw new RuntimeException("null representing file for " + file);
                }
                copyIcon(representingFile);
                String s = resPath + "/" + representingFile.getName();

                imagePath = s;
                iconPath = s;
                thumbPath = s;
            }
        } else if (!isSupportedImage(file)) {
            // Non-image files such as videos link to their original location. A transcoded video
            // gets its own videoPath, and with slides its closeup link goes to the slide page
            // instead.
            String originalPath1 = getOriginalPath(ao, outputDir, fromDir);
            originalPath = originalPath1;
            closeupPath = originalPath1;
            videoPath = originalPath1;

            if (!includeOriginal(ao) && getVideoProcessor().isFormatSupported(file)) {
                videoPath = encode(IO.relativePath(getVideoProcessor().getOutputVideoFile(file, outputDir), fromDir));
            }

            if (slideTemplate != null && getVideoProcessor().isFormatSupported(file)) {
                closeupPath = toSlides + IO.baseName(fileName) + pageExtension;
            }

            // A separate representing image gives a thumbnail and a scaled image. Otherwise the
            // type icon is used, and it is copied into res only during album making.
            if (thmFile != null && thmFile.exists()) {
                thumbPath = fromSlides + thumbDirectory + "/" + thumbFileName;
                imagePath = toSlides + fileName;
                representingFile = thmFile;
            } else {
                representingFile = FileFilters.getIconFor(file, this);
                if (ao.getFactory().isForAlbumMaking()) {
                    copyIcon(representingFile);
                }

                String s = resPath + "/" + representingFile.getName();

                imagePath = s;
                iconPath = s;
                thumbPath = s;
            }
        } else {
            // Supported images always have a thumbnail in the thumbs directory. The separate
            // thumbnail source is the representing file when it exists.
            thumbPath = fromSlides + thumbDirectory + "/" + thumbFileName;

            if (thmFile != null && thmFile.exists()) {
                representingFile = thmFile;
            } else {
                representingFile = file;
            }

            String il = getImageLinking(ao);
            // The closeup link goes to the slide page whenever slides exist or originals are
            // linked via scaled images. Without slides, the mode branches below point it at the
            // image itself.
            if (slideTemplate != null
                    || il.equals("LinkOriginalsViaScaled")) {
                closeupPath = toSlides + IO.baseName(fileName) + pageExtension;
            }

            // LinkOriginals links the original; LinkOriginalsViaScaled links the scaled image and
            // records a separate originalPath; any other mode links only the scaled image.
            if (il.equals("LinkOriginals")) {
                imagePath = getOriginalPath(ao, outputDir, fromDir);

                if (slideTemplate == null) {
                    closeupPath = imagePath;
                }
            } else if (il.equals("LinkOriginalsViaScaled")) {
                imagePath = toSlides + fileName;

                if (slideTemplate == null) {
                    closeupPath = imagePath;
                }

                originalPath = getOriginalPath(ao, outputDir, fromDir);
            } else {
                imagePath = toSlides + fileName;

                if (slideTemplate == null) {
                    closeupPath = toSlides + fileName;
                }
            }
        }

        // Handle web location
        if (ao.getCategory() == Category.webLocation) {
            // Web locations link straight to their target URL and have no original.
            WebLocation wl = new WebLocation(ao.getFile());
            targetURL = wl.getURI().toASCIIString();
            originalPath = null;
            closeupPath = targetURL;

            vars.put("targetURL", targetURL);
        }

        vars.put("thumbPath", thumbPath);
        if (iconPath != null) {
            vars.put("iconPath", iconPath);
        }
        vars.put("closeupPath", closeupPath);
        vars.put("imagePath", imagePath);
        // addFilteredImageSizes sets imageRenditions and thumbRenditions only when there are
        // several renditions, and putNotNull skips a null srcset.
        vars.putNotNull("imageSrcset", ImageRenderer.buildSrcset((List) vars.get("imageRenditions"), closeupPath));
        vars.putNotNull("thumbSrcset", ImageRenderer.buildSrcset((List) vars.get("thumbRenditions"), thumbPath));
        
        // If the album object has an audio clip associated with it, the path to it on the page is added here
        if (ao.getProperties().containsKey("audioClipPath")) {
            File audioClip = ((AlbumObjectImpl) ao).getAudioClip();
            if (audioClip != null) {
                vars.put("audioClipPath", toSlides + encode(audioClip.getName()));
            }
        }

        // Add the path for the content as it would actually be displayed in a browser
        if (isSupportedImage(file)) {
            // contentPath is what a browser displays: the image path for supported images, the
            // original otherwise, and the target URL for web locations.
            vars.put("contentPath", imagePath);
        } else {
            vars.put("contentPath", originalPath);
        }
        if (ao.getCategory() == Category.webLocation) {
            vars.put("contentPath", targetURL);
        }

        if (originalPath != null) {
            vars.put("originalPath", originalPath);
        }
        if (hiResPath != null) {
            vars.put("hiResPath", hiResPath);
        }
        if (videoPath != null) {
            vars.put("videoPath", videoPath);
        }

        // Also returned, so callers can use the resolved representing file directly.
        vars.put("representingFile", representingFile);

        return representingFile;
    }

    public String getMileNixVersion() {
        return "34.2.1";
    }

    // Fills vars with engine, skin, size, path, text and album values for templates. Skin
    // variables are added after the built-ins and user variables after those, so each can override
    // earlier names. The promotion and backlink handling at the end runs last and overrides both.
    public void addGlobals(Map vars, boolean fullPreparation) {
        vars.put("generator", "mileNix 34.2");
        vars.put("internalVersion", getInternalVersion());
        vars.put("softwareVersion", new VersionNumber(getInternalVersion()));
        vars.put("skinName", getSkin());
        vars.put("skinVersion", getSkinProperties().getVersion());
        vars.put("styleFile", "styles.css");
        vars.put("skin", skin);
        if (style != null) {
            vars.put("style", style);
        }

        vars.put("maxImageWidth", imageDim.width);
        vars.put("maxImageHeight", imageDim.height);
        vars.put("maxThumbWidth", thumbDim.width);
        vars.put("maxThumbHeight", thumbDim.height);
        // The folder thumbnail size reported to templates falls back to the thumbnail size when it
        // is unset or invalid.
        Dimension ftd;
        try {
            ftd = parseSize(folderThumbSize);
        } catch (IllegalArgumentException ex) {
            ftd = thumbDim;
        }
        vars.put("maxFolderThumbWidth", ftd.width);
        vars.put("maxFolderThumbHeight", ftd.height);
        vars.put("processFolderThumbs", processFolderThumbs);
        // Recomputes folderThumbDim from the current folderThumbSize and the skin's support, which
        // setFolderThumbSize alone does not do.
        setProcessFolderThumbs(isProcessFolderThumbs());

        vars.put("rows", rows);
        vars.put("cols", cols);
        vars.put("engine", this);
        vars.put("albumEngine", this);
        vars.put("ctx", context);
        vars.put("window", context.getFrame());
        vars.put("context", context);
        vars.put("licenseManager", getLicenseManager());
        vars.put("excludeBacklinks", excludeBacklinks);
        vars.put("homepageAddress", homepageAddress);
        vars.put("homepageLinkText", homepageLinkText);
        if (context.getFrame() != null) {
            // The explorer and its current selection exist only when there is a frame.
            vars.put("explorer", context.getFrame().albumExplorer.explorer);
            vars.put("selectedObjects", context.getFrame().albumExplorer.explorer.listSelectedAlbumObjects());
        }
        vars.put("rootFolder", root);
        vars.put("album", album);
        vars.put("application", application);
        vars.put("programDirectory", cfg.progDir.getAbsoluteFile());
        vars.put("skinDirectory", skinDir);
        vars.put("rootImageDirectory", rootImageDir);
        vars.put("rootOutputDirectory", rootOutputDir);
        vars.put("widgetJavaScript", getWidgetInjectionCode("index", ".", false));

        if (resDir != null) {
            vars.put("resDirectory", resDir);
        }

        if (srcResDir != null) {
            vars.put("skinResDirectory", srcResDir);
        }

        vars.put("currentDate", df.format(new Date()));

        // For an updated-directories-only make with full preparation, the total is recounted over
        // the whole tree. A counting failure keeps totalFiles.
        int tf = totalFiles;
        if (updatedDirsOnly && root != null && fullPreparation) {
            try {
                rootImageDir = new File(directory);
                tf = MileNixUtilities.countCategories(root).getFileCount();
            } catch (IOException e) {
                // Ignore, use totalFiles
            }
        }
        // Stays false until makeAlbum sets it after a complete make. The finally scripts and the
        // settings save both read it.
        vars.put("executedNormally", false);
        vars.put("totalAlbumImages", tf);
        vars.put("textEncoding", writeUTF8 ? "UTF-8" : textEncoding);

        // Must run before the generator URL below, which reads the localeObject this step stores.
        addInternationalTexts(vars);

        vars.put("generatorUrl", MileNixSite.getInstance().getGeneratorUrl((Locale) vars.get("localeObject")));
        if (root != null) {
            AlbumObjectProperties props = root.getProperties();
            String title = (String) props.get("title");
            if (title == null || title.length() == 0) {
                title = root.getName();
            }
            vars.put("albumTitle", title);
            vars.put("albumDescription", root.getComment());
            if (props.containsKey("tags")) {
                vars.put("albumTags", props.get("tags"));
            }

            // Without a valid license, a stored promotion is kept unless it was cancelled, and a
            // new one is fetched when none remains. A valid license removes it. The properties are
            // saved to disk here only when a cancelled promotion is dropped.
            if (!getLicenseManager().isLicenseValid()) {
                String promotion = (String) props.get("promotion");
                if (promotion != null) {
                    // Drop a cancelled promotion
                    Set<String> cancelledPromotions = (Set<String>) MileNix.getGlobal("cancelledPromotions");
                    if (cancelledPromotions != null
                            && cancelledPromotions.contains(promotion)) {
                        props.remove("promotion");
                        props.save(true);
                        promotion = null;
                    }
                }

                if (promotion == null) {
                    promotion = MileNixSite.getPromotion();

                    if (promotion.length() > 0) {
                        props.put("promotion", promotion);
                    }
                }
            } else {
                props.remove("promotion");
            }
        }

        vars.putAll(skinVariables);
        vars.putAll(userVariables);

        // creditText is one randomly chosen credit line per bean, taken from getCreditText.
        if (!excludeBacklinks) {
            vars.put("creditText", getCreditText().toString());
        }

        // A stored promotion forces backlinks off and removes the credit line, overriding skin and
        // user variables.
        if (root != null && root.getProperties().containsKey("promotion")) {
            vars.put("excludeBacklinks", true);
            vars.remove("creditText");
        }
    }

    // Returns the first non-empty comment from the enabled sources, in this order: JPEG comments,
    // IPTC caption, EXIF user comment, then the EXIF IFD0 Windows comment or image description.
    // Texts that isCopyright recognizes are skipped, except the user comment and the Windows
    // comment. Returns an empty string when nothing is found.
    String readEmbeddedComment(AlbumObject ao) {
        String comment = null;
        if (jpegComment) {
            try {
                ImageInfo ii = getImageInfo(ao.getFile());
                String jpegComment = "";
                // Several JPEG comments become one string: comments A and B give A, B.
                int ncomm = ii.getNumberOfComments();
                for (int i = 0; i < ncomm; i++) {
                    if (i > 0) {
                        jpegComment += ", ";
                    }
                    jpegComment += ii.getComment(i);
                }
                if (exists(jpegComment) && !isCopyright(jpegComment)) {
                    return jpegComment;
                }
            } catch (IOException e) {
                // Just ignore
            }
        }

        if (iptcCaption || exifImageDescription || exifUserComment) {
            Metadata metadata = ao.getMetadata().metadata;
            if (metadata != null) {
                if (iptcCaption && metadata.containsDirectoryOfType(IptcDirectory.class)) {
                    Directory directory = metadata.getFirstDirectoryOfType(IptcDirectory.class);
                    String iptcComment = directory.getString(IptcDirectory.TAG_CAPTION, textEncoding);
                    if (exists(iptcComment) && !isCopyright(iptcComment)) {
                        return iptcComment;
                    }
                }

                if (exifUserComment && metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
                    ExifSubIFDDirectory exifDir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                    ExtendedExifDescriptor desc = new ExtendedExifDescriptor(exifDir);
                    comment = desc.getUserCommentDescription();
                    if (exists(comment)) {
                        return comment;
                    }
                }

                if (exifImageDescription && metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
                    ExifIFD0Directory exifIDF0Dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                    ExifIFD0Descriptor desc = new ExifIFD0Descriptor(exifIDF0Dir);
                    comment = desc.getWindowsCommentDescription();
                    if (!exists(comment)) {
                        String c = exifIDF0Dir.getString(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION, textEncoding);
                        if (!isCopyright(c)) {
                            comment = c;
                        }
                    }

                    if (exists(comment)) {
                        return comment;
                    }
                }
            }
        }
        return "";
    }

    // Chooses the locale from the skin's language variable and loads the skin's texts bundle for
    // it. Every key is published as text.KEY, and the bundle itself as texts and text. If the
    // bundle is missing in both places, this is logged at FINE and the text variables stay unset.
    private void addInternationalTexts(Map vars) {
        try {
            Locale locale;
            // A "language" skin variable of "milenix" (any case), or none at all, means the default
            // locale.
            if (skinVariables.containsKey("language") && !"milenix".equalsIgnoreCase((String) skinVariables.get("language"))) {
                locale = new Locale((String) skinVariables.get("language"), "");
            } else {
                locale = Locale.getDefault();
            }

            vars.put("localeObject", locale);

            SmartResourceBundle texts = null;

            // Look in the skin's "texts" subdirectory first, then in the skin directory itself
            try {
                texts = SmartResourceBundle.getBundle(new File(skinDir, "texts"), "texts", locale);
            } catch (MissingResourceException ex) {
                texts = SmartResourceBundle.getBundle(skinDir, "texts", locale);
            }

            Iterator it = texts.getKeys().iterator();
            while (it.hasNext()) {
                String k = (String) it.next();
                vars.put("text." + k, texts.getString(k));
            }
            vars.put("texts", texts);
            vars.put("text", texts);

        } catch (MissingResourceException ex) {
            MileNix.logger.fine(ex.toString());
        }
    }

    // Recognizes boilerplate text by a fixed list of prefixes, so such text is not shown as an
    // image comment. null is not boilerplate.
    private static boolean isCopyright(String s) {
        if (s == null) {
            return false;
        }

        if (s.startsWith("ACD Systems Digital Imaging")
                || s.startsWith("LEAD Technologies")
                || s.startsWith("AppleMark")
                || s.startsWith("Intel(R) JPEG Library")
                || s.startsWith("Created with The GIMP")
                || s.startsWith("ASCII")
                || s.startsWith("OLYMPUS DIGITAL CAMERA")
                || s.startsWith("KONICA MINOLTA")
                || s.startsWith("File written by Adobe Photoshop")) {
            return true;
        }

        return false;
    }

    // Creates the object through the factory and registers it with size calculation.
    public void registerVariables(File f, File outputDir) throws IOException, ScriptException {
        AlbumObject ao = getFactory().createInstance(f);
        registerVariables(ao, outputDir, true);
    }

    // Builds the object's variable scope only once; later calls return at once because peekVars is
    // no longer null. The scope chains to globalVariables and is filled with file facts,
    // properties, metadata, user variables, sizes and link paths, in that order, so later groups
    // override earlier ones on equal names. Runtime failures are wrapped with the file name.
    void registerVariables(AlbumObject ao, File outputDir, boolean calculateSizes) throws IOException, ScriptException {
        try {
            try (Profiler.Sample _s = Profiler.profile()) {
                // Variables already registered for this object
                if (((AlbumObjectImpl) ao).peekVars() != null) {
                    return;
                }
                File file = ao.getFile();
                Scope vars = new Scope(globalVariables).name("Album Object");
                // Attached to the object before filling, so code reached from the later steps
                // finds the scope through getVars.
                ao.setVars(vars);
                vars.put("currentObject", ao);
                // current refers to the scope itself and local to its map, so templates can
                // address the object's own variables.
                vars.put("current", vars);
                String pageType;
                // pageType tells templates whether the object becomes an index, a page or a slide.
                switch (ao.getCategory()) {
                    case folder:
                        pageType = "index";
                        break;
                    case webPage:
                        pageType = "page";
                        break;
                    default:
                        pageType = "slide";
                        break;
                }
                vars.put("pageType", pageType);
                vars.put("fileCategory", ao.getCategory());
                vars.put("local", vars.getMap());
                vars.put("currentFile", file);
                vars.put("comment", ao.getComment());
                vars.put("fileTitle", ao.getTitle());
                String fileName = file.getName();
                VideoProcessor vp = getVideoProcessor();
                // For videos the name is the file the album links to: the original name when the
                // original is included, otherwise the transcoded file's name.
                if (vp.isFormatSupported(file)) {
                    if (ao.isIncludeOriginal()) {
                        fileName = ao.getName();
                    } else {
                        fileName = vp.getOutputVideoFile(file, outputDir).getName();
                    }
                }
                vars.put("fileName", fileName);
                vars.put("fileDate", new FormattedDate(file.lastModified(), df));
                vars.put("addedDate", new FormattedDate(ao.getWhenAdded(), df));
                vars.put("addedDateRSS", mediaRssDf.format(new Date(ao.getWhenAdded())));
                vars.put("fileDateRSS", mediaRssDf.format(new Date(file.lastModified())));
                vars.put("rating", Integer.valueOf(ao.getRating()));
                vars.put("flag", ao.getFlag());
                XmpManager xmp = ao.getXmpManager();
                // Only images contribute to the contributors set. The set is shared by parallel
                // registrations, hence the lock.
                if (xmp != null && ao.getCategory() == Category.image) {
                    try {
                        String from = xmp.getMileNixProperty("from");
                        if (from != null) {
                            synchronized (this) {
                                contributors.add(from);
                            }
                        }
                    } catch (XMPException e) {
                    }
                }
                if (!ao.isFolder()) {
                    // Files get a size, a label without extension and, when known, a type name and
                    // MIME type. Folders get a folder flag and their full name as label.
                    vars.put("fileSize", Long.valueOf(file.length()));
                    vars.put("label", IO.baseName(fileName));
                    FileFilters.FileType ft = FileFilters.getFileType(file);
                    if (ft != null) {
                        vars.put("typeName", ft.name);
                        if (ft.mimeType != null) {
                            vars.put("mimeType", ft.mimeType);
                        }
                    }
                } else {
                    vars.put("folder", Boolean.valueOf(true));
                    vars.put("label", fileName);
                }
                // A web page may declare a ja:ui element whose content is BeanShell code defining
                // a UI class. The class is instantiated and, depending on the interfaces it
                // implements, initialized with the plugin context, bound to the object, and asked
                // to save its state before the variables are completed.
                if (ao.getCategory() == Category.webPage) {
                    assertPageUpdated(ao);
                    Interpreter interpreter = new Interpreter();
                    NameSpace ns = interpreter.getNameSpace();
                    ns.importPackage("se.dradedex.milenix");
                    ns.importPackage("se.dradedex.util");
                    ns.importPackage("se.dradedex.component");
                    String doc = IO.readTextFile(LinkFile.getResolvedTarget(ao));
                    try {
                        // Instantiate the page's custom UI so that it can save its state
                        Element elem = Elements.getElementByName("ja:ui", doc, false);
                        if (elem != null && "ja:ui".equals(elem.getName())) {
                            setVars(vars, interpreter);
                            // The evaluation must yield a Class; anything else is rejected.
                            Object ret = interpreter.eval(elem.getContent().toString());
                            if (!(ret instanceof Class)) {
                                throw new EvaluationException("Content of ja:ui element not evaluating to a class declaration");
                            }
                            JComponent customUI = (JComponent) ((Class) ret).getDeclaredConstructor().newInstance();
                            if (customUI instanceof MileNixPlugin) {
                                ((MileNixPlugin) customUI).init(context.getPluginContext());
                            }
                            if (customUI instanceof EditListener) {
                                ((EditListener) customUI).setAlbumObject(ao);
                            }
                            if (customUI instanceof EditListener2) {
                                ((EditListener2) customUI).saveState();
                            }
                        }
                    } catch (EvalError e) {
                        // BeanShell errors keep their source file and line in the ScriptException.
                        // Other failures become runtime exceptions.
                        throw new ScriptException(e.getMessage(), e.getErrorSourceFile(), e.getErrorLineNumber());
                    } catch (ReflectiveOperationException | ScriptException | EvaluationException | ElementException ex) {
                        throw new RuntimeException("Custum UI scripting error", ex);
                    }
                }
                ao.getRepresentingImageFile();
                addAlbumObjectProperties(ao, vars);
                // clipLength uses the configured clip length and falls back to the whole video
                // duration.
                if (vars.containsKey("videoDuration")) {
                    TimeCode videoDuration = (TimeCode) vars.get("videoDuration");
                    TimeCode videoClipLength = (TimeCode) vars.get("videoClipLength");
                    TimeCode clipLength = videoClipLength != null ? videoClipLength : videoDuration;
                    vars.put("clipLength", clipLength.toShortString());
                }
                // Broken metadata only prints the error, and the object is still registered.
                if (metaData) {
                    try {
                        addImageInfo(ao, vars);
                    } catch (MetadataException | ArrayIndexOutOfBoundsException ex) {
                        System.err.println(ex);
                    }
                }
                Orientation orientation;
                try {
                    // An orientation that cannot be read falls back to normal.
                    orientation = ao.getOrientation();
                    vars.put("orientation", orientation);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    System.err.println("For file " + ao);
                    ex.printStackTrace(System.err);
                    orientation = Orientation.normal;
                }
                addUserVariables(ao, vars);
                // Callers that only need variables can skip the size calculation.
                if (calculateSizes) {
                    addFilteredImageSizes(ao, orientation);
                }
                // These links are relative to the folder. adjustImageLinks recomputes them
                // relative to the slides folder for slide pages.
                addImageLinks(ao, outputDir, outputDir, false);
                AlbumObject rep = ao.getRepresentingAlbumObject();
                if (rep == null) {
                    rep = ao;
                }
                // Original dimensions come from the representing object when there is one.
                FileFilters.BasicImageInfo info = rep.getImageInfo();
                int originalWidth = info.width;
                int originalHeight = info.height;
                vars.put("formatName", info.formatName);
                vars.put("originalWidth", Integer.valueOf(originalWidth));
                vars.put("originalHeight", Integer.valueOf(originalHeight));
                // When the image id variable for buying is present, a buy link is built from the
                // site's URL pattern with that id.
                if (vars.containsKey("mostphotosImageId")) {
                    vars.put("buyImageUrl",
                            MessageFormat.format(MileNixSite.getInstance().getBuyImageUrl(),
                                    vars.get("mostphotosImageId").toString()));
                }
            }
        } catch (RuntimeException ex) {
            throw new RuntimeException("Error processing " + ao.getFile(), ex);
        }
    }

    // Copies every stored property into the scope, then sets title plus folderTitle or fileTitle.
    // An empty title falls back to the folder name, or to the file name without extension. Folders
    // also get their comment as description unless the skin keeps descriptions separate.
    private void addAlbumObjectProperties(AlbumObject ao, Scope vars) {
        AlbumObjectProperties props = ao.getProperties();
        File file = ao.getFile();
        for (String key : props.keySet()) {
            vars.put(key, props.get(key));
        }
        if (ao.isFolder() && !getSkinProperties().isSeparateDescription()) {
            vars.put("description", ao.getComment());
        }
        String title = ao.getTitle();
        vars.put("title", title);
        vars.put(ao.isFolder() ? "folderTitle" : "fileTitle", title);
        if (title == null || title.length() <= 0) {
            vars.put("title", ao.isFolder() ? file.getName() : IO.baseName(file.getName()));
        }
    }

    // When the skin has a model, per-object user variables are first converted to the model's
    // field types, which changes the stored map in place. They are then added to the scope,
    // overriding earlier values.
    private void addUserVariables(AlbumObject ao, Scope vars) {
        AlbumObjectProperties props = ao.getProperties();
        Map userVars = (Map) props.get("userVariables");
        if (userVars != null) {
            if (slideModel != null) {
                setDataTypes(userVars, slideModel, false);
            }
            vars.putAll(userVars);
        }
    }

    // Registers all objects in parallel on the shared pool and collects the ones that failed. Each
    // failure is printed and reported to listeners, and the other objects continue.
    private Collection<AlbumObject> registerVariables(AlbumObject[] objects, File outputDir) {
        Collection<AlbumObject> errorObjects = new ArrayList<>();
        bigPool.process(Arrays.asList(objects), stream -> {
            stream.forEach(ao -> {
                try {
                    registerVariables(ao, outputDir, true);
                } catch (UncheckedIOException | IOException | ScriptException t) {
                    t.printStackTrace(System.err);
                    synchronized (errorObjects) {
                        errorObjects.add(ao);
                    }
                    fireErrorOccured(t, ao);
                }
            });
        });
        return errorObjects;
    }

    // Creates minimal globals on first use, so a script can run outside a make.
    public void processScript(File f) throws IOException, ScriptException {
        if (globalVariables == null) {
            globalVariables = new Scope();
            addGlobals(globalVariables, false);
        }
        processScript(f, globalVariables);
    }

    // Runs the file with vars as engine bindings; a missing file is skipped. Compilable engines
    // other than BeanShell use a compiled script cached per file, recompiled when the file is
    // newer than the cached copy. The file name is pushed for error reporting and popped in the
    // finally block. Script errors are rethrown tagged with the file and line.
    public void processScript(File f, Bindings vars) throws IOException, ScriptException {
        if (f.exists()) {
            ScriptLanguage lang = ScriptLanguage.extensionOf(IO.extensionOf(f));
            ScriptEngine scriptEngine = null;
            try {

                if (scriptEnginePool == null) {
                    initInterpreter();
                }

                scriptEngine = scriptEnginePool.get(lang);

                if (scriptEngine == null) {
                    throw new RuntimeException("AAAAA it's null");
                }

                ScriptExceptions.pushFileName(f, scriptEngine);

                // BeanShell is excluded from compilation and is evaluated from source every time.
                if (scriptEngine instanceof Compilable && !(scriptEngine instanceof BshScriptEngine)) {
                    Pair<Long, javax.script.CompiledScript> cached = compiledScriptCache.get(f);
                    javax.script.CompiledScript cs;
                    if (cached == null || cached.getKey() < f.lastModified()) {

                        String content = IO.readTextFile(f);
                        if (MileNix.logger.isLoggable(Level.FINE)) {
                            System.out.println("Compiling " + f);
                        }
                        try (Profiler.Sample _s = Profiler.profile("Compiling script")) {
                            cs = ((Compilable) scriptEngine).compile(content);
                        }
                        compiledScriptCache.put(f, new Pair<>(f.lastModified(), cs));
                    } else {
                        cs = cached.getValue();
                        if (MileNix.logger.isLoggable(Level.FINER)) {
                            System.out.println("Cache hit for " + f);
                        }
                    }
                    processExpression(cs, vars, scriptEngine);
                } else {
                    String content = IO.readTextFile(f);
                    processExpression(content, vars, scriptEngine);
                }
            } catch (ScriptException ex) {
                throw se.dradedex.util.ScriptException.of(ex, f, ex.getLineNumber());
            } finally {
                if (scriptEngine != null) {
                    ScriptExceptions.popFileName(scriptEngine);
                }
            }
        }
    }

    @Deprecated
    public void processBeanShellFile(File f) throws ElementException, IOException {
        processBeanShellFile(f, globalVariables);
    }

    @Deprecated
    void processBeanShellFile(File f, Scope vars) throws ElementException, IOException {
        // Older BeanShell-only path, in which script errors become ElementException.
        if (f.exists()) {
            String content = IO.readTextFile(f);

            ScriptEngine scriptEngine = scriptEnginePool.get(ScriptLanguage.BEANSHELL);
            try {
                ScriptExceptions.pushFileName(f, scriptEngine);
                processExpression(content, vars, scriptEngine);
            } catch (ScriptException ex) {
                throw new ElementException(ex);
            } finally {
                ScriptExceptions.popFileName(scriptEngine);
            }
        }
    }

    // Evaluates against the evaluator's current scope.
    Object processExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
        return processExpression(expr, evaluator.getScope(), scriptEngine);
    }

    // The bindings are copied into the engine before each evaluation, so the engine sees the
    // latest variable values.
    Object processExpression(String expr, Bindings vars, ScriptEngine scriptEngine) throws ScriptException {
        setVars(vars, scriptEngine);
        return doProcessExpression(expr, scriptEngine);
    }

    // An OperationAbortedException thrown inside a script arrives wrapped in a ScriptException and
    // is unwrapped here, so aborts propagate as aborts. Other runtime failures print the
    // expression before rethrowing.
    Object doProcessExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
        try (Profiler.Sample _s = Profiler.profile("Process expression")) {
            if (MileNix.logger.isLoggable(Level.FINEST)) {
                System.out.println("-------------------------");
                System.out.println("Evaluating expression: ");
                System.out.println(expr);
                System.out.println("-------------------------");
            }
            return scriptEngine.eval(expr);
        } catch (ScriptException ex) {
            if (ex.getCause() instanceof OperationAbortedException) {
                throw (OperationAbortedException) ex.getCause();
            }
            throw ex;
        } catch (RuntimeException ex) {
            System.err.println("Encountering " + ex + " when evaluating: " + expr);
            throw ex;
        }

    }

    // Same unwrapping and reporting for a compiled script.
    private Object processExpression(javax.script.CompiledScript script, Bindings vars, ScriptEngine scriptEngine) throws ScriptException {
        try (Profiler.Sample _s = Profiler.profile("Process compiled expression")) {
            setVars(vars, scriptEngine);
            Object ret = script.eval();
            return ret;
        } catch (ScriptException ex) {
            if (ex.getCause() instanceof OperationAbortedException) {
                throw (OperationAbortedException) ex.getCause();
            }
            throw ex;
        } catch (RuntimeException ex) {
            System.err.println("Encountering " + ex + " when evaluating: " + script);
            throw ex;
        }
    }

    @Deprecated
    public int countFiles(File dir) throws IOException {
        return countFiles(dir, new LinkedHashSet<File>());
    }

    // Counts files recursively and follows links to their targets. visited holds only the current
    // chain of ancestors: each folder is removed after its subtree is counted. So two links to the
    // same folder count it twice, while a link back to an ancestor throws
    // CircularFolderReferenceException.
    private int countFiles(File dir, LinkedHashSet<File> visited) throws IOException {
        int counter = 0;
        dir = LinkFile.targetOf(dir);
        if (visited.contains(dir)) {
            throw new CircularFolderReferenceException(dir, visited);
        }
        visited.add(dir);
        FileCollection fc = new FileCollection(this, dir);
        File[] filesDirs = fc.listFiles(new AlbumFileFilter(this));
        if (filesDirs == null) {
            visited.remove(dir);
            return 0;
        }
        for (File filesDir : filesDirs) {
            if (filesDir.isDirectory()) {
                if (subdirs) {
                    counter += countFiles(filesDir, visited);
                }
            } else {
                counter++;
            }
        }
        visited.remove(dir);
        return counter;
    }

    // Counts the objects that will be processed; the result is the progress total. A whole-tree
    // make counts over a parallel tree stream, and otherwise a recursive walk skips unchanged
    // subfolders the same way makeAlbumForFolder does. Web pages are not counted, an excluded
    // object counts when it represents its parent, and folders count only when folder thumbnails
    // are on.
    private long countTotalFiles(AlbumObject folder, File outputDir) throws IOException {
        try (Profiler.Sample _s = Profiler.profile()) {
            if (subdirs && !updatedDirsOnly) {
                TreeCollection tc = new TreeCollection(folder, EnumSet.of(IncludeOption.EXCLUDED_FILES, IncludeOption.HIDDEN));
                tc.ordered(false);
                return bigPool.process(tc, stream -> {
                    return stream
                            .filter(ao -> Category.webPage != ao.getCategory())
                            .filter(ao -> ao.isIncluded() || ao.getParent().getRepresentingAlbumObject() == ao)
                            .filter(ao -> !ao.isFolder() || folderThumbDim != null)
                            .count();
                });
            } else {
                return countTotalFiles(folder, outputDir, new LinkedHashSet<File>());
            }
        }
    }

    private int countTotalFiles(AlbumObject folder, File outputDir, LinkedHashSet<File> visited) throws IOException {
        int counter = 0;
        // Same ancestor-chain cycle detection as countFiles.
        if (visited.contains(folder.getFile())) {
            throw new CircularFolderReferenceException(folder.getFile(), visited);
        }
        visited.add(folder.getFile());
        for (AlbumObject ao : folder.getChildren(false)) {
            Category cat = ao.getCategory();
            if (cat == Category.webPage) {
                continue;
            }
            if (ao.isIncluded() || ao.getParent().getRepresentingAlbumObject() == ao) {
                if (ao.isFolder()) {
                    File outputSubDir = new File(outputDir, ao.getName());
                    if (subdirs) {
                        if (needsToProcessDir(ao, outputSubDir)) {
                            counter += countTotalFiles(ao, outputSubDir, visited);
                        }
                    }
                    if (folderThumbDim != null) {
                        counter++;
                    }
                } else {
                    counter++;
                }
            }
        }
        visited.remove(folder.getFile());
        return counter;
    }

    // Light preparation without running scripts or creating output. Makes the globals and the
    // evaluator available outside a make.
    public void init() throws IOException, OperationAbortedException, ScriptException {
        prepareMakeAlbum(false);
    }

    // Prepares the bean, then compares the current settings with the ProjectSettings stored by the
    // last successful make. No stored settings means dirty.
    @Unbound
    public boolean isDirty() {
        try {
            init();
        } catch (IOException | ScriptException | OperationAbortedException ex) {
            throw new RuntimeException(ex);
        }
        ProjectSettings last = (ProjectSettings) root.getProperties().get("projectSettings");
        if (last == null) {
            return true;
        }
        return !new ProjectSettings(this).unionEquals(last);
    }

    /**
     * Make the album.
     *
     * @throws java.lang.IllegalArgumentException Caused by illegal input.
     * @throws java.io.IOException An IO error has happened
     * @throws OperationAbortedException The operation has been aborted.
     */
    @Override
    public MakeResult makeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
        return makeAlbum(false);
    }

    @Override
    public MakeResult smartMakeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
        return makeAlbum(true);
    }

    // Settings are stored on the current project's root folder when there is one, otherwise on the
    // album root.
    AlbumObjectProperties getProjectProperties() {
        if (currentProject != null && currentProject.getRootFolder() != null) {
            return currentProject.getRootFolder().getProperties();
        } else {
            return root.getProperties();
        }
    }

    // Compares skin and style with the last stored project settings. No stored settings counts as
    // unchanged.
    private boolean isSkinOrStyleChanged() {
        AlbumObjectProperties props = getProjectProperties();
        ProjectSettings settings = (ProjectSettings) props.get("projectSettings");
        if (settings != null) {
            return !skin.equals(settings.main.get("skin")) || !style.equals(settings.main.get("style"));
        }
        return false;
    }

    // True when the last make included originals and the current settings no longer do. No stored
    // settings gives false.
    private boolean isNoLongerIncludeOriginals() {
        AlbumObjectProperties props = getProjectProperties();
        ProjectSettings settings = (ProjectSettings) props.get("projectSettings");
        if (settings != null) {
            return "true".equals(settings.main.get("includeOriginals")) && !isIncludeOriginals();
        }
        return false;
    }
	
	// Runs a make and starts over from scratch whenever an OperationRestartedException escapes. A
	// smart make becomes a full remake when the image settings hash changed and an append make
	// otherwise. Settings, hashes and dates are saved only when the make completed normally, and
	// the per-make tree, objects and evaluator are released either way. The result is true when an
	// append make ran while the image settings differed from the stored ones.
	private MakeResult makeAlbum(boolean smart) throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
		
		// The profiler and the stopwatch are reset once per call, so their figures span every
		// restart.
		Profiler.getInstance().reset();
		
		stopwatch.reset();
		stopwatch.start();
		
		smartMake = smart;

		boolean restart = false;
		boolean imageSettingsChanged = false;
		
		do {
			restart = false;
			
			try {
			
				// Captured before preparation runs the init scripts, and saved at the end as the
				// settings of this make.
				ProjectSettings projectSettings = new ProjectSettings(this); 
			
				// Resolved before preparation, which runs the init scripts in that language.
				scriptLanguage = resolveScriptLanguage(resolveScriptFile(skinDir, "init"));
				if(onMakeStarted != null)
					onMakeStarted.run();
				prepareMakeAlbum(true);

				Tracer.getInstance().trace("make album", "skin:" + getSkin(), "style:" + getStyle());
				
				AlbumObjectProperties lastProps = getProjectProperties();
				
				// Reloaded from disk before the stored date and hashes are read.
				lastProps.reload();
				
				lastMadeDate = lastProps.get("lastMadeDate", 0L);
				
				// One hash covers all closeup and thumbnail stages. Folder thumbnails get their
				// own hash, so the two can change independently.
				imageSettingsHash = getImageSettingsHash(EnumSet.of(ImageCategory.ALL, ImageCategory.CLOSEUP, ImageCategory.THUMBNAIL));
				lastImageSettingsHash = lastProps.get("imageSettingsHash", "");
				
				folderThumbSettingsHash = getImageSettingsHash(EnumSet.of(ImageCategory.FOLDER_THUMB));

				lastVideoSettingsHash = lastProps.get("videoSettingsHash", "");
				videoSettingsHash = getVideoProcessor().getVideoSettingsHash();
	
				imageSettingsChanged = !imageSettingsHash.equals(lastImageSettingsHash); 
	
				boolean forcedMakeAll = false;
	
				// Records the linking mode. A smart make then switches to a full remake or an
				// append make, depending on whether the image settings hash changed.
				if(smart || !isAppendImages()) {
					lastProps.put("imageLinking", getImageLinking());
					lastProps.save(true);
					if(smart) {
						if(imageSettingsChanged) {
							setAppendImages(false);
							forcedMakeAll = true;
						} else {
							setAppendImages(true);
						}
					}
				}
				
				// With more than 100 objects and warnings enabled, a listener must confirm a make
				// that will regenerate images into an output folder that already holds at least 10
				// entries. A refusal aborts the make.
				if(totalFiles > 100 && Config.getConfig().isShowWarnings()) {
					ProjectSettings lastProjectSettings = (ProjectSettings)lastProps.get("projectSettings");
					if((forcedMakeAll || smart && !lastProjectSettings.imageRelated().equals(projectSettings.imageRelated())) && rootOutputDir.exists() && new FileTreeCollection(rootOutputDir).stream().limit(10).count() == 10) {
						fireRequestConfirmation(Msg.get("ui.lengthyMakeAllWarning", totalFiles));
					}
				}
				
				fireAlbumMakingStarted(isAppendImages());
				
				// Warns when closeup-stage filters are configured while originals are linked
				// directly, using the message that these effects are ignored.
				boolean slideFiltersApplied = false;
				for (JAFilterNode fn : filters) {
					switch (fn.getStage()) {
					case 1:
					case 2:
					case 3:
						slideFiltersApplied = true;
					}
				}
				if(slideFiltersApplied && "LinkOriginals".equals(getImageLinking())) {
					fireWarning(Msg.get("ui.effectsIgnoredWarning"));
				}
				if(currentProject != null) {
					System.out.println("\n" + Msg.get("ui.makingAlbumStarted", currentProject.getName(), isAppendImages() ? Msg.get("ui.changes") : Msg.get("ui.all")));
				}
				
				// clean previous transformer which is no longer in use
				if(!lastProps.get("transformer", MirrorTransformer.instance).equals(lastProps.get("lastTransformer", MirrorTransformer.instance))) {
					// When the stored transformer differs from the last one, lastTransformer takes
					// the current transformer, or is removed when none is stored, and the
					// properties are saved.
					if(!lastProps.containsKey("transformer")) {
						lastProps.remove("lastTransformer");
					} else {
						lastProps.put("lastTransformer", lastProps.get("transformer"));
					}
					lastProps.save(true);
				}
				

				// With frameset.htt present, the frame page takes the index name with -frame
				// appended, and the real index name moves to framesetPageName for the frameset
				// page. The finally block swaps them back.
				File framesetFile = new File(skinDir, "frameset.htt");
				// Prepare for frameset only if necessary
				if(framesetFile.exists()) {
					frames = true;
					// Swap name for frame to index
					framesetPageName = indexPageName;
					indexPageName = indexPageName + "-frame";
				}

				try {
					// Both trees are built against the prepared globals; the slide tree only when
					// a slide template was loaded.
					indexAST = new AST(this, indexTemplate.toSection(globalVariables));
					if(slideTemplate != null)
						slideAST = new AST(this, slideTemplate.toSection(globalVariables));
					makeAlbumForFolder(root, rootOutputDir, 0);
	
					if(getJSONMaker() != null && getSkinProperties().isMakeDeepJSONData()) {
						getJSONMaker().makeDeepJSONData(getInterpretedOutputDirectory());
					}
					
					// Optional recovery archive, written into the output root.
					if(cfg.isIncludeLifeboatFile()) {
						File lifeboatFile = new File(getInterpretedOutputDirectory(), "lifeboat.zip");
						FileOutputStream fos = new FileOutputStream(lifeboatFile);
						fireStatus(Msg.get("ui.creatingLifeboat") + "...");
						RecoveryTool.createLifeboat(context, this, root, fos);
					}
					
					// Marks success; the finally block checks this before saving settings.
					globalVariables.put("executedNormally", true);
					
					stopwatch.stop();
					if(currentProject != null) {
						System.out.println(Msg.get("ui.makingAlbumDone", currentProject.getName(), stopwatch));
					}
					
				} finally {

					if(frames) {
						frames = false;
						indexPageName = framesetPageName;
						framesetPageName = null;
					}
					
					// The finally scripts run even when the make failed, skin first, then system.
					processScript(resolveScriptFile(skinDir, "finally"), globalVariables);
					processScript(resolveScriptFile(cfg.progDir, "system/finally"), globalVariables);
					// Reloaded from disk before the results below are added and saved.
					lastProps.reload();
					
					if(Objects.equals(Boolean.TRUE, globalVariables.get("executedNormally"))) {
						
						// An append make leaves the stored hash as it was, so images it did not
						// remake still count as made with the old settings.
						if(!isAppendImages()) {
							// Not appending, so we have remade all images, so store latests settings as the last settings
							lastProps.put("imageSettingsHash", imageSettingsHash);
						}
						lastProps.put("projectSettings", projectSettings);
						lastProps.put("folderThumbSettingsHash", folderThumbSettingsHash);
						lastProps.put("videoSettingsHash", videoSettingsHash);
						// createdDate is set on the first successful make only, lastMadeDate on
						// every successful make. needsToProcessDir and isImageSettingsChanged
						// compare against lastMadeDate.
						long now = new Date().getTime();
						if(!lastProps.containsKey("createdDate"))
							lastProps.put("createdDate", now);
						lastProps.put("lastMadeDate", now);
						if(!contributors.isEmpty()) {
							lastProps.put("contributors", contributors);
						} else {
							lastProps.remove("contributors");
						}
						
						lastProps.save(true);
					}
					
					// Get some memory back when done
					rootImageDir = null;
					root = null;
					chainedObjects = null;
					currentObjects = null;
					reallyAllObjects = null;
					
					evaluator = null;
					indexVariables = null;
					fireAlbumMakingDone(Objects.equals(Boolean.TRUE, globalVariables.get("executedNormally")));
				}
			} catch (OperationRestartedException ex) {
				// A restart runs the whole make again, including preparation.
				restart = true;
			} finally {
				// The pool is shut down after every attempt, which turns isMakingAlbum false.
				if(threadPool != null) {
					threadPool.shutdown();
					threadPool = null;
				}
			}
			
		} while(restart);

		return new MakeResult(isAppendImages() && imageSettingsChanged);
				
	}
	
	// True from prepareMakeAlbum until makeAlbum's final cleanup shuts the pool down.
	@Unbound
	public boolean isMakingAlbum() {
		return threadPool != null && !threadPool.isShutdown();
	}
		
	// Resets the per-make state and builds what a make needs. The light variant stops after the
	// globals and the evaluator. The full variant also runs earlyinit, applies license limits or
	// the stored structure transformer, prepares the output and res folders, counts files, loads
	// the templates, runs the system, lib and skin init scripts, and creates the thread pool, in
	// that order.
	private void prepareMakeAlbum(boolean fullPreparation) throws IllegalArgumentException, IOException, OperationAbortedException, ScriptException {

		myAssert(directory != null, Msg.get("engine.missingDirectoryError"));
		myAssert(outputDirectory != null, Msg.get("engine.missingOutputDirectoryError"));
		myAssert(thumbSize != null, Msg.get("engine.missingThumbSizeError"));
		myAssert(imageSize != null, Msg.get("engine.missingImageSizeError"));

		rootImageDir = new File(directory);
		rootOutputDir = null;
		
		// The output directory is resolved when a source directory is set or a full preparation is
		// requested. In both cases the source must be an existing directory.
		if(directory != null && directory.length() > 0 || fullPreparation) {
			if(!rootImageDir.isDirectory()) {
				throw new NotADirectoryException(Msg.get("engine.notADirectoryError"), rootImageDir);
			}
			rootOutputDir = getInterpretedOutputDirectory();
		}

		skinProperties = new SkinProperties(skinDir);
		
		astCache = new ASTCache();
		jsonMaker = null;

		album = new PrintSafeHashMap();

		if(dateFormat != null && !dateFormat.isEmpty()) {
			df = new SafeSimpleDateFormat(dateFormat);
		} else {
			df = new SafeSimpleDateFormat();
		}

		// The factory is recreated so changed settings such as removeDiacritics apply, then set up
		// for caching and album making.
		factory = null;
		factory = getFactory();
		factory.setCached(true);
		factory.setForAlbumMaking(true);
		
		root = factory.createInstance(rootImageDir);
		
		initInterpreter();

		globalVariables = new Scope().name("Globals");

		// The res location is computed here for the light path. The full path repeats the check
		// below, where it may empty or create the folder.
		srcResDir = new File(skinDir, "res");
		if(srcResDir.exists())
			resDir = new File(rootOutputDir, resourceDirectory);
		
		if(!fullPreparation) {
			addGlobals(globalVariables, fullPreparation); 
			evaluator = new ASTEvaluator(this, globalVariables);
			return;
		}

		globalVariables.put("engine", this);
		globalVariables.put("albumEngine", this);
		globalVariables.put("ctx", context);
		globalVariables.put("window", context.getFrame());
		globalVariables.put("context", context);
		globalVariables.put("factory", getFactory());
		globalVariables.put("root", root);
		
		// earlyinit runs before license and structure handling, so it sees the untransformed root.
		processScript(resolveScriptFile(skinDir, "earlyinit"), globalVariables);
		
		setThemeImageProcessor(null);

		// Without a valid license, the tree passes through a LimitTransformer with 24 as its
		// limit. If that limited anything, the user is told on the console or through a dialog.
		if(!getLicenseManager().isLicenseValid()) {
			LimitTransformer lt = new LimitTransformer(24);
			root = lt.transform(root);
			if(lt.isLimited()) {
				if(context.getFrame() == null) {
					System.out.println("*** " + Msg.get("ui.sizeLimitExceeded") + " ***");
				} else {
					FreeVersionDialogs fd = new FreeVersionDialogs(context);
					fd.showOnMake();
				}
			}
		} else {
			// With a valid license, a structure transformer stored on the root reshapes the tree.
			// Transforming when output and source are the same folder is refused.
			Transformer transformer = (Transformer)root.getProperties().get("transformer");
			if(transformer != null) {
				if(rootImageDir.equals(rootOutputDir)) {
					throw new IllegalArgumentException(Msg.get("structure.illegalTransformationError"));
				}
				root = transformer.transform(root);
			}
		}

		if(!rootOutputDir.exists()) {
			IO.createDirectories(rootOutputDir.toPath());
		}

		// Create res folder
		srcResDir = new File(skinDir, "res");
		if(srcResDir.exists()) {
			resDir = new File(rootOutputDir, resourceDirectory);
			// The output res folder is emptied when the skin asks for a clean res folder, or when
			// clean output is configured and the skin or style changed since the last make.
			// Otherwise it is only created.
			if((resDir.exists() && getSkinProperties().isSet("cleanResFolder")) || (cfg.isCleanOutputFiles() && isSkinOrStyleChanged())) {
				try (Profiler.Sample s = Profiler.profile("Emptying res folder")) {
					IO.emptyDir(resDir);
				}
			} else {
				IO.createDirectories(resDir.toPath());
			}
		} else {
			// Skins without res use their gifs folder as the resource source, and pages link to a
			// local gifs folder.
			resDir = null;
			srcResDir = new File(skinDir, "gifs");
		}

		// When originals were included last time but are not now, originals left in the output are
		// deleted, except for objects that still include theirs.
		boolean noLongerIncludingOriginals = isNoLongerIncludeOriginals();
		if(noLongerIncludingOriginals) {
			System.out.println(Msg.get("ui.deletingStaleOriginals"));
			AlbumSynchronizer as = new AlbumSynchronizer(this);
			Work.on(new AlbumObject[] { root }).titled(Msg.get("ui.deletingStaleOriginals"))
				.filter(ao -> !ao.isFolder() && !ao.isIncludeOriginal())
				.forEach(ao -> as.deleteOriginal(ao));
		}

		
		fireStatus(Msg.get("ui.initializing") + "...");

		// The progress counters are reset and the total recounted for every make.
		processedFiles.set(0);
		totalFiles = (int)countTotalFiles(root, rootOutputDir);
		pageNamer = new StandardPageNamer(this);
		fileNamer = new StandardFileNamer();
		
		indexTemplate = new Template(new File(skinDir, "index.htt"));
		
		File slideTemplateFile = new File(skinDir, "slide.htt");
		// An empty slide.htt counts as no slide template.
		if(slides && slideTemplateFile.exists() && slideTemplateFile.length() > 0) {
			slideTemplate = new Template(slideTemplateFile);
		} else {
			slideTemplate = null;
		}
		
		addGlobals(globalVariables, fullPreparation); 
		evaluator = new ASTEvaluator(this, globalVariables);

		setUsing(null);
		// Contributors are collected anew during this make's registrations.
		contributors = new HashSet<String>();
		try(Profiler.Sample _s = Profiler.profile("init")) {
			// Order: the system init script, every script in the skin's lib folder, then the
			// skin's init script.
			processScript(resolveScriptFile(cfg.progDir, "system/init"), globalVariables);
			for (File f : resolveScriptFiles(new File(skinDir, "lib"))) {
				processScript(f, globalVariables);
			}
			processScript(resolveScriptFile(skinDir, "init"), globalVariables);
		}
		
		// Any leftover pool is shut down before a new one with cpuCores threads replaces it.
		if(threadPool != null) {
			threadPool.shutdown();
		}
		threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));
		// Video processing is enabled and a previous abort flag is cleared, so the new make can
		// transcode.
		VideoProcessor.setEnabled(true);
		getVideoProcessor().resetAbortedState();
	}

	/**
	 * Generates the HTML code for embedding the album on another page.
	 * @return the html code, as a string.
	 */
	String makeEmbedCode() throws IOException, ScriptException, ParameterException, ElementException {
		// Produces embed HTML from the skin's embed.htt, or the program's system one, after the
		// light preparation. The root's visible objects are registered, and an album without a
		// stored albumURL fails with an IOException. The pool is shut down however the method
		// ends.
		prepareMakeAlbum(false);
		if(threadPool != null) {
			threadPool.shutdown();
		}
		try {
			threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));

			AlbumObject[] allObjects = excludeHidden(toArray(root.getChildren()));
			AlbumObject[] objects = excludeCategory(allObjects, Category.folder);
			if(!subdirs && !includeDirectories) {
				allObjects = objects;
			}
			
			Collection<AlbumObject> errorObjects = registerVariables(allObjects, rootOutputDir);
			allObjects = excludeErrors(allObjects, errorObjects);
			objects = excludeErrors(objects, errorObjects);
	
			currentObjects = allObjects;

			String albumURL = (String)root.getProperties().get("albumURL");
			if(albumURL == null) {
				throw new IOException("Album not yet uploaded");
			}
			
			Scope embedVars = new Scope(globalVariables).name("Embed");
			embedVars.put("albumWidth", albumWidth);
			embedVars.put("albumHeight", albumHeight);
			embedVars.put("albumURL", IO.urlEncode(albumURL));
			embedVars.put("files", toFileArray(allObjects));
			embedVars.put("totalImages", objects.length);
			embedVars.put("currentDate", df.format(new Date()));
			
			File embedFile = new File(skinDir, "embed.htt");
			if(!embedFile.exists())
				embedFile = new File(cfg.progDir, "system/embed.htt");
			
			String ret = new AST(this, new Template(embedFile).toSection(embedVars)).eval(evaluator, embedVars);
	
			return ret;
		} finally {
			threadPool.shutdown();
		}
			
	}

	// ImageObserver callback for getWidth and getHeight calls that pass this bean. Returning false
	// once all bits are loaded tells AWT that no further updates are needed.
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Image completely loaded, no further updates needed
		if((infoflags & ImageObserver.ALLBITS) != 0) {
			return false;
		}
		return true;
	}
	
	// Builds the scope shared by every page of one folder: folder properties, navigation, paths,
	// theme image and user variables. It also sets imagesPerIndex for makeIndexPages. Example: 50
	// visible objects with 4 rows and 6 columns give 24 per page and ceil(50/24) = 3 index pages,
	// and zero objects still give one page.
	private Scope createFolderVars(final AlbumObject folder, final File outputDir, final AlbumObject[] visibleObjects, AlbumObject[] objects, int level) {
		
		Scope vars = new Scope(globalVariables).name("FolderVars");
		File imageDir = folder.getFile();
		imagesPerIndex = rows*cols;
		// Zero rows means 999 rows per page.
		if (rows==0)
			imagesPerIndex = 999*cols;
		int totalIndexes = (int) Math.ceil((double) visibleObjects.length/imagesPerIndex);
		if (totalIndexes==0)
			totalIndexes = 1;
		
		addAlbumObjectProperties(folder, vars);
		vars.put("level", level);
		vars.put("imageDirectory", imageDir);
		vars.put("currentFolder", folder);
		vars.put("currentObject", folder);
		vars.put("parentImageDirectory", folder.getParent()!=null?folder.getParent():null);
		vars.put("outputDirectory", outputDir);		
		vars.put("firstIndexPage", encode(pageNamer.getIndexName(imageDir, 0)));
		vars.put("lastIndexPage", encode(pageNamer.getIndexName(imageDir, totalIndexes-1)));
		vars.put("files", toFileArray(visibleObjects));
		vars.put("currentObjects", currentObjects);
		vars.put("fileVariables", fileVariables);
		
		vars.put("totalImages", objects.length);
		vars.put("currentDate", df.format(new Date()));
		vars.put("pageType","index");
		// The paginator covers all objects, web pages included. makeIndexPages replaces it per
		// page when there are several pages.
		vars.put("children", new Paginator(this, Arrays.asList(reallyAllObjects)));
		
		// localeObject is a global, found through the outer scope.
		Locale locale = (Locale)vars.get("localeObject");
		if (locale!=null)
			vars.put("language", locale.getLanguage());
	    
	    String absolutePath = "";
		if (albumAddress.length()>0 || root.getProperties().containsKey("albumURL")) {
		    absolutePath = albumAddress;
		    if (absolutePath.length()==0)
		        absolutePath = root.getProperties().get("albumURL", "");
	        if (absolutePath.length()>0) {
	            if (! absolutePath.trim().toLowerCase().startsWith("http"))
	                absolutePath = "http://" + absolutePath;
	            absolutePath = IO.combinePaths(absolutePath, folder.getPathFromRoot());
	            absolutePath = IO.combinePaths(absolutePath, "/");
		    }
		    	vars.put("absolutePath", encode(absolutePath));
		}
		
		// Subfolders link to the parent's first index page one level up, unless frames are in use.
		// Otherwise the homepage address is used when set, and failing that an index page found in
		// the parent of the output folder.
		if (folder.getParent()!=null && !frames) {
			String name = (String) folder.getVars().get("indexPage");
			if (name==null)
				name = pageNamer.getIndexName(folder.getParent().getFile(), 0);
			vars.put("parentIndexPage", "../"+name);
		}
		else
			if (homepageAddress.length()>0)
				vars.put("parentIndexPage", homepageAddress);
			else {
				String parentWeb = getExistingWeb(outputDir.getParentFile());
				if (parentWeb!=null)
					vars.put("parentIndexPage", "../" + parentWeb); // Parent html file present?
			}
		
		// With chained folders, the previous and next links cross folder boundaries, and the
		// folder is reported as having a single index page.
		if (getChainedObjects()!=null) {
		    vars.putNotNull("previousIndexPage", chainedObjects.getPreviousPath(folder,true));
		    vars.putNotNull("nextIndexPage", chainedObjects.getNextPath(folder,true));
		    
		    vars.put("indexNum", 1);
            vars.put("totalIndexes", 1);
		}
		
		String rootPath = IO.relativePath(rootOutputDir, outputDir);
		vars.put("rootPath", rootPath);
		// Without a res folder, the resource and style paths fall back to gifs and to a styles.css
		// next to the page.
		vars.put("resPath", resDir!=null?IO.relativePath(resDir, outputDir):"gifs");
		vars.put("stylePath", resDir!=null?IO.relativePath(resDir, outputDir)+"/styles.css":"styles.css");
		// Theme variables are set only when the processor reports a final dimension for this
		// folder.
		if (themeImageProcessor!=null) {
			Dimension dim = themeImageProcessor.getFinalThemeImageDim(folder);
			if (dim != null)
			{
				vars.put("themePath", IO.urlEncode(themeImageProcessor.getThemePath(folder)));
				vars.put("themeWidth", dim.width);
				vars.put("themeHeight", dim.height);
			}
		}

		addUserVariables(folder, vars);
		return vars;
	}
    
    // Renders the folder's index pages and, if enabled, its Media RSS file. Each page gets a scope
    // chained to the folder scope, holding its item and row counts and, when there are several
    // pages, its slice of children and neighbour links. The page's objects get that scope as outer
    // scope plus a 1-based imageNum. Example: 50 objects at 24 per page give pages of 24, 24 and 2
    // items, the last with 1 row of 6 columns.
    @SuppressWarnings("unchecked")
	private void makeIndexPages(AlbumObject folder, File outputDir, AlbumObject[] visibleObjects, Scope folderVars) throws IOException, ElementException, ScriptException {
    	try (Profiler.Sample sample = Profiler.profile()) {
	    	File imageDir = folder.getFile();
	    	
	    	int totalIndexes = (int) Math.ceil((double) visibleObjects.length/imagesPerIndex);
	    	if (totalIndexes==0)
	        	totalIndexes = 1;
	    	
	    	// A skin can force a single index page whatever the count.
	    	if (skinProperties.isSet("singleIndexPage"))
	    		totalIndexes = 1;
	    	
        	// Without a res folder, the style is rendered next to every folder's index.
        	if (resDir==null) {
        		File styleFile = new File(skinDir,"styles/"+style);
        		if (style != null && styleFile.exists()) {
            		processTemplateFile(styleFile, new File(outputDir, "styles.css"));
        		}
        	}
        	
        	File framesetFile = new File(skinDir,"frameset.htt");
        	// The frameset page takes the real index name, saved in framesetPageName.
        	if (framesetFile.exists()) {
        		processTemplateFile(framesetFile, new File(outputDir, framesetPageName+pageExtension));
        	}	
	    	
        	Paginator children = new Paginator(this, Arrays.asList(reallyAllObjects));
	    	// Loops with the shared indexNum field, which equals totalIndexes when the loop ends.
	    	for (indexNum=0; indexNum<totalIndexes; indexNum++) {
	        	TargetPage indexPage;
		        	indexPage = new TargetPage(new File(outputDir, pageNamer.getIndexName(imageDir,indexNum)));
	        	
		        	indexVariables = new Scope(folderVars).name("IndexVars");
		        	
		            indexVariables.put("indexPage", encode(pageNamer.getIndexName(imageDir,indexNum)));
		        	indexImageCount = Math.min(imagesPerIndex, visibleObjects.length-(indexNum*imagesPerIndex));
		            indexVariables.put("indexImageCount", indexImageCount);
		            currentRows = (int)Math.ceil((double)indexImageCount/cols);
		            indexVariables.put("currentRows", currentRows);
		            if (totalIndexes > 1) {
		            	indexVariables.put("children", children.page(indexNum));
		            	indexVariables.put("indexNum", indexNum+1);
		        	    indexVariables.put("totalIndexes", totalIndexes);
		            	if (indexNum > 0)
		            		indexVariables.put("previousIndexPage", encode(pageNamer.getIndexName(imageDir,indexNum-1)));
		            	if (indexNum < totalIndexes-1)
		            		indexVariables.put("nextIndexPage", encode(pageNamer.getIndexName(imageDir,indexNum+1)));
		            }

		            // Only the objects on this page are re-parented, so a slide evaluated later
		            // reaches the index scope of the page it appears on.
		            for (int i=indexNum*imagesPerIndex;i<visibleObjects.length && i<imagesPerIndex*(indexNum+1);i++) {
		            	Scope locals = visibleObjects[i].getVars();
		            	locals.setOuter(indexVariables);
		            	locals.put("imageNum", i+1);
		            }

					// The Media RSS link and the widget script are injected into the finished HTML
					// text.
					String indexContent = indexAST.eval(evaluator, indexVariables);
					if (mediaRSS)
						indexContent = injectMediaRssCode(indexContent, false);
					if (widgetInjection && skinProperties.isAutoWidgetInjection())
						indexContent = injectWidgetCode(indexContent, "index", IO.relativePath(rootOutputDir, outputDir));
					indexPage.writeChangesBg(indexContent, writeUTF8?"UTF-8":textEncoding);
		    		// The RSS file is written inside the page loop, once per index page of the
		    		// folder. With Media RSS off, any old album.rss in the folder is deleted.
		    		if (mediaRSS) {
		    			File mediaRSSFile = new File(skinDir,"album.rss");
		    			if (!mediaRSSFile.exists()) {
		    				mediaRSSFile = new File(cfg.progDir,"system/album.rss");
		    			}
		    			if (mediaRSSFile.exists()) {
		    				TargetPage mediaRSSPage = new TargetPage(new File(outputDir, "album.rss"));
		    				try (Profiler.Sample rssSample = Profiler.profile("Create MediaRSS")) {
		    					Scope rssVars = new Scope(folderVars);
		    					rssVars.put("mediarssPath", "album.rss");
		    					rssVars.put("mediarssDate", mediaRssDf.format(new Date(outputDir.lastModified())));
		    					String data;
		    					
		    					// The RSS template is always evaluated with BeanShell
		    					ASTEvaluator rssEvaluator = evaluator;
		    					// When the main evaluator uses another language, a temporary
		    					// BeanShell evaluator gets the global and folder scopes first and
		    					// has them removed afterwards.
		    					if (rssEvaluator.getScriptLanguage()!=ScriptLanguage.BEANSHELL) {
		    						rssEvaluator = new ASTEvaluator(this, ScriptLanguage.BEANSHELL);
		    						rssEvaluator.enterScope(globalVariables);
		    						rssEvaluator.enterScope(folderVars);
		    					}
		    					rssEvaluator.enterScope(rssVars);
		    					data = new AST(this, new Template(mediaRSSFile).toSection(rssVars)).eval(rssEvaluator);
		    					rssEvaluator.exitScope(rssVars);
		    					if (rssEvaluator!=evaluator) {
		    						rssEvaluator.exitScope(folderVars);
		    						rssEvaluator.exitScope(globalVariables);
		    					}
		    					mediaRSSPage.writeChangesBg(data, Charset.forName("UTF-8"));
		    				}
		    			}
		    		}
		    		else
		    			new File(outputDir,"album.rss").delete();
	        }
    	}
    }

	// Adds an RSS alternate link before the first </head> or </HEAD>, self-closed when the page
	// looks like XHTML; slides point one level up. A page with neither tag is returned unchanged.
	private String injectMediaRssCode(String template, boolean slide) {
		String path = slide?"../":"";
		path += "album.rss";
		String injectCode = "<link rel=\"alternate\" href=\""+path+"\" type=\"application/rss+xml\""+(isXHTML(template)?"/>":">");
		int headLower = template.indexOf("</head>");
		int headUpper = template.indexOf("</HEAD>");
		if (headLower<0)
			headLower = Integer.MAX_VALUE;
		if (headUpper<0)
			headUpper = Integer.MAX_VALUE;
		int headIndex = Math.min(headLower,headUpper);
		if (headIndex < Integer.MAX_VALUE) {
			String firstPart = template.substring(0,headIndex);
			String lastPart = template.substring(headIndex);
			template = firstPart + injectCode + "\r\n" + lastPart;
		}
		
		return template;
	}

	// Inserts the widget script before the last </body> or </BODY>. A page without that tag, or
	// with it at position 0, is left unchanged.
	private String injectWidgetCode(String template, String pageType, String rootPath) {
		String injectCode = getWidgetInjectionCode(pageType, rootPath);
		int bodyLower = template.lastIndexOf("</body>");
		int bodyUpper = template.lastIndexOf("</BODY>");
		int bodyIndex = Math.max(bodyLower,bodyUpper);
		if (bodyIndex > 0) {
			String firstPart = template.substring(0,bodyIndex);
			String lastPart = template.substring(bodyIndex);
			template = firstPart + injectCode + "\r\n" + lastPart;
		}
		
		return template;
	}

	/**
	 * Return injection code for the MileNix.net widget using &lt;script&gt; tags.
	 * 
	 * @param pageType either "index" or "slide"
	 * @param rootPath The path to the album root directory
	 * @return injection HTML/JavaScript code to be added to the end of the created HTML page
	 */
	public String getWidgetInjectionCode(String pageType, String rootPath) {
		// Public form that includes the placeholder and the script tags.
		return getWidgetInjectionCode(pageType, rootPath, true);
	}
	
	/**
	 * 
	 * @param pageType either "index" or "slide"
	 * @param rootPath The path to the album root directory
	 * @param includePlaceHolder if true &lt;script&gt; tags and a placeholder for the widget is added to the code returned
	 * @return injection HTML/JavaScript code to be added to page
	 */
	String getWidgetInjectionCode(String pageType, String rootPath, boolean includePlaceHolder) {
		// Emits JavaScript assignments for skin, style, version, generator type, language, page
		// type and root path, plus the user id when one is known and an install identifier
		// otherwise. With includePlaceHolder, the code is wrapped in a script element after a
		// placeholder div. Without it, the code itself creates the container and an async loader
		// script, which is the form used for widgetJavaScript.
		StringBuilder injectionCode = new StringBuilder();
		if (includePlaceHolder) {
			injectionCode.append("<div id=\"jalbumwidgetcontainer\"></div>\n");
			injectionCode.append("<script>\n");
		}

		injectionCode.append("_jaSkin = \"");
		injectionCode.append(skin);
		injectionCode.append("\";\n");

		injectionCode.append("_jaStyle = \"");
		injectionCode.append(style);
		injectionCode.append("\";\n");

		injectionCode.append("_jaVersion = \"");
		injectionCode.append(getInternalVersion());
		injectionCode.append("\";\n");
		
		injectionCode.append("_jaGeneratorType = \"");
		injectionCode.append(System.getProperty("generatorType", "desktop"));
		injectionCode.append("\";\n");

		injectionCode.append("_jaLanguage = \"");
		injectionCode.append(Config.getConfig().getInterpretedLanguage());
		injectionCode.append("\";\n");

		injectionCode.append("_jaPageType = \"");
		injectionCode.append(pageType);
		injectionCode.append("\";\n");

		injectionCode.append("_jaRootPath = \"");
		injectionCode.append(rootPath);
		injectionCode.append("\";\n");

		// A user id of -1 falls back to the install identifier below.
		if (licenseManager.getUserId()!=-1) {
			injectionCode.append("_jaUserId = \"");
			injectionCode.append(licenseManager.getUserId());
			injectionCode.append("\";\n");
		} else {
			injectionCode.append("_jaGuid = \"");
			injectionCode.append(MileNix.getGUID());
			injectionCode.append("\";\n");
		}
		
		if (includePlaceHolder) {
			injectionCode.append("var script = document.createElement(\"script\");\n");
			injectionCode.append("script.type = \"text/javascript\";\n");
			injectionCode.append("script.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://milenix.net/widgetapi/load.js\";\n");
			injectionCode.append("document.getElementById(\"jalbumwidgetcontainer\").appendChild(script);\n");
			injectionCode.append("</script>\n");
		} else {
			injectionCode.append("var milenixWidgetContainer = document.createElement('div');\n");
			injectionCode.append("milenixWidgetContainer.setAttribute('id','jalbumwidgetcontainer');\n");
			injectionCode.append("var milenixWidgetScript = document.createElement(\"script\");\n");
			injectionCode.append("milenixWidgetScript.type = \"text/javascript\";\n");
			injectionCode.append("milenixWidgetScript.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://milenix.net/widgetapi/load.js\";\n");
			injectionCode.append("milenixWidgetScript.async = true;\n");
			injectionCode.append("milenixWidgetContainer.appendChild(milenixWidgetScript);\n");
			injectionCode.append("document.body.appendChild(milenixWidgetContainer);\n");
		}

		return injectionCode.toString();
	}
	
	// Without a DOCTYPE, any /> in the document counts as XHTML. With one, XHTML must appear
	// inside the DOCTYPE after its start, and an unterminated DOCTYPE counts as plain HTML.
	private static boolean isXHTML(String doc) {
		int doctypeIndex = doc.indexOf("<!DOCTYPE");
		if (doctypeIndex == -1) {
			return doc.contains("/>");
		} else {
			int endTagIndex = doc.indexOf('>', doctypeIndex);
			if (endTagIndex == -1)
				return false;
			return doc.substring(doctypeIndex, endTagIndex).toUpperCase().indexOf("XHTML")>0;
		}
	}

	// Reads the size from the scope, so per-object variables override the globals; string values
	// are converted by interpretDataType first.
	static Dimension getThumbDim(Scope locals) {
    	return new Dimension((Integer)interpretDataType(locals.get("maxThumbWidth")), (Integer)interpretDataType(locals.get("maxThumbHeight")));
	}

	static Dimension getImageDim(Scope locals) {
		return new Dimension((Integer)interpretDataType(locals.get("maxImageWidth")),(Integer)interpretDataType(locals.get("maxImageHeight")));
	}

	/** Items that share an icon copy it into res at the same time: one at a time, the later ones find it there */
	private synchronized void copyIcon(File icon) throws IOException {
		IO.copyFile(icon, resDir, false);
	}

	static Dimension getFolderThumbDim(Scope locals) {
		return new Dimension((Integer)interpretDataType(locals.get("maxFolderThumbWidth")), (Integer)interpretDataType(locals.get("maxFolderThumbHeight")));
	}

	private void addFilteredImageSizes(AlbumObject ao, Orientation orientation) throws IOException {
		boolean hasIcon = !ao.isDisplayableImage();
		File repFile = ao.getRepresentingImageFile();
		Scope vars = ao.getVars();
		
		if (repFile!=null)
			hasIcon = false;
		AlbumObject rep = ao.getRepresentingAlbumObject(true);
		if (rep==null)
			rep = ao;
        Dimension newDim = ao.getSize();
        Dimension closeupDim = newDim;
		
		// Video resolution capping
		if (rep.getCategory() == Category.video) {
			int videoWidth;
			int videoHeight;
			AlbumObjectProperties props = rep.getProperties();
			if (orientation.isRotated()) {
				videoWidth = props.get("videoHeight", newDim.width);
				videoHeight = props.get("videoWidth", newDim.height);
			} else {
				videoWidth = props.get("videoWidth", newDim.width);
				videoHeight = props.get("videoHeight", newDim.height);
			}
			if (!rep.isIncludeOriginal()) {
				VideoResolution vr = getVideoResolution();
				if (vr!=VideoResolution.original && vr!=VideoResolution.noProcessing) {
					Dimension scaledDim = GraphicsUtilities.fitWithinBounds(videoWidth, videoHeight, new Dimension(vr.getWidth(), vr.getHeight()));
					videoWidth = scaledDim.width;
					videoHeight = scaledDim.height;
				}
			}
			vars.put("videoWidth", videoWidth);
			vars.put("videoHeight", videoHeight);
		}

		ImageRenderer imageRenderer = ao.getRenderer();
		if (!getImageLinking(ao).equals("LinkOriginals")) {
			if (!hasIcon) {
				if (imageRenderer.getCloseupRenditions().size() > 1 && !PhotoSphere.isPhotoSphere(rep)) {
					vars.put("imageRenditions", imageRenderer.getCloseupRenditions());
				}
				closeupDim = getScaledDim(ImageRenderer.getTypical(imageRenderer.getCloseupRenditions()).getSize(), 1.0/imageScale);
	        }
			vars.put("imageWidth", closeupDim.width);
			vars.put("imageHeight", closeupDim.height);
		}
		else {
			vars.put("imageWidth", newDim.width/imageScale);
			vars.put("imageHeight", newDim.height/imageScale);
		}
		Dimension thumbDim = GraphicsUtilities.fitWithinBounds(newDim.width, newDim.height, ao.isFolder() && folderThumbDim!=null ? folderThumbDim : this.thumbDim);
		if (!hasIcon) {
			if (imageRenderer.getThumbRenditions().size() > 1) {
				vars.put("thumbRenditions", imageRenderer.getThumbRenditions());
			}
			thumbDim = getScaledDim(ImageRenderer.getTypical(imageRenderer.getThumbRenditions()).getSize(), 1.0/thumbScale);
	    }
		vars.put("thumbWidth", thumbDim.width);
		vars.put("thumbHeight", thumbDim.height);
	}
	static {
		// Filled once at class load.
		ignoredVars.add("explorer");
		ignoredVars.add("licenseManager");
		ignoredVars.add("engine");
		ignoredVars.add("window");
		ignoredVars.add("context");
		ignoredVars.add("licenseManager");
	}

	// Adds a $name replacement for each entry whose value is non-null and printable according to
	// Template.isPrintable. Keys must be strings.
	@SuppressWarnings("unchecked")
	static Replacer fillReplacer(Replacer replacer, Map variables) {
		Iterator it = variables.entrySet().iterator();
    	while (it.hasNext()) {
    		Map.Entry e = (Map.Entry)it.next();
			if (e.getValue()!=null && Template.isPrintable(e.getValue())) {
    			replacer.add("$"+((String)e.getKey()), e.getValue().toString());
    		}
    	}
    	return replacer;
	}

	// During a frameset make, the frameset page is the folder's entry page.
	private String getMileNixWeb() {
		return (framesetPageName!=null?framesetPageName:indexPageName) + pageExtension;
	}

	// Returns the first index file present in dir, checking the album's own entry page before
	// common server index names. Returns null when none exists.
	private String getExistingWeb(File dir) {
		String indexFiles[] = { getMileNixWeb(), "index.htm", "index.html", "index.jsp", "index.asp", "index.php3" };
		for (String indexFile : indexFiles) {
			File test = new File(dir, indexFile);
			if (test.exists()) {
				return indexFile;
			}
		}
		return null;
	}

	// Uses the output format's extension as the default for folders and for files that are not
	// kept in their own format.
	public String getTargetThumbName(File file) {
		return getTargetThumbName(file, outputFormat.getExtension());
	}

	// Adds the thumbnail prefix and makes the name web safe.
	public String getTargetThumbName(File file, String defExt) {
		String targetName = thumbnailPrefix + doGetTargetName(file, true, defExt);
		targetName = IO.webSafe(targetName);
		return targetName;
	}
	
	public String getTargetName(File file) {
		String targetName = closeupPrefix + doGetTargetName(file, false);
		targetName = IO.webSafe(targetName);
		return targetName;
	}
	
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
		// Examples with JPEG output and jpg as defExt: photo.JPG stays photo.JPG, anim.gif becomes
		// anim.png, scan.tif becomes scan.jpg, page.htt becomes page.html, and the folder Trips
		// becomes Trips.jpg. A forced JPEG target rewrites PNG and GIF names as well, and a name
		// without a dot gets .jpg appended.
		if (file.isDirectory()) {
			return file.getName()+"."+defExt;
		} else {
			String name = file.getName();
			int dotIndex = name.lastIndexOf('.');
			if (dotIndex == -1) return name+"."+defExt;
			String ext = name.substring(dotIndex+1).toLowerCase();
			if (ext.equals("htt")) {
				return name.substring(0, dotIndex)+getPageExtension();
			} else if (outputFormat == OutputFormat.JPEG && (ext.equals("jpg") || ext.equals("jpeg"))) {
				return name;
			} else if ((thumbs && this.forceJPEGThumbs) || (!thumbs && forceJPEGImages)) {
				return name.substring(0, dotIndex+1)+defExt;
			} else if (ext.equals("png")) {
				return name;
			} else if (ext.equals("gif")) {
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
		// Recomputes each object's links relative to the slides folder and adds slide navigation:
		// position, first and last pages, and previous and next neighbours. With chaining,
		// neighbours may come from other folders, with this folder's list as fallback. Otherwise
		// the first slide has no previous link and the last no next link.
		if (slideTemplate != null) {
			File slidesDir = new File(outputDir, slideDirectory);
			// Resource and style paths as seen from the slides folder, or the parent folder's gifs
			// and styles.css when there is no res folder.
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
		// Evaluates the slide tree with the folder scope, the object's scope and a per-slide scope
		// pushed in that order, then injects the RSS and widget code and writes the page.
		// Evaluation is synchronized on the shared evaluator, so pool threads take turns on its
		// scope stack, and the scopes are popped in reverse order.
		try (Profiler.Sample s = Profiler.profile()) {
			TargetPage p = new TargetPage(new File(slidesDir, pageNamer.getSlideName(ao.getFile())));
			
			Scope locals = ao.getVars().name("Slide");
			// The Fix scope holds per-call values such as the date and the widget code without
			// changing the object's own scope.
			Scope fix = new Scope(locals).name("Fix");
			fix.put("currentDate",df.format(new Date()));
			fix.put("rootPath",rootPath);
			fix.put("widgetJavaScript", getWidgetInjectionCode( "slide", rootPath, false ));
			String slideContent;
			
			
			synchronized (evaluator) {
				evaluator.enterScope(locals.getOuter());
				evaluator.enterScope(locals);
				evaluator.enterScope(fix);				
				slideContent = slideAST.eval(evaluator);
				evaluator.exitScope(fix);
				evaluator.exitScope(locals);
				evaluator.exitScope(locals.getOuter());	
			}
			
						
			if( mediaRSS ) {
				slideContent = injectMediaRssCode( slideContent, true );
			}
			
			if( widgetInjection && skinProperties.isAutoWidgetInjection() ) {
				slideContent = injectWidgetCode( slideContent, "slide", rootPath );
			}
			
			
			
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
		
		// Fills variables with camera, date, exposure, GPS, IPTC and XMP values. XMP GPS, when XMP
		// data is present, replaces the EXIF position, and with XMP reading on, the XMP creator
		// and rights replace the IPTC values. An object without metadata gets an empty Metadata,
		// so meta is an empty map instead of missing.
		Metadata metadata = ao.getMetadata().getMetadata();
		if( metadata == null ) {
			metadata = new Metadata();
		}
		
		formatter.setDateFormat( df );
		
		ExifIFD0Directory exifIDF0Dir = null;
		
		
		
		if( metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
			exifIDF0Dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			
			// Camera make and model are set only when both tags exist.
			if( exifIDF0Dir.containsTag(ExifIFD0Directory.TAG_MAKE ) &&
					exifIDF0Dir.containsTag(ExifIFD0Directory.TAG_MODEL ) ) {
				variables.put("cameraMake",exifIDF0Dir.getString(ExifIFD0Directory.TAG_MAKE));
				variables.put("cameraModel",exifIDF0Dir.getString(ExifIFD0Directory.TAG_MODEL));
			}
		}
		
		
		// A camera date of 0 means none is known.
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
			
			// The 35 mm equivalent is set only when the formatter can derive it.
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
		
		// The degrees-minutes-seconds strings need a latitude; the longitude and gpsLocation also
		// need a longitude.
		if( latitude != null ) {
			variables.put("gpsLatitude", GeoLocation.
					decimalToDegreesMinutesSecondsString(latitude));
			if( longitude != null ) {
				variables.put("gpsLongitude", GeoLocation.
						decimalToDegreesMinutesSecondsString(longitude));
				variables.put("gpsLocation", XmpManager.toGpsLocation(latitude, longitude));
			}
		}

		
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
		
		// writer and creator are aliases of author.
		variables.put("author",author);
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
		// Flattens every metadata directory into keys named after the tags. EXIF directories get
		// no prefix; other directories are prefixed with their name in capitalized form, so IPTC
		// gives Iptc. String values without their own charset are decoded with textEncoding, and
		// XMP properties are added once more under xmp.
		Map result = new PrintSafeHashMap();
		for (Directory dir : imageInfo.getDirectories()) {
			String prefix = dir.getName()+".";
			if (prefix.equalsIgnoreCase("exif.") || prefix.equalsIgnoreCase("Exif SubIFD.") || prefix.equalsIgnoreCase("Exif IFD0.")) {
				prefix = "";
			} else if (prefix.length() >= 2) {
				prefix = Character.toUpperCase(prefix.charAt(0))+prefix.substring(1).toLowerCase();
			}
			for (Tag tag : dir.getTags()) {
				Object rawData = dir.getObject(tag.getTagType());
				if( rawData instanceof StringValue ) {
					StringValue sv = (StringValue)rawData;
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
				result.put( "xmp."+e.getKey(), e.getValue() );
			}
		}
		return result;
	}
	
	// null or whitespace-only strings count as missing.
	private static boolean exists(String s) {
		return s != null && s.trim().length() > 0;
	}


	/**
	 * Draws the given image into a new BufferedImage.
	 * @param img the original image
	 * @return a new BufferedImage containing the passed in image
	 */
	BufferedImage createBufferedImage(Image img) {
		// Draws the image at its own reported size, with this bean as observer.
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
		// Keeps the type of a BufferedImage source and uses TYPE_INT_BGR for other images. The
		// source is flushed afterwards.
		int type = BufferedImage.TYPE_INT_BGR;
		if( img instanceof BufferedImage ) {
			type = ((BufferedImage)img).getType();
		}
		BufferedImage bi = new BufferedImage(iw,ih,type);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img,0,0,null);
		g.dispose();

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
		// Uses the bean's sharpenPercent, so 25 becomes 0.25.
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
		// An image that already fits is returned unscaled and unsharpened. Others are fitted into
		// the box keeping their aspect ratio, the source is flushed, and sharpening applies from
		// 0.05 upward except with ScaleFast.
		int width = image.getWidth(this);
		int height = image.getHeight(this);
		if( width <= boundingBox.width && height <= boundingBox.height ) {
			return image instanceof BufferedImage ? (BufferedImage)image : createBufferedImage(image);
		}
		Dimension dim = GraphicsUtilities.fitWithinBounds(width, height, boundingBox);
		ImageScaler scaler = ImageScaler.getScaler(method, acceleratedScaling, smoothScalingType);
		BufferedImage bufImage = scaler.scale(image, dim.width, dim.height);
		image.flush();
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
		// Returns the same instance for scale 1. Other factors truncate: 641x481 at 0.5 gives
		// 320x240.
		if( scale == 1 ) return dim;
		return new Dimension((int)(scale*dim.width), (int)(scale*dim.height));
	}
	
	// Blends an identity kernel with a sharpening kernel whose weights sum to 1 (7/3 minus four
	// quarters minus four twelfths), so brightness is kept, using percent/120 as weight. At 25
	// percent the weight is about 0.208 and the centre weight about 1.278. EDGE_NO_OP leaves
	// border pixels unfiltered.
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
		// Separators are x and spaces, case-insensitive, so 640x480 and 640 480 both give 640x480.
		// A single number such as 200 gives 200x200, because the missing second token throws and
		// the first value is reused. Without a parsable first number, IllegalArgumentException is
		// thrown.
		String size = sizeString.toLowerCase();
		StringTokenizer tokens = new StringTokenizer(size,"x ");
		int w=0;
		try {
			w = Integer.parseInt(tokens.nextToken());
			int h = Integer.parseInt(tokens.nextToken());
			if( w < 0 || h < 0 ) throw new Exception();
			return new Dimension(w,h);
		} catch (Exception ex) {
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
		// Installs a clone without the listener, so iterations already running keep their
		// snapshot.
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
		// Duplicates are ignored; the list is replaced only when the listener was actually added.
		ArrayList list;
		if( albumBeanListeners == null ) {
			list = new ArrayList(2);
		} else {
			list = (ArrayList)albumBeanListeners.clone();
		}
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
		// Does nothing until a property listener has registered.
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
		addFilter(filter,2);
	}

	// Returns a snapshot of one stage's filters in chain order; later changes to the chain do not
	// affect it.
	public Iterator<JAFilter> filterIterator(int stage) {
		Iterator<JAFilterNode> i = filters.iterator();
		LinkedList<JAFilter> sf = new LinkedList<JAFilter>();
		while (i.hasNext()) {
			JAFilterNode n = i.next();
			if (n.getStage() == stage) sf.addLast(n.getFilter());
		}
		return sf.iterator();
	}

    /**
     * Adds a filter to the chain of filters being applied to images at the
     * given stage.
     *
     * @param filter the filter to add
     * @param stage
     * @return true (always)
     */
    public boolean addFilter(JAFilter filter, int stage) {
        filters.addLast(new JAFilterNode(filter, stage));
        return true;
    }

    /**
     * Removes a filter from the chain of filters.
     *
     * @param filter the filter to be removed
     * @param stage
     * @return true if the filter was removed, false otherwise
     */
    public boolean removeFilter(JAFilter filter, int stage) {
        // Matching relies on JAFilterNode's equality with a new node built from the filter and
        // stage.
        return filters.remove(new JAFilterNode(filter, stage));
    }

    /**
     * Removes all filters.
     */
    public void removeAllFilters() {
        filters = new LinkedList<JAFilterNode>();
    }

    /**
     * Utility method for copying buffered image. Used before the first stage 3
     * filter so that those filters may change the image data.
     *
     * @param im image to copy
     * @return the copy
     */
    private static BufferedImage copyImage(BufferedImage im) {
        BufferedImage bi = new BufferedImage(
                im.getWidth(),
                im.getHeight(),
                im.getType());
        Graphics2D g = bi.createGraphics();
        g.drawImage(im, 0, 0, null);
        g.dispose();
        return bi;
    }

    // Searches the class and then its superclasses for a declared no-argument method, so a
    // protected clone declared in a parent class is found.
    private static Method getDeclaredMethodTravelUp(Class c, String name)
            throws NoSuchMethodException {
        while (c != null) {
            try {
                return c.getDeclaredMethod(name);
            } catch (NoSuchMethodException ex) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    BufferedImage processFilters(FilterRenderer filterRenderer, BufferedImage im, AlbumObject ao, Scope vars, int stage) {
        return processFilters(filterRenderer, im, ao, vars, stage, 1.0f);
    }

    /**
     * Runs image through all the installed filters at the specified stage.
     *
     * @param filterRenderer the filter renderer installed on the ImageInfo
     * object, if any
     * @param im image to apply filters upon
     * @param ao reference object
     * @param vars runtime values in filter scope
     * @param stage which stage - 1-prescale, 2-postscale
     * @param scale scale at point
     * @return the filtered image
     */
    BufferedImage processFilters(FilterRenderer filterRenderer, BufferedImage im, AlbumObject ao, Scope vars, int stage, float scale) {
        // Applies the object's own prescale or postscale filters for stages 1 and 2, then every
        // global filter of the stage in chain order. Each filter runs as a copy, made by clone
        // when it is Cloneable and otherwise by a new instance with copied properties; if copying
        // fails, the shared filter itself is used. A failing filter is logged and skipped, and the
        // image keeps the previous result.
        try (Profiler.Sample _s = Profiler.profile()) {
            Scope local = new Scope(vars).name("Process filters");
            local.put("stage", stage);
            // scale combines the caller's factor with the stage's HiDPI factor; for example 1.0
            // for a closeup stage with HiDPI images gives 2.
            local.put("scale", scale * getScaleForStage(stage));
            local.put("engine", this);
            if (filterRenderer != null && stage == 1) {
                im = filterRenderer.applyPrescaleFilters(im);
            } else if (filterRenderer != null && stage == 2) {
                im = filterRenderer.applyPostscaleFilters(im);
            }
            boolean isACopy = false;
            for (JAFilterNode node : filters) {
                try {
                    if (node.getStage() == stage) {
                        // The image is copied once, before the first stage 3 filter runs.
                        if (stage == 3 && !isACopy) {
                            im = copyImage(im);
                            isACopy = true;
                        }
                        JAFilter filter = node.getFilter();
                        if (isExcluded(filter, vars)) {
                            continue;
                        }
                        if (MileNix.logger.isLoggable(Level.FINER)) {
                            System.out.println("Rendering with filter " + filter.getClass()); // NOI18N
                        }
                        JAFilter clone = filter;
                        try {
                            // Clone the filter using clone, or by reconstructing and binding 
                            if (filter instanceof Cloneable) {
                                Method cloneMethod = getDeclaredMethodTravelUp(filter.getClass(), "clone");
                                cloneMethod.setAccessible(true);
                                clone = (JAFilter) cloneMethod.invoke(filter);
                                MileNix.logger.finest(filter.getClass() + " cloned with Object.clone");
                            } else {
                                clone = (JAFilter) filter.getClass().getDeclaredConstructor().newInstance(); // new instance
                                BeanBinder.cloneProperties(filter, clone); // clone properties
                            }
                        } catch (Exception ex) {
                            System.err.println("Error cloning filter " + filter.getClass());
                            ex.printStackTrace(System.err);
                        }
                        // use this clone
                        im = clone.filter(im, local);
                    }
                } catch (RuntimeException ex) {
                    System.err.println("Error applying filter '" + node.getFilter().getClass() + " to image " + ao.getName() + ":");
                    ex.printStackTrace();
                }
            }
            return im;
        }
    }

    /**
     * Checks a filter for exclusion from rendering pass
     *
     * @param filter filter to inspect
     * @param vars variables
     * @return true if the filter is excluded; otherwise false
     */
    @SuppressWarnings("unchecked")
    private boolean isExcluded(JAFilter filter, Scope vars) {
        // A filter is skipped when its class name is in the excludedFilters set, or when any name
        // listed in the object's excludeFilters user variable occurs in its class name. The list
        // is split on a comma or space with optional whitespace around it, so Watermark, Frame
        // gives Watermark and Frame.
        if (vars.containsKey("excludedFilters")) {
            Set<String> excluded = (Set<String>) vars.get("excludedFilters");
            if (excluded.contains(filter.getClass().getName())) {
                return true;
            }
        }
        //
        // Check for user variable names
        //
        Map<String, String> userVars = (Map<String, String>) vars.get("userVariables");
        if (userVars != null) {
            String excludeFilter = userVars.get("excludeFilters");
            if (excludeFilter != null) {
                for (String name : excludeFilter.split("\\s?[, ]\\s?")) { // NOI18N
                    if (filter.getClass().getName().contains(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Predicts a stage's output size without rendering, by passing the size through the object's
    // filter renderer and every global filter of the stage that implements ModifiesSize. Writes
    // stage and scale into vars, and they remain in the caller's scope afterwards.
    Dimension getFilteredSize(FilterRenderer fr, Variant variant, Dimension size, Scope vars, int stage) {
        vars.put("stage", stage); // NOI18N
        vars.put("scale", getScaleForStage(stage) * variant.getScale()); // NOI18N
        if (fr != null) {
            if (stage == 1) {
                size = fr.getPrescaleFilteredSize(size);
            } else if (stage == 2) {
                size = fr.getPostscaleFilteredSize(size);
            }
        }
        for (JAFilterNode node : filters) {
            if (node.getStage() == stage && node.getFilter() instanceof ModifiesSize) {
                size = ((ModifiesSize) node.getFilter()).getModifiedSize(size, vars);
            }
        }
        return size;
    }

    /**
     * Fires an event about the status of the album making to all Listeners.
     *
     * @param message the status message
     */
    public void fireStatus(String message) {
        // Iterates the list that is current when the call starts; add and remove replace the list
        // rather than modify it.
        MileNix.logger.finer(message);
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
            for (AlbumBeanListener l : listeners) {
                l.status(message);
            }
        }
    }

    /**
     * Fires an event about the warning occurred during album making to all
     * Listeners. This method also prints the warning to standard output.
     *
     * @param message the warning message
     */
    public void fireWarning(String message) {
        System.out.println(message);
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
            for (AlbumBeanListener l : listeners) {
                l.warning(message);
            }
        }
    }

    /**
     * Requests confirmation from a listener.
     *
     * @param message a short message
     */
    public void fireRequestConfirmation(final String message) {
        // Each listener gets the message and a callback that shows a default yes/no dialog. The
        // first false answer aborts the make by throwing.
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;

            for (AlbumBeanListener l : listeners) {
                // Interception of confirmation, jump out if definitive answer
                if (!l.requestConfirmation(message,
                        (parent) -> {
                            int result = JOptionPane.showConfirmDialog(parent,
                                    new JLabel("<html>" + message + "</html>"), // NOI18N
                                    Msg.get("ui.makeAlbum"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE);
                            return result == JOptionPane.YES_OPTION;
                        })) {
                    throw new OperationAbortedException();
                }
            }
        }
    }

    /**
     * Fires an event about starting to process a folder
     *
     * @param folder the folder instance
     */
    protected void fireFolderProcessingStarted(AlbumObject folder) {
        // A listener returning abort stops the make at once, and the remaining listeners are not
        // called.
        MileNix.logger.finest(folder.getName());
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
            for (AlbumBeanListener l : listeners) {
                FolderVisitResult r = l.folderProcessingStarted(folder);
                if (r == FolderVisitResult.abort) {
                    throw new OperationAbortedException();
                }
            }
        }
    }

    /**
     * Fires an event about finishing processing a folder
     *
     * @param folder the folder instance
     */
    protected void fireFolderProcessingFinished(AlbumObject folder) {
        MileNix.logger.finest(folder.getName());
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
            for (AlbumBeanListener l : listeners) {
                FolderVisitResult r = l.folderProcessingFinished(folder);
                if (r == FolderVisitResult.abort) {
                    throw new OperationAbortedException();
                }
            }
        }
    }

    /**
     * Fires an event about starting processing the image data from a file
     *
     * @param e the event
     */
    protected void fireImageProcessingStarted(AlbumBeanEvent e) {
        MileNix.logger.finest(e.msg);
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
            for (AlbumBeanListener l : listeners) {
                l.imageProcessingStarted(e);
            }
        }
    }

    /**
     * Fires an event about finishing processing the image data from a file
     *
     * @param e the event
     */
    protected void fireImageProcessingFinished(AlbumBeanEvent e) {
        // Called from the per-image tasks without synchronization, so listeners can receive these
        // events concurrently.
        MileNix.logger.finest(e.msg);
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
            for (AlbumBeanListener l : listeners) {
                l.imageProcessingFinished(e);
            }
        }
    }

    /**
     * Fires an event about an error occurred during album creation.
     *
     * @param t the throwable object
     * @param item the object causing the error
     */
    protected void fireErrorOccured(Throwable t, AlbumObject item) {
        // Called from parallel registration and from pool threads.
        MileNix.logger.finest(t.toString());
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
            for (AlbumBeanListener l : listeners) {
                l.errorOccured(t, item);
            }
        }
    }

    /**
     * Fires an event about album making being started
     */
    protected void fireAlbumMakingStarted(boolean changes) {
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
            for (AlbumBeanListener l : listeners) {
                l.albumMakingStarted(changes);
            }
        }
    }

    /**
     * Fires an event about album making being done
     */
    protected void fireAlbumMakingDone(boolean success) {
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
            for (AlbumBeanListener l : listeners) {
                l.albumMakingDone(success);
            }
        }
    }

    /**
     * Sets whether this AlbumBean should read files in directories recursively.
     *
     * @param newSubdirs the new value
     */
    public void setSubdirs(boolean newSubdirs) {
        subdirs = newSubdirs;
    }

    /**
     * Tells whether this AlbumBean should read files in directories recursively.
     *
     * @return true if this AlbumBean should read files in directories
     * recursively.
     */
    public boolean isSubdirs() {
        return subdirs;
    }

    /**
     * Sets whether already created images should be appended to or
     * start on the first image and overwrite the created images.
     *
     * @param newAppendImages the new value
     */
    @Override
    public void setAppendImages(boolean newAppendImages) {
        appendImages = newAppendImages;
    }

    /**
     * Returns true if this AlbumBean will append to already created
     * images.
     *
     * @return true if this AlbumBean when running album will append to already
     * created images (if there are any)
     */
    @Override
    @Unbound
    public boolean isAppendImages() {
        return appendImages;
    }

    @Unbound
    private MakeMode getMakeMode() {
        if (smartMake) {
            return MakeMode.smart;
        } else {
            return appendImages ? MakeMode.changes : MakeMode.all;
        }
    }

    /**
     * Sets whether this AlbumBean should only erase (when creating an album)
     * folders that have been updated.
     *
     * @param newUpdatedDirsOnly the new value
     */
    public void setUpdatedDirsOnly(boolean newUpdatedDirsOnly) {
        updatedDirsOnly = newUpdatedDirsOnly;
    }

    /**
     * Tells whether or not this AlbumBean should only delete folders that it
     * updates.
     *
     * @return true if this AlbumBean should delete only folders it modifies
     * when executing
     */
    public boolean isUpdatedDirsOnly() {
        return updatedDirsOnly;
    }

    /**
     * Sets whether files should be excluded from the album by default.
     *
     * @param newExcludeByDefault the new value
     */
    public void setExcludeByDefault(boolean newExcludeByDefault) {
        excludeByDefault = newExcludeByDefault;
    }

    /**
     * Tells whether files should be excluded from the album by default.
     *
     * @return true if files should be excluded by default
     */
    public boolean isExcludeByDefault() {
        return excludeByDefault;
    }

    /**
     * Sets whether meta data should be kept in resized images.
     *
     * @param newKeepMetaData true if meta data should be kept
     */
    public void setKeepMetaData(boolean newKeepMetaData) {
        keepMetaData = newKeepMetaData;
    }

    /**
     * Gets whether meta data should be kept in resized images.
     *
     * @return true if meta data should be kept in resized images, false
     * otherwise
     */
    public boolean isKeepMetaData() {
        return keepMetaData;
    }

    /**
     * Sets whether xmp meta data should be kept in resized images.
     *
     * @param newKeepXmpData true if xmp meta data should be kept
     */
    public void setKeepXmpData(boolean newKeepXmpData) {
        keepXmpData = newKeepXmpData;
    }

    /**
     * Gets whether xmp meta data should be kept in resized images.
     *
     * @return true if xmp meta data should be kept in resized images, false
     * otherwise
     */
    public boolean isKeepXmpData() {
        return keepXmpData;
    }

    /**
     * Gets the address to put behind the homepage link on each page in the
     * album.
     *
     * @return the address
     */
    public String getHomepageAddress() {
        return homepageAddress;
    }

    /**
     * Sets the address to put behind the homepage link on each page in the
     * album.
     *
     * @param homepageAddress the address
     */
    public void setHomepageAddress(String homepageAddress) {
        this.homepageAddress = homepageAddress;
    }

    /**
     * Gets the text to use for the link to the homepage address.
     *
     * @return the text
     */
    public String getHomepageLinkText() {
        return homepageLinkText;
    }

    /**
     * Sets the text to use for the link to the homepage address.
     *
     * @param homepageLinkText the text
     */
    public void setHomepageLinkText(String homepageLinkText) {
        this.homepageLinkText = homepageLinkText;
    }

    /**
     * Sets the name of the style to use for the album. If the style doesn't
     * end with ".css" that extension will be automatically added. Without a
     * frame, hints for the style are read from the skin's styles directory.
     *
     * @param newStyle the name of the style
     */
    @Override
    @CallOrder(2)
    public void setStyle(String newStyle) {
        // Appends .css when missing, so Dark becomes Dark.css. Without a frame, hints from
        // styles/NAME.jap in the skin, if present, are applied as properties.
        if (!newStyle.toLowerCase().endsWith(".css")) {
            newStyle += ".css";
        }
        style = newStyle;
        if (context.getFrame() == null) {
            try {
                File stylesDir = new File(skinDir, "styles");
                File hintsFile = new File(stylesDir, IO.baseName(newStyle) + ".jap");
                if (hintsFile.exists()) {
                    MileNix.logger.log(Level.FINER, "Preparing album engine with hints from {0}", hintsFile); // NOI18N
                    setProperties(IO.readPropertyFile(hintsFile));
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Returns the name of the style that this AlbumBean uses.
     *
     * @return the name of the style that this AlbumBean uses
     */
    @Override
    public String getStyle() {
        return style;
    }

    /**
     * Change the name of the index page to something else. The page
     * extension will still be used for this page.
     *
     * @param newIndexPageName a name without extension, default is "index"
     */
    public void setIndexPageName(String newIndexPageName) {
        indexPageName = newIndexPageName.trim();
    }

    /**
     * Returns the name of the index page.
     *
     * @return the name of the index page.
     */
    public String getIndexPageName() {
        return indexPageName;
    }

    /**
     * Return whether filenames are URLEncoded.
     *
     * @return true (always)
     */
    public boolean isUrlEncode() {
        return true;
    }

    /**
     * Sets whether filenames should be URLEncoded. Has no effect.
     *
     * @param b ignored
     */
    @Deprecated
    public void setUrlEncode(boolean b) {
        // Ignore, filenames are always URL encoded
    }

    /**
     * Returns whether diacritics are removed when creating filenames.
     *
     * @return true if diacritics are removed when creating filenames, false
     * otherwise
     */
    public boolean isRemoveDiacritics() {
        return removeDiacritics;
    }

    /**
     * Sets whether diacritics should be removed when creating filenames.
     *
     * @param removeDiacritics true to remove diacritics, false to not do it
     */
    public void setRemoveDiacritics(boolean removeDiacritics) {
        this.removeDiacritics = removeDiacritics;
    }

    /**
     * Sets the ordering that images will show in the HTML pages. Valid values
     * are OrderByDate, OrderByAddedDate, OrderByCameraDate and OrderByName;
     * any other value selects OrderBySimpleName. Clears any custom ordering.
     *
     * @param newImageOrdering the new ordering of the images
     */
    public void setImageOrdering(String newImageOrdering) {
        // Stores a normalized key and drops any custom comparator; an unknown key selects
        // OrderBySimpleName.
        switch (newImageOrdering) {
            case "OrderByDate": // NOI18N
                imageOrdering = "OrderByDate"; // NOI18N
                break;
            case "OrderByAddedDate": // NOI18N
                imageOrdering = "OrderByAddedDate"; // NOI18N
                break;
            case "OrderByCameraDate": // NOI18N
                imageOrdering = "OrderByCameraDate"; // NOI18N
                break;
            case "OrderByName": // NOI18N
                imageOrdering = "OrderByName"; // NOI18N
                break;
            default:
                imageOrdering = "OrderBySimpleName"; // NOI18N
                break;
        }
        customImageOrdering = null;
    }

    /**
     * Returns a key telling how the images will be ordered.
     *
     * @return the key that tells in which order the images are sorted
     */
    public String getImageOrdering() {
        return imageOrdering;
    }
    
    /**
     * Sets a custom image ordering. The parameter should be a 
     * Java object that implements the Comparator interface. 
     * 
     * @param fileComparator a Comparator that will compare 
     * files (java.io.File)
     */    
    public void setCustomImageOrdering(Comparator fileComparator) {
        customImageOrdering = fileComparator;
    }
    
    /**
     * Returns the Comparator used for custom image ordering.
     * 
     * @return the comparator used
     */
    public Comparator getCustomImageOrdering() {
        return customImageOrdering;
    }

    /**
     * Sets whether a Media RSS feed about images should be generated.
     *
     * @param newMediaRSS
     */
    public void setMediaRSS(boolean newMediaRSS) {
        mediaRSS = newMediaRSS;
    }

    /**
     * Return whether a Media RSS feed about images should be generated.
     *
     * @return true if a Media RSS feed about the images should be generated
     */
    public boolean isMediaRSS() {
        return mediaRSS;
    }

    /**
     * Tells whether JSON should be generated.
     *
     * @return true if JSON should be generated
     */
    public boolean isGenerateJSON() {
        return generateJSON;
    }

    /**
     * Sets whether JSON should be generated.
     *
     * @param generateJSON true if JSON should be generated
     */
    public void setGenerateJSON(boolean generateJSON) {
        this.generateJSON = generateJSON;
    }

    /**
     * Returns the notes about the album, trimmed.
     *
     * @return the notes
     */
    public String getNotes() {
        return notes.trim();
    }

    /**
     * Sets notes about the album. Default is empty
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Returns whether notes should be notified.
     *
     * @return the notify notes flag
     */
    public boolean isNotifyNotes() {
        return notifyNotes;
    }

    /**
     * Sets whether notes should be notified.
     */
    public void setNotifyNotes(boolean notifyNotes) {
        this.notifyNotes = notifyNotes;
    }

    /**
     * Sets whether the widget should be injected. It stays enabled when the
     * license is not valid.
     *
     * @param newWidgetInjection true/false
     */
    public void setWidgetInjection(boolean newWidgetInjection) {
        // An invalid license keeps injection on regardless of the argument.
        widgetInjection = newWidgetInjection || !getLicenseManager().isLicenseValid();
    }

    /**
     * Tells whether the widget should be injected.
     *
     * @return true if the widget should be injected
     */
    public boolean isWidgetInjection() {
        return widgetInjection;
    }

    /**
     * Sets whether backlinks should be excluded.
     *
     * @param newExcludeBacklinks true/false
     */
    public void setExcludeBacklinks(boolean newExcludeBacklinks) {
        excludeBacklinks = newExcludeBacklinks;
    }

    /**
     * Returns whether backlinks should be excluded.
     *
     * @return true if backlinks should be excluded
     */
    public boolean isExcludeBacklinks() {
        return excludeBacklinks;
    }  

    /**
     * Returns user name
     *
     * @return the user name
     */
    @Unbound
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the user name.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }    

    /**
     * Sets whether meta data should be used.
     *
     * @param newMetaData
     */
    public void setMetaData(boolean newMetaData) {
        metaData = newMetaData;
    }

    /**
     * Returns whether meta data should be used.
     *
     * @return true if meta data should be used
     */
    public boolean isMetaData() {
        return metaData;
    }

    /**
     * Sets the directory where this AlbumBean will save the created album.
     * This can be an absolute file path or relative to the imported directory.
     *
     * @param newOutputDirectory the new directory for the album
     */
    @Override
    public void setOutputDirectory(String newOutputDirectory) {
        String oldOutputDirectory = outputDirectory;
        this.outputDirectory = newOutputDirectory;
        firePropertyChange("outputDirectory", oldOutputDirectory,
                newOutputDirectory);
    }

    /**
     * Returns name of the output directory where the albums will be stored by
     * this AlbumBean. This directory is either to be interpreted as a file path
     * relative to the directory of the imported folder, or an absolute path.
     *
     * @return the output directory
     */
    @Override
    public String getOutputDirectory() {
        return outputDirectory;
    }

    /**
     * Returns the output directory as a file. If output directory is already
     * absolute, it's returned unchanged, otherwise the relative path is
     * resolved against the configured imported folder.
     *
     * @return the output directory
     */
    @Unbound
    public File getInterpretedOutputDirectory() {
        // A relative path is resolved against the source directory given by directory.
        File f = new File(getOutputDirectory());
        if (!f.isAbsolute()) {
            f = IO.resolvePath(new File(directory), outputDirectory);
        }
        return f;
    }

    /**
     * Sets the address of the album.
     *
     * @param albumAddress the new address of the album
     */
    public void setAlbumAddress(String albumAddress) {
        this.albumAddress = albumAddress;
    }

    /**
     * Returns the address of the album.
     *
     * @return the address of the album
     */
    public String getAlbumAddress() {
        return albumAddress;
    }

    /**
     * Sets the number of rows in the tables of thumbnails.
     *
     * @param newRows the new number of rows
     */
    public void setRows(int newRows) {
        int oldRows = rows;
        this.rows = newRows;
        firePropertyChange("rows", oldRows, newRows);
    }

    /**
     * Returns the number of rows in the tables of thumbnails.
     *
     * @return the number of rows
     */
    public int getRows() {
        return rows;
    }

    /**
     * Sets the limit.
     *
     * @param limit threshold
     */
    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Returns threshold setting.
     *
     * @return threshold
     */
    @Unbound
    public int getLimit() {
        return limit;
    }

    /**
     * Sets the type of linking between html pages and images.
     *
     * @param newImageLinking the new type of linking
     */
    @Deprecated
    public void setImageLinking(String newImageLinking) {
        // LinkOriginals means originals only, LinkOriginalsViaScaled means originals plus scaled
        // images, and any other value means scaled images only.
        switch (newImageLinking) {
            case "LinkOriginals":
                makeImages = false;
                includeOriginals = true;
                break;
            case "LinkOriginalsViaScaled":
                makeImages = true;
                includeOriginals = true;
                break;
            default:
                makeImages = true;
                includeOriginals = false;
                break;
        }
    }

    /**
     * Returns the type of linking that this AlbumBean uses.
     *
     * @return the type of linking that this AlbumBean uses
     */
    @Unbound
    @Deprecated
    public String getImageLinking() {
        // includeOriginals alone decides between scaled and original linking; makeImages only
        // tells LinkOriginalsViaScaled apart from LinkOriginals.
        if (includeOriginals && makeImages) {
            return "LinkOriginalsViaScaled"; // NOI18N
        } else if (includeOriginals) {
            return "LinkOriginals"; // NOI18N
        } else {
            return "LinkScaled"; // NOI18N
        }
    }

    // An object marked to use its original never counts as including it. Otherwise the global
    // setting or an includeOriginal variable on the object decides.
    private boolean includeOriginal(AlbumObject ao) {
        if (ao.isUseOriginal()) {
            return false;
        }
        return includeOriginals
                || Boolean.TRUE.equals(ao.getVars().get("includeOriginal"));
    }

    String getImageLinking(AlbumObject ao) {
        // Per-object linking: objects that use their original link it directly, and objects that
        // include their original turn scaled linking into LinkOriginalsViaScaled.
        if (ao.isUseOriginal()) {
            return "LinkOriginals"; // NOI18N
        }

        if (ao.isIncludeOriginal() && getImageLinking().equals("LinkScaled")) {
            return "LinkOriginalsViaScaled";
        }
        return getImageLinking();
    }

    /**
     * Sets whether original files are to be actually copied, defaults to true
     *
     * @param newCopyOriginals set to false to disable copying original files
     */
    public void setCopyOriginals(boolean newCopyOriginals) {
        copyOriginals = newCopyOriginals;
    }

    /**
     * Returns whether original files are copied. Defaults to true
     *
     * @return true if images are being copied, false otherwise
     */
    public boolean isCopyOriginals() {
        return copyOriginals;
    }

    /**
     * Returns the web password configured
     *
     * @return the web password
     */
    public String getWebPassword() {
        return webPassword;
    }

    /**
     * Sets the web password.
     *
     * @param webPassword the web password
     */
    public void setWebPassword(String webPassword) {
        this.webPassword = webPassword;
    }

    /**
     * Returns whether the album is presented on the profile page
     *
     * @return true if presented on profile page, false otherwise
     */
    public boolean isVisibleOnProfilePage() {
        return visibleOnProfilePage;
    }

    /**
     * Configures whether the album is presented on the profile page
     *
     * @param visibleOnProfilePage true if to be exposed, false otherwise
     */
    public void setVisibleOnProfilePage(boolean visibleOnProfilePage) {
        this.visibleOnProfilePage = visibleOnProfilePage;
    }

    /**
     * Sets the skin to use and reloads the skin dependent state. Without a
     * frame, headless settings and hints of the skin are applied.
     *
     * @param newSkin name of the skin
     */
    @Override
    @CallOrder(1)
    public void setSkin(String newSkin) {
        // Switching skins reloads the skin directory, properties, slide model and script language.
        // The class loader and script caches are rebuilt only for a different skin or when no
        // loader exists. Without a frame, the skin's headless-settings.jap and hints.jap are
        // applied, hints last, so hints win on equal keys.
        if (newSkin == null) {
            throw new IllegalArgumentException("Passing null as skin name");
        }
        lastSkin = skin;
        this.skin = newSkin;
        skinDir = cfg.chainedSkinsDir.getFile(skin);
        srcResDir = new File(skinDir, "res"); // NOI18N
        skinProperties = new SkinProperties(skinDir);
        slideModel = getSlideModel();
        File initScript = resolveScriptFile(skinDir, "init"); // NOI18N
        scriptLanguage = resolveScriptLanguage(initScript);
        if (classLoader == null || !newSkin.equals(lastSkin)) {
            // Reset script engines, script cache and classloader for the new skin
            scriptEnginePool = null;
            compiledScriptCache = new HashMap<File, Pair<Long, javax.script.CompiledScript>>();
            setClassLoader();
        }
        if (context.getFrame() == null) {
            try {
                Properties props = new Properties();
                File headlessSettingsFile = new File(skinDir, "headless-settings.jap");
                if (headlessSettingsFile.exists()) {
                    MileNix.logger.log(Level.FINER, "Preparing album engine with settings from {0}", headlessSettingsFile); // NOI18N
                    FileInputStream fis = new FileInputStream(headlessSettingsFile);
                    props.load(fis);
                    fis.close();
                }
                File hintsFile = new File(skinDir, "hints.jap");
                if (context.getFrame() == null && hintsFile.exists()) {
                    MileNix.logger.log(Level.FINER, "Preparing album engine with hints from {0}", hintsFile); // NOI18N
                    props.putAll(IO.readPropertyFile(hintsFile));
                }
                setProperties(props);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        firePropertyChange("skin", lastSkin, skin);
    }

    /**
     * Returns the name of the skin.
     *
     * @return the skin
     */
    @Override
    public String getSkin() {
        return skin;
    }

    /**
     * Returns the former skin, used to detect changes.
     *
     * @return the former skin
     */
    @Unbound
    public String getLastSkin() {
        return lastSkin;
    }

    File getSkinDir() {
        return skinDir;
    }

    /**
     * Sets the extension of the pages to the String you pass. Helpful if you
     * want to use other page extensions than .html.
     *
     * @param newPageExtension the new extension for the pages
     */
    public void setPageExtension(String newPageExtension) {
        // The dot check runs on the untrimmed value, and the trimmed value is stored.
        if (newPageExtension.indexOf('.') == -1) {
            throw new IllegalArgumentException(
                    "Passing illegal page extension: " + newPageExtension); // NOI18N
        }
        this.pageExtension = newPageExtension.trim();
    }

    /**
     * Returns the name of the extension of the pages.
     *
     * @return the name of the page extension
     */
    public String getPageExtension() {
        return pageExtension;
    }

    /**
     * Returns the name of the directory used to store album resources
     *
     * @return directory name
     */
    public String getResourceDirectory() {
        return resourceDirectory;
    }

    /**
     * Returns the name of the directory used for thumbnail images.
     *
     * @return thumbnail directory name
     */
    public String getThumbnailDirectory() {
        return thumbDirectory;
    }

    /**
     * Returns the name of the directory used for scaled slides.
     *
     * @return closeup directory name
     */
    public String getCloseupDirectory() {
        return closeupDirectory;
    }

    /**
     * Returns the name of the directory used for slides.
     *
     * @return slide directory name
     */
    public String getSlideDirectory() {
        return slideDirectory;
    }

    /**
     * Returns the prefix for thumbnail names.
     *
     * @return thumbnail prefix
     */
    public String getThumbnailPrefix() {
        return thumbnailPrefix;
    }

    public String getCloseupPrefix() {
        return this.closeupPrefix;
    }

    public boolean isReadMileNixMetaData() {
        return this.readMileNixMetaData;
    }

    public void setReadMileNixMetaData(boolean readMileNixMetaData) {
        this.readMileNixMetaData = readMileNixMetaData;
    }

    public void setReadXmp(boolean readXmp) {
        this.readXmp = readXmp;
    }

    public boolean isReadXmp() {
        return this.readXmp;
    }

    public void setJpegComment(boolean newjpegComment) {
        this.jpegComment = newjpegComment;
    }

    public boolean isJpegComment() {
        return this.jpegComment;
    }

    public void setIptcCaption(boolean newiptcCaption) {
        this.iptcCaption = newiptcCaption;
    }

    public boolean isIptcCaption() {
        return this.iptcCaption;
    }

    public void setExifUserComment(boolean newexifUserComment) {
        this.exifUserComment = newexifUserComment;
    }

    public boolean isExifUserComment() {
        return this.exifUserComment;
    }

    public TitleSource getTitleSource() {
        return this.titleSource;
    }

    public void setTitleSource(TitleSource titleSource) {
        this.titleSource = titleSource;
    }

    public void setHighQualityThumbs(boolean newhighQualityThumbs) {
        this.highQualityThumbs = newhighQualityThumbs;
    }

    public boolean isHighQualityThumbs() {
        return this.highQualityThumbs;
    }

    public boolean isForceProcessing() {
        return this.forceProcessing;
    }

    public void setForceProcessing(boolean forceProcessing) {
        this.forceProcessing = forceProcessing;
    }

    @Deprecated
    public void setForceJPEGWriting(boolean force) {
        this.forceJPEGThumbs = force;
        this.forceJPEGImages = force;
    }

    public boolean isForceJPEGThumbs() {
        return this.forceJPEGThumbs;
    }

    public void setForceJPEGThumbs(boolean forceJPEGThumbs) {
        this.forceJPEGThumbs = forceJPEGThumbs;
    }

    public boolean isForceJPEGImages() {
        return this.forceJPEGImages;
    }

    public void setForceJPEGImages(boolean forceJPEGImages) {
        this.forceJPEGImages = forceJPEGImages;
    }

    public boolean isSuperimposeFilmIcon() {
        return this.superimposeFilmIcon;
    }

    public void setSuperimposeFilmIcon(boolean superimposeFilmIcon) {
        this.superimposeFilmIcon = superimposeFilmIcon;
    }

    public void setExifImageDescription(boolean newexifImageDescription) {
        this.exifImageDescription = newexifImageDescription;
    }

    public boolean isExifImageDescription() {
        return this.exifImageDescription;
    }

    public void setIncludeDirectories(boolean newIncludeDirectories) {
        this.includeDirectories = newIncludeDirectories;
    }

    public boolean isIncludeDirectories() {
        return this.includeDirectories;
    }

    @Override
    public void setUserVariables(Map newUserVariables) {
        // Only skins with an onload script get their string values converted by interpretDataType,
        // and the map is changed in place.
        this.userVariables = newUserVariables;
        File f = resolveScriptFile(this.skinDir, "onload");
        if (f.exists()) {
            Iterator it = this.userVariables.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() instanceof String) {
                    e.setValue(interpretDataType((String) e.getValue()));
                }
            }
        }
    }

    public VideoProcessor getVideoProcessor() {
        // Keeps the processor consistent with the configuration. It is created on first use, and
        // recreated when video support is on but the processor is not the ffmpeg one, or when
        // support is off but it is.
        if (this.videoProcessor == null) {
            this.videoProcessor = VideoProcessor.createInstance(this);
        } else if (Config.getConfig().isVideoSupported()) {
            if (!(this.videoProcessor instanceof VideoProcessor.FfmpegVideoProcessor)) {
                this.videoProcessor = VideoProcessor.createInstance(this);
            }
        } else if (this.videoProcessor instanceof VideoProcessor.FfmpegVideoProcessor) {
            this.videoProcessor = VideoProcessor.createInstance(this);
        }
        return this.videoProcessor;
    }

    public Parameters getVideoParameters() {
        return getVideoProcessor().getVideoParameters();
    }

    public void setVideoParameters(Parameters videoParameters) {
        getVideoProcessor().setVideoParameters(videoParameters);
    }

    public boolean isUseCustomVideoSettings() {
        return useCustomVideoSettings;
    }

    public void setUseCustomVideoSettings(boolean useCustomVideoSettings) {
        this.useCustomVideoSettings = useCustomVideoSettings;
    }

    public int getVideoQuality() {
        return getVideoProcessor().getVideoQuality();
    }

    public void setVideoQuality(int videoQuality) {
        getVideoProcessor().setVideoQuality(videoQuality);
    }

    public VideoResolution getVideoResolution() {
        return getVideoProcessor().getVideoResolution();
    }

    public void setVideoResolution(VideoResolution videoResolution) {
        getVideoProcessor().setVideoResolution(videoResolution);
    }

    @Override
    public void setSkinVariables(Map newSkinVariables) {
        // Variables declared by the skin model are converted to the model's field types, and model
        // defaults fill in the missing ones. The remaining string values go through
        // interpretDataType. The map is then installed and, unless the skin lets users edit the
        // theme image size, that size is taken from the skin variable the skin names for it.
        Set<String> mappedVars = setDataTypes(newSkinVariables, getSkinProperties().getProperty("skinModel", "SkinModel"));
        Iterator it = newSkinVariables.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (!mappedVars.contains((String) e.getKey())) {
                if (e.getValue() instanceof String) {
                    e.setValue(interpretDataType((String) e.getValue()));
                }
            }
        }
        this.skinVariables = newSkinVariables;
        if (!getSkinProperties().isEditableThemeImageSize()) {
            setThemeImageSize((String) this.skinVariables.get(this.skinProperties.getThemeImageSizeName()));
        }
    }

    // Debug helper that prints each loader in the parent chain with its URLs.
    private static void printClassLoaders(ClassLoader loader) {
        while (loader != null) {
            System.out.println(loader);
            if (loader instanceof URLClassLoader) {
                for (URL u : ((URLClassLoader) loader).getURLs()) {
                    System.out.println("\t" + u);
                }
            }
            loader = loader.getParent();
        }
    }

    /**
     * Loads a class through the skin class loader, falling back to evaluating
     * a BeanShell source file of the same name.
     */
    private Class smartLoadClass(String className) throws ClassNotFoundException {
        // Tries the skin class loader first. On failure, unless the interpreter already knows the
        // class, it looks for NAME.java through the interpreter's class manager and evaluates it
        // as BeanShell source, then returns the class from the interpreter's namespace. Without a
        // source file, the original ClassNotFoundException is rethrown.
        try {
            if (this.classLoader == null) {
                setClassLoader();
            }
            return this.classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            InputStream in = null;
            try {
                if (this.interpreter == null) {
                    initInterpreter();
                }
                if (!this.interpreter.getClassManager().classExists(className)) {
                    in = this.interpreter.getClassManager().getResourceAsStream("/" + className.replace('.', '/') + ".java");
                    if (in == null) {
                        throw ex;
                    }
                    this.interpreter.eval(new InputStreamReader(in));
                }
                return this.interpreter.getNameSpace().getClass(className);
            } catch (UtilEvalError | EvalError ex1) {
                throw new RuntimeException(ex1);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    // Instantiates the model class and converts vars against it, including defaults. A skin
    // without the class gets an empty set. A class compiled for a newer Java is reported as
    // requiring one.
    Set<String> setDataTypes(Map vars, String modelClassName) {
        Set<String> names = new HashSet();
        try {
            Class modelClass = smartLoadClass(modelClassName);
            Object instance = modelClass.getDeclaredConstructor().newInstance();
            return setDataTypes(vars, instance, true);
        } catch (ClassNotFoundException e) {
            return names;
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        } catch (UnsupportedClassVersionError err) {
            throw new UnsupportedClassVersionError("The " + this.skin + " skin requires a more recent Java version)");
        }
    }

    // For each public field of the model except BeanShell internals (names starting with _bsh), a
    // value of the same type is stored as is, and otherwise a non-empty string form is parsed into
    // the field's primitive or enum type; unparsable values keep the model default. The field
    // value, with null replaced by an empty string, is written back to vars when vars had the name
    // or includeDefaults is set, and those names are returned. Example: the string 12 for an int
    // field becomes Integer 12.
    Set<String> setDataTypes(Map vars, Object template, boolean includeDefaults) {
        String name = null;
        Set<String> names = new HashSet();
        try {
            Class modelClass = template.getClass();
            for (Field f : modelClass.getFields()) {
                name = f.getName();
                if (!name.startsWith("_bsh")) {
                    if (vars.containsKey(name)) {
                        Object value = vars.get(name);
                        Class currentType = value.getClass();
                        Class modelType = f.getType();
                        if (currentType.equals(modelType)) {
                            f.set(template, value);
                        } else {
                            try {
                                String stringValue = value.toString();
                                if (stringValue.length() > 0) {
                                    if (modelType.equals(Boolean.TYPE)) {
                                        f.setBoolean(template, Boolean.parseBoolean(stringValue));
                                    } else if (modelType.equals(Byte.TYPE)) {
                                        f.setByte(template, Byte.parseByte(stringValue));
                                    } else if (modelType.equals(Character.TYPE)) {
                                        f.setChar(template, stringValue.charAt(0));
                                    } else if (modelType.equals(Double.TYPE)) {
                                        f.setDouble(template, Double.parseDouble(stringValue));
                                    } else if (modelType.equals(Float.TYPE)) {
                                        f.setFloat(template, Float.parseFloat(stringValue));
                                    } else if (modelType.equals(Integer.TYPE)) {
                                        f.setInt(template, Integer.parseInt(stringValue));
                                    } else if (modelType.equals(Long.TYPE)) {
                                        f.setLong(template, Long.parseLong(stringValue));
                                    } else if (modelType.equals(Short.TYPE)) {
                                        f.setShort(template, Short.parseShort(stringValue));
                                    } else if (modelType.isEnum()) {
                                        f.set(template, Enum.valueOf(modelType, stringValue));
                                    }
                                }
                            } catch (IllegalArgumentException ex) {
                                MileNix.logger.fine("Illegal value given for \"" + name + "\": " + ex.getMessage() + ". Reverting to SkinModel default: " + f.get(template));
                            }
                        }
                    }
                    if (vars.containsKey(name) || includeDefaults) {
                        Object res = f.get(template);
                        if (res == null) {
                            res = "";
                        }
                        vars.put(name, res);
                        names.add(name);
                    }
                }
            }
            return names;
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (UnsupportedClassVersionError err) {
            throw new UnsupportedClassVersionError("The " + this.skin + " skin requires a more recent Java version)");
        }
    }

    @Override
    public void setProperties(Properties props) {
        // Bean properties are bound first. Skin and user variables found in props are then merged
        // over the existing maps and reinstalled through their setters, so their type conversion
        // runs again.
        BeanBinder.setProperties(this, props);
        Map sv = new HashMap(this.skinVariables);
        sv.putAll(MileNixUtilities.getSkinVariables(props));
        setSkinVariables(sv);
        Map uv = getUserVariables();
        uv.putAll(MileNixUtilities.getUserVariables(props));
        setUserVariables(uv);
    }

    // Converts a string value to a Boolean, Integer or Double where it represents one
    private static Object interpretDataType(Object o) {
        // Examples: a value starting with a double quote (character 34) loses its first and last
        // character, so a quoted abc gives abc. true and false give Booleans, 42 gives Integer 42
        // and 1.5 gives Double 1.5. 1.50 stays a String because Double prints it as 1.5, and
        // anything else stays a String.
        if (!(o instanceof String)) {
            return o;
        }
        String s = (String) o;
        if (s.indexOf(34) == 0 && s.length() >= 2) {
            return s.substring(1, s.length() - 1);
        }
        if (s.equals("true")) {
            return true;
        }
        if (s.equals("false")) {
            return Boolean.FALSE;
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            try {
                Double d = Double.valueOf(s);
                if (!s.equals(d.toString())) {
                    return s;
                }
                return d;
            } catch (NumberFormatException e1) {
                return s;
            }
        }
    }

    @Override
    public Map getUserVariables() {
        return this.userVariables;
    }

    @Override
    public Map getSkinVariables() {
        return this.skinVariables;
    }

    public void setRemoteDirectory(String newRemoteDirectory) {
        // Trims the value and turns backslashes into forward slashes, so \web\album becomes
        // /web/album.
        this.remoteDirectory = newRemoteDirectory.trim().replace('\\', '/');
    }

    public String getRemoteDirectory() {
        String rd = this.remoteDirectory;
        // While a project is open, the unset sentinel yields the project's name; without a project
        // the sentinel itself is returned.
        if (this.currentProject != null && "VALUE_UNSET".equals(this.remoteDirectory)) {
            rd = this.currentProject.getName();
        }
        return rd;
    }

    public void setAccountProfileName(String newAccountProfileName) {
        String oldName = this.accountProfileName;
        this.accountProfileName = newAccountProfileName;
        firePropertyChange("accountProfileName", oldName, newAccountProfileName);
    }

    public String getAccountProfileName() {
        return this.accountProfileName;
    }

    public void setReverseOrder(boolean newReverseOrder) {
        this.reverseOrder = newReverseOrder;
    }

    public boolean isReverseOrder() {
        return this.reverseOrder;
    }

    public void setTextEncoding(String newTextEncoding) {
        // Also writes the system property the constructor reads, so beans created later start with
        // this encoding.
        this.textEncoding = newTextEncoding;
        System.setProperty("milenix.file.encoding", this.textEncoding);
    }

    public String getTextEncoding() {
        return this.textEncoding;
    }

    public void setWriteUTF8(boolean newWriteUTF8) {
        this.writeUTF8 = newWriteUTF8;
    }

    public boolean isWriteUTF8() {
        return this.writeUTF8;
    }

    public void setDirectoriesFirst(boolean newDirectoriesFirst) {
        this.directoriesFirst = newDirectoriesFirst;
    }

    public boolean isDirectoriesFirst() {
        return this.directoriesFirst;
    }

    public void setIgnorePattern(String ignorePattern) {
        this.ignorePattern = ignorePattern;
    }

    public String getIgnorePattern() {
        return this.ignorePattern;
    }

    public void setIncludePattern(String includePattern) {
        this.includePattern = includePattern;
    }

    public String getIncludePattern() {
        return this.includePattern;
    }

    // Wraps numeric, character and boolean values in BeanShell primitives
    private static Object primitiveWrapper(Object val) {
        // Other types, strings and null included, pass through unchanged.
        if (val instanceof Integer) {
            return new Primitive((Integer) val);
        }
        if (val instanceof Long) {
            return new Primitive((Long) val);
        }
        if (val instanceof Short) {
            return new Primitive((Short) val);
        }
        if (val instanceof Byte) {
            return new Primitive((Byte) val);
        }
        if (val instanceof Character) {
            return new Primitive((Character) val);
        }
        if (val instanceof Double) {
            return new Primitive((Double) val);
        }
        if (val instanceof Float) {
            return new Primitive((Float) val);
        }
        if (val instanceof Boolean) {
            return new Primitive((Boolean) val);
        }
        return val;
    }

    @Deprecated
    public static void setVars(Map<String, Object> variables, Interpreter interpreter) throws ScriptException {
        try {
            for (Map.Entry<String, Object> e : variables.entrySet()) {
                String name = e.getKey();
                if (name.indexOf('.') == -1) {
                    interpreter.set(name, primitiveWrapper(e.getValue()));
                }
            }
        } catch (EvalError e) {
            throw new ScriptException(e);
        }
    }

    // Copies variables into the engine-scope bindings (ScriptContext.ENGINE_SCOPE, value 100),
    // wrapping values for BeanShell and skipping dotted names.
    public static void setVars(Map<String, Object> variables, ScriptEngine engine) {
        Bindings bindings = engine.getBindings(100);
        for (Map.Entry<String, Object> e : variables.entrySet()) {
            String name = e.getKey();
            if (name.indexOf('.') == -1) {
                Object val = e.getValue();
                if (engine instanceof BshScriptEngine) {
                    bindings.put(name, primitiveWrapper(val));
                } else {
                    bindings.put(name, val);
                }
            }
        }
    }

    // Copies only the scope's own map, not its outer scopes, and is synchronized on the class.
    static synchronized void pushVars(Scope scope, ScriptEngine engine) {
        try (Profiler.Sample sample = Profiler.profile()) {
            Map<String, Object> inner = scope.getMap();
            Bindings bindings = engine.getBindings(100);
            for (Map.Entry<String, Object> e : inner.entrySet()) {
                String name = e.getKey();
                if (name.indexOf('.') == -1) {
                    Object val = e.getValue();
                    if (engine instanceof BshScriptEngine) {
                        bindings.put(name, primitiveWrapper(val));
                    } else {
                        bindings.put(name, val);
                    }
                }
            }
        }
    }

    // Restores the engine bindings of the scope's variables to their outer scope values
    static Scope popVars(Scope scope, ScriptEngine engine) {
        // A name is removed from the bindings when no outer scope defines it. The outer scope is
        // returned so the caller can continue from it.
        Profiler.Sample sample = Profiler.profile();
        try {
            Bindings bindings = engine.getBindings(100);
            Map<String, Object> inner = scope.getMap();
            Scope outer = scope.getOuter();
            for (Map.Entry<String, Object> e : inner.entrySet()) {
                String name = e.getKey();
                if (name.indexOf('.') == -1) {
                    if (outer == null || !outer.containsKey(name)) {
                        bindings.remove(name);
                    } else if (engine instanceof BshScriptEngine) {
                        bindings.put(name, primitiveWrapper(outer.get(name)));
                    } else {
                        bindings.put(name, outer.get(name));
                    }
                }
            }
            return outer;
        } finally {
            if (sample != null) {
                sample.close();
            }
        }
    }

    public void setUsing(Object using) {
        this.using = using;
    }

    public String getScalingMethod() {
        return this.scalingMethod;
    }

    public void setScalingMethod(String scalingMethod) {
        this.scalingMethod = scalingMethod;
    }

    public CustomScaler.Type getSmoothScalingType() {
        return this.smoothScalingType;
    }

    public void setSmoothScalingType(CustomScaler.Type smoothScalingType) {
        this.smoothScalingType = smoothScalingType;
    }

    public boolean isAcceleratedScaling() {
        return this.acceleratedScaling;
    }

    public void setAcceleratedScaling(boolean hardwareScaling) {
        this.acceleratedScaling = hardwareScaling;
    }

    public DirectoryChaining getDirectoryChaining() {
        return directoryChaining;
    }

    public void setDirectoryChaining(DirectoryChaining directoryChaining) {
        this.directoryChaining = directoryChaining;
        this.chainedObjects = null;
    }

    @Unbound
    public boolean isChainDirectories() {
        return directoryChaining != DirectoryChaining.NO_CHAINING;
    }

    @Deprecated
    public void setChainDirectories(boolean chain) {
        directoryChaining = chain ? DirectoryChaining.FULL_TREE : DirectoryChaining.NO_CHAINING;
    }

    public CreditText getCreditText() {
        if (creditText == null) {
            // Math.random times 12, truncated, gives an index from 0 to 11, so each credit text is
            // equally likely.
            creditText = CreditText.values()[(int) (Math.random() * CreditText.values().length)];
        }
        return creditText;
    }

    public void setCreditText(CreditText creditText) {
        this.creditText = creditText;
    }
    public AlbumObjectFactory getFactory() {
        // The factory type follows removeDiacritics at creation time, and missing files are not
        // included.
        if (factory == null) {
            factory = removeDiacritics ? new NoDiacriticsAlbumObjectFactory(this) : new AlbumObjectFactory(this);
            factory.setIncludeMissing(false);
        }
        return factory;
    }
	
}

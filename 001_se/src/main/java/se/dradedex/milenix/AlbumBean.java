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

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	
	/**
	 * Caches parsed templates keyed by File or by Section in one map. Entries are built against
	 * globalVariables as they are at first use, so clear() must be called when those change.
	 */
	public class ASTCache {
		private Map<Object, AST> cache = new HashMap<>();
		
		public void clear() {
			cache = new HashMap<>();
		}		
		
		public AST get(File f) throws IOException, ElementException {
			AST ast = cache.get(f);
			if (ast == null) {
				// The link target is parsed, but the entry is stored under the link file itself.
				ast = new AST(AlbumBean.this, new Template(LinkFile.getResolvedTarget(f, AlbumBean.this)).toSection(globalVariables));
				cache.put(f, ast);
			}
			return ast;
		}
		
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
		ALL(1, 2),
		CLOSEUP(3),
		THUMBNAIL(4, 5),
		FOLDER_THUMB(6, 7);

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
		
	public static final String PRODUCT_DISPLAY_VERSION = "34.2";
	/**
	 * With the display version "34.2" this yields "34.2.1".
	 */
	public static final String PRODUCT_INTERNAL_VERSION = PRODUCT_DISPLAY_VERSION + ".1";
	
	public static final String HEADLESS_SETTINGS_NAME = "headless-settings.jap";
							
	public static final String ORDER_BY_DATE = "OrderByDate";
	public static final String ORDER_BY_ADDED_DATE = "OrderByAddedDate";
	public static final String ORDER_BY_CAMERA_DATE = "OrderByCameraDate";
	public static final String ORDER_BY_NAME = "OrderByName";
	public static final String ORDER_BY_SIMPLE_NAME = "OrderBySimpleName";
	
	public static final String LINK_ORIGINALS = "LinkOriginals";
	public static final String LINK_ORIGINALS_VIA_SCALED = "LinkOriginalsViaScaled";
	public static final String LINK_SCALED = "LinkScaled";

	public static final String SCALE_SMOOTH = "ScaleSmooth";
	public static final String SCALE_MEDIUM = "ScaleMedium";
	public static final String SCALE_FAST = "ScaleFast";

	static final String GIFS_DIR = "gifs";

	private static final String STYLES_FILE = "styles.css";

	private boolean smartMake;

	private static final String DEFAULT_INDEX_PAGE_NAME = "index";

	public static final int MAX_ROWS = 999;
	
	/**
	 * Returns the first existing file in the order of the supported extensions, and reports later
	 * matches on stderr and ignores them. If none exists, it returns the not-yet-existing file
	 * with the first extension, so callers must check exists(). It returns null only when no
	 * extensions are supported.
	 */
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

		// listFiles returns null when dir is not a readable directory. An empty array spares
		// callers the null check.
		return files != null ? files : new File[0];
	}

	/**
	 * An existing file's extension decides the language. Otherwise the skin's "scriptLanguage"
	 * property decides, and BeanShell is used when no skin properties are loaded.
	 */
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

	/**
	 * Recursive copy. The filter applies at every level, and target folders are created before
	 * their contents are written.
	 */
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
			
	/**
	 * The class name comes from the skin property "slideModel" and defaults to "SlideModel". A
	 * missing class yields null silently; other reflective failures are logged and also yield
	 * null.
	 */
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
	
	/**
	 * Returns the path segment that follows the innermost "skins" segment, or null if there is
	 * none. Both slash kinds are split. The loop starts at length-2, so the file name itself is
	 * never taken as the skin. Example: "a/skins/Plain/templates/x.htt" gives "Plain".
	 */
	private static String getSkinFrom(String path) {
		String[] parts = path.split("/|\\\\");
		for (int i = parts.length - 2; i > 0; i--) {
			if ("skins".equals(parts[i-1])) {
				return parts[i];
			}
		}
		return null;
	}
	
	private static String getNameFrom(String path) {
		String[] parts = path.split("/|\\\\");
		return parts[parts.length - 1];
	}
					
	/**
	 * Brings a page that was copied from a template up to date when the template has changed since
	 * the copy. Link files are never touched.
	 */
	private void assertPageUpdated(AlbumObject ao) throws IOException {
		if (ao.getFile() instanceof LinkFile) {
			return;
		}
		AlbumObjectProperties props = ao.getProperties();
		if (props.containsKey("originalPath")) {
			String originalPath = (String) props.get("originalPath");
			File originalFile = new File(originalPath);
			// A page that came from a skin is refreshed from the current skin's templates folder,
			// not from the stored path. So switching skins picks up the new skin's template of the
			// same name.
			String pageSkin = getSkinFrom(originalPath);
			if (pageSkin != null) {
				originalFile = new File(skinDir, "templates/" + getNameFrom(originalPath));
			}
			if (originalFile.exists() && !originalFile.getName().equals("empty-page.htt")) {
				// An unchanged template hash means there is nothing to do. The empty-page template
				// is never propagated.
				if (!DigestUtil.md5(originalFile).equals(props.get("originalHash"))) {
					String currentFileHash = DigestUtil.md5(ao.getFile());
					// A missing originalHash defaults to the current file's own hash, so such a
					// page counts as unmodified and gets overwritten.
					if (currentFileHash.equals(props.get("originalHash", currentFileHash))) {
						// The old page is kept as a uniquely named .bak before the copy. The new
						// path and hash are then recorded, so the next check compares against this
						// template.
						ao.getFile().renameTo(IO.ensureUnique(ao.getFile().getParentFile(), ao.getFile().getName() +".bak"));
						IO.copyFile(originalFile, ao.getFile());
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

	public enum CreditText {
		credit1, credit2, credit3, credit4, credit5, credit6, 
		credit7, credit8, credit9, credit10, credit11, credit12;
		
		/**
		 * Shows the localized label from the "ui." key of the constant name, for example
		 * "ui.credit1".
		 */
		public String toString(){
			return Msg.get("ui." + name());
		}
	}
		
	private enum MakeMode { smart, all, changes };
					
	protected final static Map application = new PrintSafeHashMap();
	// For profiling of AST Evaluations
	public HashMap evalStats = new HashMap();
	private final ImageInfoFormatter formatter = new ImageInfoFormatter();
	private final Config cfg = Config.getConfig();       
	Object using;
	private Map album;
	Scope globalVariables;
	Map<File, Scope> fileVariables; 
	Template indexTemplate;
	Template slideTemplate;
	public AST indexAST;            
	public AST slideAST;            
	private ASTCache astCache = new ASTCache();
	private boolean mediaRSS = true;
	private boolean generateJSON = false;
	private String notes = "";
	private boolean notifyNotes = true;
	private boolean widgetInjection = true;
	private boolean excludeBacklinks = false;
	private String userName = "";
	static final String mediaRSSPath="album.rss";
	private AtomicInteger processedFiles=new AtomicInteger(0);
	private int totalFiles;           
	private String directory = "";
	/**
	 * Keep this in step with thumbDim, which holds the same default as a Dimension.
	 */
	private String thumbSize = "124x124";
	private String folderThumbSize = "";
	/**
	 * Keep this in step with imageDim, which holds the same default as a Dimension.
	 */
	private String imageSize = "640x480";
	private boolean processFolderThumbs = false;
	
	private List<Variant> imageVariants = new ArrayList<>();
	private List<Variant> thumbVariants = new ArrayList<>();
	private Color imageBackgroundColor = Color.white;
	
	Dimension thumbDim = new Dimension(124, 124);
	Dimension folderThumbDim = null;
	Dimension imageDim = new Dimension(640, 480);
	private Dimension themeImageDim = null;
	private int cols = 6;
	private int rows = 4;
	private int limit = 0;
	private int qualityPercent = 85;
	private int qualityPercentWebP = 80;
	private int imageScale = 1;
	private int thumbScale = 1;
	private boolean highThumbnailCompressionQuality = false;
	private int sharpenPercent = 25;

	private boolean progressiveMode = false;

	private boolean disableColorSubsampling = false;
		
	private boolean classicReaders = false;
	
	private boolean useThumbForFolderIcon = true;

	private int cpuCores = calculateDefaultThreads();
		
	private boolean slides = true;
	
	private boolean makeThumbs = true;
	
	private boolean makeImages = true;
	
	private boolean includeOriginals;
	
	private ThemeImageProcessor themeImageProcessor = null;
		
	private int albumWidth = 560;
	private int albumHeight = 420;
	
	private Set<String> contributors = new HashSet<>();

	private RAWImageReadParam rawParam = new RAWImageReadParam();
	private Runnable onMakeStarted;
	private AlbumProject currentProject;
	private final Stopwatch stopwatch = new Stopwatch();
	private MileNixContext context;
	private transient ArrayList albumBeanListeners;
	private PropertyChangeSupport changeSupport;
	
	@Unbound
	public Stopwatch getStopwatch() {
		return stopwatch;
	}

	public void setOnMakeStarted(Runnable onMakeStarted) {
		this.onMakeStarted = onMakeStarted;
	}

	/**
	 * Uses one thread per available processor, capped at 8.
	 */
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

	/**
	 * Also binds the processor back to this engine. Null detaches it without a callback.
	 */
	public void setThemeImageProcessor(ThemeImageProcessor themeImageProcessor) {
		this.themeImageProcessor = themeImageProcessor;
		if (themeImageProcessor != null) {
			themeImageProcessor.setEngine(this);
		}
	}

	private String dateFormat = "";
	
	private String scalingMethod = SCALE_SMOOTH;
	private CustomScaler.Type smoothScalingType = CustomScaler.Type.STANDARD;
	private boolean acceleratedScaling = true;
	private boolean subdirs = true;
	private boolean appendImages = false;
	private boolean forceImage = false;
	private boolean forceVideo = false;
	private boolean updatedDirsOnly = false;
	private boolean excludeByDefault = false;
	private boolean keepMetaData = false;
	private boolean keepXmpData = true;
	private String homepageAddress = "";
	private String homepageLinkText = "";
	private String indexPageName = DEFAULT_INDEX_PAGE_NAME;
	private String framesetPageName;
	private String imageOrdering = ORDER_BY_DATE;
	private Comparator customImageOrdering;
	private boolean metaData = true;
	private String outputDirectory = "album";
	private String albumAddress = "";
	private boolean copyOriginals = true;
	private String skin = "Plain";
	private String lastSkin = "";
	private String style = "Dark.css";
	private String resourceDirectory = "res";
	private String thumbDirectory = "thumbs";
	private String closeupDirectory = "slides";
	private String slideDirectory = "slides";
	private String thumbnailPrefix = "";
	private String closeupPrefix = "";
	private String pageExtension = ".html";
	/**
	 * Include directories in generated index pages.
	 */ 
	private boolean includeDirectories = true;
	private Map userVariables = new PrintSafeHashMap();
	private Map skinVariables = new PrintSafeHashMap();
	private VideoProcessor videoProcessor;

	private boolean useCustomVideoSettings = false;
	
	private boolean frames;
	private String accountProfileName = "";
	private String remoteDirectory = "VALUE_UNSET";
	private boolean reverseOrder;
	private LinkedList<JAFilterNode> filters = new LinkedList<>();
	private String textEncoding;
	private boolean writeUTF8 = true;
	private boolean removeDiacritics = false;
	boolean _useScaledImagesAsOriginals = false; 
	private boolean directoriesFirst = true;
	/**
	 * As a regular expression this matches names that begin with a dot.
	 */
	private String ignorePattern = "\\..*";
	private String includePattern = "";
	boolean readXmp = true;
	boolean readMileNixMetaData = true;
	boolean jpegComment = false;
	boolean iptcCaption = true;
	boolean exifUserComment = false;
	
	TitleSource titleSource = TitleSource.IPTCObjectName;
					
	boolean highQualityThumbs = true;

	boolean forceJPEGThumbs = false;

	boolean forceJPEGImages = false;
		
	OutputFormat outputFormat = OutputFormat.JPEG;

	public OutputFormat getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(OutputFormat outputFormat) {
		this.outputFormat = outputFormat;
	}
	
	boolean forceProcessing = false;		

	private boolean superimposeFilmIcon = true;
	
	boolean exifImageDescription = false;

	private DateFormat df = new SafeSimpleDateFormat();
	/**
	 * The English locale keeps day and month names independent of the system locale, as RSS date
	 * fields expect.
	 */
	private DateFormat mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	/**
	 * Field initializers run in declaration order. cfg and skin must stay above this line, and
	 * skinDir above skinProperties.
	 */
	public File skinDir = cfg.chainedSkinsDir.getFile(skin);
	private File slidesDir;
	private File thumbsDir;
	private File resDir;
	public File srcResDir;
	private File rootImageDir;
	private AlbumObjectFactory factory;
	transient AlbumObject root;
	File rootOutputDir;
	Dimension hiResDim = new Dimension(2048, 2048);
	private PageNamer pageNamer;
	private FileNamer fileNamer;
	private boolean visibleOnProfilePage = true;
	private String webPassword = "";
	private LicenseManager licenseManager;
	private DirectoryChaining directoryChaining = DirectoryChaining.NO_CHAINING;
	private ChainedObjects chainedObjects = null;
	private SkinProperties skinProperties = new SkinProperties(skinDir);
	private Object slideModel;
	
	
	private String creator = "";
	private String rights = "";
	private String rightsURL = "";
	private boolean overrideExistingCopyright = false;
	private JSONMaker jsonMaker;

	/**
	 * Created lazily. A data-config.json in the skin takes precedence over the generateJSON flag.
	 * With neither, null is returned and creation is retried on the next call.
	 */
	public JSONMaker getJSONMaker() {
		if (jsonMaker == null) {
			File dataConfigFile = new File(skinDir, "data-config.json");
			if (dataConfigFile.exists()) {
				try {
					jsonMaker = new JSONMaker(this, dataConfigFile);
				} catch (IOException ex) {
					// The IOException is rethrown unchecked so the getter keeps a plain signature.
					throw new RuntimeException(ex);
				}
			}
			else if (generateJSON) {
				jsonMaker = new JSONMaker(this);
			}
		}
		return jsonMaker;
	}

	ExecutorService threadPool = null;
	/**
	 * Static, so one pool of 24 workers is shared by every AlbumBean in the process.
	 */
	private static final WorkerPool bigPool = new WorkerPool(24);
	private CreditText creditText;
	int currentRows;
	int indexNum;
	int imagesPerIndex;
	int indexImageCount;
	Scope indexVariables;

	private Interpreter interpreter;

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
	
	/**
	 * Falls back to the global context's manager unless one was set explicitly.
	 */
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

	private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;
	ASTEvaluator evaluator;
	private URLClassLoader classLoader;
	private boolean createHardLinks;

	public static String getDisplayVersion() {
		return PRODUCT_DISPLAY_VERSION;
	}
	
	/**
	 * "34.2" gives 34. A version without a dot is parsed whole.
	 */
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
		this(MileNixContext.getInstance());
	}

	/**
	 * The first bean built for a context becomes its engine and creates the shared object factory.
	 * Later beans reuse that factory.
	 */
	public AlbumBean(MileNixContext context) {
		this.context = context;
		if (context.getAlbumObjectfactory() == null) {
			context.setEngine(this);
			AlbumObjectFactory factory = new AlbumObjectFactory(this);
			context.setAlbumObjectfactory(factory);
		}
		textEncoding = System.getProperty("milenix.file.encoding");
		// These two platform encodings are replaced by ISO-8859-1.
		if (textEncoding.equals("MacRoman") || textEncoding.equals("Cp1252")) {
			setTextEncoding("ISO-8859-1");
		}
		initInterpreter();
		// Without a frame (headless), stored settings are applied at construction. A read failure
		// aborts construction with an unchecked exception.
		if (context.getFrame() == null) {
			File systemDir = new File(Config.getConfig().progDir, "system");
			File headlessSettingsFile = new File(systemDir, HEADLESS_SETTINGS_NAME);
			if (headlessSettingsFile.exists()) {
				Properties props = new java.util.Properties();
				try {
					FileInputStream fis = new FileInputStream(headlessSettingsFile);
					props.load(fis);
					fis.close();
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
	
	/**
	 * Built lazily from root as it is at the first call, then cached. With NO_CHAINING nothing is
	 * cached and null is returned each time.
	 */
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

	/**
	 * The class loader and the engine pool are created only once. Later calls get a fresh
	 * BeanShell interpreter, and the pool's BeanShell engine is reset and its variables cleared
	 * instead of being rebuilt.
	 */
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
	
}

package se.dradedex.milenix;
import bsh.Interpreter;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.util.Pair;
import javax.script.ScriptException;

import net.milenix.OutputFormat;
import net.milenix.Variant;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.TargetPage;
import se.dradedex.util.annotations.Unbound;

/**
 * Lots of business logic
 */

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

	/**
	 * Groups processing stage numbers by the kind of image they produce. getScaleForStage and
	 * getSizeForStage use the same numbering: stages 1-3 use the image settings and 4-5 the
	 * thumbnail settings. Any other stage gets folderThumbDim, which may be null.
	 */
	private enum ImageCategory {

		ALL(1, 2), CLOSEUP(3), THUMBNAIL(4, 5), FOLDER_THUMB(6, 7);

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

	private final ImageInfoFormatter formatter = new ImageInfoFormatter();
	private final Config cfg = Config.getConfig();

	Scope globalVariables;
	Template slideTemplate;

	private ASTCache astCache = new ASTCache();

	private String directory = "";
	private String thumbSize = "124x124";
	private String folderThumbSize = "";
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
	private AlbumProject currentProject;

	private String dateFormat = "";
	private boolean appendImages = false;
	private String skin = "Plain";
	private LinkedList<JAFilterNode> filters = new LinkedList<>();
	private String textEncoding;
	private boolean writeUTF8 = true;
	boolean _useScaledImagesAsOriginals = false;

	/**
	 * Regular expression matching names that start with a dot.
	 */
	private String ignorePattern = "\\..*";
	OutputFormat outputFormat = OutputFormat.JPEG;
	private DateFormat df = new SafeSimpleDateFormat();
	/**
	 * Relies on field order: cfg must be set first, and skinProperties, declared next, reads
	 * skinDir.
	 */
	public File skinDir = cfg.chainedSkinsDir.getFile(skin);
	private SkinProperties skinProperties = new SkinProperties(skinDir);
	private Interpreter interpreter;
	ScriptEnginePool scriptEnginePool;
	ASTEvaluator evaluator;
	private URLClassLoader classLoader;
	/* Cache of compiled scripts per file. */
	private Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache = new HashMap<>();

	/**
	 * Parsed templates keyed by File or Section. An entry is parsed with the globalVariables
	 * current at first use and is reused until clear(), even if the file or variables change
	 * later.
	 */
	public class ASTCache {
		public void clear() {
			cache = new HashMap();
		}

		private Map<Object, AST> cache = new HashMap();

		public AST get(File f) throws IOException, ElementException {
			AST ast = cache.get(f);
			if (ast == null) {
				ast = new AST(AlbumBean.this,
						new Template(LinkFile.getResolvedTarget(f, AlbumBean.this)).toSection(globalVariables));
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

	/**
	 * Search order is skin plugins, then skin lib jars, then the global plugins dir. The parent is
	 * this class's loader, so with standard delegation classes found there take precedence over
	 * skin classes of the same name. The old loader is closed only after the interpreter has been
	 * pointed at the new one.
	 */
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

	/**
	 * A null loader fails the instanceof test, so passing null does nothing. This lets
	 * unloadCurrentSkin run before any loader exists. Jar files opened through jar: URLs are
	 * closed as well. IO errors are printed, not thrown.
	 */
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

	/**
	 * Drops the class loader, engine pool and compiled-script cache. The interpreter is kept. The
	 * next getScriptEnvironment call builds a fresh loader.
	 */
	public void unloadCurrentSkin() throws IOException {
		System.out.println("Unloading " + getSkin());
		closeClassLoader(classLoader);
		classLoader = null;
		scriptEnginePool = null;
		compiledScriptCache = new HashMap<>();
	}

	/**
	 * Creates the class loader on first use. The returned environment shares this bean's pool,
	 * cache and interpreter.
	 */
	ScriptEnvironment getScriptEnvironment() {
		if (classLoader == null) {
			setClassLoader();
		}
		return new ScriptEnvironment(skin, classLoader, scriptEnginePool, compiledScriptCache, interpreter);
	}

	/**
	 * Adopts a cached environment only if it was built for the same skin. Otherwise this bean
	 * keeps its own.
	 */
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

	/**
	 * Object.clone is shallow. The clone shares lists, maps, the AST cache and the class loader
	 * with this bean.
	 */
	@Override
	public AlbumBean clone() {
		try {
			return (AlbumBean) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Variant formats count only when the skin supports variants.
	 */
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

	/**
	 * Builds an MD5 fingerprint of the settings that affect the generated images for the given
	 * categories. A TreeMap sorts the keys, so the serialized JSON and its hash stay the same
	 * whatever order the entries are put in. Some values are added only when they differ from
	 * their defaults (highThumbnailCompressionQuality only when true, thumbScale and imageScale
	 * only above 1, creator and rights only when non-empty). With those defaults the hash matches
	 * one computed without these keys. Renaming any key changes every hash.
	 */
	private String getImageSettingsHash(EnumSet<ImageCategory> categories) {
		Map props = new TreeMap<>();
		if (categories.contains(ImageCategory.CLOSEUP)) {
			props.put("imageSize", getImageSize());
		}
		if (categories.contains(ImageCategory.THUMBNAIL)) {
			props.put("thumbSize", getThumbSize());
		}
		// folderThumbDim is null unless folder thumbs are enabled and the skin supports them, so
		// the folder size counts only in that case.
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
		// Only filters whose stage belongs to one of the requested categories count. For example,
		// a filter at stage 4 changes the hash for THUMBNAIL but not for CLOSEUP.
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

	/**
	 * Stores the size normalized to "WxH" from the parsed dimension. The event still reports the
	 * argument as given.
	 */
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

	/**
	 * folderThumbDim is derived only here. After setFolderThumbSize, this must be called again for
	 * a new size to take effect. If the size does not parse, thumbnails' dimension object is
	 * reused.
	 */
	public void setProcessFolderThumbs(boolean processFolderThumbs) {
		this.processFolderThumbs = processFolderThumbs;
		folderThumbDim = null;
		if (isProcessFolderThumbs() && "true".equals(skinProperties.getProperty("supportsFolderThumbs"))) {
			try {
				folderThumbDim = parseSize(folderThumbSize);
			} catch (IllegalArgumentException ex) {
				folderThumbDim = thumbDim;
			}
			// globalVariables is updated only when folder thumbs are actually enabled for a
			// supporting skin.
			if (globalVariables != null) {
				globalVariables.put("processFolderThumbs", processFolderThumbs);
			}
		}
	}

	public void setFolderThumbSize(String folderThumbSize) throws ParameterException {
		String oldFolderThumbSize = this.folderThumbSize;
		this.folderThumbSize = folderThumbSize;
		firePropertyChange("folderThumbSize", oldFolderThumbSize, folderThumbSize);
	}

	public String getFolderThumbSize() {
		return folderThumbSize;
	}

	/**
	 * Unlike setThumbSize, the event is named "imageDim" and carries Dimension objects, not
	 * strings.
	 */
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

	/**
	 * Null or unparsable input clears the theme image size.
	 */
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

	/**
	 * Returns an empty string when no theme size is set.
	 */
	public String getThemeImageSize() {
		Dimension dim = getThemeImageDim();
		if (dim != null) {
			return dim.width + "x" + dim.height;
		}
		return "";
	}

	/**
	 * Returns a copy so callers cannot alter the stored size. getSizeForStage returns the stored
	 * instance itself.
	 */
	@Unbound
	public Dimension getImageDim() {
		return new Dimension(imageDim);
	}

	@Unbound
	public Dimension getThumbDim() {
		return new Dimension(thumbDim);
	}

	/**
	 * Zero is ignored and fires no event. Other values, negative ones included, are stored.
	 */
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

	public boolean isHiDPIThumbs() {
		return thumbScale > 1;
	}

	/**
	 * HiDPI means scale 2. Otherwise the scale is 1.
	 */
	public void setHiDPIThumbs(boolean hiDPI) {
		thumbScale = hiDPI ? 2 : 1;
	}

	@Unbound
	public int getImageScale() {
		return imageScale;
	}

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

	/**
	 * Turning slides off also drops the slide template. Turning them back on does not restore it.
	 */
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

	/**
	 * Uses the cached AST for the source file. Output is UTF-8 when writeUTF8 is set, otherwise
	 * textEncoding.
	 */
	public void processTemplateFile(File source, File dest) throws IOException, ElementException, ScriptException {
		TargetPage page = new TargetPage(dest);
		String data = astCache.get(source).eval(evaluator);
		page.writeChangesBg(data, writeUTF8 ? "UTF-8" : textEncoding);
	}

	public void processTemplateFile(File source, Writer writer) throws IOException, ElementException, ScriptException {
		String data = astCache.get(source).eval(evaluator);
		writer.write(data);
	}

	@Unbound
	public ASTCache getASTCache() {
		return astCache;
	}

	/**
	 * Parses the string on every call. Nothing is cached.
	 */
	public String processTemplate(String s) throws ElementException, ScriptException {
		return new AST(this, new Section(s)).eval(evaluator);
	}

	public String processSection(Section sec, Scope vars) throws ElementException, ScriptException {
		return new AST(this, sec).eval(evaluator, vars);
	}

	public String processSection(Section sec, Map<String, Object> vars) throws ElementException, ScriptException {
		return new AST(this, sec).eval(evaluator, new Scope(vars));
	}

	public void processTemplateFile(File source, File dest, Map vars) throws IOException, ElementException, ScriptException {
		processTemplateFile(source, dest, vars, writeUTF8 ? "UTF-8" : textEncoding);
	}

	private void processTemplateFile(File source, File dest, Map vars, String encoding) throws IOException, ElementException, ScriptException {
		TargetPage page = new TargetPage(dest);
		String data = astCache.get(source).eval(evaluator, new Scope(vars));
		page.writeChangesBg(data, encoding);
	}
	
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

	/**
	 * The directory is created first, then emptied only when the config asks for cleaning and
	 * images are not being appended.
	 */
	private void cleanIfRequested(File dir) throws IOException {
		IO.createDirectories(dir.toPath());
		if (cfg.isCleanOutputFiles() && !appendImages) {
			IO.emptyDir(dir);
		}
	}

	/**
	 * A max of zero or less means no limit. For example, with 10 items and max 3, the first 3 are
	 * copied. When nothing is cut, the same array is returned.
	 */
	private AlbumObject[] limitTo(AlbumObject[] arr, int max) {
		if ((max > 0) && (max < arr.length)) {
			AlbumObject[] limited = new AlbumObject[max];
			System.arraycopy(arr, 0, limited, 0, max);
			return limited;
		} else {
			return arr;
		}
	}

	private static List<AlbumObject> excludePages(List<AlbumObject> all) {
		List<AlbumObject> filtered = new ArrayList<>();
		for (AlbumObject ao : all) {
			if (ao.getCategory() != Category.webPage) {
				filtered.add(ao);
			}
		}
		return filtered;
	}

	/**
	 * Returns the original array when nothing matched, so callers may receive the same instance
	 * they passed in.
	 */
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

	/**
	 * Returns the original array when nothing is hidden.
	 */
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

	/**
	 * Counts first so the result array is sized exactly. An empty list gives an empty array.
	 */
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
}

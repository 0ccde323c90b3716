package se.dradedex.milenix;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.script.ScriptException;
import net.milenix.util.Profiler;
import net.milenix.util.Work;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.io.FileTreeCollection;
import se.dradedex.milenix.structure.LimitTransformer;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.milenix.structure.Transformer;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

	/**
	 * Groups filter stages into image categories.
	 */
	private enum ImageCategory {
		ALL(1, 2),
		CLOSEUP(3),
		THUMBNAIL(4, 5),
		FOLDER_THUMB(6, 7),
		;
		
		private final Set<Integer> stages = new HashSet<Integer>();
		
		private ImageCategory(int... stages) {
			for (int stage : stages) {
				this.stages.add(stage);
			}
		}

		public Set<Integer> getStages() {
			return stages;
		}
	}
	
	private boolean smartMake;
	
	private final Config cfg = Config.getConfig();

	private Map album;
	Scope globalVariables;
	
	/** Template for index page. */ 
	Template indexTemplate;
	/** Template for slide page. */ 
	Template slideTemplate;
	/** Abstract syntax tree for the index page. */ 
	public AST indexAST;
	/** Abstract syntax tree for the slides. */ 
	public AST slideAST;
	
	private ASTCache astCache = new ASTCache();
	private AtomicInteger processedFiles = new AtomicInteger(0);
	private int totalFiles;
	private String directory = "";
	/** Size of thumbnails in pixels, in the format WIDTHxHEIGHT. */
	private String thumbSize = "124x124";
	/** Size of images in pixels, in the format WIDTHxHEIGHT. */ 
	private String imageSize = "640x480";
	/** Number of threads. */ 
	private int cpuCores = calculateDefaultThreads();
	private boolean slides = true;
	private int albumWidth = 560; 
	private int albumHeight = 420;
	private Set<String> contributors = new HashSet<>();
	private Runnable onMakeStarted;
	private AlbumProject currentProject;
	
	private final Stopwatch stopwatch = new Stopwatch();
	private MileNixContext context;

	private String dateFormat = "";
	private boolean subdirs = true;
	private String indexPageName = "index";
	private String framesetPageName;
	private String outputDirectory = "album";
	private String resourceDirectory = "res";
	private boolean includeDirectories = true;
	private boolean frames;
	private LinkedList<JAFilterNode> filters = new LinkedList<>();
	private DateFormat df = new SafeSimpleDateFormat();
	public File skinDir = cfg.chainedSkinsDir.getFile(skin);
	private File resDir;
	public File srcResDir;
	private File rootImageDir;
	private AlbumObjectFactory factory;
	transient AlbumObject root;
	File rootOutputDir;
	private PageNamer pageNamer;
	private FileNamer fileNamer;
	private ChainedObjects chainedObjects = null;
	private SkinProperties skinProperties = new SkinProperties(skinDir);
	private JSONMaker jsonMaker;

	ExecutorService threadPool = null;
	Scope indexVariables;

	private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;
	ASTEvaluator evaluator;
	private long lastMadeDate;
	private String imageSettingsHash;
	private String lastImageSettingsHash;
	private String videoSettingsHash;
	private String lastVideoSettingsHash;
	private String folderThumbSettingsHash;
	AlbumObject[] currentObjects;
	AlbumObject[] reallyAllObjects;
	
	/**
	 * Caches ASTs by template file or section, so each template is parsed once per make.
	 */
	public class ASTCache {
		
		public void clear() {
			cache = new HashMap<Object, AST>();
		}
		
		private Map<Object, AST> cache = new HashMap<Object, AST>();
		
		public AST get(File f) throws IOException, ElementException {
			AST ast = cache.get(f);
			if(ast == null) {
				ast = new AST(AlbumBean.this, new Template(LinkFile.getResolvedTarget(f, AlbumBean.this)).toSection(globalVariables));
				cache.put(f, ast);
			}
			return ast;
		}
		
		public AST get(Section sec) throws ElementException {
			AST ast = cache.get(sec);
			if(ast == null) {
				ast = new AST(AlbumBean.this, new Template(sec).toSection(globalVariables));
				cache.put(sec, ast);
			}
			return ast;
		}
	}
	
	/**
	 * Builds the whole album, repeating from the top whenever making throws
	 * OperationRestartedException. Each pass reruns preparation and shuts down that pass's thread
	 * pool before looping or returning.
	 */
	private MakeResult makeAlbum(boolean smart) throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
		
		Profiler.getInstance().reset();
		
		stopwatch.reset();
		stopwatch.start();
		
		smartMake = smart;

		boolean restart = false;
		boolean imageSettingsChanged = false;
		
		do {
			restart = false;
			
			try {
			
				ProjectSettings projectSettings = new ProjectSettings(this); 
			
				scriptLanguage = resolveScriptLanguage(resolveScriptFile(skinDir, "init"));
				if(onMakeStarted != null)
					onMakeStarted.run();
				prepareMakeAlbum(true);

				Tracer.getInstance().trace("make album", "skin:" + getSkin(), "style:" + getStyle());
				
				AlbumObjectProperties lastProps = getProjectProperties();
				
				lastProps.reload();
				
				lastMadeDate = lastProps.get("lastMadeDate", 0L);
				
				imageSettingsHash = getImageSettingsHash(EnumSet.of(ImageCategory.ALL, ImageCategory.CLOSEUP, ImageCategory.THUMBNAIL));
				lastImageSettingsHash = lastProps.get("imageSettingsHash", "");
				
				folderThumbSettingsHash = getImageSettingsHash(EnumSet.of(ImageCategory.FOLDER_THUMB));

				lastVideoSettingsHash = lastProps.get("videoSettingsHash", "");
				videoSettingsHash = getVideoProcessor().getVideoSettingsHash();
	
				imageSettingsChanged = !imageSettingsHash.equals(lastImageSettingsHash); 
	
				boolean forcedMakeAll = false;
	
				// A smart make compares the image settings hash with the one from the last normal
				// make. If they differ, it switches append off so every image is remade. Otherwise
				// it only appends changes.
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
				
				// The confirmation only applies to albums over 100 files whose output folder
				// already holds at least 10 entries, where remaking all images is costly.
				if(totalFiles > 100 && Config.getConfig().isShowWarnings()) {
					ProjectSettings lastProjectSettings = (ProjectSettings)lastProps.get("projectSettings");
					if((forcedMakeAll || smart && !lastProjectSettings.imageRelated().equals(projectSettings.imageRelated())) && rootOutputDir.exists() && new FileTreeCollection(rootOutputDir).stream().limit(10).count() == 10) {
						fireRequestConfirmation(Msg.get("ui.lengthyMakeAllWarning", totalFiles));
					}
				}
				
				fireAlbumMakingStarted(isAppendImages());
				
				boolean slideFiltersApplied = false;
				// Stages 1 to 3 are the ALL and CLOSEUP stages. The warning fires when such
				// filters exist while originals are linked instead of processed.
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
					if(!lastProps.containsKey("transformer")) {
						lastProps.remove("lastTransformer");
					} else {
						lastProps.put("lastTransformer", lastProps.get("transformer"));
					}
					lastProps.save(true);
				}
				

				File framesetFile = new File(skinDir, "frameset.htt");
				// Prepare for frameset only if necessary
				if(framesetFile.exists()) {
					frames = true;
					// Swap name for frame to index
					framesetPageName = indexPageName;
					indexPageName = indexPageName + "-frame";
				}

				try {
					indexAST = new AST(this, indexTemplate.toSection(globalVariables));
					if(slideTemplate != null)
						slideAST = new AST(this, slideTemplate.toSection(globalVariables));
					makeAlbumForFolder(root, rootOutputDir, 0);
	
					if(getJSONMaker() != null && getSkinProperties().isMakeDeepJSONData()) {
						getJSONMaker().makeDeepJSONData(getInterpretedOutputDirectory());
					}
					
					if(cfg.isIncludeLifeboatFile()) {
						File lifeboatFile = new File(getInterpretedOutputDirectory(), "lifeboat.zip");
						FileOutputStream fos = new FileOutputStream(lifeboatFile);
						fireStatus(Msg.get("ui.creatingLifeboat") + "...");
						RecoveryTool.createLifeboat(context, this, root, fos);
					}
					
					// This flag is set only after every step above has succeeded. The finally
					// block uses it to decide whether to save settings and how to report
					// completion.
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
					
					processScript(resolveScriptFile(skinDir, "finally"), globalVariables);
					processScript(resolveScriptFile(cfg.progDir, "system/finally"), globalVariables);
					// Reloaded after the finally scripts have run, before the keys below are
					// written and saved.
					lastProps.reload();
					
					if(Objects.equals(Boolean.TRUE, globalVariables.get("executedNormally"))) {
						
						// Appending leaves existing images as they were, so storing the new hash
						// then would hide a settings change from the next smart make.
						if(!isAppendImages()) {
							// Not appending, so we have remade all images, so store latests settings as the last settings
							lastProps.put("imageSettingsHash", imageSettingsHash);
						}
						lastProps.put("projectSettings", projectSettings);
						lastProps.put("folderThumbSettingsHash", folderThumbSettingsHash);
						lastProps.put("videoSettingsHash", videoSettingsHash);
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
				restart = true;
			} finally {
				if(threadPool != null) {
					threadPool.shutdown();
					threadPool = null;
				}
			}
			
		} while(restart);

		// True only when an append make ran even though the image settings changed. A smart make
		// never returns true, since it turns append off in that case.
		return new MakeResult(isAppendImages() && imageSettingsChanged);
				
	}
	
	@Unbound
	public boolean isMakingAlbum() {
		// Only true while a pool exists that has not been shut down; makeAlbum clears the pool
		// when each pass ends.
		return threadPool != null && !threadPool.isShutdown();
	}
		
	/**
	 * With fullPreparation false, only enough state is set up to evaluate templates: globals and
	 * an evaluator, without scripts, output folders or a thread pool. rootOutputDir stays null
	 * when the directory is empty and preparation is partial.
	 */
	private void prepareMakeAlbum(boolean fullPreparation) throws IllegalArgumentException, IOException, OperationAbortedException, ScriptException {

		myAssert(directory != null, Msg.get("engine.missingDirectoryError"));
		myAssert(outputDirectory != null, Msg.get("engine.missingOutputDirectoryError"));
		myAssert(thumbSize != null, Msg.get("engine.missingThumbSizeError"));
		myAssert(imageSize != null, Msg.get("engine.missingImageSizeError"));

		rootImageDir = new File(directory);
		rootOutputDir = null;
		
		if(directory != null && directory.length() > 0 || fullPreparation) {
			if(!rootImageDir.isDirectory()) {
				throw new NotADirectoryException(Msg.get("engine.notADirectoryError"), rootImageDir);
			}
			rootOutputDir = getInterpretedOutputDirectory();
		}

		skinProperties = new SkinProperties(skinDir);
		
		// Cached ASTs are built against the globals current at first use, so a fresh cache is
		// needed for each make.
		astCache = new ASTCache();
		jsonMaker = null;

		album = new PrintSafeHashMap();

		if(dateFormat != null && !dateFormat.isEmpty()) {
			df = new SafeSimpleDateFormat(dateFormat);
		} else {
			df = new SafeSimpleDateFormat();
		}

		factory = null;
		factory = getFactory();
		factory.setCached(true);
		factory.setForAlbumMaking(true);
		
		root = factory.createInstance(rootImageDir);
		
		initInterpreter();

		globalVariables = new Scope().name("Globals");

		srcResDir = new File(skinDir, "res");
		if(srcResDir.exists())
			resDir = new File(rootOutputDir, resourceDirectory);
		
		// Partial preparation ends here, before any files are created or deleted.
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
		
		processScript(resolveScriptFile(skinDir, "earlyinit"), globalVariables);
		
		setThemeImageProcessor(null);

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
			// A transformer can't be applied when output is written into the image folder itself.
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
			// The res folder is emptied when the skin asks for it or when output cleaning is on
			// and the skin or style changed. Otherwise it is only created.
			if((resDir.exists() && getSkinProperties().isSet("cleanResFolder")) || (cfg.isCleanOutputFiles() && isSkinOrStyleChanged())) {
				try (Profiler.Sample s = Profiler.profile("Emptying res folder")) {
					IO.emptyDir(resDir);
				}
			} else {
				IO.createDirectories(resDir.toPath());
			}
		} else {
			resDir = null;
			// Skins without a res folder have their resources taken from "gifs", and no output res
			// folder is used.
			srcResDir = new File(skinDir, "gifs");
		}

		boolean noLongerIncludingOriginals = isNoLongerIncludeOriginals();
		if(noLongerIncludingOriginals) {
			System.out.println(Msg.get("ui.deletingStaleOriginals"));
			AlbumSynchronizer as = new AlbumSynchronizer(this);
			Work.on(new AlbumObject[] { root }).titled(Msg.get("ui.deletingStaleOriginals"))
				.filter(ao -> !ao.isFolder() && !ao.isIncludeOriginal())
				.forEach(ao -> as.deleteOriginal(ao));
		}

		
		fireStatus(Msg.get("ui.initializing") + "...");

		processedFiles.set(0);
		totalFiles = (int)countTotalFiles(root, rootOutputDir);
		pageNamer = new StandardPageNamer(this);
		fileNamer = new StandardFileNamer();
		
		indexTemplate = new Template(new File(skinDir, "index.htt"));
		
		File slideTemplateFile = new File(skinDir, "slide.htt");
		if(slides && slideTemplateFile.exists() && slideTemplateFile.length() > 0) {
			slideTemplate = new Template(slideTemplateFile);
		} else {
			slideTemplate = null;
		}
		
		addGlobals(globalVariables, fullPreparation); 
		evaluator = new ASTEvaluator(this, globalVariables);

		setUsing(null);
		contributors = new HashSet<String>();
		// Script order matters: the system init runs first, then the skin's lib scripts, then the
		// skin's init.
		try(Profiler.Sample _s = Profiler.profile("init")) {
			processScript(resolveScriptFile(cfg.progDir, "system/init"), globalVariables);
			for (File f : resolveScriptFiles(new File(skinDir, "lib"))) {
				processScript(f, globalVariables);
			}
			processScript(resolveScriptFile(skinDir, "init"), globalVariables);
		}
		
		// Any pool left from an earlier run is shut down before being replaced with one sized by
		// cpuCores.
		if(threadPool != null) {
			threadPool.shutdown();
		}
		threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));
		VideoProcessor.setEnabled(true);
		getVideoProcessor().resetAbortedState();
	}

	/**
	 * Generates the HTML code for embedding the album on another page.
	 * @return the html code, as a string.
	 */
	String makeEmbedCode() throws IOException, ScriptException, ParameterException, ElementException {
		prepareMakeAlbum(false);
		if(threadPool != null) {
			threadPool.shutdown();
		}
		try {
			threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));

			// Objects that failed to register variables are dropped from both lists before the
			// embed page counts them.
			AlbumObject[] allObjects = excludeHidden(toArray(root.getChildren()));
			AlbumObject[] objects = excludeCategory(allObjects, Category.folder);
			if(!subdirs && !includeDirectories) {
				allObjects = objects;
			}
			
			Collection<AlbumObject> errorObjects = registerVariables(allObjects, rootOutputDir);
			allObjects = excludeErrors(allObjects, errorObjects);
			objects = excludeErrors(objects, errorObjects);
	
			currentObjects = allObjects;

			// Embed code needs the published album address, so an album that was never uploaded
			// fails here.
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
			// The skin's own embed template takes precedence over the system one.
			if(!embedFile.exists())
				embedFile = new File(cfg.progDir, "system/embed.htt");
			
			String ret = new AST(this, new Template(embedFile).toSection(embedVars)).eval(evaluator, embedVars);
	
			return ret;
		} finally {
			threadPool.shutdown();
		}
			
	}

	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Image completely loaded, no further updates needed
		if((infoflags & ImageObserver.ALLBITS) != 0) {
			// Returning false tells the image producer to stop sending updates once the whole
			// image has arrived.
			return false;
		}
		return true;
	}

}

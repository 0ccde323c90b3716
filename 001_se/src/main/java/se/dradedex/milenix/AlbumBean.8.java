package se.dradedex.milenix;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.script.ScriptException;

import net.milenix.OutputFormat;
import net.milenix.util.Profiler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.Replacer;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.TargetPage;

@SuppressWarnings({ "rawtypes" })
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	private final Config cfg = Config.getConfig();

    Scope globalVariables;
    Map<File, Scope> fileVariables;
    public AST indexAST;
    
    private boolean mediaRSS = true;
    private boolean widgetInjection = true;
  
    Dimension thumbDim = new Dimension(124, 124);
    Dimension folderThumbDim = null; // If null, use thumbDim instead

    private int cols = 6;    
    private int rows = 4;

	private int imageScale = 1;
	private int thumbScale = 1;
    
    private ThemeImageProcessor themeImageProcessor = null;
    
    private String homepageAddress					= "";
    private String indexPageName					= "index";
    private String framesetPageName = null;
    private String albumAddress						= "";
    private String skin        						= "Plain";
    private String style							= "Dark.css";
    
    private String thumbnailPrefix					= "";
    private String closeupPrefix					= "";
    
    private String pageExtension					= ".html";

    private boolean frames;

    private String textEncoding;
    private boolean writeUTF8 = true;

    OutputFormat outputFormat			= OutputFormat.JPEG;
    
    private DateFormat df = new SafeSimpleDateFormat();
    private DateFormat mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File resDir;
    
    transient AlbumObject root;
    File rootOutputDir;
    
    // Name Generator
	private PageNamer pageNamer;

    private LicenseManager licenseManager;

	private ChainedObjects chainedObjects = null;

	private SkinProperties skinProperties = new SkinProperties(skinDir);

	int currentRows;
	int indexNum;
	int imagesPerIndex;
	int indexImageCount;
	Scope indexVariables;
	ASTEvaluator evaluator;
	AlbumObject[] currentObjects;
	AlbumObject[] reallyAllObjects;
	
	private Scope createFolderVars(final AlbumObject folder, final File outputDir, final AlbumObject[] visibleObjects, AlbumObject[] objects, int level) {
		
		Scope vars = new Scope(globalVariables).name("FolderVars");
		File imageDir = folder.getFile();
		// This also sets the imagesPerIndex field that makeIndexPages reads. rows==0 means no row
		// limit, approximated as 999 rows. With 6x4 and 30 visible objects there are ceil(30/24)=2
		// index pages.
		imagesPerIndex = rows*cols;
		if (rows==0)
			imagesPerIndex = 999*cols;
		int totalIndexes = (int) Math.ceil((double) visibleObjects.length/imagesPerIndex);
		// An empty folder still gets one index page.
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
		vars.put("children", new Paginator(this, Arrays.asList(reallyAllObjects)));
		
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
		
		// Subfolders link to the parent folder's index page one level up. The root, or any folder
		// in frames mode, links to homepageAddress, or else to an index file already present in
		// the parent output directory.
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
		
		// Chained navigation treats each folder as a single index. Per-page values put into
		// indexVariables later shadow these.
		if (getChainedObjects()!=null) {
		    vars.putNotNull("previousIndexPage", chainedObjects.getPreviousPath(folder,true));
		    vars.putNotNull("nextIndexPage", chainedObjects.getNextPath(folder,true));
		    
		    vars.put("indexNum", 1);
            vars.put("totalIndexes", 1);
		}
		
		String rootPath = IO.relativePath(rootOutputDir, outputDir);
		vars.put("rootPath", rootPath);
		// Without a shared resource directory, paths stay folder-relative and each folder gets its
		// own styles.css (see makeIndexPages).
		vars.put("resPath", resDir!=null?IO.relativePath(resDir, outputDir):"gifs");
		vars.put("stylePath", resDir!=null?IO.relativePath(resDir, outputDir)+"/styles.css":"styles.css");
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
    
    @SuppressWarnings("unchecked")
	private void makeIndexPages(AlbumObject folder, File outputDir, AlbumObject[] visibleObjects, Scope folderVars) throws IOException, ElementException, ScriptException {
    	try (Profiler.Sample sample = Profiler.profile()) {
	    	File imageDir = folder.getFile();
	    	
	    	// imagesPerIndex is not recomputed here; it is the field set by createFolderVars, so
	    	// that method must run for this folder first.
	    	int totalIndexes = (int) Math.ceil((double) visibleObjects.length/imagesPerIndex);
	    	if (totalIndexes==0)
	        	totalIndexes = 1;
	    	
	    	if (skinProperties.isSet("singleIndexPage"))
	    		totalIndexes = 1;
	    	
        	// styles.css is only copied per folder when no shared resource directory is used.
        	if (resDir==null) {
        		File styleFile = new File(skinDir,"styles/"+style);
        		if (style != null && styleFile.exists()) {
            		processTemplateFile(styleFile, new File(outputDir, "styles.css"));
        		}
        	}
        	
        	File framesetFile = new File(skinDir,"frameset.htt");
        	if (framesetFile.exists()) {
        		processTemplateFile(framesetFile, new File(outputDir, framesetPageName+pageExtension));
        	}	
	    	
        	Paginator children = new Paginator(this, Arrays.asList(reallyAllObjects));
	    	for (indexNum=0; indexNum<totalIndexes; indexNum++) {
	        	TargetPage indexPage;
		        	indexPage = new TargetPage(new File(outputDir, pageNamer.getIndexName(imageDir,indexNum)));
	        	
		        	indexVariables = new Scope(folderVars).name("IndexVars");
		        	
		            indexVariables.put("indexPage", encode(pageNamer.getIndexName(imageDir,indexNum)));
		        	// Objects on this page. With 30 objects and 24 per page, page indexNum=1 gets
		        	// min(24, 30-24)=6, and with 6 columns currentRows=ceil(6/6)=1.
		        	indexImageCount = Math.min(imagesPerIndex, visibleObjects.length-(indexNum*imagesPerIndex));
		            indexVariables.put("indexImageCount", indexImageCount);
		            currentRows = (int)Math.ceil((double)indexImageCount/cols);
		            indexVariables.put("currentRows", currentRows);
		            // Paging variables are only set when there is more than one page. Otherwise
		            // the folder-level values, including those set for chained objects, stay
		            // visible.
		            if (totalIndexes > 1) {
		            	indexVariables.put("children", children.page(indexNum));
		            	indexVariables.put("indexNum", indexNum+1);
		        	    indexVariables.put("totalIndexes", totalIndexes);
		            	if (indexNum > 0)
		            		indexVariables.put("previousIndexPage", encode(pageNamer.getIndexName(imageDir,indexNum-1)));
		            	if (indexNum < totalIndexes-1)
		            		indexVariables.put("nextIndexPage", encode(pageNamer.getIndexName(imageDir,indexNum+1)));
		            }

		            // Each visible object's scope is re-parented to this page's scope before
		            // evaluation, so its template lookups resolve through the current page.
		            // imageNum is 1-based and counts across the whole folder, not per page.
		            for (int i=indexNum*imagesPerIndex;i<visibleObjects.length && i<imagesPerIndex*(indexNum+1);i++) {
		            	Scope locals = visibleObjects[i].getVars();
		            	locals.setOuter(indexVariables);
		            	locals.put("imageNum", i+1);
		            }

					String indexContent = indexAST.eval(evaluator, indexVariables);
					if (mediaRSS)
						indexContent = injectMediaRssCode(indexContent, false);
					if (widgetInjection && skinProperties.isAutoWidgetInjection())
						indexContent = injectWidgetCode(indexContent, "index", IO.relativePath(rootOutputDir, outputDir));
					indexPage.writeChangesBg(indexContent, writeUTF8?"UTF-8":textEncoding);
		    		// This runs on every index page iteration, and each time it targets the same
		    		// album.rss in outputDir.
		    		if (mediaRSS) {
		    			File mediaRSSFile = new File(skinDir,"album.rss");
		    			// The skin's own feed template takes precedence over the program's system
		    			// copy.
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
		    					// The RSS template always runs under BeanShell. A separate
		    					// evaluator gets the global and folder scopes entered first, and
		    					// they are exited in reverse order afterwards.
		    					if (rssEvaluator.getScriptLanguage()!=ScriptLanguage.BEANSHELL) {
		    						rssEvaluator = new ASTEvaluator(this, ScriptLanguage.BEANSHELL);
		    						rssEvaluator.enterScope(globalVariables);
		    						rssEvaluator.enterScope(folderVars);
		    					}
		    					rssEvaluator.enterScope(rssVars);
		    					data = new AST(this, new Template(mediaRSSFile).toSection(rssVars)).eval(rssEvaluator);
		    					rssEvaluator.exitScope(rssVars);
		    					// The shared evaluator only had rssVars added, so only the private
		    					// evaluator unwinds the outer scopes.
		    					if (rssEvaluator!=evaluator) {
		    						rssEvaluator.exitScope(folderVars);
		    						rssEvaluator.exitScope(globalVariables);
		    					}
		    					// The feed is always UTF-8, whatever writeUTF8 and textEncoding
		    					// say.
		    					mediaRSSPage.writeChangesBg(data, Charset.forName("UTF-8"));
		    				}
		    			}
		    		}
		    		else
		    			new File(outputDir,"album.rss").delete();
	        }
    	}
    }

	private String injectMediaRssCode(String template, boolean slide) {
		// Slide pages live one directory below the feed, hence "../".
		String path = slide?"../":"";
		path += "album.rss";
		String injectCode = "<link rel=\"alternate\" href=\""+path+"\" type=\"application/rss+xml\""+(isXHTML(template)?"/>":">");
		// Only the exact spellings "</head>" and "</HEAD>" are matched, and the earlier one wins.
		// MAX_VALUE marks "not found", so a page with neither is returned unchanged.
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

	private String injectWidgetCode(String template, String pageType, String rootPath) {
		String injectCode = getWidgetInjectionCode(pageType, rootPath);
		// The last closing body tag in either spelling is used. Neither found gives -1, and a tag
		// at position 0 is also skipped.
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

		// A user id of -1 means no user is known, so the GUID is sent instead.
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
	
	private static boolean isXHTML(String doc) {
		// Without a DOCTYPE, any "/>" in the page counts as XHTML. With one, only the DOCTYPE text
		// up to its first ">" is checked.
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

	static Dimension getThumbDim(Scope locals) {
    	// Each value must come back as an Integer: anything else throws ClassCastException, and
    	// null throws NullPointerException on unboxing.
    	return new Dimension((Integer)interpretDataType(locals.get("maxThumbWidth")), (Integer)interpretDataType(locals.get("maxThumbHeight")));
	}

	static Dimension getImageDim(Scope locals) {
		return new Dimension((Integer)interpretDataType(locals.get("maxImageWidth")),(Integer)interpretDataType(locals.get("maxImageHeight")));
	}

	static Dimension getFolderThumbDim(Scope locals) {
		return new Dimension((Integer)interpretDataType(locals.get("maxFolderThumbWidth")), (Integer)interpretDataType(locals.get("maxFolderThumbHeight")));
	}

	private void addFilteredImageSizes(AlbumObject ao, Orientation orientation) throws IOException {
		// An object counts as having an icon only if it is not a displayable image and has no
		// representing image file. Icons keep the plain fitted dimensions below.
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
			// Rotated videos swap the stored width and height.
			if (orientation.isRotated()) {
				videoWidth = props.get("videoHeight", newDim.width);
				videoHeight = props.get("videoWidth", newDim.height);
			} else {
				videoWidth = props.get("videoWidth", newDim.width);
				videoHeight = props.get("videoHeight", newDim.height);
			}
			// Capping only applies when the original is not included and a concrete resolution is
			// chosen.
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
			// Linking originals divides the source size directly, e.g. 4000x3000 with imageScale 2
			// gives 2000x1500 (integer division).
			vars.put("imageWidth", newDim.width/imageScale);
			vars.put("imageHeight", newDim.height/imageScale);
		}
		// Folders use folderThumbDim when set, otherwise the common thumbDim.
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

	private static final Set<String> ignoredVars = new HashSet<String>();
	static {
		ignoredVars.add("explorer");
		ignoredVars.add("licenseManager");
		ignoredVars.add("engine");
		ignoredVars.add("window");
		ignoredVars.add("context");
		ignoredVars.add("licenseManager");
	}

	@SuppressWarnings("unchecked")
	static Replacer fillReplacer(Replacer replacer, Map variables) {
		Iterator it = variables.entrySet().iterator();
    	while (it.hasNext()) {
    		Map.Entry e = (Map.Entry)it.next();
			// Null and non-printable values are skipped. Keys are cast to String, so a non-String
			// key throws ClassCastException.
			if (e.getValue()!=null && Template.isPrintable(e.getValue())) {
    			replacer.add("$"+((String)e.getKey()), e.getValue().toString());
    		}
    	}
    	return replacer;
	}

	private String getMileNixWeb() {
		// In frames mode the frameset page is the entry page.
		return (framesetPageName!=null?framesetPageName:indexPageName) + pageExtension;
	}

	private String getExistingWeb(File dir) {
		// The first existing name wins, and the album's own page name is tried first.
		String indexFiles[] = { getMileNixWeb(), "index.htm", "index.html", "index.jsp", "index.asp", "index.php3" };
		for (String indexFile : indexFiles) {
			File test = new File(dir, indexFile);
			if (test.exists()) {
				return indexFile;
			}
		}
		return null;
	}

	public String getTargetThumbName(File file) {
		return getTargetThumbName(file, outputFormat.getExtension());
	}

	public String getTargetThumbName(File file, String defExt) {
		// The prefix is added before webSafe, so it is sanitized along with the name.
		String targetName = thumbnailPrefix + doGetTargetName(file, true, defExt);
		targetName = IO.webSafe(targetName);
		return targetName;
	}
	
	public String getTargetName(File file) {
		String targetName = closeupPrefix + doGetTargetName(file, false);
		targetName = IO.webSafe(targetName);
		return targetName;
	}
}

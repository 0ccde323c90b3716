package se.dradedex.milenix;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Descriptor;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import javax.script.ScriptException;

import marcoschmidt.ImageInfo;
import net.milenix.metadata.exif.ExtendedExifDescriptor;
import se.dradedex.tags.Template;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.VersionNumber;

/**
 * Album engine that collects the variables templates see for the whole album and for each album
 * object, and computes relative link paths between pages, thumbnails, slides and originals.
 */
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    /**
     * Static, so every engine instance in the process shares the same application map.
     */
    protected static final Map application = new PrintSafeHashMap();

    private final Config cfg = Config.getConfig();

    private Map album;                     // The global album variables
    Template slideTemplate;
    private boolean excludeBacklinks = false;
    private int totalFiles;                     // Total number of image files

    private String directory = "";              // The root of the directory being processed
    private String folderThumbSize = "";
    private boolean processFolderThumbs = false;
    /** The maximum size of a thumbnail */
    Dimension thumbDim = new Dimension(124, 124);
    Dimension folderThumbDim = null;
    /** The maximum size of a slide */
    Dimension imageDim = new Dimension(640, 480);

    private int cols = 6;                   // Number of columns in thumb pages
    private int rows = 4;                   // Number of rows in thumb pages
    private MileNixContext context;
    private boolean updatedDirsOnly = false;  // If the updated directories only option is selected
    private String homepageAddress = "";
    private String homepageLinkText = "";

    private String skin = "Plain";
    private String style = "Dark.css";
    private String thumbDirectory = "thumbs";
    private String closeupDirectory = "slides";
    private String slideDirectory = "slides";
    private String closeupPrefix = "";
    private String pageExtension = ".html";

    private Map userVariables = new PrintSafeHashMap();      // User variables
    private Map skinVariables = new PrintSafeHashMap();
    private String textEncoding;
    private boolean writeUTF8 = true;

    // Comments
    boolean jpegComment = false;
    boolean iptcCaption = true;
    boolean exifUserComment = false;
    boolean exifImageDescription = false;

    private DateFormat df = new SafeSimpleDateFormat();
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File resDir;
    public File srcResDir;
    private File rootImageDir;                 // The root of the directory being processed

    transient AlbumObject root;
    File rootOutputDir;                   // The output directory

    /**
      * Adds links to the album object
      *
      * @param	ao	The album object
      * @param	outputDir	root output directory for the album
      * @param	fromDir	the links are calculated relative to this directory
      * @param   inSlides if the object is added to the slides dir
      */
    File addImageLinks(AlbumObject ao, File outputDir, File fromDir, boolean inSlides) throws IOException {
        // Links are built either from index pages or from slide pages. With slideDirectory
        // "slides", an image a.jpg is "slides/a.jpg" from an index page but "a.jpg" from a slide
        // page, while thumbs go from "thumbs/..." to "../thumbs/...".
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
        if (ao.isFolder()) {
            // Calculate paths
            closeupPath = fromSlides + encode(file.getName()) + "/" + getMileNixWeb();

            representingFile = ao.getRepresentingImageFile();

            if (representingFile != null) {
                String path = "";
                // With a folder thumbnail size, the folder has its own thumbnail in this level's
                // thumbs directory. Otherwise the links reach into the subfolder's thumbs and
                // slides directories for the representing object.
                if (folderThumbDim != null) {
                    imagePath = fromSlides + thumbDirectory + "/" + thumbFileName;
                    thumbPath = imagePath;
                } else {
                    AlbumObject rep = ao.getRepresentingAlbumObject();
                    String pathFromRoot = rep.getPathFromRoot();
                    int slashIndex = pathFromRoot.lastIndexOf('/');
                    if (slashIndex > -1) {
                        path = pathFromRoot.substring(0, slashIndex);
                    }

                    // Relative position of the representing object's folder from this folder. When
                    // both are the same folder the result is ".", which is cleared so that no
                    // extra segment is added.
                    path = IO.relativePath(path, ao.getPathFromRoot());
                    if (".".equals(path)) {
                        path = "";
                    }

                    // The target names go in unencoded and the whole combined path is encoded
                    // once, unlike the other branches, which encode each name on its own.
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
                // A folder with no representing image shows an icon, which is copied into the
                // resource directory. A folder must always end up with a representing file, hence
                // the exception.
                representingFile = FileFilters.getIconFor(file, this);
                if (representingFile == null) {
                    throw new RuntimeException("null representing file for " + file);
                }
                IO.copyFile(representingFile, resDir, false);
                String s = resPath + "/" + representingFile.getName();

                imagePath = s;
                iconPath = s;
                thumbPath = s;
            }
        } else if (!isSupportedImage(file)) {
            String originalPath1 = getOriginalPath(ao, outputDir, fromDir);
            originalPath = originalPath1;
            closeupPath = originalPath1;
            videoPath = originalPath1;

            // Points at the converted video only when the original is not included and the video
            // processor handles the format. Otherwise it stays on the original.
            if (!includeOriginal(ao) && getVideoProcessor().isFormatSupported(file)) {
                videoPath = encode(IO.relativePath(getVideoProcessor().getOutputVideoFile(file, outputDir), fromDir));
            }

            // Non-image files only get a slide page when there is a slide template and the video
            // processor supports the format.
            if (slideTemplate != null && getVideoProcessor().isFormatSupported(file)) {
                closeupPath = toSlides + IO.baseName(fileName) + pageExtension;
            }

            if (thmFile != null && thmFile.exists()) {
                thumbPath = fromSlides + thumbDirectory + "/" + thumbFileName;
                imagePath = toSlides + fileName;
                representingFile = thmFile;
            } else {
                representingFile = FileFilters.getIconFor(file, this);
                // The icon is only copied into the resource directory when the factory is making
                // an album.
                if (ao.getFactory().isForAlbumMaking()) {
                    IO.copyFile(representingFile, resDir, false);
                }

                String s = resPath + "/" + representingFile.getName();

                imagePath = s;
                iconPath = s;
                thumbPath = s;
            }
        } else {
            thumbPath = fromSlides + thumbDirectory + "/" + thumbFileName;

            if (thmFile != null && thmFile.exists()) {
                representingFile = thmFile;
            } else {
                representingFile = file;
            }

            String il = getImageLinking(ao);
            // Sets the slide page as closeup target. The linking branches below overwrite it when
            // there is no slide template.
            if (slideTemplate != null
                    || il.equals("LinkOriginalsViaScaled")) {
                closeupPath = toSlides + IO.baseName(fileName) + pageExtension;
            }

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
        // Needs closeupPath and thumbPath already set. The renditions come from vars filled
        // earlier, and nothing is stored when no srcset results.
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

        // The representing file is both stored for templates and returned to the caller.
        vars.put("representingFile", representingFile);

        return representingFile;
    }

    public String getMileNixVersion() {
        return "34.2.1";
    }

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
        Dimension ftd;
        try {
            // An unparsable folder thumbnail size falls back to the normal thumbnail size.
            ftd = parseSize(folderThumbSize);
        } catch (IllegalArgumentException ex) {
            ftd = thumbDim;
        }
        vars.put("maxFolderThumbWidth", ftd.width);
        vars.put("maxFolderThumbHeight", ftd.height);
        vars.put("processFolderThumbs", processFolderThumbs);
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

        int tf = totalFiles;
        // Recounts files only for a full preparation in updated-directories-only mode. On
        // IOException the stored totalFiles is kept.
        if (updatedDirsOnly && root != null && fullPreparation) {
            try {
                rootImageDir = new File(directory);
                tf = MileNixUtilities.countCategories(root).getFileCount();
            } catch (IOException e) {
                // Ignore, use totalFiles
            }
        }
        vars.put("executedNormally", false);
        vars.put("totalAlbumImages", tf);
        vars.put("textEncoding", writeUTF8 ? "UTF-8" : textEncoding);

        // Must run before the generator URL line, which reads the "localeObject" this call puts.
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

            // Without a valid license, a promotion the user cancelled is dropped and saved. A
            // fresh one is then fetched when none remains, and it is stored only if non-empty.
            // With a valid license any promotion is removed.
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

        // Skin variables, then user variables, are applied last, so user values override skin
        // values and every global set above.
        vars.putAll(skinVariables);
        vars.putAll(userVariables);

        if (!excludeBacklinks) {
            vars.put("creditText", getCreditText().toString());
        }

        // A stored promotion forces backlinks off and removes the credit text, even if a user
        // variable set them.
        if (root != null && root.getProperties().containsKey("promotion")) {
            vars.put("excludeBacklinks", true);
            vars.remove("creditText");
        }
    }

    /**
     * Returns the first usable comment in this order: JPEG comment, IPTC caption, EXIF user
     * comment, then EXIF IFD0 Windows comment or image description. Each source counts only when
     * its flag is on. Returns "" rather than null when nothing is found.
     */
    String readEmbeddedComment(AlbumObject ao) {
        String comment = null;
        if (jpegComment) {
            try {
                ImageInfo ii = getImageInfo(ao.getFile());
                String jpegComment = "";
                int ncomm = ii.getNumberOfComments();
                for (int i = 0; i < ncomm; i++) {
                    // Several JPEG comments are joined with ", ", so "a" and "b" become "a, b".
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
                    ExifSubIFDDirectory exifDir = (ExifSubIFDDirectory) metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                    ExtendedExifDescriptor desc = new ExtendedExifDescriptor(exifDir);
                    // Unlike the other sources, the user comment is not checked against the
                    // boilerplate prefixes.
                    comment = desc.getUserCommentDescription();
                    if (exists(comment)) {
                        return comment;
                    }
                }

                if (exifImageDescription && metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
                    ExifIFD0Directory exifIDF0Dir = (ExifIFD0Directory) metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                    ExifIFD0Descriptor desc = new ExifIFD0Descriptor(exifIDF0Dir);
                    comment = desc.getWindowsCommentDescription();
                    // The Windows comment is preferred. The image description is used only when
                    // that is absent and the description is not a boilerplate string.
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
                // The skin's "texts" subdirectory is tried first, then the skin directory itself.
                texts = SmartResourceBundle.getBundle(new File(skinDir, "texts"), "texts", locale);
            } catch (MissingResourceException ex) {
                texts = SmartResourceBundle.getBundle(skinDir, "texts", locale);
            }

            Iterator it = texts.getKeys().iterator();
            while (it.hasNext()) {
                String k = (String) it.next();
                // Each bundle key k is exposed as "text.k", and the whole bundle as "texts" and
                // "text".
                vars.put("text." + k, texts.getString(k));
            }
            vars.put("texts", texts);
            vars.put("text", texts);

        } catch (MissingResourceException ex) {
            MileNix.logger.fine(ex.toString());
        }
    }

    /**
     * True when the text starts with one of the fixed strings that cameras and imaging software
     * write by default, so it is not taken as a caption. Null gives false.
     */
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

    public void registerVariables(File f, File outputDir) throws IOException, ScriptException {
        // Wraps the plain file as an album object through the factory before registering its
        // variables.
        AlbumObject ao = getFactory().createInstance(f);
        registerVariables(ao, outputDir, true);
    }
}

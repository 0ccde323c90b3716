package se.dradedex.milenix;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javafx.util.Pair;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import net.milenix.Variant;
import net.milenix.filterManager.FilterRenderer;
import net.milenix.util.Profiler;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;
import se.dradedex.util.annotations.CallOrder;
import se.dradedex.util.annotations.Unbound;

/**
 * The main class for album making, contains properties needed for album making
 * and fires events being used by the GUI before, during and after album
 * making.
 *
 */
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

    /**
     * The configuration object to get global properties
     */
    private final Config cfg = Config.getConfig();

    private boolean mediaRSS = true;

    private boolean generateJSON = false;

    private String notes = "";

    private boolean notifyNotes = true;

    private boolean widgetInjection = true;

    private boolean excludeBacklinks = false;

    private String userName = ""; // NOI18N

    private String directory = ""; // NOI18N

    private int rows = 4;

    private int limit = 0;

    private boolean makeImages = true;

    private boolean smartMake;

    private boolean includeOriginals;

    static private enum MakeMode {

        smart, all, changes
    };

    private MileNixContext context;

    /**
     * null means no listeners have been registered; every fire method checks for it before
     * iterating.
     */
    private transient java.util.ArrayList albumBeanListeners;

    private boolean subdirs = true;

    private boolean appendImages = false;

    private boolean updatedDirsOnly = false;

    private boolean excludeByDefault = false;

    private boolean keepMetaData = false;

    private boolean keepXmpData = true;

    private String homepageAddress = "";

    private String homepageLinkText = "";

    private String indexPageName = "index";

    private String imageOrdering = "OrderByDate";

    private boolean metaData = true;

    private String outputDirectory = "album"; // NOI18N

    private String albumAddress = "";

    private boolean copyOriginals = true;
    private String skin = "Plain";

    private String lastSkin = "";

    private String style = "Dark.css"; // NOI18N

    private String resourceDirectory = "res"; // NOI18N

    private String thumbDirectory = "thumbs"; // NOI18N

    /**
     * Closeups and slides both default to "slides", so they share one directory unless changed.
     */
    private String closeupDirectory = "slides"; // NOI18N

    private String slideDirectory = "slides"; // NOI18N

    private String thumbnailPrefix = "";

    private String pageExtension = ".html"; // NOI18N

    private LinkedList<JAFilterNode> filters = new LinkedList<JAFilterNode>();

    private boolean removeDiacritics = false;

    /**
     * File pointing to skin. Read-only for outside code.
     */
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);

    /**
     * File pointing to resource directory. Read-only for outside code.
     */
    public File srcResDir;

    private String webPassword = "";

    /**
     * This relies on skinDir being declared above it, so it is already set from the default skin
     * when this field initializes.
     */
    private SkinProperties skinProperties = new SkinProperties(skinDir);

    private Object slideModel;

    /**
     * Maintains reusable hierarchy of script engines
     */
    ScriptEnginePool scriptEnginePool;
    /**
     * Script language of the skin's init script
     */
    private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;

    /**
     * Classloader for skin
     */
    private URLClassLoader classLoader;

    /**
     * Cache for precompiled hook scripts
     */
    private Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache = new HashMap<File, Pair<Long, javax.script.CompiledScript>>();

    /**
     * Adds a filter to the chain of filters being applied to images at the
     * given stage.
     *
     * @param filter the filter to add
     * @param stage
     * @return true (always)
     */
    public boolean addFilter(JAFilter filter, int stage) {
        // Duplicates are allowed. Within a stage, filters run in the order they were added.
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
        // A new node is built and matched by equality, and LinkedList.remove drops only the first
        // equal node.
        return filters.remove(new JAFilterNode(filter, stage));
    }

    /**
     * Removes all filters.
     */
    public void removeAllFilters() {
        // The list is replaced instead of cleared, so a loop already iterating the old list
        // finishes over the old filters.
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
        // The copy has the same size and type. A TYPE_CUSTOM image makes this constructor throw
        // IllegalArgumentException.
        BufferedImage bi = new BufferedImage(
                im.getWidth(),
                im.getHeight(),
                im.getType());
        Graphics2D g = bi.createGraphics();
        g.drawImage(im, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * getDeclaredMethod sees only methods declared in that exact class, so the search walks up to
     * Object. Only methods without parameters are found. NoSuchMethodException is thrown only
     * after Object has been checked.
     */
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
        try (Profiler.Sample _s = Profiler.profile()) {
            Scope local = new Scope(vars).name("Process filters");
            local.put("stage", stage);
            // The scale seen by filters is the caller's scale times the factor for this stage.
            local.put("scale", scale * getScaleForStage(stage));
            local.put("engine", this);
            // The renderer's own filters run before the installed chain, and only for stages 1 and
            // 2. Stage 3 sees only installed filters.
            if (filterRenderer != null && stage == 1) {
                im = filterRenderer.applyPrescaleFilters(im);
            } else if (filterRenderer != null && stage == 2) {
                im = filterRenderer.applyPostscaleFilters(im);
            }
            // The first stage 3 filter gets a private copy, so those filters may change pixels
            // without touching the caller's image. The flag keeps it to a single copy per call.
            boolean isACopy = false;
            for (JAFilterNode node : filters) {
                try {
                    if (node.getStage() == stage) {
                        if (stage == 3 && !isACopy) {
                            im = copyImage(im);
                            isACopy = true;
                        }
                        JAFilter filter = node.getFilter();
                        // Exclusion is checked against the caller's vars, not the local scope. For
                        // stage 3 the copy is made even when every filter ends up excluded.
                        if (isExcluded(filter, vars)) {
                            continue;
                        }
                        if (MileNix.logger.isLoggable(Level.FINER)) {
                            System.out.println("Rendering with filter " + filter.getClass()); // NOI18N
                        }
                        // If cloning fails, the installed filter instance itself is used for this
                        // image.
                        JAFilter clone = filter;
                        try {
                            // Clone the filter using clone, or by reconstructing and binding 
                            if (filter instanceof Cloneable) {
                                // Object.clone is protected, so the method is looked up through
                                // the superclasses and made accessible before it is invoked.
                                Method cloneMethod = getDeclaredMethodTravelUp(filter.getClass(), "clone");
                                cloneMethod.setAccessible(true);
                                clone = (JAFilter) cloneMethod.invoke(filter);
                                MileNix.logger.finest(filter.getClass() + " cloned with Object.clone");
                            } else {
                                // Filters that are not Cloneable need an accessible no-argument
                                // constructor. Their bean properties are then copied onto the
                                // fresh instance.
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
        // This set holds fully qualified class names and needs an exact match.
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
                // Separators are a comma or a space, with one optional whitespace on each side, so
                // "Sharpen, Frame" yields "Sharpen" and "Frame". Each token matches by substring,
                // so "Sharpen" excludes every class whose name contains it.
                for (String name : excludeFilter.split("\\s?[, ]\\s?")) { // NOI18N
                    if (filter.getClass().getName().contains(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This writes stage and scale straight into the caller's vars, unlike processFilters, which
     * uses a child scope. Only filters implementing ModifiesSize change the size, and they apply
     * in chain order after the renderer.
     */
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
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;

            // Each listener gets the message plus a callback that shows a yes/no dialog. The first
            // listener that answers false aborts the run, and later listeners are not asked. With
            // no listeners, the call returns as if confirmed.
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
        MileNix.logger.finest(folder.getName());
        if (albumBeanListeners != null) {
            ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
            for (AlbumBeanListener l : listeners) {
                // An abort from any listener throws at once, so listeners after it are not
                // notified of this folder.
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
        // smartMake takes precedence; appendImages only chooses between changes and all.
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
        // The extension check ignores case, so "Dark" becomes "Dark.css" while "Dark.CSS" is kept
        // as given.
        if (!newStyle.toLowerCase().endsWith(".css")) {
            newStyle += ".css";
        }
        style = newStyle;
        // Hints are looked up under skinDir, so skinDir must already point at the chosen skin, as
        // setSkin leaves it.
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
        // Surrounding whitespace is removed. A null name throws NullPointerException.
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
        // Unknown names fall back to "OrderBySimpleName" rather than being rejected. A null
        // argument throws NullPointerException.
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
        // A named ordering discards any custom comparator.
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

    private Comparator customImageOrdering;
    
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
        // Without a valid license, the flag stays true whatever is passed.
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
        // The old value is captured before assignment so listeners receive both values.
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
        File f = new File(getOutputDirectory());
        // A relative path such as "album" is resolved against the imported directory field. An
        // absolute path is returned as is.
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
        // The old value is captured before assignment so listeners receive both values.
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
        // Any unknown value, such as "LinkScaled", turns on scaled images and turns off originals.
        // A null argument throws NullPointerException from the switch.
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
        // makeImages alone does not select a mode. Both false and makeImages-only map to
        // "LinkScaled", so a round trip through setImageLinking always yields makeImages true.
        if (includeOriginals && makeImages) {
            return "LinkOriginalsViaScaled"; // NOI18N
        } else if (includeOriginals) {
            return "LinkOriginals"; // NOI18N
        } else {
            return "LinkScaled"; // NOI18N
        }
    }

    /**
     * useOriginal wins over everything else. The per-object variable counts only when it is
     * Boolean.TRUE, so a String "true" is ignored.
     */
    private boolean includeOriginal(AlbumObject ao) {
        if (ao.isUseOriginal()) {
            return false;
        }
        return includeOriginals
                || Boolean.TRUE.equals(ao.getVars().get("includeOriginal"));
    }

    /**
     * Per-object settings override the global linking. useOriginal always links originals, and
     * includeOriginal upgrades "LinkScaled" to "LinkOriginalsViaScaled".
     */
    String getImageLinking(AlbumObject ao) {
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

    private boolean visibleOnProfilePage = true;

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
        if (newSkin == null) {
            throw new IllegalArgumentException("Passing null as skin name");
        }
        // lastSkin is updated even when the name is unchanged. The null check comes first so a
        // rejected call leaves both fields untouched.
        lastSkin = skin;
        this.skin = newSkin;
        // skinDir must be set before the resource directory, skin properties and init script are
        // derived from it.
        skinDir = cfg.chainedSkinsDir.getFile(skin);
        srcResDir = new File(skinDir, "res"); // NOI18N
        skinProperties = new SkinProperties(skinDir);
        slideModel = getSlideModel();
        File initScript = resolveScriptFile(skinDir, "init"); // NOI18N
        scriptLanguage = resolveScriptLanguage(initScript);
        // Script engines, the compiled script cache and the classloader are rebuilt only on the
        // first call or when the skin name changes. Selecting the same skin again keeps the
        // compiled scripts.
        if (classLoader == null || !newSkin.equals(lastSkin)) {
            // Reset script engines, script cache and classloader for the new skin
            scriptEnginePool = null;
            compiledScriptCache = new HashMap<File, Pair<Long, javax.script.CompiledScript>>();
            setClassLoader();
        }
        // Headless settings load first, then hints are added with putAll. A key present in both
        // files takes the hint's value.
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
        // The change event fires only after all skin-dependent state has been replaced.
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
        // Only the presence of a dot is checked, before trimming. "html" is rejected while " .html
        // " is stored as ".html".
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
}

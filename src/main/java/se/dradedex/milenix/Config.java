/*
 * Holds the program's settings in one lazily created shared instance, together with enums whose
 * constants turn into display text through Msg lookups. Construction picks a program directory by
 * checking for skins and plugins folders under the working directory. If either folder is missing,
 * it tries a system property, then the class path or class location. It then builds
 * ChainedDirectory chains, putting matching folders from MiniConfig's config directory in front
 * when that directory is set. Many setters report changes to PropertyChangeListeners while others
 * only assign, and a few also push the value into global state such as the default Locale, logger
 * levels, system properties or the Watchdog.
 */
package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.dnd.DnDConstants;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;

import javax.swing.filechooser.FileSystemView;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.IO;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.Unbound;

/**
 * Settings live in private fields with bean-style accessors; a setter that fires an event uses the
 * field name as the property name, and listeners registered by name must match that exact string.
 */
public class Config implements Serializable {
    /**
     * Fully qualified look-and-feel class names kept as public constants for other code to refer
     * to by name.
     */
    public static final String DARCULA_LAF_NAME = "com.bulenkov.darcula.DarculaLaf";
    public static final String FLAT_DARCULA_LAF_NAME = "com.formdev.flatlaf.FlatDarculaLaf";
    /**
     * Each constant carries a message key, and toString resolves it through Msg on every call, so
     * the displayed text follows the bundle that setLanguage reloads.
     */
    public enum LabelType {
        list                    ("ui.list"),
        details                 ("ui.details"),
        fileName                ("ui.fileName"),
        title                   ("edit.titleLabel"),
        caption                 ("ui.caption"),
        keywords                ("edit.keywords");

        private String nameKey;

        LabelType(String nameKey) {
            this.nameKey = nameKey;
        }

        @Override
        public String toString() {
            return Msg.get(nameKey);
        }
    }

    /**
     * Several keys here are the same as in LabelType (fileName, title, caption, keywords), so both
     * enums show identical wording for those entries.
     */
    public enum FieldType {
        fileName                ("ui.fileName"),
        title                   ("edit.titleLabel"),
        caption                 ("ui.caption"),
        keywords                ("edit.keywords"),
        cameraDate              ("edit.cameraDateOrdering"),
        added                   ("info.added"),
        modified                ("info.modified"),
        creator                 ("edit.creator"),
        rights                  ("edit.rights"),
        rightsURL               ("edit.rightsURL"),
        size                    ("info.size"),
        dimensions              ("info.dim");

        private String nameKey;

        FieldType(String nameKey) {
            this.nameKey = nameKey;
        }

        @Override
        public String toString() {
            return Msg.get(nameKey);
        }
    }

    /**
     * Pairs each choice with a preferred drag-and-drop action and an alternative: ASK and COPY
     * prefer ACTION_COPY and fall back to ACTION_LINK, while LINK swaps them, so LINK.getAction()
     * returns ACTION_LINK and LINK.getAltAction() returns ACTION_COPY.
     */
    public enum FileAddMethod {
        ASK                     ("ui.ask", DnDConstants.ACTION_COPY, DnDConstants.ACTION_LINK),
        COPY                    ("ui.copy", DnDConstants.ACTION_COPY, DnDConstants.ACTION_LINK),
        LINK                    ("ui.link", DnDConstants.ACTION_LINK, DnDConstants.ACTION_COPY);

        private int dndAction;
        private int altDndAction;

        private String nameKey;
        FileAddMethod(String nameKey, int dndAction, int altDndAction) {
            this.nameKey = nameKey;
            this.dndAction = dndAction;
            this.altDndAction = altDndAction;
        }

        @Override
        public String toString() {
            return Msg.get(nameKey);
        }

        public int getAction() {
            return dndAction;
        }

        public int getAltAction() {
            return altDndAction;
        }
    }

    /**
     * The message key is "prefs." plus the constant name, e.g. doNothing looks up
     * "prefs.doNothing", so renaming a constant also changes the key it needs.
     */
    public enum AfterPublishAction {
        openPublishedAlbum,
        doNothing;

        @Override
        public String toString() {
            return Msg.get("prefs." + name());
        }
    }

    /**
     * Uses the same "prefs." prefix as AfterPublishAction, so a constant name repeated across the
     * two enums would resolve to the same message.
     */
    public enum ProjectOrdering {
        projectsByUse,
        projectsByName,
        projectsByReverseName;

        @Override
        public String toString() {
            return Msg.get("prefs." + name());
        }
    }

    /**
     * The key is "outputDirectoryLocation." plus the constant name, e.g. web looks up
     * "outputDirectoryLocation.web".
     */
    public enum OutputDirectoryLocation {
        project,
        web;

        @Override
        public String toString() {
            return Msg.get("outputDirectoryLocation." + name());
        }
    }

    /**
     * The key is "previewMode." plus the constant name, e.g. windowed looks up
     * "previewMode.windowed".
     */
    public enum PreviewMode {
        integrated,
        windowed,
        external;

        @Override
        public String toString() {
            return Msg.get("previewMode." + name());
        }
    }

    /**
     * Wraps java.util.logging levels in lower-case constants ordered from OFF, the highest Level
     * value, down to ALL, the lowest, so declaration order runs from least to most verbose.
     */
    public enum LoggingLevel {
        off(Level.OFF),
        severe(Level.SEVERE),
        warning(Level.WARNING),
        info(Level.INFO),
        config(Level.CONFIG),
        fine(Level.FINE),
        finer(Level.FINER),
        finest(Level.FINEST),
        all(Level.ALL);


        private final Level level;

        LoggingLevel(Level level) {
            this.level = level;
        }

        @Override
        public String toString() {
            // Uses the Level's own localized name rather than a Msg key, so this enum needs no
            // entries in the message bundle.
            return level.getLocalizedName();
        }

        public Level getLevel() {
            return level;
        }
    }

    /**
     * The constants are upper case, so toString lower-cases the name before building the key, e.g.
     * DISCRETE looks up "notificationLevel.discrete".
     */
    public enum NotificationLevel {
        NORMAL,
        DISCRETE,
        OFF;

        @Override
        public String toString() {
            return Msg.get("notificationLevel." + name().toLowerCase());
        }
    }

    /**
     * The thumbnail quality controls the maximum pixel bounds for the thumbnail images while displaying them in Project view.
     */
    public enum ThumbnailQuality {
        NORMAL(160),
        HQ(320);
        private final Dimension bounds;

        /**
         * Each size becomes a square Dimension, so NORMAL bounds are 160 by 160 and HQ bounds are
         * 320 by 320.
         */
        ThumbnailQuality(int size) { bounds = new Dimension(size, size); }

        public Dimension getBounds() { return bounds; }

        @Override
        public String toString() {
            // Passes width and height as message arguments, e.g. HQ formats "thumbnailQuality.hq"
            // with 320 and 320.
            return Msg.get("thumbnailQuality." + name().toLowerCase(), bounds.width, bounds.height);
        }
    }

    /**
     * Holds either a language code or the literal "default", which getInterpretedLanguage and
     * setLanguage resolve through user.language; because the field is public, a direct write
     * bypasses setLanguage's Locale update and change event.
     */
    public String language = "default";

    /**
     * look and lookAndFeel back the deprecated accessors; setLook fires a "look" change, but
     * setLookAndFeel only stores the value.
     */
    private String look;
    private String lookAndFeel;
    private String lookAndFeelName = "mileNix Dark";

    private String webHostListUrl =  "http://updates.example/web-hosts.xml";
    /**
     * Fields whose setters only assign, such as cleanOutputFiles, useHardLinks or zipstreaming,
     * never notify listeners, so code that must react to them has to read them again.
     */
    private boolean cleanOutputFiles = true;
    private boolean synchronizeOutputDirectory = true;
    private boolean useHardLinks = false;
    private boolean cacheThumbnails = true;
    private AfterPublishAction afterPublishAction = AfterPublishAction.openPublishedAlbum;
    private boolean encryptManifest = false;
    private String manifestPassword;
    private boolean zipstreaming = true;
    private LoggingLevel loggingLevel = LoggingLevel.warning;
    private String myAlbumsLocation;
    private OutputDirectoryLocation outputDirectoryLocation = OutputDirectoryLocation.project;
    private String webDirectory;
    private boolean showTipOfTheDay = true;
    private int traceVersion = 3;
    private LabelType labelType = LabelType.caption;
    private FileAddMethod fileAddMethod = FileAddMethod.ASK;
    /**
     * Starts as the same characters as ILLEGAL_CHARACTERS, but setIllegalCharacters can change
     * this field while the static constant stays fixed.
     */
    private String illegalCharacters = "#$%&*\"\\/:;?=|~";
    private boolean rememberCopiedFiles = true;
    private boolean writeXmp = true;
    private int maxSimultaneousTransfers = 8;
    private boolean useNativeFileDialogs = true;
    private boolean unifyColorModel = true;
    private boolean videoSupported = true;
    /**
     * Null means the built-in list applies: getSupportedVideoFormats fills the field on demand,
     * and setSupportedVideoFormats turns an empty set back into null.
     */
    private Set<String> supportedVideoFormats;
    private int dividerLocation = 0;
    private int folderPropertiesWidth = 0;
    private ProjectOrdering projectOrdering = ProjectOrdering.projectsByUse;
    private int recentProjects = 50;
    private int fontSize = 12;
    private boolean useWatchdog = false;
    private boolean useLayoutHints = true;
    private boolean checkForUpdates = true;
    private boolean backgroundSignInOnStart = false;
    /**
     * Stores Frame state bits exactly as set; getWindowState filters out the iconified bit when
     * the value is read.
     */
    private int windowState = Frame.NORMAL;
    private boolean includeLifeboatFile = true;
    private PreviewMode previewMode = PreviewMode.external;
    private boolean serverBasedPreview = true;
    private String localServerURL = "";
    private String previewServerPort = "8080";
    private boolean checkSpelling = true;
    private boolean indexAlbumObjects = true;
    private boolean indexMetadata = true;
    /**
     * An empty datePattern goes with the locale's default date-time formatter, and setDatePattern
     * updates pattern and formatter together whenever it accepts a pattern.
     */
    private String datePattern = "";
    private SimpleDateFormat dateFormatter = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    private boolean rememberLastSelectedItem = true;
    private boolean showOpenHTMLEditorButton = true;
    private NotificationLevel bgNotifications = NotificationLevel.NORMAL;
    private boolean backgroundMode = false;
    private boolean compressAudioClips = true;
    private ThumbnailQuality thumbnailQuality = ThumbnailQuality.HQ;
    private boolean showWarnings = true;
    private int explorerScrollSpeed = 30;

    static final String ILLEGAL_CHARACTERS = "#$%&*\"\\/:;?=|~";

    /**
     * After newProgDir runs, skinsDir and pluginsDir are the skins and plugins children of
     * progDir; setSkinsDirectory can later point skinsDir elsewhere.
     */
    public File progDir;
    public File skinsDir;
    /**
     * updateChainedDirs creates new ChainedDirectory objects whenever progDir changes, so a
     * reference taken before setProgramDirectory keeps pointing at the old chain.
     */
    public ChainedDirectory chainedSkinsDir;
    ChainedDirectory chainedExtDir;
    ChainedDirectory chainedPluginsDir;
    ChainedDirectory chainedToolsDir;
    public ChainedDirectory chainedSystemDir;

    public File pluginsDir;

    /**
     * Uses this object as the event source; PropertyChangeSupport fires nothing when the old and
     * new values are equal and non-null, so setting a value to what it already was notifies no
     * one.
     */
    private PropertyChangeSupport changeSupport;

    /**
     * Private so that instances come only from getConfig.
     */
    private Config() {
        try {
            // os.version is parsed as a double, and a value below 6.0 on Windows selects external
            // preview; a missing property defaults to "9", and a string that fails to parse throws
            // NumberFormatException, which the catch absorbs, leaving the field default in place.
            if (System.getProperty("os.name", "").contains("Windows") &&
                Double.valueOf(System.getProperty("os.version", "9")) < 6.0)
            {
                // Windows versions before Vista (6.0) use the external preview
                previewMode = PreviewMode.external;
            }
        } catch (Throwable ignored) {}

        changeSupport = new PropertyChangeSupport(this);
        // An empty path made absolute resolves to the current working directory, the first
        // candidate for the program directory.
        progDir = new File("").getAbsoluteFile();
        newProgDir();
        // The working directory is accepted only if both skins and plugins exist under it; if
        // either is missing, the other sources are tried in order.
        if (!skinsDir.exists() || !pluginsDir.exists()) {
            // The installation-directory property wins whenever it is set, with no check that the
            // folder exists.
            String instDirName = System.getProperty("milenix.installation.dir");
            if (instDirName != null) {
                progDir = new File(instDirName);
            } else {
                // Fallback: derive the program directory from the class path
                File classPath = new File(System.getProperty("java.class.path"));
                // With a single class path entry such as one jar, its parent folder becomes
                // progDir; a class path listing several entries joined by the path separator
                // usually names no existing file, and then the resource lookup runs instead.
                if (classPath.exists()) {
                    progDir = classPath.getParentFile().getAbsoluteFile();
                } else {
                    // Resolves the folder three levels above MileNix's package directory, which is
                    // the class path root for classes under se/dradedex/milenix, and takes that
                    // folder's parent as progDir.
                    URL url = MileNix.class.getResource("../../../");
                    if (url != null) {
                        progDir = new File(url.getFile()).getParentFile();
                    } else {
                        progDir = new File("");
                    }
                }
            }
            // Recomputes skinsDir and pluginsDir for the new progDir without checking again, so
            // the chosen directory is used even if it lacks those folders.
            newProgDir();
        }
        // Runs on both paths through the constructor, so the chains always match the final
        // progDir.
        updateChainedDirs();
    }

    /**
     * A listener added with a name hears only events fired under that exact name, such as
     * "language" or "fontSize".
     */
    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(name, listener);
    }

    /**
     * A listener added without a name receives every event this object fires, whatever the
     * property.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }


    @SuppressWarnings("UnusedDeclaration")
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(name, listener);
    }

    /**
     * Builds each chain from a folder under progDir first. When MiniConfig provides a config
     * directory, it wraps each chain with the same-named folder under that directory placed in
     * front, together with a decider that ChainedDirectory receives for choosing between a
     * background and a foreground file.
     */
    private void updateChainedDirs() {
        chainedSkinsDir = new ChainedDirectory(skinsDir);
        chainedExtDir = new ChainedDirectory(new File(progDir, "ext"));
        chainedPluginsDir = new ChainedDirectory(new File(progDir, "plugins"));
        chainedToolsDir = new ChainedDirectory(new File(progDir, "tools"));
        chainedSystemDir = new ChainedDirectory(new File(progDir, "system"));
        File configDir = MiniConfig.getMiniConfig().configDir;
        if (configDir != null) {
            chainedSkinsDir = new ChainedDirectory(new File(configDir, "skins"), chainedSkinsDir,
                    (backgroundFile, foregroundFile) -> {
                        SkinProperties bgProps = new SkinProperties(backgroundFile);
                        SkinProperties fgProps = new SkinProperties(foregroundFile);
                        return bgProps.getVersion().compareTo(fgProps.getVersion()) > 0;
                    });
            // The ext, plugins, tools and system chains use ChainedDirectory.lastModifiedDecider
            // instead of a version comparison.
            chainedExtDir = new ChainedDirectory(new File(configDir, "ext"), chainedExtDir,
                    ChainedDirectory.lastModifiedDecider);
            chainedPluginsDir = new ChainedDirectory(new File(configDir, "plugins"), chainedPluginsDir,
                    ChainedDirectory.lastModifiedDecider);
            chainedToolsDir = new ChainedDirectory(new File(configDir, "tools"), chainedToolsDir,
                    ChainedDirectory.lastModifiedDecider);
            chainedSystemDir = new ChainedDirectory(new File(configDir, "system"), chainedSystemDir,
                    ChainedDirectory.lastModifiedDecider);
        }
    }


    // ============  Static code ============

    private static Config theConfig;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call; the constructor's directory probing runs only once.
     */
    public static Config getConfig() {
        if (theConfig == null) {
            theConfig = new Config();
        }
        return theConfig;
    }

    /**
     * Returns a file named newName under MiniConfig's config directory and creates that directory
     * one level deep with mkdir. If the new file is absent and oldName exists under user.home, the
     * old file is copied across once, e.g. a first call with ("settings.xml", ".settings") copies
     * ~/.settings to configDir/settings.xml, and later calls find the new file already present. A
     * failed copy surfaces as a RuntimeException.
     */
    public static File getConfigFile(String newName, String oldName) {
        File oldFile = new File(System.getProperty("user.home"), oldName);
        File newFile = new File(MiniConfig.getMiniConfig().configDir, newName);
        MiniConfig.getMiniConfig().configDir.mkdir();
        try {
            if (!newFile.exists() && oldFile.exists()) {
                IO.copyFile(oldFile, newFile, false);
                System.out.println("Config file " + newFile + " migrated from old location " + oldFile);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return newFile;
    }

    /**
     * Sets progDir, derives skinsDir and pluginsDir from it, and rebuilds every chain; a skinsDir
     * set earlier through setSkinsDirectory is replaced, and no change event fires.
     */
    public void setProgramDirectory(File progDir) {
        this.progDir = progDir;
        newProgDir();
        updateChainedDirs();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setProgramDirectory(String progDir) {
        setProgramDirectory(new File(progDir));
    }

    /**
     * Replaces only the skins chain with a single-level ChainedDirectory, which drops any
     * config-directory layer that updateChainedDirs had put in front.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setSkinsDirectory(File skinsDir) {
        this.skinsDir = skinsDir;
        chainedSkinsDir = new ChainedDirectory(skinsDir);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setSkinsDirectory(String skinsDir) {
        setSkinsDirectory(new File(skinsDir));
    }

    @SuppressWarnings({"UnusedDeclaration", "ReturnOfDefaultConstant"})
    public String getLanguage() {
        return language;
    }

    /**
     * "default" resolves to the JVM's user.language property, e.g. "sv" when the JVM runs with
     * that language; any other stored code is returned unchanged.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Unbound
    public String getInterpretedLanguage() {
        return language.equals("default")? System.getProperty("user.language") : language;
    }

    /**
     * The default Locale is set before Msg.reloadBundle runs, and the event fires only after both,
     * so listeners see the new Locale and the reloaded messages; the country comes from
     * user.country, or an empty string when that property is unset.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setLanguage(String language) {
        String oldLanguage = this.language;
        this.language = language;
        if (!language.equals("default")) {
            Locale.setDefault(new Locale(language, System.getProperty("user.country", "")));
        } else {
            Locale.setDefault(new Locale(System.getProperty("user.language"), System.getProperty("user.country", "")));
        }
        Msg.reloadBundle();
        changeSupport.firePropertyChange("language", oldLanguage, language);
    }

    /**
     * Only derives the two paths from progDir and never checks that they exist; the constructor
     * makes that check itself.
     */
    private void newProgDir() {
        skinsDir = new File(progDir, "skins");
        pluginsDir = new File(progDir, "plugins");
    }

    @Deprecated
    @SuppressWarnings("UnusedDeclaration")
    public String getLook() {
        return this.look;
    }

    @Deprecated
    @SuppressWarnings("UnusedDeclaration")
    public void setLook(String look) {
        String old = this.look;
        this.look = look;
        changeSupport.firePropertyChange("look", old, look);
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getLookAndFeelName() {
        return this.lookAndFeelName;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setLookAndFeelName(String lookAndFeelName) {
        String old = this.lookAndFeelName;
        this.lookAndFeelName = lookAndFeelName;
        changeSupport.firePropertyChange("lookAndFeelName", old, lookAndFeelName);
    }

    @Deprecated
    @SuppressWarnings("UnusedDeclaration")
    public void setLookAndFeel(String lookAndFeel) {
        this.lookAndFeel = lookAndFeel;
    }

    @Deprecated
    @SuppressWarnings("UnusedDeclaration")
    public String getLookAndFeel() {
        return this.lookAndFeel;
    }

    public String getWebHostListUrl() {
        return webHostListUrl;
    }

    public void setWebHostListUrl(String webHostListUrl) {
        this.webHostListUrl = webHostListUrl;
    }

    public boolean isCleanOutputFiles() {
        return cleanOutputFiles;
    }

    public void setCleanOutputFiles(boolean clean) {
        this.cleanOutputFiles = clean;
    }

    public boolean isSynchronizeOutputDirectory() {
        return synchronizeOutputDirectory;
    }

    public void setSynchronizeOutputDirectory(boolean synchronizeOutputDirectory) {
        this.synchronizeOutputDirectory = synchronizeOutputDirectory;
    }

    public boolean isUseHardLinks() {
        return useHardLinks;
    }

    public void setUseHardLinks(boolean useHardLinks) {
        this.useHardLinks = useHardLinks;
    }

    public boolean isCacheThumbnails() {
        return cacheThumbnails;
    }

    public void setCacheThumbnails(boolean cacheThumbnails) {
        this.cacheThumbnails = cacheThumbnails;
    }

    public ThumbnailQuality getThumbnailQuality() {
        return thumbnailQuality;
    }

    public void setThumbnailQuality(ThumbnailQuality thumbnailQuality) {
        ThumbnailQuality old = this.thumbnailQuality;
        this.thumbnailQuality = thumbnailQuality;
        changeSupport.firePropertyChange("thumbnailQuality", old, thumbnailQuality);
    }

    public AfterPublishAction getAfterPublishAction() {
        return afterPublishAction;
    }

    public void setAfterPublishAction(AfterPublishAction afterPublishAction) {
        this.afterPublishAction = afterPublishAction;
    }

    public boolean isEncryptManifest() {
        return encryptManifest;
    }

    public void setEncryptManifest(boolean encryptManifest) {
        this.encryptManifest = encryptManifest;
    }

    public String getManifestPassword() {
        return manifestPassword;
    }

    public void setManifestPassword(String manifestPassword) {
        this.manifestPassword = manifestPassword;
    }

    public boolean isZipstreaming() {
        return zipstreaming;
    }

    public void setZipstreaming(boolean zipstreaming) {
        this.zipstreaming = zipstreaming;
    }

    public LoggingLevel getLoggingLevel() {
        return loggingLevel;
    }

    /**
     * Applies the level in three places before notifying: MileNix.logger, each handler attached
     * directly to that logger, and the log.level system property, which receives the Level name,
     * e.g. "WARNING" for warning.
     */
    public void setLoggingLevel(LoggingLevel loggingLevel) {
        LoggingLevel oldLevel = this.loggingLevel;
        this.loggingLevel = loggingLevel;
        MileNix.logger.setLevel(loggingLevel.getLevel());
        for (Handler handler : MileNix.logger.getHandlers()) {
            handler.setLevel(loggingLevel.getLevel());
        }
        System.setProperty("log.level", loggingLevel.getLevel().getName());
        changeSupport.firePropertyChange("loggingLevel", oldLevel, loggingLevel);
    }

    /**
     * Lower Level values are more verbose, so the result is true for finer (400), finest (300) and
     * all, and false for fine (500), the less verbose levels and off.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Unbound
    public boolean isDebugMode() {
        return loggingLevel.getLevel().intValue() <= Level.FINER.intValue();
    }

    /**
     * A getter with a side effect: if the stored path is null, empty, or has a parent folder that
     * does not exist, it stores a default through the setter, firing a myAlbumsLocation event,
     * before returning. The default is a folder named by the localized
     * newproject.myAlbumsDirectory message under FileSystemView's default directory, and a path
     * with no parent at all counts as usable.
     */
    public String getMyAlbumsLocation() {
        if (myAlbumsLocation == null ||
            myAlbumsLocation.length() == 0 ||
            new File(myAlbumsLocation).getParentFile() != null && !new File(myAlbumsLocation).getParentFile().exists())
        {
            File defaultDir = FileSystemView.getFileSystemView().getDefaultDirectory();
            File myAlbums = new File(defaultDir, Msg.get("newproject.myAlbumsDirectory"));
            setMyAlbumsLocation(myAlbums.getAbsolutePath());
        }
        return myAlbumsLocation;
    }

    public void setMyAlbumsLocation(String myAlbumsLocation) {
        String oldMyAlbumsLocation = this.myAlbumsLocation;
        this.myAlbumsLocation = myAlbumsLocation;
        changeSupport.firePropertyChange("myAlbumsLocation", oldMyAlbumsLocation, myAlbumsLocation);
    }

    /**
     * Uses the same fallback rule as getMyAlbumsLocation with a fixed folder name, web; inside the
     * block a local variable hides the field, and the final return reads the field that
     * setWebDirectory has just updated.
     */
    public String getWebDirectory() {
        if ((webDirectory == null) ||
            (webDirectory.length() == 0) ||
            (new File(webDirectory).getParentFile() != null && !new File(webDirectory).getParentFile().exists()))
        {
            File defaultDir = FileSystemView.getFileSystemView().getDefaultDirectory();
            File webDirectory = new File(defaultDir,"web");
            setWebDirectory(webDirectory.getAbsolutePath());
        }
        return webDirectory;
    }

    public void setWebDirectory(String webDirectory) {
        String old = this.webDirectory;
        this.webDirectory = webDirectory;
        changeSupport.firePropertyChange("webDirectory", old, webDirectory);
    }

    public OutputDirectoryLocation getOutputDirectoryLocation() {
        return outputDirectoryLocation;
    }

    public void setOutputDirectoryLocation(OutputDirectoryLocation outputDirectoryLocation) {
        OutputDirectoryLocation old = this.outputDirectoryLocation;
        this.outputDirectoryLocation = outputDirectoryLocation;
        changeSupport.firePropertyChange("outputDirectoryLocation", old, outputDirectoryLocation);
    }

    public boolean isShowTipOfTheDay() {
        return showTipOfTheDay;
    }

    public void setShowTipOfTheDay(boolean showTipOfTheDay) {
        this.showTipOfTheDay = showTipOfTheDay;
    }

    public LabelType getLabelType() {
        return labelType;
    }

    public void setLabelType(LabelType labelType) {
        LabelType oldType = this.labelType;
        this.labelType = labelType;
        changeSupport.firePropertyChange("labelType", oldType, labelType);
    }

    public FileAddMethod getFileAddMethod() {
        return fileAddMethod;
    }

    public void setFileAddMethod(FileAddMethod fileAddMethod) {
        this.fileAddMethod = fileAddMethod;
    }

    public String getIllegalCharacters() {
        return illegalCharacters;
    }

    public void setIllegalCharacters(String illegalCharacters) {
        this.illegalCharacters = illegalCharacters;
    }

    public boolean isRememberCopiedFiles() {
        return rememberCopiedFiles;
    }

    public void setRememberCopiedFiles(boolean rememberCopiedFiles) {
        this.rememberCopiedFiles = rememberCopiedFiles;
    }

    public boolean isWriteXmp() {
        return writeXmp;
    }

    public void setWriteXmp(boolean writeXmp) {
        this.writeXmp = writeXmp;
    }

    /**
     * Reads the standard http.proxyHost system property rather than a field, so the value is
     * JVM-wide and set by any code that writes that property.
     */
    public String getHttpProxyHost() {
        return System.getProperty("http.proxyHost");
    }

    /**
     * The argument must be non-null since length() is called on it; an empty string is written
     * only when a host is already set, so it overwrites an existing host with "" but leaves an
     * unset property absent.
     */
    public void setHttpProxyHost(String httpProxyHost) {
        if (httpProxyHost.length() > 0 || getHttpProxyHost() != null) {
            System.setProperty("http.proxyHost", httpProxyHost);
        }
    }

    public String getHttpProxyPort() {
        return System.getProperty("http.proxyPort");
    }

    /**
     * Follows the same rule as setHttpProxyHost for http.proxyPort: an empty string is written
     * only over an existing value, and null input fails at length().
     */
    public void setHttpProxyPort(String httpProxyPort) {
        if (httpProxyPort.length() > 0 || getHttpProxyPort() != null) {
            System.setProperty("http.proxyPort", httpProxyPort);
        }
    }

    public int getMaxSimultaneousTransfers() {
        return maxSimultaneousTransfers;
    }

    public void setMaxSimultaneousTransfers(int maxSimultaneousTransfers) {
        this.maxSimultaneousTransfers = maxSimultaneousTransfers;
    }

    public boolean isUseNativeFileDialogs() {
        return useNativeFileDialogs;
    }

    public void setUseNativeFileDialogs(boolean useNativeFileDialogs) {
        this.useNativeFileDialogs = useNativeFileDialogs;
    }

    public boolean isUnifyColorModel() {
        return unifyColorModel;
    }

    public void setUnifyColorModel(boolean unifyColorModel) {
        this.unifyColorModel = unifyColorModel;
    }

    /**
     * Deprecated alias that reads the same videoSupported flag as isVideoSupported.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Unbound
    @Deprecated
    public boolean isVideoSupport() {
        return videoSupported;
    }

    public boolean isVideoSupported() {
        return videoSupported;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setVideoSupported(boolean videoSupported) {
        boolean oldVideoSupport = this.videoSupported;
        this.videoSupported = videoSupported;
        changeSupport.firePropertyChange("videoSupported", oldVideoSupport, videoSupported);
    }

    /**
     * Builds the set from a comma-separated list the first time the field is null; some entries
     * such as "hls,applehttp" have no space after the comma and names like mov and mp4 appear
     * twice, so StringUtil.stringToSet's treatment of spacing and repeats sets the final contents.
     */
    public Set<String> getSupportedVideoFormats() {
        if (supportedVideoFormats == null) {
            supportedVideoFormats = StringUtil.stringToSet("g722, a64, ismv, mxf_d10, g729, iv8, 3gp, mpegtsraw, mts, " +
                "mt2s, wc3movie, shn, vqf, webm, ipod, ogg, smjpeg, rpl, idcin, ffm, xa, rawvideo, rtsp, roq, wmv, " +
                "mpeg, mpg, sox, sol, iss, gsm, f64be, wv, mov, bit, asf, mpeg1video, m4v, mjpeg, dxa, dv, s24be, " +
                "mpjpeg, smoothstreaming, 3g2, dirac, pmp, ea, lxf, u32be, dfa, flic, lavfi, pva, apc, bethsoftvid, " +
                "u16be, ea_cdata, null, mm, asf_stream, dvd, u16le, wtv, nc, tty, vc1test, smush, nut, nuv, s32le, " +
                "ivf, mtv, u24le, jv, bink, rso, segment, mulaw, vmd, rcv, s32be, f32le, mlp, mpeg2video, dsicin, " +
                "tmv, spdif, u8, siff, avi, mpegvideo, anm, g723_1, sdp, psp, yuv4mpegpipe, xmv, s16le, 4xm, qcp, rtp, " +
                "tiertexseq, ingenient, nsv, svcd, cdxl, f32be, image2pipe, dnxhd, h263, vcd, h261, iff, w64, flv, " +
                "gxf, flac, s24le, u24be, hls,applehttp, u32le, bmv, h264, amr, latm, ipmovie, rl2, film_cpk, mgsts, " +
                "rm, vc1, mpegts, wsvqa, mp4, vob, voc, mvi, mov,mp4,3gp,3g2,mj2, eac3, lmlm4, truehd, psxstr, mxf, " +
                "cavsvideo, r3d, mxg, s8, txd, f4v, smk, msnwctcp, thp, paf, yop, image2, idf, filmstrip, c93, ilbc, " +
                "mmf, f64le, s16be, matroska, qt, m2ts, mkv");
        }
        return supportedVideoFormats;
    }

    /**
     * An empty set is stored as null, so the next getSupportedVideoFormats call rebuilds the
     * built-in list; a null argument throws at isEmpty.
     */
    public void setSupportedVideoFormats(Set<String> supportedVideoFormats) {
        this.supportedVideoFormats = supportedVideoFormats;
        if (supportedVideoFormats.isEmpty()) {
            this.supportedVideoFormats = null;
        }
    }

    public int getDividerLocation() {
        return dividerLocation;
    }

    public void setDividerLocation(int dividerLocation) {
        this.dividerLocation = dividerLocation;
    }

    public int getFolderPropertiesWidth() {
        return folderPropertiesWidth;
    }

    public void setFolderPropertiesWidth(int width) {
        this.folderPropertiesWidth = width;
    }

    public ProjectOrdering getProjectOrdering() {
        return projectOrdering;
    }

    public void setProjectOrdering(ProjectOrdering projectOrdering) {
        this.projectOrdering = projectOrdering;
    }

    public int getRecentProjects() {
        return recentProjects;
    }

    public void setRecentProjects(int recentProjects) {
        int oldRecentProjects = this.recentProjects;
        this.recentProjects = recentProjects;
        changeSupport.firePropertyChange("recentProjects", oldRecentProjects, recentProjects);
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        int oldFontSize = this.fontSize;
        this.fontSize = fontSize;
        changeSupport.firePropertyChange("fontSize", oldFontSize, fontSize);
    }

    public boolean isUseWatchdog() {
        return useWatchdog;
    }

    /**
     * Starts or stops the shared Watchdog only when its running state differs from the new flag,
     * so repeating the current value changes nothing beyond the stored field; no change event
     * fires.
     */
    public void setUseWatchdog(boolean useWatchdog) {
        this.useWatchdog = useWatchdog;
        Watchdog wd = Watchdog.getInstance();
        if (useWatchdog && !wd.isRunning()) {
            wd.run();
        } else if (!useWatchdog && wd.isRunning()) {
            wd.stop();
        }
    }

    public boolean isUseLayoutHints() {
        return useLayoutHints;
    }

    public void setUseLayoutHints(boolean useLayoutHints) {
        this.useLayoutHints = useLayoutHints;
    }

    public boolean isCheckForUpdates() {
        return checkForUpdates;
    }

    public void setCheckForUpdates(boolean checkForUpdates) {
        this.checkForUpdates = checkForUpdates;
    }

    public boolean isBackgroundSignInOnStart() {
        return backgroundSignInOnStart;
    }

    public void setBackgroundSignInOnStart(boolean backgroundSignInOnStart) {
        this.backgroundSignInOnStart = backgroundSignInOnStart;
    }


    /**
     * Any value with the ICONIFIED bit comes back as NORMAL, e.g. ICONIFIED with MAXIMIZED_BOTH (1
     * | 6 = 7) returns NORMAL (0), while MAXIMIZED_BOTH alone (6) returns unchanged.
     */
    public int getWindowState() {
        return (windowState & Frame.ICONIFIED) != 0 ? Frame.NORMAL : windowState;
    }

    public void setWindowState(int windowState) {
        this.windowState = windowState;
    }

    public boolean isIncludeLifeboatFile() {
        return includeLifeboatFile;
    }

    public void setIncludeLifeboatFile(boolean includeLifeboatFile) {
        this.includeLifeboatFile = includeLifeboatFile;
    }

    @SuppressWarnings("UnusedDeclaration")
    public PreviewMode getPreviewMode() {
        return previewMode;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setPreviewMode(PreviewMode previewMode) {
        PreviewMode oldMode = this.previewMode;
        this.previewMode = previewMode;
        changeSupport.firePropertyChange("previewMode", oldMode, previewMode);
    }

    public boolean isServerBasedPreview() {
        return serverBasedPreview;
    }

    public void setServerBasedPreview(boolean serverBasedPreview) {
        boolean oldServerBasedPreview = this.serverBasedPreview;
        this.serverBasedPreview = serverBasedPreview;
        changeSupport.firePropertyChange("serverBasedPreview", oldServerBasedPreview, serverBasedPreview);
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getPreviewServerPort() {
        return previewServerPort;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setPreviewServerPort(String previewServerPort) {
        String oldPreviewServerPort = this.previewServerPort;
        this.previewServerPort = previewServerPort;
        changeSupport.firePropertyChange("previewServerPort", oldPreviewServerPort, previewServerPort);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isCheckSpelling() {
        return checkSpelling;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setCheckSpelling(boolean checkSpelling) {
        boolean oldCheckSpelling = this.checkSpelling;
        this.checkSpelling = checkSpelling;
        changeSupport.firePropertyChange("checkSpelling", oldCheckSpelling, checkSpelling);
    }

    public boolean isIndexAlbumObjects() {
        return indexAlbumObjects;
    }

    public void setIndexAlbumObjects(boolean indexAlbumObjects) {
        boolean oldIndexAlbumObjects = this.indexAlbumObjects;
        this.indexAlbumObjects = indexAlbumObjects;
        changeSupport.firePropertyChange("indexAlbumObjects", oldIndexAlbumObjects, indexAlbumObjects);
    }

    public boolean isIndexMetadata() {
        return indexMetadata;
    }

    public void setIndexMetadata(boolean indexMetadata) {
        boolean oldIndexMetadata = this.indexMetadata;
        this.indexMetadata = indexMetadata;
        changeSupport.firePropertyChange("indexMetadata", oldIndexMetadata, indexMetadata);
    }

    /**
     * Returns the formatter installed by the last accepted setDatePattern call, or the initial
     * locale default if none was accepted.
     */
    public SimpleDateFormat getDateFormatter() { return dateFormatter; }

    public String getDatePattern() { return datePattern; }

    /**
     * A non-empty pattern replaces formatter and pattern only if SafeSimpleDateFormat accepts it,
     * and an IllegalArgumentException leaves both unchanged. An empty pattern goes back to the
     * locale's date-time format wrapped in SafeSimpleDateFormat. The event always carries the
     * requested pattern as its new value.
     */
    public void setDatePattern(String pattern) {
        String oldDateFormat = datePattern;
        if (pattern.length() > 0) {
            try {
                dateFormatter = new SafeSimpleDateFormat(pattern);
                datePattern = pattern;
            } catch (IllegalArgumentException ignored) {}
        } else {
            dateFormatter = new SafeSimpleDateFormat(DateFormat.getDateTimeInstance());
            datePattern = "";
        }
        changeSupport.firePropertyChange("datePattern", oldDateFormat, pattern);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isRememberLastSelectedItem() {
        return rememberLastSelectedItem;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setRememberLastSelectedItem(boolean rememberLastSelectedItem) {
        this.rememberLastSelectedItem = rememberLastSelectedItem;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getLocalServerURL() {
        return localServerURL;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setLocalServerURL(String localServerURL) {
        this.localServerURL = localServerURL;
    }

    /**
     * <p>Adds a property change listener and immediately invokes it with a null event.</p>
     */
    public void bind(String propertyName, PropertyChangeListener pcl) {
        // The listener must cope with a null event, since the first call below is made directly
        // rather than through changeSupport; later calls come only for propertyName.
        addPropertyChangeListener(propertyName, pcl);
        pcl.propertyChange(null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isShowOpenHTMLEditorButton() {
        return showOpenHTMLEditorButton;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setShowOpenHTMLEditorButton(boolean showOpenHTMLEditorButton) {
        boolean oldShowOpenHTMLEditorButton = this.showOpenHTMLEditorButton;
        this.showOpenHTMLEditorButton = showOpenHTMLEditorButton;
        changeSupport.firePropertyChange("showOpenHTMLEditorButton", oldShowOpenHTMLEditorButton, showOpenHTMLEditorButton);
    }

    public NotificationLevel getBgNotifications() {
        return bgNotifications;
    }

    /**
     * Stores the level without firing an event, unlike the backgroundMode setter below.
     */
    public void setBgNotifications(NotificationLevel bgNotifications) {
        this.bgNotifications = bgNotifications;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setBackgroundMode(boolean backgroundMode) {
        boolean old = this.backgroundMode;
        this.backgroundMode = backgroundMode;
        changeSupport.firePropertyChange("backgroundMode", old, backgroundMode);
    }

    public boolean isCompressAudioClips() {
        return compressAudioClips;
    }

    public void setCompressAudioClips(boolean compressAudioClips) {
        this.compressAudioClips = compressAudioClips;
    }

    public boolean isShowWarnings() {
        return showWarnings;
    }

    public void setShowWarnings(boolean showWarnings) {
        this.showWarnings = showWarnings;
    }

    public int getExplorerScrollSpeed() {
        return explorerScrollSpeed;
    }

    /**
     * Fires explorerScrollSpeed with the old and new values; an unchanged value sends no event
     * because PropertyChangeSupport skips equal values.
     */
    public void setExplorerScrollSpeed(int explorerScrollSpeed) {
        int oldSS = this.explorerScrollSpeed;
        this.explorerScrollSpeed = explorerScrollSpeed;
        changeSupport.firePropertyChange("explorerScrollSpeed", oldSS, explorerScrollSpeed);
    }

}

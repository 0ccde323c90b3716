/*
 * Gives scripts a snapshot of generator state as public fields, copied on demand rather than kept
 * live. The constructor copies global values from the engine's globalVariables map. updateVars
 * repeats that copy and then reads per-page values from the script engine that matches the
 * engine's script language. Each field keeps the value from the most recent call, so a script sees
 * later changes only after updateVars runs again.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

import se.dradedex.util.SmartResourceBundle;

/**
 * Deprecated. Variables available to scripts.
 *
 * @deprecated Access the variables directly in the generator scope instead
 */
@Deprecated
public class CompiledScript {

    /**
     * Fields from generator to texts, plus rootFolder and fileVariables, are filled by quickUpdate
     * from globalVariables; a missing key leaves an object field null.
     */
    public String generator;
    public String generatorUrl;
    public String internalVersion;
    public String styleFile;
    public String skin;
    public String style;
    public int maxImageWidth;
    public int maxImageHeight;
    public int maxThumbWidth;
    public int maxThumbHeight;
    public int rows;
    public int cols;
    public Map application;
    public Map album;
    public AlbumBean engine;
    public MileNixFrame window;
    public MileNixContext context;
    public LicenseManager licenseManager;
    public File programDirectory;
    public File skinDirectory;
    public File resDirectory;
    public File skinResDirectory;
    public File rootImageDirectory;
    public File rootOutputDirectory;
    public Map fileVariables;
    public String currentDate;
    public int totalAlbumImages;
    public String textEncoding;
    public SmartResourceBundle texts;
    /**
     * quickUpdate sets files and currentObjects from the engine, and updateVars then replaces both
     * with the script engine's values.
     */
    public File[] files;
    public AlbumObject[] currentObjects;
    public AlbumObject currentObject;
    /**
     * Derived from currentObject in updateVars rather than read as a variable; when currentObject
     * is null it keeps its earlier value.
     */
    public Category category;
    public AlbumObject currentFolder;
    public AlbumObject rootFolder;
    public File currentFile;
    public String resPath;
    /**
     * out and every field after it are set only in updateVars, so they stay null or zero right
     * after construction.
     */
    public PrintWriter out;
    public Map current;
    public Map local;
    public Map previous;
    public Map next;
    public Map meta;
    public File outputDirectory;
    public File imageDirectory;
    public int totalIndexes;
    public int indexNum;
    public String nextIndexPage;
    public String previousIndexPage;
    public String parentIndexPage;
    public String firstIndexPage;
    public String lastIndexPage;
    public String rootPath;
    public String language;
    public int imageNum;
    public int totalImages;
    public String nextPage;
    public String currentPage;
    public String previousPage;
    public String originalPath;
    public String thumbPath;
    public String closeupPath;
    public String imagePath;
    public String iconPath;
    public int originalWidth;
    public int originalHeight;
    public int imageWidth;
    public int imageHeight;
    public int thumbWidth;
    public int thumbHeight;
    public String fileName;
    public String label;

    /**
     * engine must be assigned before quickUpdate, which reads its globalVariables map.
     */
    protected CompiledScript(AlbumBean engine) {
        this.engine = engine;
        quickUpdate();
    }

    /**
     * Int fields go through getInt, so a missing key gives 0, and a value of another type fails
     * the Integer cast with ClassCastException.
     */
    private void quickUpdate() {
        Map c = engine.globalVariables;
        generator = (String) c.get("generator");
        generatorUrl = (String) c.get("generatorUrl");
        internalVersion = (String) c.get("internalVersion");
        styleFile = (String) c.get("styleFile");
        skin = (String) c.get("skin");
        style = (String) c.get("style");
        maxImageWidth = getInt((Integer) c.get("maxImageWidth"));
        maxImageHeight = getInt((Integer) c.get("maxImageHeight"));
        maxThumbWidth = getInt((Integer) c.get("maxThumbWidth"));
        maxThumbHeight = getInt((Integer) c.get("maxThumbHeight"));
        rows = getInt((Integer) c.get("rows"));
        cols = getInt((Integer) c.get("cols"));
        // engine is replaced here by the map's own entry, and the reads of currentObjects and
        // fileVariables below use that new reference.
        engine = (AlbumBean) c.get("engine");
        window = (MileNixFrame) c.get("window");
        context = (MileNixContext) c.get("context");
        licenseManager = (LicenseManager) c.get("licenseManager");
        album = (Map) c.get("album");
        application = (Map) c.get("application");
        programDirectory = (File) c.get("programDirectory");
        skinDirectory = (File) c.get("skinDirectory");
        rootImageDirectory = (File) c.get("rootImageDirectory");
        rootOutputDirectory = (File) c.get("rootOutputDirectory");
        resDirectory = (File) c.get("resDirectory");
        skinResDirectory = (File) c.get("skinResDirectory");
        currentDate = (String) c.get("currentDate");
        totalAlbumImages = getInt((Integer) c.get("totalAlbumImages"));
        textEncoding = (String) c.get("textEncoding");
        texts = (SmartResourceBundle) c.get("texts");
        currentObjects = engine.currentObjects;
        rootFolder = (AlbumObject) c.get("rootFolder");
        files = AlbumBean.toFileArray(engine.currentObjects);
        fileVariables = engine.fileVariables;
    }

    /**
     * Runs quickUpdate first so the global fields are fresh, then overlays the per-page values
     * from the script engine.
     */
    public void updateVars() {
        quickUpdate();
        out = (PrintWriter) getVariable("out");
        currentObjects = (AlbumObject[]) getVariable("currentObjects");
        files = (File[]) getVariable("files");
        resPath = (String) getVariable("resPath");
        current = (Map) getVariable("current");
        currentObject = (AlbumObject) getVariable("currentObject");
        if (currentObject != null) {
            category = currentObject.getCategory();
        }
        currentFolder = (AlbumObject) getVariable("currentFolder");
        local = (Map) getVariable("local");
        previous = (Map) getVariable("previous");
        next = (Map) getVariable("next");
        meta = (Map) getVariable("meta");
        outputDirectory = (File) getVariable("outputDirectory");
        imageDirectory = (File) getVariable("imageDirectory");
        // A missing totalIndexes or indexNum reads as 1, so a page without index variables counts
        // as index 1 of 1; the image counters and sizes below default to 0.
        totalIndexes = getInt((Integer) getVariable("totalIndexes"), 1);
        indexNum = getInt((Integer) getVariable("indexNum"), 1);
        nextIndexPage = (String) getVariable("nextIndexPage");
        previousIndexPage = (String) getVariable("previousIndexPage");
        parentIndexPage = (String) getVariable("parentIndexPage");
        firstIndexPage = (String) getVariable("firstIndexPage");
        lastIndexPage = (String) getVariable("lastIndexPage");
        rootPath = (String) getVariable("rootPath");
        language = (String) getVariable("language");
        imageNum = getInt((Integer) getVariable("imageNum"), 0);
        currentFile = (File) getVariable("currentFile");
        originalWidth = getInt((Integer) getVariable("originalWidth"), 0);
        originalHeight = getInt((Integer) getVariable("originalHeight"), 0);
        imageWidth = getInt((Integer) getVariable("imageWidth"), 0);
        imageHeight = getInt((Integer) getVariable("imageHeight"), 0);
        thumbWidth = getInt((Integer) getVariable("thumbWidth"), 0);
        thumbHeight = getInt((Integer) getVariable("thumbHeight"), 0);
        totalImages = getInt((Integer) getVariable("totalImages"));
        nextPage = (String) getVariable("nextPage");
        currentPage = (String) getVariable("currentPage");
        previousPage = (String) getVariable("previousPage");
        originalPath = (String) getVariable("originalPath");
        thumbPath = (String) getVariable("thumbPath");
        closeupPath = (String) getVariable("closeupPath");
        imagePath = (String) getVariable("imagePath");
        iconPath = (String) getVariable("iconPath");
        fileName = (String) getVariable("fileName");
        label = (String) getVariable("label");
    }

    /**
     * Lets scripts read any variable by name, including ones that have no field; because it is
     * final, subclasses cannot change how it resolves.
     */
    public final Object get(String variable) {
        return getVariable(variable);
    }

    /**
     * Looks up the script engine for the engine's current script language on each call, so a
     * change of language applies to the next read.
     */
    private Object getVariable(String variable) {
        return ScriptEnginePool.getVar(variable, engine.scriptEnginePool.get(engine.getScriptLanguage()));
    }

    private int getInt(Integer i) {
        return getInt(i, 0);
    }

    /**
     * getInt(null, 1) gives 1, and getInt(5, 1) gives 5.
     */
    private int getInt(Integer i, int def) {
        return i != null ? i.intValue() : def;
    }
}

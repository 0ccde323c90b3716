package se.dradedex.milenix;

import bsh.BshScriptEngine;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;

import com.adobe.internal.xmp.XMPException;
import com.drew.metadata.MetadataException;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javafx.util.Pair;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.swing.JComponent;
import net.milenix.util.Profiler;
import net.milenix.util.WorkerPool;
import se.dradedex.io.LinkFile;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.ScriptExceptions;
import se.dradedex.util.annotations.Unbound;

@SuppressWarnings("unchecked")
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

    Scope globalVariables;
    Dimension folderThumbDim = null;
    private Set<String> contributors = new HashSet<>();
    private AlbumProject currentProject;
    private MileNixContext context;
    private boolean subdirs = true;
    private boolean updatedDirsOnly = false;
    private boolean metaData = true;
    private String skin = "Plain";
    private String style = "Dark.css";
    private DateFormat df = new SafeSimpleDateFormat();
    private DateFormat mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH); // RFC822
    transient AlbumObject root;
    private Object slideModel;
    private static final WorkerPool bigPool = new WorkerPool(24);
    ScriptEnginePool scriptEnginePool;
    ASTEvaluator evaluator;

    /**
     * Can run on several worker threads at once (see the array overload), so shared state touched
     * here, like contributors, must be guarded. Objects whose scope is already attached are
     * skipped, so repeat calls are cheap.
     */
    void registerVariables(AlbumObject ao, File outputDir, boolean calculateSizes) throws IOException, ScriptException {
        try {
            try (Profiler.Sample _s = Profiler.profile()) {
                // Variables already registered for this object
                if (((AlbumObjectImpl) ao).peekVars() != null) {
                    return;
                }
                File file = ao.getFile();
                // Names not found in the object's scope fall back to globalVariables.
                Scope vars = new Scope(globalVariables).name("Album Object");
                // The scope is attached before it is filled, so a later call for the same object
                // returns at the check above even while this one is still populating it.
                ao.setVars(vars);
                vars.put("currentObject", ao);
                vars.put("current", vars);
                String pageType;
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
                // For supported videos, the page refers to the original name when originals are
                // included. Otherwise it refers to the name of the converted output file.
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
                if (xmp != null && ao.getCategory() == Category.image) {
                    try {
                        String from = xmp.getMileNixProperty("from");
                        if (from != null) {
                            // Workers add to the same HashSet concurrently, hence the lock.
                            synchronized (this) {
                                contributors.add(from);
                            }
                        }
                    } catch (XMPException e) {
                    }
                }
                if (!ao.isFolder()) {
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
                            Object ret = interpreter.eval(elem.getContent().toString());
                            // The ja:ui script must end in a class declaration; anything else,
                            // including null, is rejected.
                            if (!(ret instanceof Class)) {
                                throw new EvaluationException("Content of ja:ui element not evaluating to a class declaration");
                            }
                            // The class needs a no-argument constructor and must be a JComponent.
                            // A failed cast is a RuntimeException and is wrapped with the file
                            // name below.
                            JComponent customUI = (JComponent) ((Class) ret).getDeclaredConstructor().newInstance();
                            // Order matters: init gets the plugin context, then the album object
                            // is set, and only then is saveState called.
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
                        // Converted so callers get the script's source file and line in a standard
                        // ScriptException.
                        throw new ScriptException(e.getMessage(), e.getErrorSourceFile(), e.getErrorLineNumber());
                    } catch (ReflectiveOperationException | ScriptException | EvaluationException | ElementException ex) {
                        throw new RuntimeException("Custum UI scripting error", ex);
                    }
                }
                ao.getRepresentingImageFile();
                addAlbumObjectProperties(ao, vars);
                // videoDuration exists only when the object's properties supplied it. clipLength
                // prefers videoClipLength and otherwise uses the full duration.
                if (vars.containsKey("videoDuration")) {
                    TimeCode videoDuration = (TimeCode) vars.get("videoDuration");
                    TimeCode videoClipLength = (TimeCode) vars.get("videoClipLength");
                    TimeCode clipLength = videoClipLength != null ? videoClipLength : videoDuration;
                    vars.put("clipLength", clipLength.toShortString());
                }
                if (metaData) {
                    try {
                        addImageInfo(ao, vars);
                    } catch (MetadataException | ArrayIndexOutOfBoundsException ex) {
                        System.err.println(ex);
                    }
                }
                Orientation orientation;
                try {
                    orientation = ao.getOrientation();
                    vars.put("orientation", orientation);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    System.err.println("For file " + ao);
                    ex.printStackTrace(System.err);
                    orientation = Orientation.normal;
                }
                // User variables go in after the album object properties and image info, so a user
                // variable overrides a same-named built-in. The sizes and format values put below
                // override user variables in turn.
                addUserVariables(ao, vars);
                if (calculateSizes) {
                    addFilteredImageSizes(ao, orientation);
                }
                addImageLinks(ao, outputDir, outputDir, false);
                // Folders take their image info from their representing object. Without one, the
                // object's own info is used.
                AlbumObject rep = ao.getRepresentingAlbumObject();
                if (rep == null) {
                    rep = ao;
                }
                FileFilters.BasicImageInfo info = rep.getImageInfo();
                int originalWidth = info.width;
                int originalHeight = info.height;
                vars.put("formatName", info.formatName);
                vars.put("originalWidth", Integer.valueOf(originalWidth));
                vars.put("originalHeight", Integer.valueOf(originalHeight));
                // The image id fills the {0} placeholder of the buy URL pattern.
                if (vars.containsKey("mostphotosImageId")) {
                    vars.put("buyImageUrl",
                            MessageFormat.format(MileNixSite.getInstance().getBuyImageUrl(),
                                    vars.get("mostphotosImageId").toString()));
                }
            }
        } catch (RuntimeException ex) {
            // Only runtime failures are wrapped with the file path. IOException and
            // ScriptException propagate unchanged.
            throw new RuntimeException("Error processing " + ao.getFile(), ex);
        }
    }

    private void addAlbumObjectProperties(AlbumObject ao, Scope vars) {
        AlbumObjectProperties props = ao.getProperties();
        File file = ao.getFile();
        for (String key : props.keySet()) {
            vars.put(key, props.get(key));
        }
        // Folder comments serve as description only when the skin has no separate description
        // field.
        if (ao.isFolder() && !getSkinProperties().isSeparateDescription()) {
            vars.put("description", ao.getComment());
        }
        String title = ao.getTitle();
        vars.put("title", title);
        // folderTitle or fileTitle keeps the raw title, even when empty. Only "title" gets the
        // name fallback.
        vars.put(ao.isFolder() ? "folderTitle" : "fileTitle", title);
        if (title == null || title.length() <= 0) {
            vars.put("title", ao.isFolder() ? file.getName() : IO.baseName(file.getName()));
        }
    }

    private void addUserVariables(AlbumObject ao, Scope vars) {
        AlbumObjectProperties props = ao.getProperties();
        Map userVars = (Map) props.get("userVariables");
        if (userVars != null) {
            // Without a slide model, user variables are used with the types they were stored with.
            if (slideModel != null) {
                setDataTypes(userVars, slideModel, false);
            }
            vars.putAll(userVars);
        }
    }

    /**
     * Registers all objects in parallel. Objects that fail with IO or script errors are collected
     * and reported, and the rest go on. The returned list is empty when all succeed. Other runtime
     * exceptions are not caught here.
     */
    private Collection<AlbumObject> registerVariables(AlbumObject[] objects, File outputDir) {
        Collection<AlbumObject> errorObjects = new ArrayList<>();
        bigPool.process(Arrays.asList(objects), stream -> {
            stream.forEach(ao -> {
                try {
                    registerVariables(ao, outputDir, true);
                } catch (UncheckedIOException | IOException | ScriptException t) {
                    t.printStackTrace(System.err);
                    // Several workers may add failures at once.
                    synchronized (errorObjects) {
                        errorObjects.add(ao);
                    }
                    fireErrorOccured(t, ao);
                }
            });
        });
        return errorObjects;
    }

    public void processScript(File f) throws IOException, ScriptException {
        // The globals are built once, on the first call, and reused by later calls.
        if (globalVariables == null) {
            globalVariables = new Scope();
            addGlobals(globalVariables, false);
        }
        processScript(f, globalVariables);
    }

    /**
     * Keyed by script file. The Long is the file's modification time at compile, used to detect
     * edits.
     */
    private Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache = new HashMap<>();

    private long lastMadeDate;
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    private String videoSettingsHash;
    private String lastVideoSettingsHash;
    private String folderThumbSettingsHash;
    AlbumObject[] currentObjects;
    AlbumObject[] reallyAllObjects;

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

                // BeanShell engines are evaluated from source every time, even though they are
                // Compilable.
                if (scriptEngine instanceof Compilable && !(scriptEngine instanceof BshScriptEngine)) {
                    Pair<Long, javax.script.CompiledScript> cached = compiledScriptCache.get(f);
                    javax.script.CompiledScript cs;
                    // Recompiles when the file is new to the cache or was modified after the
                    // cached compile.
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
                // Balances pushFileName. The engine is null only when the failure happened before
                // one was obtained.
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

    Object processExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
        return processExpression(expr, evaluator.getScope(), scriptEngine);
    }

    Object processExpression(String expr, Bindings vars, ScriptEngine scriptEngine) throws ScriptException {
        setVars(vars, scriptEngine);
        return doProcessExpression(expr, scriptEngine);
    }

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
            // An abort raised inside a script comes back wrapped in a ScriptException. It is
            // unwrapped so callers see an abort rather than a script error.
            if (ex.getCause() instanceof OperationAbortedException) {
                throw (OperationAbortedException) ex.getCause();
            }
            throw ex;
        } catch (RuntimeException ex) {
            System.err.println("Encountering " + ex + " when evaluating: " + expr);
            throw ex;
        }

    }

    private Object processExpression(javax.script.CompiledScript script, Bindings vars, ScriptEngine scriptEngine) throws ScriptException {
        try (Profiler.Sample _s = Profiler.profile("Process compiled expression")) {
            // Bindings are applied before each run, so a cached compiled script sees the current
            // variables.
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

    /**
     * visited holds only the folders on the current path and is emptied on the way back. It
     * catches link cycles, but a folder reached by two distinct paths is counted twice. Its
     * insertion order gives the path for the exception.
     */
    private int countFiles(File dir, LinkedHashSet<File> visited) throws IOException {
        int counter = 0;
        dir = LinkFile.targetOf(dir);
        if (visited.contains(dir)) {
            throw new CircularFolderReferenceException(dir, visited);
        }
        visited.add(dir);
        FileCollection fc = new FileCollection(this, dir);
        File[] filesDirs = fc.listFiles(new AlbumFileFilter(this));
        // An unreadable or unlistable folder counts as zero.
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

    private long countTotalFiles(AlbumObject folder, File outputDir) throws IOException {
        try (Profiler.Sample _s = Profiler.profile()) {
            // The whole tree is counted in parallel here. Otherwise the recursive walk runs, which
            // only descends into folders that needsToProcessDir accepts.
            if (subdirs && !updatedDirsOnly) {
                TreeCollection tc = new TreeCollection(folder, EnumSet.of(IncludeOption.EXCLUDED_FILES, IncludeOption.HIDDEN));
                tc.ordered(false);
                return (Long) bigPool.process(tc, stream -> {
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
        // Same path-only cycle check as countFiles. The entry is removed after the children are
        // walked.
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

    public void init() throws IOException, OperationAbortedException, ScriptException {
        prepareMakeAlbum(false);
    }

    @Unbound
    public boolean isDirty() {
        try {
            init();
        } catch (IOException | ScriptException | OperationAbortedException ex) {
            throw new RuntimeException(ex);
        }
        ProjectSettings last = (ProjectSettings) root.getProperties().get("projectSettings");
        // No saved settings means the album has never been made, so it counts as dirty.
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

    AlbumObjectProperties getProjectProperties() {
        // Prefers the project's root folder when one is set. Otherwise root's properties are used.
        if (currentProject != null && currentProject.getRootFolder() != null) {
            return currentProject.getRootFolder().getProperties();
        } else {
            return root.getProperties();
        }
    }

    private boolean isSkinOrStyleChanged() {
        AlbumObjectProperties props = getProjectProperties();
        ProjectSettings settings = (ProjectSettings) props.get("projectSettings");
        if (settings != null) {
            return !skin.equals(settings.main.get("skin")) || !style.equals(settings.main.get("style"));
        }
        // With no saved settings there is nothing to compare, so this reports no change.
        return false;
    }

    private boolean isNoLongerIncludeOriginals() {
        AlbumObjectProperties props = getProjectProperties();
        ProjectSettings settings = (ProjectSettings) props.get("projectSettings");
        if (settings != null) {
            // True only when the last saved settings had originals included and the current
            // settings do not.
            return "true".equals(settings.main.get("includeOriginals")) && !isIncludeOriginals();
        }
        return false;
    }
}

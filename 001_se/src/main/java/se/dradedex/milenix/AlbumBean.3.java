package se.dradedex.milenix;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import javax.script.ScriptException;
import net.milenix.util.Profiler;
import se.dradedex.io.CachedFile;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;
import se.dradedex.util.TargetPage;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

    private final Config cfg = Config.getConfig();
    Template slideTemplate;
    private AtomicInteger processedFiles = new AtomicInteger(0);
    private int totalFiles;
    private boolean processFolderThumbs = false;
    Dimension folderThumbDim = null;
    private int limit = 0;
    private ThemeImageProcessor themeImageProcessor = null;
    private boolean subdirs = true;
    private boolean updatedDirsOnly = false;
    private String style = "Dark.css";
    private String thumbDirectory = "thumbs";
    private String slideDirectory = "slides";
    private boolean includeDirectories = true;
    private String textEncoding;
    private boolean writeUTF8 = true;

    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File slidesDir;
    private File thumbsDir;
    private File resDir;
    public File srcResDir;
    private File rootImageDir;
    File rootOutputDir;
    private PageNamer pageNamer;

    ExecutorService threadPool = null;
    int indexNum;
    ASTEvaluator evaluator;
    private boolean createHardLinks;
    private long lastMadeDate;

    AlbumObject[] currentObjects;
    AlbumObject[] reallyAllObjects;

    private void makeAlbumForFolder(AlbumObject folder, File outputDir, int level)
            throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {

        fireFolderProcessingStarted(folder);

        if (!folder.isFolder()) {
            throw new IllegalArgumentException(Msg.get("engine.invalidDirectoryError"));
        }


        List<AlbumObject> children = folder.getChildren();

        // reallyAllObjects keeps web pages, allObjects drops them, and objects also drops folders.
        // The limit applies to objects and allObjects only.
        AlbumObject[] reallyAllObjects = toArray(children);
        AlbumObject[] allObjects = toArray(excludePages(children));
        AlbumObject[] objects = excludeCategory(allObjects, Category.folder);
        // Folders stay in allObjects if either subfolders are processed or directories are shown
        // in the index.
        if (!subdirs && !includeDirectories) {
            allObjects = excludeCategory(allObjects, Category.folder);
        }

        objects = limitTo(objects, limit);
        allObjects = limitTo(allObjects, limit);

        IO.createDirectories(outputDir.toPath());

        // Resources and styles are written once, for the root folder only.
        if (level == 0) {

            if (resDir != null) {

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
                if (commonStyleFile.exists()) {
                    File baseStyleFile = new File(skinDir, "base.css");
                    if (!baseStyleFile.exists()) {
                        baseStyleFile = new File(cfg.progDir, "system/base.css");
                    }
                    // base.css, from the skin or else the program's system folder, is written
                    // ahead of common.css into one buffer, so the output is base followed by
                    // common.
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

                // A missing or empty style file removes any styles.css left from an earlier build.
                if ((style != null) && (styleFile.exists()) && (styleFile.length() > 0)) {
                    processTemplateFile(styleFile, destFile);
                } else {
                    destFile.delete();
                }

            }

            // Copy project res files, after theme files
            File projectResDir = new File(rootImageDir, "res");
            // Project resources are copied last, over the theme's files, unless the project res
            // folder is the output res folder itself.
            if (projectResDir.exists() && !projectResDir.equals(resDir) && (resDir != null)) {
                copyAlbumFolder(projectResDir, resDir, new AlbumFileFilter(this).setResDir(true));
            }

        }

        File gifsDir = new File(skinDir, "gifs");

        if (gifsDir.exists()) {
            File outputGifsDir = new File(outputDir, "gifs");
            // Stale gifs are cleaned before copying when cleaning is requested.
            cleanIfRequested(outputGifsDir);
            IO.copyDirectoryContent(gifsDir, outputGifsDir, true);
        }

        AlbumBeanEvent eventObject = new AlbumBeanEvent(
                this,
                folder.getFile(),
                IO.relativePath(folder.getFile(), rootImageDir.getParentFile()),
                Msg.get("engine.readingMetadataInfo"),
                0,
                objects.length,
                processedFiles.get(), totalFiles);

        fireImageProcessingStarted(eventObject);

        // Objects whose variables failed to register are dropped from all three lists before any
        // page is made.
        Collection<AlbumObject> errorObjects = registerVariables(reallyAllObjects, outputDir);
        allObjects = excludeErrors(allObjects, errorObjects);
        objects = excludeErrors(objects, errorObjects);
        reallyAllObjects = excludeErrors(reallyAllObjects, errorObjects);

        fireStatus(Msg.get("engine.makingIndexPages"));

        AlbumObject[] visibleObjects = excludeHidden(includeDirectories ? allObjects : objects);

        // These fields describe the folder being processed. Subfolders overwrite them during the
        // recursion below.
        this.reallyAllObjects = reallyAllObjects;
        this.currentObjects = visibleObjects;

        Scope folderVars = createFolderVars(folder, outputDir, visibleObjects, objects, level).name("FolderVars");
        Scope currentfolderScope = new Scope(folder.getVars().getMap()).name("Current folder");
        evaluator.setCurrentFolderScope(currentfolderScope);
        evaluator.enterScope(folderVars);
        try (Profiler.Sample _s = Profiler.profile("predir processing")) {
            // The skin's predir script runs before the system one, both inside the folder scope.
            processScript(resolveScriptFile(skinDir, "predir"), folderVars);
            processScript(resolveScriptFile(cfg.progDir, "system/predir"), folderVars);
        }

        makeIndexPages(folder, outputDir, visibleObjects, folderVars);

        slidesDir = new File(outputDir, slideDirectory);
        thumbsDir = new File(outputDir, thumbDirectory);

        fireStatus(Msg.get("ui.readingFileAttributes") + "...");

        // The three directory listings are read in parallel on the IO worker pool. The get() calls
        // below wait for all of them before anything uses the results.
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

            // Creates the directory only when the output listing lacks it, which saves a
            // file-system check per folder.
            if (!outputNames.contains(slideDirectory)) {
                IO.createDirectories(slidesDir.toPath());
            }

            if (!outputNames.contains(thumbDirectory)) {
                IO.createDirectories(thumbsDir.toPath());
            }

            // Remove obsolete folder thumbnails
            if (!processFolderThumbs) {
                folder.getChildren().stream().
                        filter(e -> e.isFolder()).
                        forEach(ao -> {
                            String folderName = ao.getWebName();
                            // Deletes this subfolder's stale thumbnails. The walk starts at the
                            // folder's web name in the sorted listing and stops at the first key
                            // that either doesn't start with that name or starts with the name
                            // plus "_". For folder "trip", "trip.jpg" is deleted and the walk
                            // stops at "trip_1.jpg".
                            SortedMap<String, CachedFile> tail = thumbsContents.tailMap(folderName);
                            for (Iterator<Map.Entry<String, CachedFile>> it = tail.entrySet().iterator(); it.hasNext();) {
                                Map.Entry<String, CachedFile> e = it.next();
                                if (!e.getKey().startsWith(folderName) || e.getKey().startsWith(folderName + "_")) {
                                    break;
                                }
                                e.getValue().delete();
                                // Removes the entry from the listing too, so processImage doesn't
                                // see a thumbnail that was just deleted.
                                it.remove();
                            }
                        });
            }

            indexNum = 0;

            for (AlbumObject ao : reallyAllObjects) {

                // Make each page
                if (ao.getCategory() == Category.webPage && getSkinProperties().isFullSiteSupport()) {

                    assertPageUpdated(ao);

                    File targetPage = new File(outputDir, IO.baseName(ao.getFile()) + getPageExtension());
                    // Web pages are rendered with the folder variables as their outer scope.
                    ao.getVars().setOuter(folderVars);
                    processTemplateFile(ao.getFile(), targetPage, ao.getVars());
                }

                // Copy audio clips
                if (ao.getProperties().containsKey("audioClipPath")) {
                    File audioClip = ((AlbumObjectImpl) ao).getAudioClip();
                    if (audioClip != null && audioClip.exists()) {
                        AlbumSynchronizer synchronizer = new AlbumSynchronizer(this);
                        File translated = synchronizer.translate(ao);
                        File destAudioClip = synchronizer.getAudioClipFile(ao, translated);
                        // The audio clip is copied only when the destination is out of date.
                        if (MileNixUtilities.isDirty(destAudioClip, audioClip)) {
                            IO.copyFile(audioClip, destAudioClip);
                        }
                    }
                }

            }

            JSONMaker jm = getJSONMaker();

            if (jm != null) {
                jm.makeDataPages(folder, outputDir, reallyAllObjects);
                if (jm.isMakeTree() && level == 0) {
                    jm.makeTree(folder, outputDir);
                }
            }
            adjustImageLinks(outputDir, getSkinProperties().isMakeWebLocationSlides() ? objects : excludeCategory(objects, Category.webLocation));

            // With a folder thumbnail size set, folders are processed too so they get thumbnails.
            AlbumObject[] objectsToProcess = folderThumbDim != null ? allObjects : objects;

            AlbumObject representing = folder.getRepresentingAlbumObject();
            // A representing image that sits in this folder but is excluded still needs its
            // variables and images. It is appended as an extra element to process.
            if (representing != null && representing.getParent() == folder && representing.isDisplayableImage() && !representing.isIncluded()) {
                registerVariables(representing, outputDir, true);
                objectsToProcess = Arrays.copyOf(objectsToProcess, objectsToProcess.length + 1);
                objectsToProcess[objectsToProcess.length - 1] = representing;
            }

            // This is an effectively final copy for the lambdas, because objectsToProcess may be
            // reassigned above.
            AlbumObject[] obj = objectsToProcess;

            AtomicInteger counter = new AtomicInteger(0);

            List<Callable<Object>> tasks = new ArrayList<>();

            createHardLinks = Config.getConfig().isUseHardLinks();

            String rootPath = IO.relativePath(rootOutputDir, thumbsDir);

            // Make slides and process images in parallel on the thread pool
            for (AlbumObject ao : objectsToProcess) {

                tasks.add(() -> {
                    if (!ao.isFolder()) {
                        // A slide is made only for included objects. When no slide may exist for
                        // this object, any previous slide file is deleted.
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

                    // This checks the folder-level event created before the tasks, so a listener
                    // that aborts the whole folder stops each remaining task here.
                    if (eventObject.isAborted()) {
                        throw new OperationAbortedException();
                    }

                    return null;
                });
            }

            // invokeAll returns only after every task has finished. The get() loop then rethrows
            // the first failure in task order.
            List<Future<Object>> results = threadPool.invokeAll(tasks);

            for (Future<Object> result : results) {
                result.get();
            }

        } catch (InterruptedException e) {
        } catch (ExecutionException ex) {
            // Unwraps the task failure and rethrows it as the checked type this method declares.
            // Aborts are rethrown without a stack trace.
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

        if (themeImageProcessor != null) {
            themeImageProcessor.processThemeImage(folder, outputDir);
        }

        // The postdir scripts still run inside the folder scope, so exitScope must come after
        // them.
        processScript(resolveScriptFile(skinDir, "postdir"), folderVars);
        processScript(resolveScriptFile(cfg.progDir, "system/postdir"), folderVars);

        fireFolderProcessingFinished(folder);
        // Thumbnail and slide directories left empty are removed.
        removeIfEmpty(new File(outputDir, thumbDirectory));
        removeIfEmpty(new File(outputDir, slideDirectory));

        evaluator.exitScope(folderVars);

        // Subfolders are handled after this folder's scope is exited, one level deeper each time.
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

    private boolean needsToProcessDir(AlbumObject folder, File outputDir) {
        try {
            // A folder is rebuilt when incremental mode is off, when its output is missing, or
            // when anything in it changed at or after the last build time.
            return !updatedDirsOnly || !outputDir.exists() || MileNixUtilities.deepLastModified(folder) >= lastMadeDate;
        } catch (IOException ex) {
            // Skip the folder when its modification time can't be read
            return false;
        }
    }

    private static void removeIfEmpty(File dir) throws IOException {
        // listFiles gives null for a non-directory or on an I/O error, in which case nothing is
        // deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            if (files.length == 0) {
                dir.delete();
            }
        }
    }

    private AlbumObject[] excludeErrors(AlbumObject[] objects, Collection<AlbumObject> errors) {
        // With no errors the same array is returned. Otherwise a new array keeps the original
        // order without the failed objects, matched by equals.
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

}

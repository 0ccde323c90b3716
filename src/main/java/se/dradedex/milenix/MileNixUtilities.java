package se.dradedex.milenix;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;

import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.NameValue;

/** Helpers shared by the engine and the windows. */
public class MileNixUtilities {

    private static final String SKIN_PREFIX = "skin.";
    private static final String USER_PREFIX = "user.";

    private static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "MileNixUtilities scheduler");
        t.setDaemon(true);
        return t;
    });

    private MileNixUtilities() {
    }

    /** Runs r once after the delay on a background daemon thread. */
    public static ScheduledFuture<?> schedule(Runnable r, long delay, TimeUnit unit) {
        return scheduler.schedule(r, delay, unit);
    }

    /** Runs c once after the delay on a background daemon thread; its result goes to the future. */
    public static <V> ScheduledFuture<V> schedule(Callable<V> c, long delay, TimeUnit unit) {
        return scheduler.schedule(c, delay, unit);
    }

    /** Runs r on the event dispatch thread: now when already on it, otherwise later. */
    public static void runOnAWT(Runnable r) {
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            EventQueue.invokeLater(r);
        }
    }

    /** True when dest is missing or older than src. */
    public static boolean isDirty(File dest, File src) {
        return !dest.exists() || src.lastModified() > dest.lastModified();
    }

    /** True when dest is missing or older than the album object (file or its metadata). */
    public static boolean isDirty(File dest, AlbumObject src) {
        return !dest.exists() || src.getLastModified() > dest.lastModified();
    }

    /**
     * Reads a project (.jap) file. A project file kept in its image folder (marked ignoreDirectory,
     * or a milenix-settings.jap without a directory, as duplicates and sample projects are) has
     * that folder as its directory, wherever the folder now is.
     */
    public static Properties importProject(File projectFile) throws IOException {
        Properties props = IO.readPropertyFile(projectFile);
        if (Boolean.parseBoolean(props.getProperty("ignoreDirectory"))
                || props.getProperty("directory") == null && MileNixFrame.PROJECT_FILE_NAME.equals(projectFile.getName())) {
            props.setProperty("directory", projectFile.getAbsoluteFile().getParent());
        }
        return props;
    }

    /** The skin variables of project settings: the "skin." keys without the prefix. */
    public static Map<String, Object> getSkinVariables(Map props) {
        return prefixed(props, SKIN_PREFIX);
    }

    /** The user variables of project settings: the "user." keys without the prefix. */
    public static Map<String, Object> getUserVariables(Map props) {
        return prefixed(props, USER_PREFIX);
    }

    /** The main (engine) settings: every key that is neither a skin nor a user variable. */
    public static Map<String, Object> getOrdinaryVariables(Map props) {
        Map<String, Object> result = new HashMap<>();
        for (Object o : props.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = e.getKey().toString();
            if (!key.startsWith(SKIN_PREFIX) && !key.startsWith(USER_PREFIX)) {
                result.put(key, e.getValue());
            }
        }
        return result;
    }

    private static Map<String, Object> prefixed(Map props, String prefix) {
        Map<String, Object> result = new HashMap<>();
        for (Object o : props.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = e.getKey().toString();
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                result.put(key.substring(prefix.length()), e.getValue());
            }
        }
        return result;
    }

    /**
     * The layout hints of a skin: its hints.jap overlaid by the style's own hints file
     * (styles/&lt;style base name&gt;.jap). Empty when there are none.
     */
    public static Properties loadHints(String skinName, String style) throws IOException {
        Properties hints = new Properties();
        File skinDir = Config.getConfig().chainedSkinsDir.getFile(skinName);
        if (skinDir == null) {
            return hints;
        }
        File skinHints = new File(skinDir, "hints.jap");
        if (skinHints.exists()) {
            hints.putAll(IO.readPropertyFile(skinHints));
        }
        if (style != null && !style.isEmpty()) {
            File styleHints = new File(new File(skinDir, "styles"), IO.baseName(style) + ".jap");
            if (styleHints.exists()) {
                hints.putAll(IO.readPropertyFile(styleHints));
            }
        }
        return hints;
    }

    /**
     * Fills combo with the entries of dir that filter accepts, sorted by name: folders (skins) as
     * NameValue of name and folder, files (styles) as Item of file name shown by its base name.
     */
    public static void fillCombo(JComboBox combo, File dir, FileFilter filter) {
        combo.removeAllItems();
        File[] files = dir.listFiles(filter);
        if (files == null) {
            return;
        }
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File f : files) {
            if (f.isDirectory()) {
                combo.addItem(new NameValue<>(f.getName(), f));
            } else {
                combo.addItem(new Item(f.getName(), IO.baseName(f.getName())));
            }
        }
    }

    /** The latest modification time of folder and everything below it. */
    public static long deepLastModified(AlbumObject folder) throws IOException {
        long last = folder.getLastModified();
        if (folder.isFolder()) {
            List<AlbumObject> children = folder.getChildren();
            if (children != null) {
                for (AlbumObject ao : children) {
                    last = Math.max(last, deepLastModified(ao));
                }
            }
        }
        return last;
    }

    /** As deepLastModified(folder), with the top level's subtrees scanned on pool. */
    public static long deepLastModified(AlbumObject folder, ForkJoinPool pool) throws IOException {
        List<AlbumObject> children = folder.isFolder() ? folder.getChildren() : null;
        if (children == null) {
            return folder.getLastModified();
        }
        List<AlbumObject> list = new ArrayList<>(children);
        try {
            long below = pool.submit(() -> list.parallelStream().mapToLong(ao -> {
                try {
                    return deepLastModified(ao);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }).max().orElse(0L)).get();
            return Math.max(folder.getLastModified(), below);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause() instanceof IllegalStateException && ex.getCause().getCause() != null
                    ? ex.getCause().getCause() : ex.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new IOException(cause);
        }
    }

    /** Counts the included objects below folder by category, the whole tree. */
    public static CategoryCounters countCategories(AlbumObject folder) throws CircularFolderReferenceException {
        return countCategories(folder, true);
    }

    /** Counts the included objects in folder by category, in its subfolders too when deep. */
    public static CategoryCounters countCategories(AlbumObject folder, boolean deep) throws CircularFolderReferenceException {
        CategoryCounters counters = new CategoryCounters();
        count(folder, deep, counters, new LinkedHashSet<>());
        return counters;
    }

    private static void count(AlbumObject folder, boolean deep, CategoryCounters counters, LinkedHashSet<File> visited)
            throws CircularFolderReferenceException {
        File dir = folder.getFile();
        if (visited.contains(dir)) {
            throw new CircularFolderReferenceException(dir, visited);
        }
        visited.add(dir);
        List<AlbumObject> children = folder.getChildren();
        if (children != null) {
            for (AlbumObject ao : children) {
                if (!ao.isIncluded()) {
                    continue;
                }
                counters.add(ao.getCategory());
                if (deep && ao.isFolder()) {
                    count(ao, true, counters, visited);
                }
            }
        }
        visited.remove(dir);
    }

    /** The image that stands for folder's theme: its representing object, followed down to a file. */
    public static AlbumObject getThemeObject(AlbumObject folder) {
        AlbumObject rep = folder.getRepresentingAlbumObject();
        for (int depth = 0; rep != null && rep.isFolder() && depth < 100; depth++) {
            rep = rep.getRepresentingAlbumObject();
        }
        return rep != null && !rep.isFolder() ? rep : null;
    }
}

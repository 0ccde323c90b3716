/*
 * Finds plugin classes at startup in a class-root directory tree and in archive files from the
 * extension directory, and loads each one through the program's class loader. Classes that
 * implement MileNixPlugin are instantiated into one shared static list. Classes that implement
 * MileNixImageFilter are registered by name with FilterPluginList. initPlugins and onExit walk
 * that same list, so they only reach plugins added by loadPlugins or registerPlugin before they
 * run. installPlugin only copies a confirmed file into the extension directory and does not load
 * it.
 */
package se.dradedex.milenix;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.filters.arty.effects.ThistleFilter;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.IO;

public class PluginManager {
    /**
     * Suffix that marks a class file as a plugin candidate; the class name is later formed by
     * dropping the trailing ".class".
     */
    private static final String PLUGIN_POSTFIX = "Plugin.class";

    public static final String MILENIX_PLUGIN_TYPE = ".jaext";

    /**
     * Shared by every static method here: filled by createPlugin and registerPlugin, read in
     * insertion order by initPlugins and onExit, with no check for duplicates.
     */
    private static List<MileNixPlugin> plugins = new ArrayList<>();

    static void loadPlugins() {
        // The plugins directory is treated as a class root, so the empty prefix puts top-level
        // class files in the default package.
        loadPlugins(Config.getConfig().pluginsDir, "");
        // Archives come back sorted, so plugins from them are created, and later initialised, in
        // file-name order.
        File[] jars = buildFileList(Config.getConfig().chainedExtDir);
        for (File jar : jars) {
            log("Inspecting " + jar);
            loadPlugins(jar);
        }
        // The program's own effect
        FilterPluginList.getInstance().addFilterClass(ThistleFilter.class.getName());
        // Sorted once, after the built-in filter has been added too, so it takes its place among
        // the plugin filters.
        FilterPluginList.getInstance().sort();
    }

    /**
     * Extensions are matched case-insensitively, so "Effects.ZIP" is accepted as well as
     * "effects.zip".
     */
    private static File[] buildFileList(File dir) {
        // Find all plugins and sort them alphabetically. That way the order becomes predictable.
        File[] files = dir.listFiles((File f)-> {
            String s = f.getName().toLowerCase();
            return s.endsWith(".jar") || s.endsWith(".zip") || s.endsWith(MILENIX_PLUGIN_TYPE);
        });

        // Fallback in case the directory couldn't be listed
        if (files == null) {
            files = new File[]{};
        }
        // Arrays.sort uses File.compareTo, which orders by pathname.
        Arrays.sort(files);
        return files;
    }

    public static void registerPlugin(MileNixPlugin plugin) {
        plugins.add(plugin);
    }

    private static void loadPlugins(File jarFile) {
        try {
            // Disable flags live in this package's user preferences node, under the child
            // "disabledPlugins", keyed by fully qualified class name; a missing key means the
            // plugin is enabled.
            Preferences disabledPlugins = Preferences.userNodeForPackage(PluginManager.class)
                    .node("disabledPlugins");
            ZipFile zf = new ZipFile(jarFile);
            Enumeration files = zf.entries();
            while (files.hasMoreElements()) {
                ZipEntry e = (ZipEntry) files.nextElement();
                if (e.getName().endsWith(PLUGIN_POSTFIX)) {
                    String s = e.getName();
                    // Removes the 6 characters of ".class" and turns path separators into dots,
                    // e.g. "com/x/FooPlugin.class" becomes "com.x.FooPlugin".
                    String className = s.substring(0, s.length() - 6).replace('/', '.');
                    // Only archive plugins are checked against these flags; the directory scan
                    // calls createPlugin without this check.
                    if (!disabledPlugins.getBoolean(className, false)) {
                        createPlugin(className);
                    }
                }
            }
        } catch (ZipException ex) {
        } catch (IOException ex) {
        }
    }

    // Recursive function to find all instances of Plugin classes
    private static void loadPlugins(File dir, String javaPackage) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                // Each directory level adds one package segment, and the root itself is left out,
                // so root/a/b/XPlugin.class is loaded as "a.b.XPlugin".
                loadPlugins(f, javaPackage.length() == 0 ? f.getName() : javaPackage + "." + f.getName());
            } else {
                if (f.getName().endsWith(PLUGIN_POSTFIX)) {
                    String className = javaPackage.length() == 0 ? IO.baseName(f) : javaPackage + "." + IO.baseName(f);
                    createPlugin(className);
                }
            }
        }
    }

    /**
     * One class can be both a plugin and an image filter, because the two checks are independent.
     * Reflective failures are printed rather than rethrown, so one bad class does not stop the
     * scan.
     */
    private static void createPlugin(String className) {
        ClassLoader cl = Main.getMileNixClassLoader();
        try {
            log("Loading " + className);
            // Whenever a MileNix plugin is loaded we will add a reference to it in the
            // plugins list.
            Class c = cl.loadClass(className);
            if (isPlugin(c)) {
                log(className + " is a MileNix plugin. Instantiate it");
                // Needs a public no-argument constructor; otherwise NoSuchMethodException is
                // reported by the handler below. The cast on the next line holds because isPlugin
                // returned true.
                Object o = c.getConstructor().newInstance();
                plugins.add((MileNixPlugin) o);
            }
            if (isImageFilter(c)) {
                FilterPluginList.getInstance().addFilterClass(className);
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace(System.err);
        } catch (ReflectiveOperationException t) {
            System.err.println("Error loading plugin " + className + ": " + t.toString());
        }
    }

    /**
     * Matches only interfaces declared directly on the class or one of its superclasses. An
     * interface that merely extends MileNixPlugin does not count.
     */
    private static boolean isPlugin(Class c) {
        while (c != null) {
            for (Class in : c.getInterfaces()) {
                if (in.equals(MileNixPlugin.class)) return true;
            }
            c = c.getSuperclass();
        }
        return false;
    }

    /**
     * Uses the same rule as isPlugin: only interfaces declared directly on the class or a
     * superclass count, so a class that implements a subinterface of MileNixImageFilter is not
     * registered.
     */
    private static boolean isImageFilter(Class c) {
        while (c != null) {
            for (Class in : c.getInterfaces()) {
                if (in.equals(MileNixImageFilter.class)) {
                    return true;
                }
            }
            c = c.getSuperclass();
        }
        return false;
    }

    /**
     * Each init runs in its own try block, so a plugin that throws does not keep the remaining
     * plugins from being initialised.
     */
    public static void initPlugins() {
        for (MileNixPlugin plugin : plugins) {
            try {
                plugin.init(MileNixContext.getInstance().getPluginContext());
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        }
    }

    /**
     * The extension directory is created before the dialog is shown, and a cancel returns before
     * anything is copied. Dialog and copy failures end up in an error dialog that shows the
     * exception message.
     */
    public static void installPlugin(File file) {
        try {
            ChainedDirectory chainedExtDir = Config.getConfig().chainedExtDir;
            chainedExtDir.mkdir();
            int answer = JOptionPane.showConfirmDialog(null,
                    Msg.get("em.extensionInstallerInfo", IO.baseName(file)),
                    Msg.get("em.extensionManagerTitle"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.INFORMATION_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) return;

            IO.copyFile(file, chainedExtDir);

            JOptionPane.showMessageDialog(null,
                    Msg.get("em.extensionInstalledInfo", chainedExtDir.getAbsolutePath()),
                    Msg.get("em.extensionManagerTitle"),
                    JOptionPane.INFORMATION_MESSAGE);

        } catch (HeadlessException | IOException ex) {
            JOptionPane.showMessageDialog(null,
                    ex.getMessage(),
                    Msg.get("em.extensionManagerTitle"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Every plugin is asked, even after one has refused, so each one gets its exit callback. A
     * single false vetoes the exit, while a plugin that throws is treated as agreeing.
     */
    public static boolean onExit() {
        boolean okToExit = true;
        for (MileNixPlugin plugin : plugins) {
            try {
                boolean ok = plugin.onExit();
                if (!ok) {
                    okToExit = false;
                }
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        }
        return okToExit;
    }

    /**
     * Messages go to standard output, and only when the logger is enabled at FINER or finer.
     */
    private static void log(String msg) {
        if (MileNix.logger.isLoggable(Level.FINER)) {
            System.out.println(msg);
        }
    }
}

package se.dradedex.milenix;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launcher class for MileNix.
 * 
 * It installs downloaded updates, builds a class loader over the library,
 * extension and plugin directories from the config and then loads and
 * invokes the real main class through it.
 */
public final class Main {
	private static final MiniConfig config = MiniConfig.getMiniConfig();
	private static ClassLoader mileNixClassLoader;
	private static Class mileNixClass;

	static {
		// Set in the static block so the value exists before any other class loads.
		System.setProperty("milenix.file.encoding", System.getProperty("file.encoding"));
		if ("MacRoman".equals(System.getProperty("milenix.file.encoding"))) {
			// Use ISO-8859-1 in place of MacRoman
			System.setProperty("milenix.file.encoding", "ISO-8859-1");
		}
	}


	public static void main(String[] args) throws ClassNotFoundException {
		// Updates are installed before the class loader opens the jars, so the new files are the
		// ones loaded.
		installUpdates();

		try {
			ClassLoader classLoader = getMileNixClassLoader();
			mileNixClass = classLoader.loadClass("se.dradedex.milenix.MileNix");

			// Set the class loader context so our plugins are found
			Thread.currentThread().setContextClassLoader(classLoader);
			
			// MileNix is loaded through the custom loader, so its classes and plugins resolve
			// against the library jars rather than the launcher's class path.
			Method method = mileNixClass.getMethod("main", args.getClass());
			method.invoke(null, new Object[] {args});
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
				| NoSuchMethodException | SecurityException | InvocationTargetException t) {
			System.err.println("Error: " + t.getMessage());
			t.printStackTrace(System.err);
		}
	}
	
	/**
	 * Requires main to have run first, since mileNixClass is only set there.
	 */
	static void secondaryMain(String[] args) {
		try {
			Method method = mileNixClass.getMethod("secondaryMain", args.getClass());
			method.invoke(null, new Object[] {args});
		} catch (IllegalAccessException | IllegalArgumentException
				| NoSuchMethodException | SecurityException | InvocationTargetException t) {
			t.printStackTrace(System.err);
		}
	}
	
	public static ClassLoader getMileNixClassLoader() {
		if (mileNixClassLoader == null) {
			File libDir = new File(config.progDir, "lib");
			List<URL> all = new ArrayList<>();
			// Order matters: the lib jars come first, then extensions, then the plugins directory,
			// and the first match in this list wins.
			all.addAll(buildURLList(libDir));
			all.addAll(buildURLList(config.chainedExtDir));
			try {
				// A file URI of an existing directory ends in "/", which URLClassLoader treats as
				// a directory of classes rather than a jar.
				all.add(config.pluginsDir.toURI().toURL());  // Special case, a whole catalog
			} catch (MalformedURLException ex) {
				throw new RuntimeException(ex);
			}
			URL[] allURLs = all.toArray(new URL[all.size()]);
			mileNixClassLoader = new URLClassLoader(allURLs, Main.class.getClassLoader());
		}
		return mileNixClassLoader;
	}

	static List<File> buildFileList(File dir) {
		File[] files = dir.listFiles(f -> {
			String s = f.getName().toLowerCase();
			return s.endsWith(".jar")
					|| s.endsWith(".zip")
					|| s.endsWith(".jaext");
		});
		// listFiles returns null for a missing or unreadable directory, which is treated as empty.
		if (files == null) {
			files = new File[0];
		}
		// Sort for a consistent loading sequence
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	public static List<URL> buildURLList(File dir) {
		List<File> files = buildFileList(dir);
		List<URL> urls = new ArrayList<>();
		try {
			for (File f : files) {
				urls.add(f.toURI().toURL());
			}
			return urls;
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Analyzes the <program dir>/ext and <program dir>/lib dirs for downloaded
	 * updates and installs them in the same dir.
	 */
	private static void installUpdates() {
		installUpdates(new File(config.progDir, "ext"));
		installUpdates(new File(config.progDir, "lib"));
	}

	private static void installUpdates(File dir) {
		if (!dir.exists()) {
			return;
		}
		for (File newFile : dir.listFiles((pathname) -> {
			return pathname.getName().endsWith(".downloaded");
		})) {
			if (newFile.length() > 0) {
				String name = newFile.getName();
				// Strips only the last suffix, e.g. "core.jar.downloaded" installs as "core.jar"
				// with the backup "core.jar.old".
				String base = name.substring(0, name.lastIndexOf('.'));
				File jarFile = new File(dir, base);
				File oldFile = new File(dir, base + ".old");
				if (jarFile.exists()) {
					// Back it up
					if (oldFile.exists()) {
						oldFile.delete();
					}
					// The previous backup is replaced, so only one older version is kept.
					jarFile.renameTo(oldFile);
				}
				if (newFile.renameTo(jarFile)) {
					System.out.println("Installed update of " + jarFile);
				}
			} else {
				// Empty download, discard it
				newFile.delete();
			}
		}
	}

}

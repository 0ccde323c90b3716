/*
 * Builds a "lifeboat" zip holding a project's settings, its ".milenix" metadata folders and its
 * non-link web pages, and rebuilds a project from a built album folder. Rebuilding runs in a fixed
 * order: unzip the lifeboat if there is one, copy images back out of the album's thumbs, slides
 * and hi-res folders, prepare the project file, and load that project in the GUI. Only then are
 * comments, titles, keywords and folder thumbnails imported from each folder's "data1.json",
 * because that import writes into the explorer's loaded tree.
 */
package se.dradedex.milenix;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.milenix.Rendition;
import net.milenix.util.Profiler;
import net.milenix.util.Work;

import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.util.IO;
import se.dradedex.util.StringUtil;

public class RecoveryTool {

	/**
	 * Reads the whole input before taking the lock on out, so file reading in parallel workers
	 * doesn't block other writers. The input is closed even if reading fails. Each entry's put,
	 * write and close run under one lock because a zip stream can only hold one open entry at a
	 * time.
	 */
	private static void writeZipEntry(String path, InputStream in, ZipOutputStream out) throws IOException {
		ZipEntry ze = new ZipEntry(path);
		byte[] data;
		try {
			data = in.readAllBytes();
		} finally {
			in.close();
		}
		synchronized (out) {
			out.putNextEntry(ze);
			out.write(data);
			out.closeEntry();
		}
	}

	/**
	 * Writes the project settings, each folder's ".milenix" files and the non-link web pages of the
	 * tree under root into a zip. Folders are visited in parallel, so every zip write holds the
	 * lock on zout.
	 */
	public static void createLifeboat(MileNixContext context, AlbumBean engine, AlbumObject root, OutputStream out) throws IOException {
		ZipOutputStream zout = new ZipOutputStream(out);
		zout.setLevel(Deflater.DEFAULT_COMPRESSION);
		try(var _s = Profiler.profile()) {
			ProjectSettings settings = new ProjectSettings(engine);
			// Set before the settings are turned into a stream, so the zipped copy carries it.
			settings.main.put("ignoreDirectory", "true");
			writeZipEntry("milenix-settings.jap", settings.getInputStream(), zout);
			// Runs on parallel stream threads, so every write to zout goes through its lock.
			Consumer<AlbumObject> handler = ao -> {
				try {
					String pathFromRoot = ao.getPathFromRoot();
					if (ao.isFolder()) {
						File milenixDir = new File(ao.getFile(), ".milenix");
						// The root has an empty path and gets no directory entry of its own.
						if (!"".equals(pathFromRoot)) {
							// Add a directory entry for each folder so it exists in the zip
							ZipEntry e = new ZipEntry(pathFromRoot + "/");
							synchronized (zout) {
								zout.putNextEntry(e);
							}
						}
						if (milenixDir.exists()) {
							String milenixPath = IO.combinePaths(pathFromRoot, ".milenix");
							ZipEntry e = new ZipEntry(milenixPath + "/");
							synchronized (zout) {
								zout.putNextEntry(e);
							}
							File[] contents = CachedFile.listFiles(milenixDir);
							if (contents != null) {
								// Only plain files are stored; subfolders of ".milenix" are not
								// descended into.
								for (File f : contents) {
									if (!f.isDirectory()) {
										writeZipEntry(IO.combinePaths(milenixPath, f.getName()), new FileInputStream(f), zout);
									}
								}
							}
						}
					} else if (ao.getCategory() == Category.webPage && !(ao.getFile() instanceof LinkFile)) {
						writeZipEntry(IO.combinePaths(pathFromRoot, ao.getName()), new FileInputStream(ao.getFile()), zout);
					}
				} catch (IOException ex) {
					// A Consumer cannot throw checked exceptions, so the IOException is wrapped
					// here and unwrapped in the catch below.
					throw new RuntimeException(ex);
				}
			};
			// The root is handled first on this thread, and then the tree collection, including
			// excluded and hidden objects, is walked in parallel and unordered.
			handler.accept(root);
			new TreeCollection(root, EnumSet.of(IncludeOption.EXCLUDED, IncludeOption.HIDDEN))
					.ordered(false).parallelStream().forEach(handler);
		} catch (RuntimeException ex) {
			// Walks down to the innermost cause, so an IOException wrapped by the handler, or
			// again by the parallel stream, reaches the caller as itself.
			Throwable cause = ex;
			while (cause.getCause() != null) cause = cause.getCause();
			if (cause instanceof IOException) throw (IOException) cause;
			throw ex;
		} finally {
			// Finishing under the lock keeps it from racing a writer that is still running.
			synchronized (zout) {
				zout.finish();
				zout.close();
			}
		}
	}

	public static void recreateProjectFromAlbum(File albumDir, File projectDir) throws FileNotFoundException, IOException {
		File lifeboatFile = new File(albumDir, "lifeboat.zip");

		try {
			// A missing or unreadable lifeboat is skipped, and the project is then built from the
			// images alone.
			IO.unzip(lifeboatFile, projectDir);
			System.out.println("Project settings found and imported");
		} catch (IOException ex) {
			// Silently ignore
		}
		copyImages(albumDir, projectDir);
		System.out.println("Images copied from " + albumDir + " to " + projectDir);
		// Takes the first ".jap" file, which may be the settings file just unzipped.
		File projectFile = findProjectFile(projectDir);
		if (projectFile != null) {
			Properties props = IO.readPropertyFile(projectFile);
			// The stored "directory" key is dropped before the properties are written back to the
			// same file.
			props.remove("directory");
			try (OutputStream fos = new FileOutputStream(projectFile)) {
				props.store(fos, "mileNix Project");
			}
		} else {
			// With no settings found, an empty settings file is created so the GUI has something
			// to load.
			projectFile = new File(projectDir, "milenix-settings.jap");
			projectFile.createNewFile();
		}

		// From this point on, we need the GUI
		MileNixContext.getInstance().getFrame().loadProject(projectFile);

		AlbumObject rootFolder = MileNixContext.getInstance().getExplorer().getRootFolder();
		// Every video in the loaded tree is marked to include its original.
		Work.on(rootFolder.getDescendants()).forEach(ao -> {
			if (ao.getCategory() == Category.video) {
				ao.setIncludeOriginal(true);
			}
		});

		try {
			importJSON(
					albumDir,
					MileNixContext.getInstance().getFrame().albumExplorer.getRootFolder());
		} catch (FileNotFoundException ex) {
			// A missing "data1.json" is reported and the import is skipped. Parse errors come back
			// as an IOException.
			System.out.println("No JSON data found");
		} catch (JsonException ex) {
			throw new IOException(ex);
		}
	}


	/**
	 * Returns the largest file in dir whose Rendition.nameRoot equals baseName, leaving out html
	 * pages, or null when dir is missing or nothing matches.
	 */
	static File getPrimaryFile(File dir, String baseName) {
		ArrayList<File> candidates = new ArrayList<>();
		if (!dir.exists()) return null;
		for (File f : dir.listFiles()) {
			if (baseName.equals(Rendition.nameRoot(f.getName())) && !f.getName().endsWith(".html")) {
				candidates.add(f);
			}
		}
		// Sorts by size, largest first. For sizes 300 and 100 the comparator gives 100 - 300 =
		// -200, so the 300-byte file comes first.
		Collections.sort(candidates, (f1, f2) -> (int)(f2.length() - f1.length()));
		if (!candidates.isEmpty()) {
			return candidates.get(0);
		} else {
			return null;
		}
	}

	/** Copy the images of a built album back into a project folder, recursing into subfolders.
	 * For each thumbnail, the largest matching file in "slides", the matching file in "hi-res"
	 * and the original file next to the album pages are copied, when present.
	 */
	private static void copyImages(File fromDir, File toDir) throws IOException {
		boolean dirMade = false;
		// listFiles returns null when there is no "thumbs" folder, and then only subfolders are
		// handled.
		File[] thumbFiles = new File(fromDir, "thumbs").listFiles();
		if (thumbFiles != null) {
			for (File thumbFile: thumbFiles) {
				// toDir is created only once, and only when the thumbs folder has at least one
				// entry, so album folders without thumbs add no empty project folders.
				if (!dirMade) {
					toDir.mkdirs();
					dirMade = true;
				}
				if (Rendition.isTypical(thumbFile.getName())) {
					File file = getPrimaryFile(new File(fromDir, "slides"), IO.baseName(thumbFile.getName()));
					// The slide is saved under the thumbnail's base name with the slide's own
					// extension.
					if (file != null) IO.copyFile(file, new File(toDir, IO.baseName(thumbFile) + "." + IO.extensionOf(file)));
					file = new File(fromDir, "hi-res/" + thumbFile.getName());
					if (file.exists()) IO.copyFile(file, toDir);
					file = originalFile(fromDir, thumbFile.getName());
					if (file.exists()) IO.copyFile(file, toDir);
				}
			}
		}
		// Every subfolder is recursed into with a matching target folder, which is only created if
		// it holds thumbnails.
		for (File f : CachedFile.listFiles(fromDir)) {
			if (f.isDirectory()) {
				copyImages(f, new File(toDir, f.getName()));
			}
		}
	}

	/**
	 * Returns the first file in fromDir, other than an html page, whose base name equals that of
	 * name, or else the plain name, which may not exist.
	 */
	private static File originalFile(File fromDir, String name) {
		String baseName = IO.baseName(name);
		for (File f: fromDir.listFiles()) {
			// The base name must match exactly, so "img1" does not match "img10.jpg".
			if (baseName.equals(IO.baseName(f.getName())) && !f.getName().endsWith(".html")) return f;
		}
		// The caller checks exists() on this fallback.
		return new File(fromDir, name);
	}

	private static File findProjectFile(File dir) {
		// Returns the first ".jap" in listing order, which File.listFiles does not define, or
		// null.
		for (File f : dir.listFiles()) {
			if (f.getName().endsWith(".jap")) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Applies one album folder's "data1.json" to dest and recurses into each entry whose category
	 * is "folder". Entries are matched to dest's children by name, and entries with no match are
	 * ignored.
	 */
	private static void importJSON(File albumFolder, AlbumObject dest) throws IOException, JsonException {
		File dataFile = new File(albumFolder, "data1.json");
		JsonObject rootObject;
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(dataFile), "UTF-8")) {
			rootObject = (JsonObject) Jsoner.deserialize(reader);
		}
		String description = (String) rootObject.get("comment");
		if (description != null)
			dest.setComment(description);
		JsonArray folders = (JsonArray) rootObject.get("objects");
		for (Object ch : folders) {
			JsonObject child = (JsonObject)ch;
			AlbumObject matchingChild = dest.getChild((String)child.get("name"));
			if (matchingChild != null) {
				String comment = (String) child.get("comment");
				if (comment != null) {
					matchingChild.setComment(comment);
					System.out.println("Setting comment for " + matchingChild);
				}
				String title = (String) child.get("title");
				if (title != null) {
					matchingChild.setTitle(title);
					System.out.println("Setting title for " + matchingChild);
				}
				JsonArray keywords = (JsonArray) child.get("keywords");
				if (keywords != null) {
					// The TreeSet sorts the keywords and removes duplicates before they are joined
					// into one string.
					matchingChild.setKeywords(StringUtil.setToString(new TreeSet<>(keywords)));
					System.out.println("Setting keywords for " + matchingChild);
				}
				if ("folder".equals(child.get("category"))) {
					String thumbPath = (String) ((JsonObject)child.get("thumb")).get("path");
					if (thumbPath != null) {
						// The thumbnail path is URL-decoded and its "/thumbs/" segment removed, so
						// that "sub%20a/thumbs/x.jpg" becomes "sub a/x.jpg" before it is looked up
						// as a child.
						thumbPath = URLDecoder.decode(thumbPath, "UTF-8");
						thumbPath = thumbPath.replace("/thumbs/", "/");
						AlbumObject rep = dest.getChild(thumbPath);
						if (rep != null) {
							matchingChild.setRepresentingAlbumObject(rep);
							System.out.println("Setting " + rep + " to represent folder " + matchingChild);
						}
					}
					// The subfolder's own "data1.json" is read next. If it is missing, the
					// FileNotFoundException propagates to the caller.
					importJSON(new File(albumFolder, (String)child.get("name")), matchingChild);
				}
			}
		}
	}
}

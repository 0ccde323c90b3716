package se.dradedex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.jna.platform.FileUtils;

/**
 * File, path and stream helpers.
 * Paths given as strings always use '/' as separator.
 */
public class IO {
	/** Where files received from other devices land when no album folder is the target. */
	public static final File IMPORT_DIR = new File(System.getProperty("java.io.tmpdir"), "milenix-import");

	/** Shared pool for parallel file work (listings, background image writes). */
	public static final ExecutorService workerPool = Executors.newFixedThreadPool(
			Math.max(2, Runtime.getRuntime().availableProcessors()), new NamedThreadFactory("IO worker"));

	/**
	 * Characters besides ASCII letters and digits that urlEncode leaves as they are.
	 */
	private static final String URL_SAFE = "-._~:/?#[]@!$&'()*+,;=";

	// ---- names and paths

	/** The name without its extension. */
	public static String baseName(File f) {
		return baseName(f.getName());
	}

	public static String baseName(String name) {
		int di = extensionDot(name);
		return di == -1 ? name : name.substring(0, di);
	}

	/** The text after the last dot of the name, "" when there is none. */
	public static String extensionOf(File f) {
		return extensionOf(f.getName());
	}

	public static String extensionOf(String name) {
		int di = extensionDot(name);
		return di == -1 ? "" : name.substring(di + 1);
	}

	private static int extensionDot(String name) {
		int di = name.lastIndexOf('.');
		// A dot before the last separator belongs to a folder, so "a.b/c" has no extension;
		// ".hidden" has extension "hidden" and base "".
		int si = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return di > si ? di : -1;
	}

	/** The part after the last separator. */
	public static String lastPathComponentOf(String path) {
		int si = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(si + 1);
	}

	/** The part up to and including the last '/', "" when there is none. */
	public static String parentPath(String path) {
		// Only '/' counts here; with none, -1 + 1 gives "".
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/** Joins two paths with exactly one '/'. An empty part gives the other part unchanged. */
	public static String combinePaths(String a, String b) {
		if (a.isEmpty())
			return b;
		if (b.isEmpty())
			return a;
		// combinePaths("a/", "/b") and combinePaths("a", "b") both give "a/b".
		while (a.endsWith("/"))
			a = a.substring(0, a.length() - 1);
		while (b.startsWith("/"))
			b = b.substring(1);
		return a + "/" + b;
	}

	/** The path leading from directory base to target, with ".." steps where needed; "." when they are the same. */
	public static String relativePath(String target, String base) {
		// Empty and "." segments are dropped before comparing; target "a/b/c" from base "a/d"
		// gives "../b/c".
		String[] t = segments(target), b = segments(base);
		int common = 0;
		while (common < t.length && common < b.length && t[common].equals(b[common]))
			common++;
		StringBuilder sb = new StringBuilder();
		for (int i = common; i < b.length; i++)
			sb.append(sb.length() > 0 ? "/" : "").append("..");
		for (int i = common; i < t.length; i++)
			sb.append(sb.length() > 0 ? "/" : "").append(t[i]);
		return sb.length() == 0 ? "." : sb.toString();
	}

	public static String relativePath(File target, File base) {
		Path t = target.toPath().toAbsolutePath().normalize();
		Path b = base.toPath().toAbsolutePath().normalize();
		try {
			String rel = b.relativize(t).toString().replace(File.separatorChar, '/');
			return rel.isEmpty() ? "." : rel;
		} catch (IllegalArgumentException ex) { // different roots
			return t.toString().replace(File.separatorChar, '/');
		}
	}

	private static String[] segments(String path) {
		return java.util.Arrays.stream(path.replace('\\', '/').split("/"))
				.filter(s -> !s.isEmpty() && !s.equals(".")).toArray(String[]::new);
	}

	/** A relative path is taken from dir; ".." steps are resolved. */
	public static File resolvePath(File dir, String path) {
		if (path == null)
			return dir;
		File f = new File(path);
		if (!f.isAbsolute())
			f = new File(dir, path);
		// normalize removes ".." by text, without looking at the disk or following links.
		return f.toPath().normalize().toFile();
	}

	/** True when dir lies inside parent (at any depth), not when both are the same. */
	public static boolean isSubdirectoryOf(File dir, File parent) {
		Path d = canonical(dir), p = canonical(parent);
		// startsWith compares whole name elements, so "/a/bc" is not inside "/a/b".
		return !d.equals(p) && d.startsWith(p);
	}

	private static Path canonical(File f) {
		try {
			return f.getCanonicalFile().toPath();
		} catch (IOException ex) {
			// An unresolvable path falls back to the absolute form, without links resolved.
			return f.toPath().toAbsolutePath().normalize();
		}
	}

	/**
	 * A file in dir named name, or when that is taken, name with "-1", "-2" ... before the extension
	 * (after the whole name when the taken one is a folder).
	 */
	public static File ensureUnique(File dir, String name) {
		File f = new File(dir, name);
		if (!f.exists())
			return f;
		boolean folder = f.isDirectory();
		// "photo.jpg" taken gives "photo-1.jpg"; a taken folder "v1.2" gives "v1.2-1". The loop
		// stops at the first free name.
		String base = folder ? name : baseName(name);
		String ext = folder || extensionOf(name).isEmpty() ? "" : "." + extensionOf(name);
		for (int i = 1;; i++) {
			f = new File(dir, base + "-" + i + ext);
			if (!f.exists())
				return f;
		}
	}

	/** Accents are dropped and every character other than letters, digits, '.', '-', '_' and '~' becomes '_'. */
	public static String webSafe(String name) {
		// NFD splits an accented letter into letter plus mark and \p{M} drops the mark, so "é"
		// becomes "e"; letters without a decomposition become '_'.
		String s = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "._-~".indexOf(c) != -1;
			sb.append(ok ? c : '_');
		}
		return sb.toString();
	}

	/**
	 * Percent-encodes (UTF-8) what may not stand in a URL: spaces, non-ASCII and control characters,
	 * and '%' not starting an escape. The structure characters of a URL (/:?&=# ...) are kept.
	 */
	public static String urlEncode(String s) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			// Masking makes the negative bytes of non-ASCII characters 128..255, so they are
			// escaped.
			int b = bytes[i] & 0xff;
			// An existing "%2F" is kept, so encoding twice changes nothing; a lone '%' becomes
			// "%25".
			boolean escape = b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || URL_SAFE.indexOf(b) != -1 || escape)
				sb.append((char) b);
			else
				sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
		}
		return sb.toString();
	}

	private static boolean isHex(byte b) {
		return Character.digit(b, 16) != -1;
	}

	// ---- thumbnail side files (camera .thm files next to videos)

	/** The .thm file beside f; a .thm file is its own thumb file. */
	public static File thumbFile(File f) {
		if (isThumbFile(f))
			return f;
		String ext = extensionOf(f);
		// The .thm case follows the extension case, "MVI_1.MOV" giving "MVI_1.THM"; when only the
		// other case exists, that file is taken.
		boolean upper = !ext.isEmpty() && ext.equals(ext.toUpperCase());
		File thm = new File(f.getParentFile(), baseName(f) + (upper ? ".THM" : ".thm"));
		File other = new File(f.getParentFile(), baseName(f) + (upper ? ".thm" : ".THM"));
		return !thm.exists() && other.exists() ? other : thm;
	}

	public static boolean isThumbFile(File f) {
		return extensionOf(f).equalsIgnoreCase("thm");
	}

	// ---- reading and writing

	public static byte[] readBytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	public static void writeBytes(byte[] bytes, File f) throws IOException {
		Files.write(f.toPath(), bytes);
	}

	/** Reads text as UTF-8 (a BOM is skipped); text that is not valid UTF-8 is read as ISO-8859-1. */
	public static String readTextFile(File f) throws IOException {
		return decode(readBytes(f));
	}

	private static String decode(byte[] bytes) {
		// The BOM is skipped only on the UTF-8 path; the ISO-8859-1 fallback decodes all bytes.
		int start = bytes.length >= 3 && (bytes[0] & 0xff) == 0xEF && (bytes[1] & 0xff) == 0xBB && (bytes[2] & 0xff) == 0xBF ? 3 : 0;
		try {
			// REPORT makes invalid bytes throw instead of being replaced, which is what selects
			// the fallback.
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes, start, bytes.length - start)).toString();
		} catch (CharacterCodingException ex) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	public static void writeTextFile(String text, File f) throws IOException {
		writeTextFile(text, f, "UTF-8");
	}

	public static void writeTextFile(String text, File f, String encoding) throws IOException {
		writeBytes(text.getBytes(encoding), f);
	}

	/** Reads a properties file (ISO-8859-1 with escapes, as Properties.store writes it). */
	public static Properties readPropertyFile(File f) throws IOException {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(f.toPath())) {
			props.load(in);
		}
		return props;
	}

	/** Reads key=value lines in properties syntax, decoded as readTextFile does, keeping the order of the file. */
	public static Map<String, String> readMap(byte[] bytes) throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		// Properties.load calls put for each entry, so the map gets them in file order; a repeated
		// key keeps its first position with its last value.
		Properties props = new Properties() {
			@Override
			public synchronized Object put(Object key, Object value) {
				map.put((String) key, (String) value);
				return super.put(key, value);
			}
		};
		// Text is decoded first so UTF-8 is read as such, not as the ISO-8859-1 that
		// load(InputStream) assumes.
		props.load(new StringReader(decode(bytes)));
		return map;
	}

	public static Map<String, String> readMapFile(File f) throws IOException {
		return readMap(readBytes(f));
	}

	/** Writes the map in properties syntax as UTF-8, sorted by key, without a date comment. */
	public static void writeMapFile(Map<?, ?> map, File f) throws IOException {
		TreeMap<Object, Object> sorted = new TreeMap<>((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
		for (Map.Entry<?, ?> e : map.entrySet())
			if (e.getKey() != null && e.getValue() != null)
				sorted.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		Properties props = new Properties() {
			@Override
			public Set<Map.Entry<Object, Object>> entrySet() {
				return Collections.unmodifiableSet(sorted.entrySet());
			}
		};
		StringWriter sw = new StringWriter();
		props.store(sw, null);
		String text = sw.toString();
		// With a null comment the first line is the date; dropping it lets an unchanged map write
		// an identical file.
		text = text.substring(text.indexOf('\n') + 1); // the date line
		writeTextFile(text, f, "UTF-8");
	}

	/** Closes quietly; null is ignored. */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignore) {
			}
		}
	}

	// ---- directories

	public static void createDirectories(Path dir) throws IOException {
		if (!Files.isDirectory(dir))
			Files.createDirectories(dir);
	}

	/** Deletes everything inside dir; dir itself stays (it is created when missing). */
	public static void emptyDir(File dir) throws IOException {
		createDirectories(dir.toPath());
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
	}

	private static void delete(File f) throws IOException {
		// A linked folder is not entered; only the link itself is deleted.
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
			emptyDir(f);
		Files.deleteIfExists(f.toPath());
	}

	/**
	 * Moves f to the system trash where there is one, otherwise deletes it with all its content.
	 * @return false when f could not be removed
	 */
	public static boolean recycle(File f) {
		try {
			FileUtils fu = FileUtils.getInstance();
			if (fu.hasTrash())
				fu.moveToTrash(f);
			else
				delete(f);
		} catch (IOException | RuntimeException | LinkageError ex) {
			try {
				delete(f);
			} catch (IOException ex2) {
				return false;
			}
		}
		// Success is judged by f no longer being there.
		return !f.exists();
	}

	// ---- copying

	public static void copyFile(File src, File dest) throws IOException {
		copyFile(src, dest, true);
	}

	/**
	 * Copies src to dest, or into dest when dest is an existing folder. A folder src has its content copied
	 * into folder dest. Unless always is set, a dest with the same size and a date not older than src is
	 * left as it is. The modification date is kept.
	 */
	public static void copyFile(File src, File dest, boolean always) throws IOException {
		copyFile(src, dest, always, false);
	}

	/**
	 * As copyFile(src, dest, always), but tries a hard link instead of a copy when hardLinks is set.
	 * @return whether hard links can be used for further copies (false once a link failed)
	 */
	public static boolean copyFile(File src, File dest, boolean always, boolean hardLinks) throws IOException {
		if (dest == null) // no destination, as for skins without a res folder: nothing to copy
			return hardLinks;
		if (src.isDirectory())
			return copyDirectoryContent(src, dest, always, null, hardLinks);
		if (!src.exists())
			throw new FileNotFoundException(src.getPath());
		if (dest.isDirectory())
			dest = new File(dest, src.getName());
		if (dest.exists()) {
			// Nothing to do when dest already is src, as after an earlier hard link.
			if (Files.isSameFile(src.toPath(), dest.toPath()))
				return hardLinks;
			// The skip rule of always: equal size and a date not older than src.
			if (!always && dest.length() == src.length() && dest.lastModified() >= src.lastModified())
				return hardLinks;
		}
		if (hardLinks) {
			try {
				// createLink fails on an existing dest, so the old one goes first; if linking then
				// fails, the copy below recreates it.
				Files.deleteIfExists(dest.toPath());
				Files.createLink(dest.toPath(), src.toPath());
				return true;
			} catch (IOException | UnsupportedOperationException | SecurityException ex) {
				// A failed link, for example across file systems, turns links off for the rest of
				// the copy.
				hardLinks = false;
			}
		}
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		return false;
	}

	public static boolean copyDirectoryContent(File srcDir, File destDir, boolean always) throws IOException {
		return copyDirectoryContent(srcDir, destDir, always, null, false);
	}

	/** Copies the content of srcDir into destDir, with subfolders. Null filter takes all; see copyFile for the rest. */
	public static boolean copyDirectoryContent(File srcDir, File destDir, boolean always, FileFilter filter, boolean hardLinks) throws IOException {
		createDirectories(destDir.toPath());
		// listFiles gives null when srcDir is no folder or cannot be read.
		File[] files = filter != null ? srcDir.listFiles(filter) : srcDir.listFiles();
		if (files == null)
			throw new FileNotFoundException(srcDir.getPath());
		for (File f : files) {
			File dest = new File(destDir, f.getName());
			// hardLinks is passed along so that one failed link stops link attempts for all later
			// files.
			if (f.isDirectory())
				hardLinks = copyDirectoryContent(f, dest, always, filter, hardLinks);
			else
				hardLinks = copyFile(f, dest, always, hardLinks);
		}
		return hardLinks;
	}

	// ---- zip and download

	/** Unpacks zip into dir; entries that would land outside dir are refused. */
	public static void unzip(File zip, File dir) throws IOException {
		try (InputStream in = Files.newInputStream(zip.toPath())) {
			unzip(in, dir);
		}
	}

	private static void unzip(InputStream in, File dir) throws IOException {
		Path root = dir.toPath().toAbsolutePath().normalize();
		try (ZipInputStream zin = new ZipInputStream(in)) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				// normalize resolves "..", so an entry like "../x" ends outside root and is
				// refused.
				Path p = root.resolve(entry.getName()).normalize();
				if (!p.startsWith(root))
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				if (entry.isDirectory()) {
					createDirectories(p);
				} else {
					// Parent folders are made here too, since folder entries may come later or be
					// absent.
					createDirectories(p.getParent());
					Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static InputStream openDownload(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		if (conn instanceof HttpURLConnection) {
			// getResponseCode sends the request; 404 becomes FileNotFoundException so a missing
			// file can be told apart from other errors.
			int code = ((HttpURLConnection) conn).getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND)
				throw new FileNotFoundException(url.toString());
			if (code >= 400)
				throw new IOException("HTTP " + code + " for " + url);
		}
		return conn.getInputStream();
	}

	public static void downloadFile(URL url, OutputStream out) throws IOException {
		try (InputStream in = openDownload(url)) {
			in.transferTo(out);
		}
	}

	/** Downloads into folder dir, named by the last part of the URL path. A failed download leaves no file. */
	public static File downloadFile(URL url, File dir) throws IOException {
		File dest = new File(dir, lastPathComponentOf(url.getPath()));
		createDirectories(dir.toPath());
		// The temp file is in the target folder, so the move stays on one file system and a
		// partial download never carries dest's name.
		File tmp = File.createTempFile("download", ".part", dir);
		try {
			try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
				downloadFile(url, out);
			}
			Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move tmp is gone, so this only removes a failed download.
			tmp.delete();
		}
		return dest;
	}

	/** Downloads a zip archive and unpacks it into dir. */
	public static void downloadZipFile(URL url, File dir) throws IOException {
		// The whole archive is held in memory and unpacking starts only after the download
		// succeeded.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		downloadFile(url, bos);
		unzip(new ByteArrayInputStream(bos.toByteArray()), dir);
	}
}

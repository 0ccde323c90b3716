/*
 * Mirrors changes to album source files onto the generated output tree, but only when output
 * synchronization is enabled in the config. translate maps an object to its output location.
 * moveTo and the delete methods then derive each related artifact from that output path through
 * the private get helpers, which ask the shared engine for folder names, target names and the page
 * extension. The artifacts are thumbnail, closeup, closeup page, video, web page, audio clip and
 * renderer variants. When the image directory and the interpreted output directory are the same,
 * the source file itself is left alone and only derived artifacts are touched.
 */
package se.dradedex.milenix;

import java.io.File;

import se.dradedex.io.CachedFile;
import se.dradedex.util.IO;

/**
 * Performs the synchronization of the output folder to the input folder, if "Synchronize output directory"  
 * has been turned on.
 */
public class AlbumSynchronizer {
	protected AlbumBean engine;
	/**
	 * When true, log prints each successful move or delete to standard output; being static, it
	 * applies to every instance.
	 */
	public static boolean debugMode = false;
	
	public AlbumSynchronizer(AlbumBean engine) {
		this.engine = engine;
	}


	/**
	 * Resolves the object's root-relative path under the interpreted output directory, e.g.
	 * a/b.jpg becomes the output root joined with a/b.jpg.
	 */
	public File translate(AlbumObject ao) {
		File rootOutputDirectory = engine.getInterpretedOutputDirectory();
		return new File(rootOutputDirectory, ao.getPathFromRoot());
	}


	/**
	 * If synchronize is turned on, all closeups, videos and thumbnails related to the file will be moved.
	 */
	public void moveTo(AlbumObject ao, File from, File to) {
		if (!Config.getConfig().isSynchronizeOutputDirectory()) {
			return;
		}
		File rootImageDir = new File(engine.getDirectory());
		File rootOutputDir = engine.getInterpretedOutputDirectory();
		
		// When both roots are the same directory the original is not renamed here; only its
		// derived files are.
		if (!rootImageDir.equals(rootOutputDir))
			moveFile(from, to);
		
		if (ao.getCategory() == Category.video)
			moveFile(getVideoFile(from), getVideoFile(to));
		if (ao.getCategory() == Category.webPage) {
			moveFile(getWebPage(from), getWebPage(to));
		} else {
			// Thumbnail, closeup, variant and audio moves apply only when the source path is not a
			// directory.
			if (!from.isDirectory())
			{
				moveFile(getThumbnailFile(from), getThumbnailFile(to));
				moveFile(getCloseupFile(from), getCloseupFile(to));
				moveFile(getCloseupPage(from), getCloseupPage(to));
				// Each variant keeps its renderer suffix but takes the target's base name, and
				// lands in the target's thumbnail folder.
				for (File f: ImageRenderer.listVariantsFor(getThumbnailFile(from))) {
					String newName = IO.baseName(to) + ImageRenderer.nameSuffix(f.getName());
					File newFile = new File(getThumbnailFile(to).getParentFile(), newName);
					moveFile(f, newFile);
				}
				for (File f: ImageRenderer.listVariantsFor(getCloseupFile(from))) {
					String newName = IO.baseName(to) + ImageRenderer.nameSuffix(f.getName());
					File newFile = new File(getCloseupFile(to).getParentFile(), newName);
					moveFile(f, newFile);
				}
				String path = (String)ao.getProperties().get("audioClipPath");
				if (path != null) {
					// If the stored clip name already equals the target base name, the old clip is
					// sought under the source base name, e.g. clip x.mp3 with a move from a.jpg to
					// x.jpg moves slides/a.mp3 to slides/x.mp3. Otherwise the clip keeps its name
					// and only changes folder.
					boolean sameBaseName = IO.baseName(IO.lastPathComponentOf(path)).equals(IO.baseName(to));
					if (sameBaseName) {
						String oldPath = IO.baseName(from) + '.' + IO.extensionOf(path);
						moveFile(getAudioClipFile(oldPath, from), getAudioClipFile(path, to));
					} else {
						moveFile(getAudioClipFile(ao, from), getAudioClipFile(ao, to));
					}
				}
			}
		}
	}


	/**
	 * If synchronize is turned on, then all closeups, videos and thumbnails related to the file will be deleted.
	 */
	public void delete(AlbumObject ao) {
		// This is the output-side path; the source file is not touched by this method.
		File file = translate(ao);
		if (!Config.getConfig().isSynchronizeOutputDirectory())
			return;
		
		File rootImageDir = new File(engine.getDirectory());
		File rootOutputDir = engine.getInterpretedOutputDirectory();
		
		if (ao.getCategory() == Category.webPage)
		{
			getWebPage(file).delete();
		}
		else
		{
			// The output copy is removed only for plain files, and only when output is kept apart
			// from the source tree.
			if (!file.isDirectory() && !rootImageDir.equals(rootOutputDir))
			{
				deleteFile(file);
				if (ao.getCategory() == Category.video)
					deleteFile(getVideoFile(file));
			}
			
			deleteFile(getThumbnailFile(file));
			for (File f: ImageRenderer.listVariantsFor(getThumbnailFile(file))) {
				deleteFile(f);
			}
			deleteFile(getCloseupFile(file));
			for (File f: ImageRenderer.listVariantsFor(getCloseupFile(file))) {
				deleteFile(f);
			}
			deleteFile(getCloseupPage(file));
			// Yields null when the object has no audio clip, which deleteFile ignores.
			deleteFile(getAudioClipFile(ao, file));
		}

		// For a directory, the artifact deletions above still run, with paths derived from the
		// directory's own name, before the tree is removed.
		if (file.isDirectory() && !rootImageDir.equals(rootOutputDir))
		{
			deleteDirRecursively(file);
			log("Deleted directory " + file);
		}
	}


	/**
	 * If synchronize is turned on, then all closeups, videos and thumbnails related to the file will be deleted.
	 */
    @Deprecated
	public void delete(File file) {
		// Unlike delete(AlbumObject), the path is used as given, a video output is attempted for
		// every file, and web pages and audio clips are not handled.
		if (!Config.getConfig().isSynchronizeOutputDirectory())
			return;
		
		File rootImageDir = new File(engine.getDirectory());
		File rootOutputDir = engine.getInterpretedOutputDirectory();
		
		if (file.isDirectory())
		{
			if (!rootImageDir.equals(rootOutputDir))
			{
				deleteDirRecursively(file);
				log("Deleted directory " + file);
			}
		}
		else
		{
			if (!rootImageDir.equals(rootOutputDir))
			{
				deleteFile(file);
				deleteFile(getVideoFile(file));
			}
			
			deleteFile(getThumbnailFile(file));
			for (File f: ImageRenderer.listVariantsFor(getThumbnailFile(file))) {
				deleteFile(f);
			}
			deleteFile(getCloseupFile(file));
			for (File f: ImageRenderer.listVariantsFor(getCloseupFile(file))) {
				deleteFile(f);
			}
			deleteFile(getCloseupPage(file));
		}
	}


	/**
	 * If synchronize is turned on and we're not operating directly on the output directory,
	 * then the copy of the original file in the output directory is deleted.
	 */
	public void deleteOriginal(AlbumObject ao) {
		if (!Config.getConfig().isSynchronizeOutputDirectory())
			return;
		File rootImageDir = new File(engine.getDirectory());
		File rootOutputDir = engine.getInterpretedOutputDirectory();
		if (!rootImageDir.equals(rootOutputDir))
		{
			deleteFile(translate(ao));
		}
	}


	/**
	 * Deletes a directory and all of its contents, directories and files
	 */
	private static void deleteDirRecursively(File dir) {
		// Children go first because File.delete does not remove a non-empty directory.
		for (File f : CachedFile.listFiles(dir)) {
			if (f.isDirectory()) {
				deleteDirRecursively(f);
			} else {
				f.delete();
			}
		}
		dir.delete();
	}


	private static void deleteFile(File f) {
		// Accepts null so a missing audio clip path can be passed straight through; a file that
		// was never there is skipped without logging.
		if (f != null && f.delete()) {
			log("Deleted " + f);
		}
	}


	private static void moveFile(File from, File to) {
		// Creates the destination folders first, since renameTo fails when the parent is absent. A
		// false result, such as for an artifact that was never generated, is ignored.
		to.getParentFile().mkdirs();
		if (from.renameTo(to)) {
			log("Moved " + from + " to " + to);
		}
	}

	private File getVideoFile(File translatedFile) {
		// The video processor chooses the output video name, placed in the same folder as the
		// given file.
		return engine.getVideoProcessor().getOutputVideoFile(translatedFile, translatedFile.getParentFile());
	}	

	private File getThumbnailFile(File translatedFile) {
		File thumbDir = new File(translatedFile.getParentFile(), engine.getThumbnailDirectory());
		return new File(thumbDir, engine.getTargetThumbName(translatedFile));
	}

	private File getCloseupFile(File translatedFile) {
		File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
		return new File(slidesDir, engine.getTargetName(translatedFile));
	}

	private File getCloseupPage(File translatedFile) {
		File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
		// Named from the file's base name plus the engine's page extension, inside the slides
		// folder next to the file.
		return new File(slidesDir, IO.baseName(translatedFile.getName()) + engine.getPageExtension());
	}

	private File getWebPage(File file) {
		// Web pages sit beside the file itself rather than in the slides folder.
		return new File(file.getParentFile(), IO.baseName(file.getName()) + engine.getPageExtension());
	}

	public File getAudioClipFile(AlbumObject ao, File translatedFile) {
		return getAudioClipFile((String) ao.getProperties().get("audioClipPath"), translatedFile);
	}
	
	private File getAudioClipFile(String audioClipPath, File translatedFile) {
		if (audioClipPath != null) {
			File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
			// Only the last component of the stored path is kept, so any folders in the stored
			// path are dropped.
			return new File(slidesDir, IO.lastPathComponentOf(audioClipPath));
		} else {
			return null;
		}
	}


	private static void log(String s) {
		if (debugMode) {
			System.out.println(s);
		}
	}


}

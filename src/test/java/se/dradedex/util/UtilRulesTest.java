package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IO's unique-name and copy rules, and SafeSimpleDateFormat shared between threads. */
class UtilRulesTest {

	@TempDir
	Path tmp;

	private File file(String name, String content) throws Exception {
		File f = tmp.resolve(name).toFile();
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content);
		return f;
	}

	@Test
	void ensureUniqueNumbersBeforeTheExtensionAndAfterFolderNames() throws Exception {
		File dir = tmp.toFile();
		assertEquals("photo.jpg", IO.ensureUnique(dir, "photo.jpg").getName());
		file("photo.jpg", "x");
		file("photo-1.jpg", "x");
		assertEquals("photo-2.jpg", IO.ensureUnique(dir, "photo.jpg").getName());
		new File(dir, "Phone Dec. 12").mkdir();
		assertEquals("Phone Dec. 12-1", IO.ensureUnique(dir, "Phone Dec. 12").getName());
	}

	@Test
	void copyFileGoesIntoFoldersAndSkipsUpToDateFilesUnlessAlways() throws Exception {
		File src = file("a.txt", "new");
		File destDir = tmp.resolve("out").toFile();
		destDir.mkdir();
		IO.copyFile(src, destDir);
		File copy = new File(destDir, "a.txt");
		assertEquals("new", Files.readString(copy.toPath()));
		assertEquals(src.lastModified(), copy.lastModified());

		Files.writeString(copy.toPath(), "old"); // same size, newer date: left alone
		IO.copyFile(src, destDir, false);
		assertEquals("old", Files.readString(copy.toPath()));
		IO.copyFile(src, destDir, true);
		assertEquals("new", Files.readString(copy.toPath()));

		Files.writeString(src.toPath(), "changed"); // size differs: copied
		IO.copyFile(src, destDir, false);
		assertEquals("changed", Files.readString(copy.toPath()));
	}

	@Test
	void folderSourceCopiesItsContentWithSubfoldersAndHardLinksFallBack() throws Exception {
		file("skin/res/a.css", "a");
		file("skin/res/sub/b.png", "b");
		File dest = tmp.resolve("album").toFile();
		IO.copyFile(tmp.resolve("skin/res").toFile(), dest);
		assertEquals("b", Files.readString(dest.toPath().resolve("sub/b.png")));
		assertFalse(new File(dest, "res").exists());

		File linked = tmp.resolve("linked").toFile();
		linked.mkdir();
		boolean stillLinking = IO.copyFile(tmp.resolve("skin/res/a.css").toFile(), linked, true, true);
		assertEquals("a", Files.readString(linked.toPath().resolve("a.css")));
		if (stillLinking) // the file system supports hard links
			assertTrue(Files.isSameFile(linked.toPath().resolve("a.css"), tmp.resolve("skin/res/a.css")));
	}

	@Test
	void safeSimpleDateFormatGivesCorrectResultsWhenShared() throws Exception {
		SafeSimpleDateFormat shared = new SafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		shared.setTimeZone(TimeZone.getTimeZone("UTC"));
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<Future<Boolean>> results = new ArrayList<>();
			for (int t = 0; t < 8; t++) {
				long base = t * 86_400_000L * 400;
				results.add(pool.submit(() -> {
					for (int i = 0; i < 2000; i++) {
						Date d = new Date(base + i * 3_601_000L);
						if (!shared.parse(shared.format(d)).equals(d))
							return false;
					}
					return true;
				}));
			}
			for (Future<Boolean> f : results)
				assertTrue(f.get());
		} finally {
			pool.shutdown();
		}
	}
}

/*
 * Forked runs of Main through CommandLineMake check what a console make writes: thumbnails,
 * slides, pages, the lifeboat archive, the item limit, error reports and tool scripts. Each run's
 * exit code and combined output are checked along with the files it made. A few tests stay in this
 * JVM and check option parsing, video parameters and skin variables on AlbumBean directly.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.util.Parameters;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.StringUtil;

/**
 * The console mode as users run it: Main.main with options. MileNix.main ends console runs with
 * System.exit, so each run is a forked JVM on this test's class path.
 */
class ConsoleTest {

	@TempDir
	Path tmp;

	/**
	 * All runs share this test's tmp, so appdata and preferences of one run are visible to the
	 * next within a test.
	 */
	private CommandLineMake main(String... args) throws Exception {
		return CommandLineMake.main(tmp, args);
	}

	/**
	 * Writes count black 800 x 600 JPEGs named photo01.jpg, photo02.jpg and so on; the zero
	 * padding keeps name order equal to number order.
	 */
	private Path jpegs(String name, int count) throws Exception {
		Path dir = Files.createDirectories(tmp.resolve(name));
		for (int i = 1; i <= count; i++) {
			ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg",
					dir.resolve(String.format("photo%02d.jpg", i)).toFile());
		}
		return dir;
	}

	private static BufferedImage image(Path p) throws Exception {
		return ImageIO.read(p.toFile());
	}

	@Test
	void consoleMakesAnAlbumWithThumbsSlidesPagesAndLifeboat() throws Exception {
		Path pics = jpegs("pics", 3);
		Path out = tmp.resolve("out");
		CommandLineMake run = main("-directory", pics.toString(), "-outputDirectory", out.toString());

		assertEquals(0, run.exitValue(), run.log());
		assertTrue(run.log().contains("Album created in " + out), run.log());
		assertTrue(run.log().contains("Elapsed time: "), run.log());
		assertTrue(Files.isRegularFile(out.resolve("index.html")));
		assertTrue(Files.isDirectory(out.resolve("res")));
		assertTrue(Files.isRegularFile(out.resolve("lifeboat.zip")));
		assertTrue(Files.isDirectory(pics.resolve(".milenix")));
		for (int i = 1; i <= 3; i++) {
			String name = String.format("photo%02d", i);
			BufferedImage thumb = image(out.resolve("thumbs/" + name + ".jpg"));
			// 800 x 600 fitted into 124 x 124 keeps the aspect ratio: width 124 and height 600 *
			// 124 / 800 = 93. Slides likewise fit 640 x 480 exactly.
			assertEquals(124, thumb.getWidth());
			assertEquals(93, thumb.getHeight());
			BufferedImage slide = image(out.resolve("slides/" + name + ".jpg"));
			assertEquals(640, slide.getWidth());
			assertEquals(480, slide.getHeight());
			assertTrue(Files.isRegularFile(out.resolve("slides/" + name + ".html")));
		}
	}

	@Test
	void helpListsTheOptionsWithTheirDefaults() throws Exception {
		CommandLineMake run = main("-help");

		assertEquals(0, run.exitValue(), run.log());
		assertTrue(run.log().contains("Options (-name value), shown with their default values:"), run.log());
		for (String line : List.of("-thumbSize 124x124", "-imageSize 640x480", "-skin Plain", "-runTool ")) {
			// Each option must appear as a whole line. "-runTool " has an empty default after the
			// space.
			assertTrue(run.log().lines().anyMatch(line::equals), line);
		}
	}

	@Test
	void unlicensedAlbumIsCutTo24Items() throws Exception {
		Path pics = jpegs("many", 25);
		Path out = tmp.resolve("out");
		CommandLineMake run = main("-directory", pics.toString(), "-outputDirectory", out.toString());

		assertEquals(0, run.exitValue(), run.log());
		assertTrue(run.log().contains("*** Size limit exceeded ***"), run.log());
		try (var thumbs = Files.list(out.resolve("thumbs"))) {
			// 25 images go in and 24 thumbnails come out; with name order, photo25 is the one left
			// out.
			assertEquals(24, thumbs.count());
		}
		assertFalse(Files.exists(out.resolve("thumbs/photo25.jpg")));
	}

	@Test
	void engineErrorsAreReportedForAMissingFolderAndABadTemplate() throws Exception {
		Path missing = tmp.resolve("missing");
		CommandLineMake run = main("-directory", missing.toString(), "-outputDirectory", tmp.resolve("o1").toString());
		assertNotEquals(0, run.exitValue());
		assertTrue(run.log().contains("NotADirectoryException: Not a folder: " + missing), run.log());

		// The skin goes under appdata/MileNix/skins because CommandLineMake points appdata at
		// tmp/appdata.
		Path skin = Files.createDirectories(tmp.resolve("appdata/MileNix/skins/Bad"));
		Files.writeString(skin.resolve("skin.properties"), "title=Bad\n");
		Files.writeString(skin.resolve("index.htt"), "<html><body>\n<h1>${title}</h1>\n<ja:if test=\"${title}\">x\n</body></html>\n");
		Path out = tmp.resolve("o2");
		run = main("-directory", jpegs("pics", 1).toString(), "-outputDirectory", out.toString(), "-skin", "Bad");
		assertNotEquals(0, run.exitValue());
		assertTrue(run.log().contains("ElementException: Element ja:if has no matching ending tag (index.htt, line 3)"), run.log());
		assertFalse(Files.exists(out.resolve("index.html")));
	}

	@Test
	void runToolRunsAScriptAgainstTheProject() throws Exception {
		Path pics = jpegs("holiday", 1);
		Path script = tmp.resolve("Hello.bsh");
		// The script reads the rootFolder and engine variables, so the output shows the folder
		// name and the default skin.
		Files.writeString(script, "print(\"hello \" + rootFolder + \" \" + engine.getSkin());\n");

		CommandLineMake run = main("-runTool", script.toString(), "-directory", pics.toString());
		assertEquals(0, run.exitValue(), run.log());
		assertTrue(run.log().contains("hello holiday Plain"), run.log());
	}

	@Test
	void optionsAreNameValuePairsAndANameWithoutValueIsEmpty() {
		// The leading "Album.jaskin" is not stored as an option, which is why four properties
		// remain. A name followed directly by another name, or by nothing, gets the empty string.
		Properties p = BeanBinder.parseArgsOptions(new String[] {
				"Album.jaskin", "-directory", "/pics", "-appendImages", "-skin", "Plain", "-ui"});

		assertEquals("/pics", p.getProperty("directory"));
		assertEquals("", p.getProperty("appendImages"));
		assertEquals("Plain", p.getProperty("skin"));
		assertEquals("", p.getProperty("ui"));
		assertEquals(4, p.size());
	}

	@Test
	void videoParametersAreKeptInTheProjectProperties() throws Exception {
		TestProgram.use(tmp);
		AlbumBean engine = new AlbumBean();
		// Parameters are separated by commas, and "\=" keeps an equals sign inside a value, so the
		// second one becomes "-vf" with "scale=640:-2".
		engine.setVideoParameters(StringUtil.stringToParameters("-preset=fast,-vf=scale\\=640:-2"));
		Properties saved = BeanBinder.getProperties(engine);
		assertTrue(saved.containsKey("videoParameters"), saved.toString());
		AlbumBean loaded = new AlbumBean();
		BeanBinder.setProperties(loaded, saved);
		List<String> values = new ArrayList<>();
		loaded.getVideoParameters().forEach(e -> values.add(e.getKey() + " " + e.getValue()));
		assertEquals(List.of("-preset fast", "-vf scale=640:-2"), values);
	}

	@Test
	void aVideoParameterEndingInABackslashKeepsTheNextOne() throws Exception {
		TestProgram.use(tmp);
		AlbumBean engine = new AlbumBean();
		// as the video settings table gives them
		Parameters table = new Parameters();
		// A value ending in a backslash is saved to a .jap and read back. The test checks that
		// "-preset" after it still loads as its own parameter.
		table.add("-fontdir", "C:\\fonts\\");
		table.add("-preset", "fast");
		engine.setVideoParameters(table);
		File jap = tmp.resolve("video.jap").toFile();
		new ProjectSettings(engine).save(jap);
		AlbumBean loaded = new AlbumBean();
		loaded.setProperties(IO.readPropertyFile(jap));
		List<String> values = new ArrayList<>();
		loaded.getVideoParameters().forEach(e -> values.add(e.getKey() + " " + e.getValue()));
		assertEquals(List.of("-fontdir C:\\fonts\\", "-preset fast"), values);
	}

	@Test
	void chainedSlidesLinkToTheMadeFolderAndEmptyFoldersAreMade() throws Exception {
		Path pics = jpegs("chained", 1);
		jpegs("chained/day two", 1);
		for (int i = 1; i <= 6; i++) {
			Files.createDirectories(pics.resolve("empty" + i));
		}
		Path out = tmp.resolve("out");
		CommandLineMake run = main("-directory", pics.toString(), "-outputDirectory", out.toString(), "-chainDirectories", "true");

		assertEquals(0, run.exitValue(), run.log());
		String slide = Files.readString(out.resolve("slides/photo01.html"));
		// The chained slide links into the made subfolder with its space URL-encoded as %20. Six
		// empty folders each get an index page.
		assertTrue(slide.contains("href=\"../day%20two/slides/photo01.html\""), slide);
		assertTrue(Files.isRegularFile(out.resolve("day two/slides/photo01.html")));
		for (int i = 1; i <= 6; i++) {
			assertTrue(Files.isRegularFile(out.resolve("empty" + i + "/index.html")), "empty" + i);
		}
	}

	@Test
	void pagesAndAudioFilesOfTheFolderBecomeAlbumItems() throws Exception {
		Path pics = jpegs("site", 1);
		// A .htt file among the images becomes its own page, About.html, linking back to the
		// index. The .mp3 is copied and linked from the index.
		Files.copy(Path.of("program/system/empty-page.htt"), pics.resolve("About.htt"));
		Files.write(pics.resolve("tone.mp3"), new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0});
		Path out = tmp.resolve("out");
		CommandLineMake run = main("-directory", pics.toString(), "-outputDirectory", out.toString());

		assertEquals(0, run.exitValue(), run.log());
		String page = Files.readString(out.resolve("About.html"));
		assertTrue(page.contains("<title>About</title>") && page.contains("href=\"index.html\""), page);
		assertTrue(Files.isRegularFile(out.resolve("tone.mp3")));
		assertTrue(Files.readString(out.resolve("index.html")).contains("href=\"tone.mp3\""));
	}

	@Test
	void aQuotedSkinVariableStaysTextWithoutItsQuotes() {
		TestProgram.use(tmp);
		AlbumBean engine = new AlbumBean();
		// The quoted value loses its quotes and stays text, while the unquoted "42" becomes the
		// Integer 42.
		engine.setSkinVariables(new java.util.HashMap<>(java.util.Map.of("code", "\"007\"", "count", "42")));
		assertEquals("007", engine.getSkinVariables().get("code"));
		assertEquals(42, engine.getSkinVariables().get("count"));
	}
}

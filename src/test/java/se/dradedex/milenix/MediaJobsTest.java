/*
 * Checks media handling in console album makes. Each case builds its own subfolder of the shared
 * temp directory, writes its inputs, runs MileNixConsole through make() and reads the files under
 * album/slides and album/thumbs. The inputs come from jpeg(), whose red quarter shows where an
 * image's corner ended up, and from mp3(), which encodes a generated tone through the program's
 * own WAV recoding and MP3 streams. The video cases run only where an ffmpeg executable exists,
 * and the last case checks how a make goes without one.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.TargetDataLine;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.filterManager.FilterList;
import net.milenix.filters.arty.effects.ThistleFilter;
import se.dradedex.io.MP3OutputStream;
import se.dradedex.io.WaveRecodingOutputStream;
import se.dradedex.util.SmartResourceBundle;

/**
 * Media jobs as the console makes albums (MileNixConsole → AlbumBean): filters, audio
 * clips, EXIF orientation, video through ffmpeg.
 */
class MediaJobsTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void setUp() throws Exception {
		// Runs once for the class, since tmp is static: the program is pointed at the temp
		// directory and its text bundle is loaded from the program folder.
		TestProgram.use(tmp);
		SmartResourceBundle.getBundle(Config.getConfig().progDir, "texts/texts");
	}

	/** A white JPEG with a red top left quarter. */
	private static void jpeg(Path file, int w, int h) throws Exception {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.red);
		// The red area covers x from 0 to w/2-1 and y from 0 to h/2-1. For 800x600 that ends at
		// (399,299), so pixel (500,400), which the filter case reads, is white.
		g.fillRect(0, 0, w / 2, h / 2);
		g.dispose();
		ImageIO.write(im, "jpg", file.toFile());
	}

	private static void make(Path dir) throws Exception {
		MileNixConsole.main(new String[] {"-directory", dir.toString()});
	}

	private static AlbumObject child(Path dir, String name) {
		// Builds a new factory and root on each call, over whatever files dir holds at that
		// moment. orElseThrow fails the test if no child has that name.
		AlbumObject root = new AlbumObjectFactory(new AlbumBean()).createInstance(dir.toFile());
		return root.getChildren().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
	}

	@Test
	void filterInTheObjectsFilterListIsAppliedInTheMadeSlide() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("filters"));
		jpeg(dir.resolve("a.jpg"), 800, 600);
		jpeg(dir.resolve("b.jpg"), 800, 600);
		// As JEditPanel.saveFilters stores an applied effect
		FilterList fl = new FilterList();
		fl.getFilters().add(new ThistleFilter());
		fl.setPosition(1);
		AlbumObject a = child(dir, "a.jpg");
		a.getProperties().put(AlbumObjectProperties.FILTER_LIST, fl);
		// The filter list is stored under FILTER_LIST and saved before the make; save must report
		// success.
		assertTrue(a.getProperties().save());

		make(dir);

		Color filtered = new Color(ImageIO.read(dir.resolve("album/slides/a.jpg").toFile()).getRGB(500, 400));
		Color plain = new Color(ImageIO.read(dir.resolve("album/slides/b.jpg").toFile()).getRGB(500, 400));
		// At (500,400), white in both sources, the filtered slide's red must exceed its blue by
		// more than 40, while the plain slide stays near white.
		assertTrue(filtered.getRed() - filtered.getBlue() > 40, "yellowed: " + filtered);
		assertTrue(plain.getBlue() > 240 && plain.getRed() > 240, "untouched: " + plain);
	}

	@Test
	void jpegWithExifOrientation6IsTurnedUprightInTheAlbum() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("orientation"));
		Path plain = tmp.resolve("plain.jpg");
		jpeg(plain, 400, 200);
		// Exif APP1 with IFD0 holding only Orientation (0x0112, SHORT) = 6
		byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
				0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
		byte[] jpg = Files.readAllBytes(plain);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The APP1 bytes are spliced in after the file's first two bytes, ahead of the rest of the
		// JPEG.
		out.write(jpg, 0, 2);
		out.write(app1);
		out.write(jpg, 2, jpg.length - 2);
		Files.write(dir.resolve("r.jpg"), out.toByteArray());

		make(dir);

		BufferedImage slide = ImageIO.read(dir.resolve("album/slides/r.jpg").toFile());
		// Orientation 6 turns the 400x200 source into 200x400. The red block at x 0 to 199, y 0 to
		// 99 moves by x' = 199 - y and y' = x to x 100 to 199, y 0 to 199. So (150,50) is red with
		// little green and (50,50) is white.
		assertEquals(200, slide.getWidth());
		assertEquals(400, slide.getHeight());
		// Turned a quarter clockwise: the stored top left is now top right
		assertTrue(new Color(slide.getRGB(150, 50)).getGreen() < 60);
		assertTrue(new Color(slide.getRGB(50, 50)).getGreen() > 200);
		assertEquals(6, se.dradedex.util.RotationSupport.getOrientation(dir.resolve("r.jpg").toFile()), "original untouched");
	}

	@Test
	void variantsOfASkinThatSupportsThemAreMadeBesideTheTypicalSlide() throws Exception {
		// Plain from the program folder is copied into the config skins folder as PlainV and given
		// supportsVariants=true, so the bundled skin stays as it is.
		Path skin = Files.createDirectories(new File(MiniConfig.getMiniConfig().configDir, "skins/PlainV").toPath());
		Path plain = Path.of("program/skins/Plain");
		try (var files = Files.walk(plain)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = skin.resolve(plain.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					Files.copy(f, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Files.writeString(skin.resolve("skin.properties"), "\nsupportsVariants=true\n", java.nio.file.StandardOpenOption.APPEND);
		Path dir = Files.createDirectories(tmp.resolve("variants"));
		jpeg(dir.resolve("big.jpg"), 2400, 1600);

		// A variant without a format is a JPEG one
		MileNixConsole.main(new String[] {"-directory", dir.toString(), "-skin", "PlainV",
				"-imageVariants", "[{\"scale\":2}]", "-thumbVariants", "[{\"scale\":2,\"format\":\"JPEG\"}]"});

		BufferedImage typical = ImageIO.read(dir.resolve("album/slides/big.jpg").toFile());
		// A scale 2 variant is named after its own width. For a typical slide w pixels wide it is
		// big-(2w)w.jpg, and its height must be twice the typical height, give or take 1 pixel.
		BufferedImage twice = ImageIO.read(dir.resolve("album/slides/big-" + 2 * typical.getWidth() + "w.jpg").toFile());
		assertEquals(2 * typical.getHeight(), twice.getHeight(), 1);
		BufferedImage thumb = ImageIO.read(dir.resolve("album/thumbs/big.jpg").toFile());
		assertTrue(Files.isRegularFile(dir.resolve("album/thumbs/big-" + 2 * thumb.getWidth() + "w.jpg")));
	}

	@Test
	void attachedAudioClipIsCopiedNamedAndMadeIntoTheAlbum() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("audio"));
		jpeg(dir.resolve("a.jpg"), 400, 300);
		Path clip = tmp.resolve("tone.mp3");
		Files.write(clip, mp3(44100, false));
		AlbumObject a = child(dir, "a.jpg");
		JAudioClipPanel[] panel = new JAudioClipPanel[1];
		// The panel must be built on the event thread; a one-element array passes it out, because
		// a lambda cannot assign a local variable.
		SwingUtilities.invokeAndWait(() -> panel[0] = new JAudioClipPanel(a, null));

		panel[0].attachAudioClip(clip.toFile());

		// Attaching must copy the clip unchanged into the object's audio clip folder and store its
		// name and MIME type as properties. The make then copies it into the slides.
		File copied = ((AlbumObjectImpl) a).getAudioClip();
		assertEquals(AlbumObjectImpl.getAudioClipsFolder(a.getFile()), copied.getParentFile());
		assertEquals(Files.size(clip), copied.length());
		assertEquals("tone.mp3", a.getProperties().get("audioClipPath"));
		assertEquals("audio/mpeg", a.getProperties().get("audioClipType"));
		make(dir);
		assertTrue(Files.isRegularFile(dir.resolve("album/slides/tone.mp3")));

		// No microphone here: the panel's microphone worker fails and blocks the record action
		SwingUtilities.invokeAndWait(() -> panel[0].activateMike());
		// Polls every 100 ms, for up to 5 seconds, for the microphone worker to clear recorder.
		// The assumption then skips the rest on machines that have a capture line.
		for (int i = 0; i < 50 && panel[0].recorder != null; i++) {
			Thread.sleep(100);
		}
		assumeTrue(AudioSystem.getTargetLineInfo(new Line.Info(TargetDataLine.class)).length == 0, "a microphone is present");
		SwingUtilities.invokeAndWait(() -> {
			assertFalse(panel[0].recordAction.isEnabled());
			assertEquals(Msg.get("ui.noRecordingDeviceAvailable"), panel[0].recordAction.getValue(Action.SHORT_DESCRIPTION));
		});
	}

	/** One second of a 440 Hz tone as 16 bit mono PCM, encoded as JAudioClipPanel compresses a clip. */
	private static byte[] mp3(int rate, boolean bigEndianSource) throws Exception {
		// A 16 bit mono sample takes two bytes, so one second is rate*2 bytes. Each sample is
		// sin(2π·440·i/rate)·12000, well inside the short range: at 44100 Hz, i = 25 gives about
		// 12000. bigEndianSource decides whether the high or the low byte comes first.
		AudioFormat format = new AudioFormat(rate, 16, 1, true, bigEndianSource);
		byte[] pcm = new byte[rate * 2];
		for (int i = 0; i < rate; i++) {
			short s = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 12000);
			pcm[2 * i + (bigEndianSource ? 1 : 0)] = (byte) s;
			pcm[2 * i + (bigEndianSource ? 0 : 1)] = (byte) (s >> 8);
		}
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		// The PCM is wrapped as WAV and parsed back, so the input format is the one read from the
		// WAV header. out copies that format field by field with PCM_SIGNED encoding.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, rate), AudioFileFormat.Type.WAVE, wav);
		AudioInputStream ais = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav.toByteArray()));
		AudioFormat in = ais.getFormat();
		AudioFormat out = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, in.getSampleRate(), in.getSampleSizeInBits(),
				in.getChannels(), in.getFrameSize(), in.getFrameRate(), in.isBigEndian(), in.properties());
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		// The try block closes the recoding and MP3 streams before the buffer's bytes are taken.
		try (WaveRecodingOutputStream os = new WaveRecodingOutputStream(in, out, new MP3OutputStream(in, mp3))) {
			ais.transferTo(os);
		}
		return mp3.toByteArray();
	}

	@Test
	void generatedPcmIsEncodedAsMp3Frames() throws Exception {
		byte[] mp3 = mp3(44100, true);
		int i = 0;
		// Finds the first pair where the first byte is all ones and the second has its top three
		// bits set. The header fields are then read from the two bytes that follow.
		while (i < mp3.length - 1 && !((mp3[i] & 0xFF) == 0xFF && (mp3[i + 1] & 0xE0) == 0xE0)) {
			i++;
		}
		assertTrue(i < mp3.length - 4, "frame sync found");
		assertEquals(0b11, (mp3[i + 1] >> 3) & 0b11, "MPEG-1");
		assertEquals(0, (mp3[i + 2] >> 2) & 0b11, "44.1 kHz");
		// VBR middle quality: one second of a tone is a few kilobytes, not raw PCM size
		assertTrue(mp3.length > 1000 && mp3.length < 44100, "size " + mp3.length);
	}

	@Test
	void videoIsReencodedWithAPosterWhenFfmpegIsInstalled() throws Exception {
		File ffmpeg = new File("/usr/bin/ffmpeg");
		assumeTrue(ffmpeg.canExecute(), "Debian's ffmpeg is not installed");
		Path dir = Files.createDirectories(tmp.resolve("video"));
		// ffmpeg's lavfi testsrc writes a one second 160x120 clip at 10 frames per second.
		Process p = new ProcessBuilder(ffmpeg.getPath(), "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
				"-pix_fmt", "yuv420p", dir.resolve("clip.mov").toString()).inheritIO().start();
		assertEquals(0, p.waitFor());
		File bin = new File(MiniConfig.getMiniConfig().configDir, "bin");
		bin.mkdirs();
		Path link = bin.toPath().resolve("ffmpeg");
		Files.deleteIfExists(link);
		// The program finds ffmpeg through a link in the config bin folder. The link is removed in
		// finally, because the case without ffmpeg asserts that this folder holds none.
		Files.createSymbolicLink(link, ffmpeg.toPath());
		try {
			make(dir);
		} finally {
			Files.delete(link);
		}

		Path video = dir.resolve("album/slides/clip.mp4");
		// The make must re-encode the .mov as clip.mp4, add a clip.jpg poster as wide as the
		// video, and write clip.html pointing at the mp4.
		assertTrue(Files.size(video) > 1000);
		BufferedImage poster = ImageIO.read(dir.resolve("album/slides/clip.jpg").toFile());
		assertEquals(160, poster.getWidth());
		assertTrue(Files.readString(dir.resolve("album/slides/clip.html")).contains("clip.mp4"));
	}

	@Test
	void anMp4TallerThanTheVideoResolutionDoesNotFit() throws Exception {
		File ffmpeg = new File("/usr/bin/ffmpeg");
		assumeTrue(ffmpeg.canExecute(), "Debian's ffmpeg is not installed");
		Path mp4 = tmp.resolve("tall.mp4");
		Process p = new ProcessBuilder(ffmpeg.getPath(), "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=1920x1080:rate=10",
				"-pix_fmt", "yuv420p", mp4.toString()).inheritIO().start();
		assertEquals(0, p.waitFor());
		// 1080 lines against the default 720p
		assertFalse(VideoProcessor.createInstance(null).isFitting(mp4.toFile()));
	}

	@Test
	void withoutFfmpegTheConsoleLeavesVideosOutInsteadOfDownloading() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("noffmpeg"));
		// A few bytes named clip.mp4 give the console a video to deal with. It must not fetch
		// ffmpeg into config bin, must still make a.jpg into a slide, and must make no video page
		// or file.
		Files.write(dir.resolve("clip.mp4"), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		jpeg(dir.resolve("a.jpg"), 400, 300);

		make(dir);

		assertFalse(new File(MiniConfig.getMiniConfig().configDir, "bin/ffmpeg").exists());
		assertTrue(Files.isRegularFile(dir.resolve("album/slides/a.jpg")));
		assertFalse(Files.exists(dir.resolve("album/slides/clip.html")));
		assertFalse(Files.exists(dir.resolve("album/slides/clip.mp4")));
	}
}

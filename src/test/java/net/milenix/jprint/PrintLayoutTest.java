/*
 * Five solid blue JPEGs become album objects and are laid out by JPrintDialog.ImagesPrintable.
 * First print is called directly on a white 440 x 440 image, and pixels are sampled to see where
 * images land. Then the same printable runs through a real PrinterJob to a PostScript stream
 * service. The page index calls check how five images split over pages of four.
 */
package net.milenix.jprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.print.StreamPrintServiceFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.TestProgram;

/** The page layout JPrintDialog hands to the printer, drawn into an image instead of on paper. */
class PrintLayoutTest {

	@TempDir
	static Path tmp;

	@Test
	void imagesAreLaidOutInTheGridOfTheChosenLayoutPageByPage() throws Exception {
		TestProgram.use(tmp);
		Path dir = Files.createDirectories(tmp.resolve("pics"));
		for (int i = 1; i <= 5; i++) {
			BufferedImage im = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = im.createGraphics();
			g.setColor(Color.blue);
			g.fillRect(0, 0, 300, 200);
			g.dispose();
			ImageIO.write(im, "jpg", dir.resolve("p" + i + ".jpg").toFile());
		}
		// createInstance on the folder gives the album root, whose children are the five written
		// images; List.copyOf takes them as a fixed list for the printables.
		AlbumObject root = new AlbumObjectFactory(new AlbumBean()).createInstance(dir.toFile());
		List<AlbumObject> images = List.copyOf(root.getChildren());
		assertEquals(5, images.size());

		// 4 per page: 2 columns x 2 rows on a 400 x 400 point imageable area at (20, 20)
		Printable printable = new JPrintDialog.ImagesPrintable(images, 2, 2, true);
		PageFormat pf = new PageFormat();
		Paper paper = new Paper();
		paper.setSize(440, 440);
		paper.setImageableArea(20, 20, 400, 400);
		pf.setPaper(paper);
		BufferedImage page = new BufferedImage(440, 440, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 440, 440);

		// Page 0 takes images one to four. Horizontally the cells come from (400 - 12) / 2 = 194:
		// the first column spans 20..214 (centre 117), the second 226..420 (centre 323).
		assertEquals(Printable.PAGE_EXISTS, printable.print(g, pf, 0));
		// Cell centres (cells 194 points wide with a 12 point gap) hold an image; the gap and margin do not
		for (int[] c : new int[][] {{117, 105}, {323, 105}, {117, 311}, {323, 311}}) {
			assertTrue(isBlue(page.getRGB(c[0], c[1])), "image at " + c[0] + "," + c[1]);
		}
		// x = 220 falls in the 214..226 gap between the columns, and (10, 10) lies inside the 20
		// point margin, so both must stay white.
		assertTrue(!isBlue(page.getRGB(220, 105)) && !isBlue(page.getRGB(10, 10)), "gap and margin blank");
		assertEquals(Printable.PAGE_EXISTS, printable.print(g, pf, 1), "the fifth image on a second page");
		// Five images at four per page need exactly two pages, so index 2 is past the end.
		assertEquals(Printable.NO_SUCH_PAGE, printable.print(g, pf, 2));
		g.dispose();

		// Through java.awt.print to a file-backed print service (PostScript), as JPrintDialog starts its job
		StreamPrintServiceFactory[] factories = PrinterJob.lookupStreamPrintServices("application/postscript");
		// When no PostScript stream service is installed, this part is skipped and only the pixel
		// checks above count.
		if (factories.length > 0) {
			Path ps = tmp.resolve("out.ps");
			try (OutputStream out = Files.newOutputStream(ps)) {
				PrinterJob job = PrinterJob.getPrinterJob();
				job.setPrintService(factories[0].getPrintService(out));
				job.setPrintable(new JPrintDialog.ImagesPrintable(images, 2, 2, true), job.defaultPage());
				job.print();
			}
			// ISO_8859_1 maps every byte to one char, so binary image data inside the PostScript
			// reads without decoding errors.
			String text = Files.readString(ps, java.nio.charset.StandardCharsets.ISO_8859_1);
			assertTrue(text.startsWith("%!PS"));
			// A split limit of -1 keeps trailing empty pieces, so the piece count minus one equals
			// the number of "%%Page: " markers even when one ends the text.
			assertEquals(2, text.split("%%Page: ", -1).length - 1, "two pages");
		}
	}

	/**
	 * A range is used rather than exact equality, since JPEG compression shifts the stored blue
	 * slightly.
	 */
	private static boolean isBlue(int rgb) {
		Color c = new Color(rgb);
		return c.getBlue() > 200 && c.getRed() < 60;
	}
}

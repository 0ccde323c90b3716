/*
 * Checks several image filters on small in-memory images: CropFilter's placement and size cap,
 * TextFilter's aligned and tiled text, LogoFilter's video overlay and the OVERLAY mode of
 * BlendComposite. filled makes a solid image and darkPixels counts pixels in a rectangle, so each
 * test can judge where drawing landed.
 */
package net.milenix.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import net.milenix.filters.arty.effects.BlendComposite;

class FiltersTest {

  private static BufferedImage filled(int w, int h, Color c) {
    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = im.createGraphics();
    g.setColor(c);
    g.fillRect(0, 0, w, h);
    g.dispose();
    return im;
  }

  private static int darkPixels(BufferedImage im, int x0, int y0, int x1, int y1) {
    int n = 0;
    for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) {
        // Tests only the blue byte; below 128 counts as dark, so black text on white is found.
        if ((im.getRGB(x, y) & 0xff) < 128) {
          n++;
        }
      }
    }
    return n;
  }

  @Test
  void cropKeepsTheWeightedRegionAtTheGivenSize() {
    BufferedImage im = filled(100, 60, Color.red);
    Graphics2D g = im.createGraphics();
    g.setColor(Color.blue);
    // Left half red (x 0..49), right half blue (x 50..99).
    g.fillRect(50, 0, 50, 60);
    g.dispose();

    CropFilter cf = new CropFilter();
    cf.setBounds(new Dimension(40, 60));
    // Weight 0 is expected to crop from the left edge, so all 40 columns, up to x 39, are red.
    cf.setXWeight(0f);
    BufferedImage left = cf.filter(im, null);
    assertEquals(40, left.getWidth());
    assertEquals(60, left.getHeight());
    assertEquals(Color.red.getRGB(), left.getRGB(39, 30));

    cf.setXWeight(1f);
    // Weight 1 is expected to crop from the right edge: column 0 of the crop is x 60, which is
    // blue.
    assertEquals(Color.blue.getRGB(), cf.filter(im, null).getRGB(0, 30));

    // The wanted width exceeds the image, so width is expected to stay at 100 while height drops
    // to 30.
    cf.setBounds(new Dimension(500, 30));
    BufferedImage capped = cf.filter(im, null);
    assertEquals(new Dimension(100, 30), new Dimension(capped.getWidth(), capped.getHeight()));
    assertEquals(new Dimension(100, 30), cf.getModifiedSize(new Dimension(100, 60), null));
  }

  @Test
  void textIsDrawnInPlaceWhereItIsAligned() {
    BufferedImage im = filled(200, 100, Color.white);
    TextFilter tf = new TextFilter();
    tf.setText("MMMM");
    tf.setSize(20);
    tf.setColor(Color.black);
    tf.setMargin(5);
    tf.setAlign(Alignment.left);
    tf.setValign(VerticalAlignment.top);

    // The text is expected to be drawn into the given image, which is returned.
    assertSame(im, tf.filter(im, new HashMap<String, Object>()));
    assertTrue(darkPixels(im, 0, 0, 100, 50) > 0);
    // Top-left text of size 20 with margin 5 should mark the top-left quarter and leave the
    // bottom-right quarter white.
    assertEquals(0, darkPixels(im, 100, 50, 200, 100));
  }

  @Test
  void tiledTextCoversTheWholeImage() {
    BufferedImage im = filled(200, 200, Color.white);
    TextFilter tf = new TextFilter();
    tf.setText("Sample");
    tf.setSize(12);
    tf.setColor(Color.black);
    tf.setAngle(30);
    // Rotated tiled text is expected to reach every quarter; three are checked.
    tf.setTile(true);
    tf.filter(im, null);
    assertTrue(darkPixels(im, 0, 0, 100, 100) > 0);
    assertTrue(darkPixels(im, 100, 100, 200, 200) > 0);
    assertTrue(darkPixels(im, 0, 100, 100, 200) > 0);
  }

  @Test
  void videoOverlayMarksTheMiddleOnly() {
    BufferedImage im = filled(200, 200, Color.gray);
    BufferedImage out = LogoFilter.getVideoOverlay().filter(im, null);
    assertNotEquals(Color.gray.getRGB(), out.getRGB(100, 100));
    // Only the centre is expected to change; a pixel near the corner keeps the gray.
    assertEquals(Color.gray.getRGB(), out.getRGB(5, 5));
  }

  @Test
  void overlayBlendKeepsBaseUnderMiddleGreyAndBrightensUnderWhite() {
    BufferedImage base = filled(10, 10, new Color(100, 100, 100));
    base.setRGB(5, 5, new Color(200, 200, 200).getRGB());
    Graphics2D g = base.createGraphics();
    g.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 1f));
    g.drawImage(filled(10, 10, new Color(128, 128, 128)), 0, 0, null);
    g.dispose();
    // With the usual overlay formula a base of 100 (below 128) gives 2*100*128/255, about 100,
    // hence the tolerance of 1.
    assertEquals(100, base.getRGB(0, 0) & 0xff, 1);

    g = base.createGraphics();
    g.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 1f));
    g.drawImage(filled(10, 10, Color.white), 0, 0, null);
    g.dispose();
    // Base 200 is above 128, so the formula is 255 - 2*(255-200)*(255-255)/255, which is exactly
    // 255.
    assertEquals(255, base.getRGB(5, 5) & 0xff);
  }
}

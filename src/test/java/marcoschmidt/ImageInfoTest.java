package marcoschmidt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageInfoTest {

    private static byte[] encode(String format, int w, int h) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, bos));
        return bos.toByteArray();
    }

    private static ImageInfo check(byte[] data, boolean comments, boolean expected) {
        ImageInfo ii = new ImageInfo();
        ii.setCollectComments(comments);
        ii.setInput(new ByteArrayInputStream(data));
        ii.setEncoding("UTF-8");
        assertEquals(expected, ii.check());
        return ii;
    }

    /** Inserts a COM segment after SOI */
    private static byte[] withJpegComment(byte[] jpeg, String comment) {
        byte[] text = comment.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(jpeg, 0, 2);
        bos.write(0xFF);
        bos.write(0xFE);
        bos.write((text.length + 2) >> 8);
        bos.write((text.length + 2) & 0xFF);
        bos.write(text, 0, text.length);
        bos.write(jpeg, 2, jpeg.length - 2);
        return bos.toByteArray();
    }

    @Test
    void readsSizeAndFormat() throws Exception {
        for (String format : new String[]{"jpeg", "gif", "png"}) {
            ImageInfo ii = check(encode(format, 123, 45), false, true);
            assertEquals(format.toUpperCase(), ii.getFormatName());
            assertEquals(123, ii.getWidth(), format);
            assertEquals(45, ii.getHeight(), format);
        }
    }

    @Test
    void collectsJpegCommentsInTheGivenEncoding() throws Exception {
        byte[] jpeg = withJpegComment(withJpegComment(encode("jpeg", 20, 10), "zweite"), "Åre fjäll");
        ImageInfo ii = check(jpeg, true, true);
        assertEquals(2, ii.getNumberOfComments());
        assertEquals("Åre fjäll", ii.getComment(0));
        assertEquals("zweite", ii.getComment(1));
        assertEquals(20, ii.getWidth());
        assertEquals(0, check(jpeg, false, true).getNumberOfComments());
    }

    @Test
    void refusesOtherAndTruncatedData() throws Exception {
        check("not an image at all".getBytes(StandardCharsets.US_ASCII), true, false);
        byte[] png = encode("png", 8, 8);
        check(java.util.Arrays.copyOf(png, 12), false, false);
    }
}

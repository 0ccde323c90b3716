// Stands in for pixy.meta.Metadata (pixymeta, not on Maven Central): own code that writes the XMP packet into PNG, GIF and TIFF files.
package pixy.meta;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffImageWriterLossless;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Replaces the XMP packet of an image: PNG as an iTXt chunk "XML:com.adobe.xmp", GIF as an
 * "XMP DataXMP" application extension with the magic trailer, TIFF as tag 700.
 */
public class Metadata {

    private static final String PNG_XMP_KEYWORD = "XML:com.adobe.xmp";
    private static final byte[] GIF_XMP_ID = "XMP DataXMP".getBytes(StandardCharsets.US_ASCII);

    private Metadata() {
    }

    /**
     * Copies the image from in to out with xmp as its XMP packet, replacing any packet it had.
     * @throws IOException if the image is not PNG, GIF or TIFF, or is damaged
     */
    public static void insertXMP(InputStream in, OutputStream out, String xmp) throws IOException {
        byte[] image = in.readAllBytes();
        byte[] packet = xmp.getBytes(StandardCharsets.UTF_8);
        if (image.length > 8 && (image[0] & 0xFF) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') {
            insertPng(image, out, packet);
        } else if (image.length > 13 && image[0] == 'G' && image[1] == 'I' && image[2] == 'F') {
            insertGif(image, out, packet);
        } else if (image.length > 8 && ((image[0] == 'I' && image[1] == 'I') || (image[0] == 'M' && image[1] == 'M'))) {
            insertTiff(image, out, packet);
        } else {
            // Only PNG, GIF and TIFF get this far in this stub, so a JPEG throws here, unlike
            // pixymeta, which also inserts XMP into JPEG images.
            throw new IOException("Not a PNG, GIF or TIFF image");
        }
    }

    private static void insertPng(byte[] image, OutputStream os, byte[] packet) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(image));
        DataOutputStream out = new DataOutputStream(os);
        byte[] signature = new byte[8];
        in.readFully(signature);
        out.write(signature);
        boolean written = false;
        while (true) {
            int length = in.readInt();
            byte[] type = new byte[4];
            in.readFully(type);
            byte[] data = new byte[length];
            in.readFully(data);
            int crc = in.readInt();
            String name = new String(type, StandardCharsets.US_ASCII);
            if (name.equals("iTXt") && startsWith(data, (PNG_XMP_KEYWORD + "\0").getBytes(StandardCharsets.US_ASCII))) {
                continue; // the old packet
            }
            out.writeInt(length);
            out.write(type);
            out.write(data);
            out.writeInt(crc);
            if (name.equals("IHDR") && !written) {
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                chunk.write(PNG_XMP_KEYWORD.getBytes(StandardCharsets.US_ASCII));
                // NUL, not compressed, compression method, empty language tag and translated keyword
                chunk.write(new byte[]{0, 0, 0, 0, 0});
                chunk.write(packet);
                writePngChunk(out, "iTXt", chunk.toByteArray());
                written = true;
            }
            if (name.equals("IEND")) {
                break;
            }
        }
        out.flush();
    }

    private static void writePngChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static void insertGif(byte[] image, OutputStream out, byte[] packet) throws IOException {
        int pos = 13;
        int flags = image[10] & 0xFF;
        if ((flags & 0x80) != 0) {
            pos += 3 * (1 << ((flags & 7) + 1));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(image.length + packet.length + 300);
        buf.write(image, 0, pos);
        // Extensions need GIF89a
        byte[] head = buf.toByteArray();
        head[4] = '9';
        buf.reset();
        buf.write(head);
        while (true) {
            if (pos >= image.length) {
                throw new IOException("GIF ends without trailer");
            }
            int block = image[pos] & 0xFF;
            if (block == 0x3B) {
                writeGifXmp(buf, packet);
                buf.write(image, pos, image.length - pos);
                break;
            } else if (block == 0x21) {
                int start = pos;
                boolean xmp = (image[pos + 1] & 0xFF) == 0xFF && image[pos + 2] == 11
                        && startsWith(java.util.Arrays.copyOfRange(image, pos + 3, pos + 14), GIF_XMP_ID);
                pos = skipSubBlocks(image, pos + 2);
                if (!xmp) {
                    buf.write(image, start, pos - start);
                }
            } else if (block == 0x2C) {
                int start = pos;
                int imageFlags = image[pos + 9] & 0xFF;
                pos += 10;
                if ((imageFlags & 0x80) != 0) {
                    pos += 3 * (1 << ((imageFlags & 7) + 1));
                }
                pos = skipSubBlocks(image, pos + 1); // after the LZW code size
                buf.write(image, start, pos - start);
            } else {
                throw new IOException("Damaged GIF block at " + pos);
            }
        }
        buf.writeTo(out);
        out.flush();
    }

    /** The packet as raw bytes, followed by the 258 byte magic trailer that ends the sub-blocks */
    private static void writeGifXmp(ByteArrayOutputStream buf, byte[] packet) {
        buf.write(0x21);
        buf.write(0xFF);
        buf.write(11);
        buf.write(GIF_XMP_ID, 0, GIF_XMP_ID.length);
        buf.write(packet, 0, packet.length);
        buf.write(1);
        for (int i = 0xFF; i >= 0; i--) {
            buf.write(i);
        }
        buf.write(0);
    }

    /** @return the position after the block terminator of the sub-blocks starting at pos */
    private static int skipSubBlocks(byte[] image, int pos) throws IOException {
        while (pos < image.length) {
            int size = image[pos] & 0xFF;
            pos += 1 + size;
            if (size == 0) {
                return pos;
            }
        }
        throw new IOException("GIF ends inside a block");
    }

    private static void insertTiff(byte[] image, OutputStream out, byte[] packet) throws IOException {
        try {
            ImageMetadata meta = Imaging.getMetadata(image);
            if (!(meta instanceof TiffImageMetadata)) {
                throw new IOException("Unreadable TIFF directory");
            }
            TiffOutputSet set = ((TiffImageMetadata) meta).getOutputSet();
            TiffOutputDirectory root = set.getOrCreateRootDirectory();
            root.removeField(TiffTagConstants.TIFF_TAG_XMP);
            root.add(TiffTagConstants.TIFF_TAG_XMP, packet);
            new TiffImageWriterLossless(set.byteOrder, image).write(out, set);
            out.flush();
        } catch (ImageReadException | ImageWriteException ex) {
            throw new IOException(ex);
        }
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}

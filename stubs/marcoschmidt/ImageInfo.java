// Stands in for marcoschmidt.ImageInfo (Marco Schmidt's image header reader, not on Maven Central): own code, reads JPEG, GIF and PNG.
package marcoschmidt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the format, size and (for JPEG and GIF) the comments of an image from the start of a
 * stream, without decoding the pixels. Usage: setInput, optionally setCollectComments and
 * setEncoding, then check.
 */
public class ImageInfo {

    private DataInputStream in;
    private boolean collectComments = true;
    private String encoding = "ISO-8859-1";
    private String formatName;
    private int width;
    private int height;
    private final List<String> comments = new ArrayList<>();

    public void setInput(InputStream input) {
        this.in = new DataInputStream(input);
    }

    public void setCollectComments(boolean collect) {
        this.collectComments = collect;
    }

    /** Character encoding of the comment bytes; ISO-8859-1 if not set */
    public void setEncoding(String encoding) {
        if (encoding != null) {
            this.encoding = encoding;
        }
    }

    /**
     * Reads the header.
     * @return false if the stream is not a JPEG, GIF or PNG image or is cut short
     */
    public boolean check() {
        formatName = null;
        width = 0;
        height = 0;
        comments.clear();
        try {
            int b1 = in.readUnsignedByte();
            int b2 = in.readUnsignedByte();
            // Only JPEG, GIF and PNG are known here; Marco Schmidt's ImageInfo also recognises
            // BMP, PCX, PSD and more, which give false in this stub.
            if (b1 == 0xFF && b2 == 0xD8) {
                return checkJpeg();
            } else if (b1 == 'G' && b2 == 'I') {
                return checkGif();
            } else if (b1 == 0x89 && b2 == 'P') {
                return checkPng();
            }
            return false;
        } catch (IOException ex) {
            return false;
        }
    }

    private boolean checkJpeg() throws IOException {
        boolean sizeFound = false;
        while (true) {
            int marker = in.readUnsignedByte();
            if (marker != 0xFF) {
                return sizeFound;
            }
            // Fill bytes
            while (marker == 0xFF) {
                marker = in.readUnsignedByte();
            }
            if (marker == 0xD9 || marker == 0xDA) { // end of image, start of scan
                return sizeFound;
            }
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                continue; // no length
            }
            int length = in.readUnsignedShort() - 2;
            if (length < 0) {
                return false;
            }
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                in.readUnsignedByte(); // sample precision
                height = in.readUnsignedShort();
                width = in.readUnsignedShort();
                skip(length - 5);
                formatName = "JPEG";
                sizeFound = true;
                if (!collectComments) {
                    return true;
                }
            } else if (marker == 0xFE && collectComments) {
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                comments.add(decode(bytes, bytes.length));
            } else {
                skip(length);
            }
        }
    }

    private boolean checkGif() throws IOException {
        byte[] sig = new byte[4];
        in.readFully(sig);
        String s = new String(sig, "ISO-8859-1");
        if (!s.equals("F87a") && !s.equals("F89a")) {
            return false;
        }
        width = readLittleShort();
        height = readLittleShort();
        int flags = in.readUnsignedByte();
        skip(2); // background colour, aspect ratio
        formatName = "GIF";
        if (!collectComments) {
            return true;
        }
        if ((flags & 0x80) != 0) {
            skip(3 * (1 << ((flags & 7) + 1)));
        }
        while (true) {
            int block = in.read();
            if (block == 0x21) { // extension
                int label = in.readUnsignedByte();
                byte[] data = readSubBlocks(label == 0xFE);
                if (label == 0xFE) {
                    comments.add(decode(data, data.length));
                }
            } else if (block == 0x2C) { // image
                skip(8);
                int imageFlags = in.readUnsignedByte();
                if ((imageFlags & 0x80) != 0) {
                    skip(3 * (1 << ((imageFlags & 7) + 1)));
                }
                in.readUnsignedByte(); // LZW code size
                readSubBlocks(false);
            } else {
                return true; // trailer, end of stream or unknown
            }
        }
    }

    private boolean checkPng() throws IOException {
        byte[] sig = new byte[6];
        in.readFully(sig);
        if (sig[0] != 'N' || sig[1] != 'G' || sig[2] != 0x0D || sig[3] != 0x0A || sig[4] != 0x1A || sig[5] != 0x0A) {
            return false;
        }
        in.readInt(); // IHDR length
        if (in.readInt() != 0x49484452) { // "IHDR"
            return false;
        }
        width = in.readInt();
        height = in.readInt();
        if (width <= 0 || height <= 0) {
            return false;
        }
        formatName = "PNG";
        return true;
    }

    private byte[] readSubBlocks(boolean keep) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        int size;
        while ((size = in.readUnsignedByte()) > 0) {
            if (keep) {
                byte[] b = new byte[size];
                in.readFully(b);
                bos.write(b);
            } else {
                skip(size);
            }
        }
        return bos.toByteArray();
    }

    private int readLittleShort() throws IOException {
        int lo = in.readUnsignedByte();
        return lo | (in.readUnsignedByte() << 8);
    }

    private void skip(int n) throws IOException {
        while (n > 0) {
            int skipped = in.skipBytes(n);
            if (skipped <= 0) {
                in.readUnsignedByte(); // throws EOFException at the end
                skipped = 1;
            }
            n -= skipped;
        }
    }

    private String decode(byte[] bytes, int length) throws UnsupportedEncodingException {
        // A trailing NUL written by some programs is not part of the text
        while (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        return new String(bytes, 0, length, encoding);
    }

    /** "JPEG", "GIF" or "PNG" after a successful check */
    public String getFormatName() {
        return formatName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getNumberOfComments() {
        return comments.size();
    }

    public String getComment(int index) {
        return comments.get(index);
    }
}

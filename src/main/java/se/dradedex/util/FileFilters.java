/*
 * Handles the program's image input and output. Images are loaded through a chain of ImageIO
 * readers, with Apache Commons Imaging as a fallback. They are saved through a chain of ImageIO
 * writers, either to a file or to memory. The class also reads image sizes and metadata, and maps
 * file extensions to categories and icons. The static initializer fills the extension sets that
 * isFileSupported uses and reorders the ImageIO registry at class load, before any method runs.
 * Loading and saving try each candidate plugin in turn and fail only after the last one fails.
 * Extension mappings are parsed once from filetypes.xml files into a shared map behind a
 * synchronized accessor.
 */
package se.dradedex.util;

import com.idrsolutions.image.JDeliImage;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingUtilities;

import marcoschmidt.ImageInfo;

import net.milenix.util.Profiler;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.VideoProcessor;
import se.dradedex.milenix.io.VirtualFile;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;

public class FileFilters {
    public static final String MEDIA_FILE = "Media file";
    public static final String FLASH_VIDEO = "Flash Video";
    public static final String AUDIO_FILE = "Audio file";
    public static final String WEB_PAGE_TEMPLATE = "Web page template";
    public static final String WEB_LOCATION = "Web Location";

    /**
     * Holds lower-case extensions without a dot. The three sets together decide isFileSupported,
     * and sanselanTypes also sends loading and size reading to Commons Imaging.
     */
    private static final Set<String> classicTypes = new HashSet<>();
    /**
     * Filled once at class load from ImageIO's registered reader suffixes, so reader plugins
     * registered later are not in this set.
     */
    private static final Set<String> imageIOTypes = new HashSet<>();
    private static final Set<String> sanselanTypes = new HashSet<>();
    /**
     * Built lazily by getOtherTypes, and null until then. Maps an extension, or FOLDER_KEY for
     * directories, to its FileType.
     */
    private static Map<String, FileType> otherTypes = null;
    /**
     * Key of the folder entry that readFileTypesInto adds and that getIconFor looks up for
     * directories.
     */
    private static final String FOLDER_KEY = "folder";
    /**
     * Subtracted from the computed scale in calculateSubsamplingByScale for images below the pixel
     * threshold.
     */
    private static final int STANDARD_SCALE_MODIFIER = 1;
    /**
     * A factor of 1 reads every pixel; it is also the lowest value calculateSubsamplingByScale
     * returns.
     */
    private static final int STANDARD_SUBSAMPLING = 1;
    private static String FILETYPES_FILE_NAME = "filetypes.xml";

    static {
        // Tell JDeli this is Milenix; failures are ignored
        try {
            // Wrapped in a Throwable catch so that a missing or incompatible JDeli class cannot
            // stop this class from initializing.
            JDeliImage.version = "MileNix-2022";
        } catch (Throwable ignored) {
        }
        classicTypes.add("jpg");
        classicTypes.add("jpeg");
        classicTypes.add("jpe");
        classicTypes.add("gif");
        classicTypes.add("png");
        // This is a snapshot of the suffixes known at this moment; "mpo" is added by hand below.
        String[] types = ImageIO.getReaderFileSuffixes();
        imageIOTypes.addAll(Arrays.asList(types));
        imageIOTypes.add("mpo");
        sanselanTypes.add("pnm");
        sanselanTypes.add("pgm");
        sanselanTypes.add("pbm");
        sanselanTypes.add("ppm");
        // Runs during class initialization, so every reader or writer lookup made through this
        // class sees the adjusted provider order.
        reorderImageReaders();
    }

    /**
     * Uses the engine's general quality setting and no metadata.
     */
    public static void saveJPEG(BufferedImage img, File file, AlbumBean engine) throws IOException {
        saveJPEG(img, file, engine, null);
    }

    public static void saveJPEG(BufferedImage img, File file, AlbumBean engine, IIOMetadata metaData) throws IOException {
        // Maps the engine's percent to the 0..1 range ImageIO expects, for example 85 becomes
        // 0.85.
        saveJPEG(img, file, engine, metaData, engine.getQualityPercent() / 100f);
    }

    public static byte[] saveJPEG(BufferedImage img, File file, AlbumBean engine, IIOMetadata metaData,
                                  float compressionQuality) throws IOException {
        // The format comes from the target's extension, so a ".png" target is written as PNG even
        // through saveJPEG; without a file the format defaults to jpeg.
        return saveImage(img, file, file != null ? IO.extensionOf(file).toLowerCase() : "jpeg", engine, metaData,
                compressionQuality);
    }

    public static byte[] saveImage(BufferedImage img, File file, String formatName, AlbumBean engine,
                                   IIOMetadata metaData) throws IOException {
        // WebP takes its own quality percent from the engine; every other format uses the general
        // one.
        float qualityPercent = "webp".equalsIgnoreCase(formatName) ? engine.getQualityPercentWebP() : engine
                .getQualityPercent();
        return saveImage(img, file, formatName, engine, metaData, qualityPercent / 100f);
    }

    private static boolean isLyciadWebPWriter(ImageWriter iw) {
        // Compared by class name, so this check works whether or not that plugin is on the
        // classpath.
        return "com.luciad.imageio.webp.WebPWriter".equals(iw.getClass().getName());
    }

    /**
     * Writes img to file, or to memory when file is a VirtualFile, in which case the bytes are
     * returned; after writing a real file it returns null. Each writer registered for the format
     * is tried in order. A failure closes the stream, disposes the writer and moves on, and only
     * the last writer's exception reaches the caller.
     */
    public static byte[] saveImage(BufferedImage img, File file, String formatName, AlbumBean engine,
                                   IIOMetadata metaData, float compressionQuality) throws IOException {
        try (Profiler.Sample _s = Profiler.profile()) {
            // Taken from the source image and kept after any flattening, so the WebP choices below
            // still see the original transparency.
            boolean hasAlpha = img.getTransparency() != BufferedImage.OPAQUE;

            // Normalizes the name, so "JPG" and "jpg" both select the writers registered under
            // "jpeg".
            formatName = formatName.toLowerCase();
            if ("jpg".equals(formatName)) {
                formatName = "jpeg";
            }
            // Formats other than PNG and WebP get their alpha flattened: the image is drawn over
            // the engine's background color into an opaque BGR image, so transparent pixels take
            // that color.
            if (!"png".equals(formatName) && !"webp".equals(formatName) && hasAlpha) {
                BufferedImage bi = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR);
                Graphics2D g = bi.createGraphics();
                g.drawImage(img, 0, 0, engine.getImageBackgroundColor(), null);
                g.dispose();
                img = bi;
            }
            // Checked before the target is touched, so an unsupported format leaves any existing
            // file as it was.
            Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(formatName);
            if (!it.hasNext()) {
                throw new IOException("No image writer found for format " + formatName);
            }
            // An ImageIO stream opened on an existing File writes over it without truncating, so
            // deleting first keeps trailing bytes of a longer old file out of the result.
            if (!(file instanceof VirtualFile) && file.exists()) {
                // Delete existing destination files before writing
                file.delete();
            }
            // Declared outside the loop so the catch block can release whichever writer and stream
            // were in use.
            ImageWriter iw = null;
            ImageOutputStream ios = null;
            while (it.hasNext()) {
                try {
                    iw = it.next();
                    MileNix.logger.finer("Writing using " + iw);
                    // Give the Lyciad WebP writer its own copy of images that share a parent raster
                    if (isLyciadWebPWriter(iw) && img.getRaster().getWritableParent() != null) {
                        img = GraphicsUtilities.duplicate(img);
                    }
                    ImageWriteParam param = iw.getDefaultWriteParam();
                    // PNG keeps the writer's default compression settings. Other formats switch to
                    // explicit mode so the type and quality set below take effect.
                    if (!"png".equals(formatName)) {
                        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        if ("webp".equals(formatName)) {
                            // WebP with alpha is written lossless so transparency is kept; opaque
                            // images use lossy compression with the given quality.
                            param.setCompressionType(hasAlpha ? "LOSSLESS" : "LOSSY");
                        }
                        if (!hasAlpha || !"webp".equals(formatName)) {
                            // No quality setting for lossless WebP
                            param.setCompressionQuality(compressionQuality);
                        }
                    }
                    // Save the actual image
                    ByteArrayOutputStream bos = null;
                    // A real file gets a file-backed stream. A VirtualFile gets a memory buffer,
                    // and its bytes are returned at the end.
                    if (!(file instanceof VirtualFile)) {
                        ios = ImageIO.createImageOutputStream(file);
                        if (ios == null) {
                            throw new IOException("Can't write to image file " + file.getAbsolutePath());
                        }
                    } else {
                        bos = new ByteArrayOutputStream();
                        ios = ImageIO.createImageOutputStream(bos);
                        if (ios == null)
                            throw new IOException(
                                    "Can't write to image to RAM." + " Format: " + formatName + "Width: " + img.getWidth()
                                            + " Height: " + img.getHeight());
                    }
                    iw.setOutput(ios);
                    // Caller-supplied metadata receives the SOF node this writer would produce for
                    // img, so the frame parameters match the pixels actually written. Huffman
                    // table optimization is also turned on for JPEG.
                    if (metaData != null) {
                        ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(img);
                        IIOMetadata metaDefault = iw.getDefaultImageMetadata(type, param);
                        Node sofDefault = lookupNode(metaDefault, "sof");
                        replaceSOFMarker(metaData, sofDefault);
                        if (param instanceof JPEGImageWriteParam) {
                            JPEGImageWriteParam jparam = (JPEGImageWriteParam) param;
                            jparam.setOptimizeHuffmanTables(true);
                        }
                    } else if (compressionQuality >= 0.9f && engine.isDisableColorSubsampling()) {
                        MileNix.logger.finer("Subsampling disabled");
                        ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(img);
                        metaData = iw.getDefaultImageMetadata(type, param);
                        Node sofDefault = lookupNode(metaData, "sof");
                        if (sofDefault != null) { // Can be null for progressive jpeg
                            setChromaSubsampling(sofDefault, 1);
                            replaceSOFMarker(metaData, sofDefault);
                        }
                    }
                    // If set to FINE or higher, show the picture file that's saved
                    if (MileNix.logger.isLoggable(Level.FINE))
                        System.out.println("Saving " + file);
                    // Written with no thumbnails. metaData may still be null here, and then the
                    // writer uses its own defaults.
                    iw.write(null, new IIOImage(img, null, metaData), param);
                    // Clean up
                    iw.dispose();
                    ios.close();
                    return bos != null ? bos.toByteArray() : null;
                } catch (RuntimeException | IOException ex) {
                    // The stream is closed and the writer disposed on every failure, so the next
                    // writer opens a fresh stream on the same target.
                    IO.close(ios);
                    if (iw != null) {
                        iw.dispose();
                    }
                    // While writers remain, failures are only reported on stderr; the last
                    // writer's exception propagates unchanged.
                    if (it.hasNext()) {
                        System.err.println("Caught " + ex + " writing " + file + " using " + iw);
                        if (MileNix.logger.isLoggable(Level.FINE)) {
                            ex.printStackTrace(System.err);
                        }
                        continue;
                    }
                    throw ex;
                }
            }
            // Not reached: a missing writer throws above and the last writer's failure is rethrown.
            return null;
        }
    }

    /**
     * Decides by file name alone and ignores case; only ".jpg" and ".jpeg" count here.
     */
    public static boolean isJPEGImage(File f) {
        String name = f.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    /**
     * Returns the metadata of the first image, using the first reader found by suffix or else by
     * content. Returns null when no reader is found.
     */
    public static IIOMetadata getMetaData(File file) throws IOException {
        IIOMetadata meta = null;
        try (ImageInputStream iis = ImageIO.createImageInputStream(file); Profiler.Sample _s = Profiler.profile()) {
            Iterator it = getImageReaders(IO.extensionOf(file), iis);

            if (it.hasNext()) {
                ImageReader ir = (ImageReader) it.next();
                if (ir.getClass().getName().equals("com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReader")) {
                    // Skip the TwelveMonkeys JPEG reader and use the next one
                    ir = (ImageReader) it.next();
                }
                ir.setInput(iis);
                try {
                    meta = ir.getImageMetadata(ir.getMinIndex());
                } catch (IOException ex) {
                    // Only this exact message triggers a retry. Any other IOException is dropped,
                    // and null is returned.
                    if (ex.getMessage() != null && ex.getMessage().endsWith("without prior JFIF!")) {
                        // Retry with a JFIF header patched into the stream
                        try (InputStream patched = new PatchInputStream(new BufferedInputStream(new FileInputStream(file)));
                             ImageInputStream iis2 = ImageIO.createImageInputStream(patched)) {
                            // Points the reader at a fresh stream over the reopened file, which
                            // has the inserted header bytes. Exceptions from this second attempt
                            // propagate to the caller.
                            ir.setInput(iis2);
                            meta = ir.getImageMetadata(ir.getMinIndex());
                        }
                    }
                }
            }
            return meta;
        }
    }

    /**
     * Judged by extension only: true when any of the three image paths in this class claims the
     * extension. Directories are never supported.
     */
    public static boolean isFileSupported(File file) {
        if (file.isDirectory()) {
            return false;
        }
        String extension = getExtensionOf(file);
        return classicTypes.contains(extension) || imageIOTypes.contains(extension)
                || sanselanTypes.contains(extension);
    }

    @Deprecated
    public static boolean isMediaFile(File file) {
        // hasIcon is evaluated before the directory check, so it runs, and may load the type map,
        // even for directories, which still return false.
        boolean mediaFile = hasIcon(file);
        if (file.isDirectory()) {
            return false;
        }
        return mediaFile;
    }

    public static String getFileCategory(File f) {
        // Returns the name of the type declared for this extension in the filetypes files, or null
        // when none is declared.
        FileType type = (FileType) getOtherTypes().get(getExtensionOf(f));
        if (type != null) {
            return type.name;
        }
        return null;
    }

    public static FileType getFileType(File f) {
        return (FileType) getOtherTypes().get(getExtensionOf(f));
    }

    /**
     * True for directories. Also true for files not supported as images whose extension is
     * declared in the filetypes files or accepted by the video processor. Supported image files
     * return false.
     */
    public static boolean hasIcon(File file) {
        if (file.isDirectory()) {
            return true;
        }
        if (isFileSupported(file)) {
            return false;
        }
        String ext = getExtensionOf(file);
        return getOtherTypes().containsKey(ext) || VideoProcessor.createInstance(null).isFormatSupported(ext);
    }

    @Deprecated
    public static File getIconFor(File f) {
        return getIconFor(f, null);
    }

    /**
     * Looks for the type's icon in three places in order: the selected style folder under the
     * skin, the engine's resource folder, then progDir/res. Without an engine only the last is
     * used. Returns null when the type is unknown or has no icon; the final path is returned
     * without checking that it exists.
     */
    public static File getIconFor(File f, AlbumBean engine) {
        Config c = Config.getConfig();
        String ext;
        if (f.isDirectory()) {
            // Directories use the folder entry, which exists only when a filetypes root element
            // was parsed.
            ext = FOLDER_KEY;
        } else {
            ext = getExtensionOf(f);
        }
        FileType ft = (FileType) getOtherTypes().get(ext);
        if (ft != null && ft.icon != null) {
            if (engine != null) {
                File skinDir = engine.skinDir;
                // First, try to find the icon in the selected style
                File stylesDir = new File(skinDir, "styles");
                File styleDir = new File(stylesDir, IO.baseName(engine.getStyle()));
                File iconFile = new File(styleDir, ft.icon);
                if (iconFile.exists()) {
                    return iconFile;
                }
                // Secondly, try to find icon in the selected theme
                iconFile = new File(engine.srcResDir, ft.icon);
                if (iconFile.exists()) {
                    return iconFile;
                }
            }
            // Fall back to standard icon
            return new File(c.progDir, "res/" + ft.icon);
        }
        return null;
    }

    @Deprecated
    public static String getExtensionOf(File f) {
        if (f == null) {
            throw new RuntimeException("File can't be null!");
        }
        String name = f.getName();
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex == -1) {
            // No extension: yields an empty string
            dotIndex = name.length() - 1;
        }
        return name.substring(dotIndex + 1).toLowerCase();
    }

    /**
     * Returns the same instance when img is already a BufferedImage. Otherwise it draws img into a
     * new opaque BGR image of the given size, so alpha is not kept.
     */
    private static BufferedImage ensureBuffered(Image img, int iw, int ih) {
        if (img instanceof BufferedImage) {
            return (BufferedImage) img; // Already buffered
        }
        BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_BGR);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * Works on the last child of the given root, which in JPEG native metadata is the marker
     * sequence.
     */
    private static void fixDHTNode(Node root) {
        Node lastChild = root.getLastChild();
        NodeList nl = lastChild.getChildNodes();
        // Remove empty DHT nodes and trim DHT nodes to at most 4 tables
        for (int i = nl.getLength() - 1; i >= 0; i--) {
            Node n = nl.item(i);
            if (n.getNodeName().equals("dht")) {
                Node dht = n;
                NodeList dhtables = dht.getChildNodes();
                if (dhtables.getLength() < 1) {
                    dht.getParentNode().removeChild(dht);
                } else {
                    // Removing index 4 repeatedly drops every table after the fourth; for example,
                    // six tables shrink to four after two removals.
                    while (dhtables.getLength() > 4) {
                        dht.removeChild(dhtables.item(4));
                    }
                }
            }
        }
    }

    /**
     * Holds the width, height and format name read from an image's header without decoding its
     * pixels. raw is set when a LibRaw reader was picked.
     */
    public static class BasicImageInfo {
        public int width, height;
        public String formatName;
        private boolean raw;

        public Dimension getSize() {
            return new Dimension(width, height);
        }

        public boolean isRaw() {
            return raw;
        }

        public void setRaw(boolean raw) {
            this.raw = raw;
        }

        @Override
        public String toString() {
            return "BasicImageInfo{" +
                    "width=" + width +
                    ", height=" + height +
                    ", formatName=" + formatName +
                    ", raw=" + raw +
                    '}';
        }
    }

    /**
     * Extracts some basic information about an image.
     *
     * @param file The image for which information will be retrieved
     * @return The information
     * @throws IOException Errors while reading or if the image format is not supported
     */
    private static ImageInfo getImageInfo(File file) throws IOException {
        ImageInfo ii = new ImageInfo();
        try (FileInputStream fis = new FileInputStream(file)) {
            ii.setCollectComments(false);
            ii.setInput(fis); // specify file from which to read info
            // check() parses the header. A false result means the format was not recognized, and
            // it is reported as an IOException with a localized message.
            if (!ii.check()) { // check file contents
                throw new IOException(Msg.get("engine.unsupportedFileFormatError") + file.getName());
            }
        }
        // The input stream is already closed here; only the values parsed by check() are read from
        // ii afterwards.
        return ii;
    }

    /**
     * Chooses a path by extension: GIF goes through the ImageInfo parser, the sanselan set through
     * Commons Imaging, and everything else through ImageIO readers in header-only mode. ".thm" is
     * treated as "jpg", so it takes the ImageIO path. Unchecked failures anywhere are rewrapped
     * with the file name.
     */
    public static BasicImageInfo getBasicImageInfo(File f) throws IOException {
        try (Profiler.Sample _s = Profiler.profile()) {
            BasicImageInfo info = new BasicImageInfo();
            String ext = IO.extensionOf(f).toLowerCase();
            if ("thm".equals(ext)) {
                ext = "jpg";
            }

            // GIF info is read with ImageInfo rather than ImageIO
            if (ext.equals("gif")) {
                ImageInfo ii = getImageInfo(f);
                info.width = ii.getWidth();
                info.height = ii.getHeight();
                info.formatName = ii.getFormatName();
                return info;
            }

            if (!sanselanTypes.contains(ext)) {
                try (ImageInputStream iis = new FileImageInputStream(f)) {
                    Iterator<ImageReader> it = getImageReaders(IO.extensionOf(f), iis);
                    ImageReader reader = null;
                    while (it.hasNext()) {
                        try {
                            reader = it.next();
                            // The raw flag stays set even if this reader then fails and a later
                            // reader supplies the size.
                            if ("net.milenix.jlibraw.LibRawImageReader".equals(reader.getClass().getName())) {
                                info.setRaw(true);
                            }
                            // The CMYK JPEG reader is never used for size queries. If it is the
                            // last candidate, the loop ends and the unsupported-format error below
                            // is thrown.
                            if ("org.monte.media.jpeg.CMYKJPEGImageReader".equals(reader.getClass().getName())) {
                                continue;
                            }
                            // Forward-only seeking with metadata ignored lets the reader answer
                            // from the header alone.
                            reader.setInput(iis, true, true);
                            int minIndex = reader.getMinIndex();
                            info.width = reader.getWidth(minIndex);
                            info.height = reader.getHeight(minIndex);
                            info.formatName = reader.getFormatName();
                            reader.dispose();
                            return info;
                        } catch (RuntimeException ex) {
                            // Only unchecked exceptions move on to the next reader; an IOException
                            // from a reader leaves the method at once.
                            if (it.hasNext()) {
                                continue;
                            }
                            throw new IOException("Error reading file info for " + f + " using " + reader, ex);
                        }
                    }
                }
                throw new IOException("Unsupported file format for " + f);
            } else {
                try {
                    // Commons Imaging reads the headers of the pnm, pgm, pbm and ppm formats
                    // listed in sanselanTypes.
                    org.apache.commons.imaging.ImageInfo sImageInfo = Imaging.getImageInfo(f);
                    if (sImageInfo == null) {
                        throw new IOException("Unsupported file format for " + f);
                    }
                    info.width = sImageInfo.getWidth();
                    info.height = sImageInfo.getHeight();
                    info.formatName = sImageInfo.getFormatName();
                } catch (ImageReadException ex) {
                    throw new IOException(ex);
                }
            }
            return info;
        } catch (RuntimeException ex) {
            // Adds the file to the message of any unchecked failure, including failures from
            // ImageInfo and Commons Imaging.
            throw new RuntimeException("Unexpected error processing " + f, ex);
        }
    }

    @Deprecated
    public static BufferedImage loadImage(File file, AlbumBean engine) throws IOException {
        // .thm files are loaded directly. Any other file that is not a supported image is replaced
        // by the icon file from getIconFor before loading.
        if (!getExtensionOf(file).equals("thm")) {
            // If we aren't trying to load a .thm image,
            // we'll use the actual image if the image file is a format we can
            // process.
            // If not, we'll use its icon instead
            if (!isFileSupported(file)) {
                file = getIconFor(file, engine);
            }
        }
        return loadImage(file, STANDARD_SUBSAMPLING);
    }

    public static BufferedImage loadImage(File file) throws IOException {
        return loadImage(file, STANDARD_SUBSAMPLING);
    }

    /**
     * Looks up readers by suffix first. When the suffix is empty or no reader claims it, readers
     * are chosen by probing the input's content. The suffix is used exactly as passed. The readers
     * are copied into a list, so the returned iterator does not depend on the registry's lazy one.
     */
    public static Iterator<ImageReader> getImageReaders(String fileSuffix, Object input) {
        List<ImageReader> readers = new ArrayList<>();
        Iterator<ImageReader> it = null;
        if (fileSuffix.length() > 0) {
            it = ImageIO.getImageReadersBySuffix(fileSuffix);
        }
        if (it == null || !it.hasNext()) {
            it = ImageIO.getImageReaders(input);
        }
        while (it.hasNext()) {
            ImageReader r = it.next();
            readers.add(r);
        }
        return readers.iterator();
    }

    public static BufferedImage loadImage(File file, int subsampling) throws IOException {
        return loadImage(file, subsampling, (ImageReadParam) null);
    }

    public static BufferedImage loadImage(File file, int subsampling, ImageReadParam param) throws IOException {
        BufferedImage im = doLoadImage(file, subsampling, param);
        // A configuration switch: when it is on, every loaded image is redrawn into a standard
        // type by unifyColorModel.
        if (!Config.getConfig().isUnifyColorModel()) {
            return im;
        }
        return unifyColorModel(im);
    }

    /**
     * Redraws the image into a new BufferedImage of a fixed type.
     */
    static BufferedImage unifyColorModel(BufferedImage img) {
        try (Profiler.Sample _s = Profiler.profile()) {
            int iw = img.getWidth();
            int ih = img.getHeight();
            // Opaque images become 3BYTE_BGR. Bitmask or translucent images become 4BYTE_ABGR, so
            // their transparency survives the redraw.
            int newType =
                    (img.getTransparency() == BufferedImage.OPAQUE) ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR;
            BufferedImage bi = new BufferedImage(iw, ih, newType);
            Graphics2D g = bi.createGraphics();
            if (Platform.isMac()) {
                // On macOS the image is drawn with its height increased slightly
                // to avoid hue shifts when drawing it unscaled
                g.drawImage(img, 0, 0, iw, ih + 1, null);
            } else {
                g.drawImage(img, 0, 0, null);
            }
            // Releases the source image's cached resources once it has been copied, since only the
            // copy is returned.
            img.flush();
            g.dispose();
            return bi;
        }
    }

    /**
     * Opens one input stream and tries each reader for the extension on it, rewinding to the start
     * after each failure. reader.read(0) decodes only the first image. The finally block disposes
     * the current reader and closes the stream on every path, including success.
     */
    private static BufferedImage doLoadImage(File file, int subsampling, ImageReadParam param) throws IOException {
        if (MileNix.logger.isLoggable(Level.FINE))
            System.out.println("Loading " + file + " using subsampling " + subsampling);
        ImageReader reader = null;
        ImageInputStream iis = null;
        try (Profiler.Sample _s = Profiler.profile("FileFilters.loadImage")) {
            String ext = IO.extensionOf(file).toLowerCase();
            if ("thm".equals(ext)) {
                ext = "jpg";
            }
            iis = ImageIO.createImageInputStream(file);
            if (iis == null) {
                throw new FileNotFoundException(file.getAbsolutePath());
            }
            Iterator<ImageReader> it = getImageReaders(ext, iis);
            while (it.hasNext()) {
                try {
                    // Disposes the previous failed reader before taking the next one, so only one
                    // reader is active at a time.
                    if (reader != null) {
                        reader.dispose();
                    }
                    reader = it.next();
                    MileNix.logger.finer("Trying " + reader + " for " + file);
                    reader.setInput(iis, true, true);
                    // The first reader's default parameter object is kept and reused for later
                    // readers, because param is no longer null after this.
                    if (param == null) {
                        param = reader.getDefaultReadParam();
                    }
                    // Reads every n-th pixel in both directions starting at offset 0; for example,
                    // subsampling 4 on a 4000x3000 image yields 1000x750.
                    param.setSourceSubsampling(subsampling, subsampling, 0, 0);
                    return reader.read(0, param);
                } catch (IOException | RuntimeException ex) {
                    // Failures are printed only in debug mode, on the Swing event thread;
                    // otherwise they are dropped so the next reader can try.
                    if (Config.getConfig().isDebugMode()) {
                        SwingUtilities.invokeLater(() -> {
                            System.err.println("For image: " + file.getAbsolutePath());
                            ex.printStackTrace(System.err);
                        });
                    }
                }
                // Reset stream and try using another reader if able
                iis.seek(0);
            }
            // After every ImageIO reader has failed, Commons Imaging is tried for its own formats;
            // it reopens the file by path.
            if (sanselanTypes.contains(ext)) {
                try {
                    return Imaging.getBufferedImage(file);
                } catch (ImageReadException ex) {
                    throw new IOException(ex);
                }
            }
            throw new IOException("No reader found for " + file);
        } finally {
            if (reader != null) {
                reader.dispose();
            }
            if (iis != null) {
                iis.close();
            }
        }
    }

    /**
     * Helper method to calculate subsampling needed given a desired scale based on an approximate subsampling scale.
     *
     * @param info     BasicImageInfo object about the image you are going to load
     * @param imageDim The dimension you would like to scale this image down to
     * @return How much subsampling should be used
     */
    public static int calculateSubsamplingByScale(BasicImageInfo info, Dimension imageDim) {

        return calculateSubsamplingByScale(info, imageDim, STANDARD_SCALE_MODIFIER);
    }

    public static int calculateSubsamplingByScale(BasicImageInfo info, Dimension imageDim, int scaleModifier) {
        // When the "subsampling" system property is set, it overrides the calculation and must
        // parse as an int.
        if (System.getProperty("subsampling") != null) {
            return Integer.parseInt(System.getProperty("subsampling"));
        }
        // Integer division rounds each ratio down. Example: 6000x4000 to 1000x1000 gives
        // min(6,4)=4. Its 24,000,000 pixels are below 50*1024*1024=52,428,800, so the result is
        // 4-1=3. A 1000x800 image with a 2000x2000 target gives 0-1=-1, which is raised to 1.
        int scale = Math.min(info.width / imageDim.width, info.height / imageDim.height);
        // Subsample less for images below 50 megapixels
        int size = info.width * info.height;
        if (size < 50 * 1024 * 1024) {
            scale -= scaleModifier;
        }
        if (scale < STANDARD_SUBSAMPLING) {
            // At least standard subsampling
            return STANDARD_SUBSAMPLING;
        } else {
            return scale;
        }
    }

    /**
     * Parses a filetypes file as text. It strips comments, stores the root's foldericon attribute
     * (default folder.png) as the folder entry, then maps every ext inside each type element to
     * one shared FileType in the shared type map. A missing file is skipped silently. Read or
     * parse errors are printed, and entries added before the error remain.
     */
    private static void readFileTypesInto(File fileTypesFile, Map<String, FileType> types) {
        try {
            if (!fileTypesFile.exists()) {
                return;
            }
            String content = IO.readTextFile(fileTypesFile);
            content = Elements.stripComments(content);
            String docrest = content;
            Element root = Elements.getElementByName("filetypes", docrest, false);
            if (root != null) {
                otherTypes.put(FOLDER_KEY, new FileType("Folder", root.getAttribute("foldericon", "folder.png"), null));
            }

            Element type;
            // Each pass continues from the text after the previous type element, so types are read
            // in document order; ext elements inside a type are walked the same way.
            while ((type = Elements.getElementByName("type", docrest, false)) != null) {
                FileType ft = new FileType(type.getAttribute("name"), type.getAttribute("icon"), type.getAttribute("mimeType"));
                String extrest = type.getContent().toString();
                Element ext;
                while ((ext = Elements.getElementByName("ext", extrest, false)) != null) {
                    // A later mapping for the same extension replaces an earlier one, whether it
                    // comes from the same file or from the second file read.
                    otherTypes.put(ext.getContent().toString(), ft);
                    extrest = ext.getPostElement().toString();
                }
                docrest = type.getPostElement().toString();
            }
        } catch (IOException | ElementException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Synchronized, so concurrent first calls build the map only once; after that, the same map is
     * returned.
     */
    static synchronized Map getOtherTypes() {
        if (otherTypes != null) {
            return otherTypes;
        }
        otherTypes = new HashMap<>();

        Config c = Config.getConfig();

        // The background directory's file is read first and the main directory's second, so the
        // main directory's entries win for duplicate extensions.
        readFileTypesInto(new File(c.chainedSystemDir.getBackgroundDirectory(), FILETYPES_FILE_NAME), otherTypes);
        readFileTypesInto(new File(c.chainedSystemDir.getDirectory(), FILETYPES_FILE_NAME), otherTypes);

        return otherTypes;
    }

    /**
     * Only a SOF node with exactly three component nodes is changed, so single-component images
     * are left alone. Only the first component's horizontal and vertical sampling factors are set.
     */
    private static void setChromaSubsampling(Node sofNode, int subsampling) {
        if (sofNode.getChildNodes().getLength() == 3) { // Not progressive
            Node n = sofNode.getFirstChild();
            NamedNodeMap attrs = n.getAttributes();
            Node hSamplingFactor = attrs.getNamedItem("HsamplingFactor");
            if (hSamplingFactor != null) {
                hSamplingFactor.setNodeValue("" + subsampling);
            }
            Node vSamplingFactor = attrs.getNamedItem("VsamplingFactor");
            if (vSamplingFactor != null) {
                vSamplingFactor.setNodeValue("" + subsampling);
            }
        }
    }
    //------------- Tree stuff -----------------

    private static boolean replaceSOFMarker(IIOMetadata meta, Node sof) throws IIOInvalidTreeException {
        String format = meta.getNativeMetadataFormatName();
        Node root = meta.getAsTree(format);
        Node backup = meta.getAsTree(format);
        Node markerSequence = lookupNode(root, "markerSequence");
        if (markerSequence == null) {
            return false;
        }
        Node sofOld = lookupNode(markerSequence, "sof");
        if (sofOld != null) {
            markerSequence.removeChild(sofOld);
        }
        markerSequence.appendChild(sof);
        try {
            fixDHTNode(root);
            meta.setFromTree(format, root);
            return true;
        } catch (IIOInvalidTreeException e) {
            // Try to restore backup
            fixDHTNode(backup);
            meta.setFromTree(format, backup);
            return false;
        }
    }

    private static Node lookupNode(IIOMetadata meta, String name) {
        String format = meta.getNativeMetadataFormatName();
        Node root = meta.getAsTree(format);
        return lookupNode(root, name);
    }

    /**
     * Searches depth-first: n itself, then its subtree, then its following siblings with their
     * subtrees. Returns the first node with that name, or null.
     */
    private static Node lookupNode(Node n, String name) {
        if (n == null) {
            return null;
        }
        if (name.equals(n.getNodeName())) {
            return n;
        }
        Node res = lookupNode(n.getFirstChild(), name);
        if (res != null) {
            return res;
        }
        return lookupNode(n.getNextSibling(), name);
    }
    //-----------------------------------------

    public static class FileType {
        /**
         * Holds the name attribute, the icon file name that getIconFor resolves, and the declared
         * MIME type; the folder entry has no MIME type.
         */
        public String name, icon, mimeType;

        public FileType(String name, String iconName, String mimeType) {
            this.name = name;
            this.icon = iconName;
            this.mimeType = mimeType;
        }

        @Override
        public String toString() {
            return "{Name=" + name + " icon=" + icon + " mimeType=" + mimeType + "}";
        }
    }

    //---------------------------------------------------------
    private static class PatchInputStream extends FilterInputStream {
        private static final int[] JFIF = {
                0xff, 0xe0, 0x00, 0x10, 0x4a, 0x46, 0x49, 0x46, 0x00, 0x01, 0x02,
                0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00
        };
        int position = 0;

        public PatchInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int result;
            // Positions 0 and 1 come from in, positions 2 to 19 from the 18-entry table, and from
            // 20 onward from in again.
            if (position < 2) {
                result = in.read();
            } else if (position < 2 + JFIF.length) {
                result = JFIF[position - 2];
            } else {
                result = in.read();
            }
            position++;
            return result;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Built on read(), so the inserted bytes are spliced in the same way. Returns the
            // number of bytes filled, -1 only when the stream ends before any byte is read, and 0
            // when len is 0.
            int max = off + len;
            int bytesread = 0;
            for (int i = off; i < max; i++) {
                int bi = read();
                if (bi != -1) {
                    b[i] = (byte) bi;
                    bytesread++;
                } else {
                    if (bytesread == 0) {
                        bytesread = -1;
                    }
                    break;
                }
            }
            return bytesread;
        }
    }

    /**
     * Gives the standard JPEG reader precedence over the CMYK JPEG reader in the ImageIO registry,
     * and the Lyciad WebP reader and writer precedence over the JDeli ones.
     */
    public static void reorderImageReaders() {
        IIORegistry registry = IIORegistry.getDefaultInstance();
        // Find all JPEG readers
        Iterator providers = registry.getServiceProviders(ImageReaderSpi.class, new JPEGFilter(), true);
        ImageReaderSpi standardJPEGReaderSPI = null; // reader spi for any other JPEG reader
        ImageReaderSpi cmykJPEGReaderSPI = null; // reader spi for Monte Media CMYK reader
        // If several non-CMYK JPEG readers are registered, the last one the registry returns
        // becomes the preferred one.
        while (providers.hasNext()) {
            ImageReaderSpi readerSPI = (ImageReaderSpi) providers.next();
            if (readerSPI.getPluginClassName().equals("org.monte.media.jpeg.CMYKJPEGImageReader")) {
                cmykJPEGReaderSPI = readerSPI;
            } else {
                standardJPEGReaderSPI = readerSPI;
            }
        }
        if (standardJPEGReaderSPI != null && cmykJPEGReaderSPI != null) {
            // Ensure the standard JPEG reader has a higher preference
            registry.unsetOrdering(ImageReaderSpi.class, cmykJPEGReaderSPI, standardJPEGReaderSPI);
            registry.setOrdering(ImageReaderSpi.class, standardJPEGReaderSPI, cmykJPEGReaderSPI);
        }
        try {
            // Class.forName throws when a plugin is absent, and the catch turns that into no
            // change. If the reader pair is ordered but the writer pair fails, the reader ordering
            // stays in place.
            registry.setOrdering(ImageReaderSpi.class,
                    (ImageReaderSpi) registry.getServiceProviderByClass(
                            Class.forName("com.luciad.imageio.webp.WebPImageReaderSpi")),
                    (ImageReaderSpi) registry.getServiceProviderByClass(
                            Class.forName("com.idrsolutions.imageio.plugin.jdeli.WEBPImageReaderSpi")));
            registry.setOrdering(ImageWriterSpi.class,
                    (ImageWriterSpi) registry.getServiceProviderByClass(
                            Class.forName("com.luciad.imageio.webp.WebPImageWriterSpi")),
                    (ImageWriterSpi) registry.getServiceProviderByClass(
                            Class.forName("com.idrsolutions.imageio.plugin.jdeli.WEBPImageWriterSpi")));
        } catch (Exception ex) {
            // WebP plugins not available
        }
    }

    /*
     * Service provider filter that accepts only providers that support the JPEG format
     */
    private static class JPEGFilter implements ServiceRegistry.Filter {

        @Override
        public boolean filter(Object provider) {
            // Writers and other provider kinds are rejected. A reader passes if any of its format
            // names equals JPEG, ignoring case.
            if (!(provider instanceof ImageReaderSpi)) {
                return false;
            }
            ImageReaderSpi readerSPI = (ImageReaderSpi) provider;
            String[] formatNames = readerSPI.getFormatNames();
            for (String formatName : formatNames) {
                if (formatName.equalsIgnoreCase("JPEG")) {
                    return true;
                }
            }
            return false;
        }
    }
}

package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.imageio.ImageReadParam;
import javax.imageio.metadata.IIOMetadata;

import marcoschmidt.ImageInfo;
import net.milenix.Variant;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;
import net.milenix.util.Profiler;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import se.dradedex.io.CachedFile;
import se.dradedex.milenix.io.VirtualFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;

/**
 * Holds the album-wide make settings and produces, per album object, the converted video, the
 * copied original, the closeup and the thumbnail. Several fields are per-run state that
 * processImage reads and updates.
 */
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    private enum MakeMode {smart, all, changes}
    private List<Variant> imageVariants = new ArrayList<Variant>();
    Dimension thumbDim = new Dimension(124, 124);
    Dimension folderThumbDim = null;
    Dimension imageDim = new Dimension(640, 480);
    private int qualityPercent = 85;
    private int imageScale = 1;
    private int thumbScale = 1;
    private boolean highThumbnailCompressionQuality = false;
    private boolean makeThumbs = true;
    private String scalingMethod = "ScaleSmooth";
    private boolean appendImages = false;
    private boolean keepMetaData = false;
    private boolean keepXmpData = true;
    private boolean copyOriginals = true;
    private String thumbDirectory = "thumbs";
    private boolean useCustomVideoSettings = false;
    private LinkedList<JAFilterNode> filters = new LinkedList<JAFilterNode>();
    private String textEncoding;
    boolean _useScaledImagesAsOriginals = false;

    boolean forceProcessing = false;
    private File slidesDir; /* Shortcut var */
    private File thumbsDir; /* Shortcut var */
    transient AlbumObject root;
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    private String creator = "";
    private String rights = "";
    private String rightsURL = "";
    private boolean overrideExistingCopyright = false;
    private boolean createHardLinks;
    private long lastMadeDate;
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    private String videoSettingsHash;
    private String lastVideoSettingsHash;
    private String folderThumbSettingsHash;

    /**
     * Failures other than an abort are reported through fireErrorOccured and not thrown, so one
     * bad file does not stop the run. OperationAbortedException always propagates.
     */
    public void processImage(AlbumObject ao, File outputDir, Set<String> outputNames,
            Map<String, CachedFile> thumbsContents, Map<String, CachedFile> slidesContents,
            AlbumBeanEvent eventObject) {
        try {
            // The locals thumbsDir, imageDim and thumbDim shadow the fields of the same names.
            // Below, they hold the per-object values taken from this object's scope.
            File thumbsDir = new File(outputDir, thumbDirectory);
            Scope locals = ao.getVars();
            AlbumObject rep = ao.getRepresentingAlbumObject();
            if (rep == null) {
                rep = ao;
            }

            Dimension imageDim = getImageDim(locals);
            boolean isFolderThumb = ao.isFolder() && folderThumbDim != null;
            Dimension thumbDim = isFolderThumb ? getFolderThumbDim(locals) : getThumbDim(locals);

            ImageRenderer imageRenderer = ao.getRenderer();
            imageRenderer.deleteUnusedVariants(thumbsContents, slidesContents);

            Orientation orientation = ao.getOrientation();
            String imageLinking = getImageLinking(ao);
            VideoProcessor vp = getVideoProcessor();
            if (!useCustomVideoSettings) {
                vp.setVideoParameters(null);
            }
            boolean supportedVideo = vp.isFormatSupported(ao.getFile());

            // Event firing, video conversion and original copying run under the bean's lock,
            // because they read and update shared state such as createHardLinks and the root
            // properties.
            synchronized (this) {
                fireImageProcessingStarted(eventObject);
                if (supportedVideo && !ao.isIncludeOriginal()) {
                    AlbumObjectProperties props = ao.getProperties();
                    root.getProperties().put("ffmpegVideo", true);
                    String lastHash = props.get("videoSettingsHash", lastVideoSettingsHash);
                    boolean changed = ! videoSettingsHash.equals(lastHash);
                    CachedFile oldOutputVideoFile = new CachedFile(vp.getOldOutputVideoFile(ao.getFile(), outputDir));
                    CachedFile outputVideoFile = new CachedFile(vp.getOutputVideoFile(ao.getFile(), outputDir));
                    // If only the file under the old output name exists, it is renamed to the
                    // current name so it can be reused.
                    if (outputVideoFile.lastModified() == 0 && oldOutputVideoFile.lastModified() != 0) {
                        oldOutputVideoFile.renameTo(outputVideoFile);
                        outputVideoFile = oldOutputVideoFile;
                    }
                    // Re-encode when making all, when the stored settings hash differs from the
                    // current one, or when the output is dirty against the source. An object with
                    // no stored hash is compared against lastVideoSettingsHash.
                    if (getMakeMode() == MakeMode.all || changed || MileNixUtilities.isDirty(outputVideoFile, ao.getFile())) {
                        vp.setProgressMonitor(new VideoProcessor.ProgressMonitor() {
                            private DecimalFormat twoDec = new DecimalFormat("0.##");

                            @Override
                            public void progress(long currentMillis, long durationMillis) {
                                // Uses double division, so a zero duration gives Infinity or NaN
                                // and never an exception. For example, 30000 of 120000 ms shows
                                // "(25%)".
                                eventObject.msg = ao.getName() + " (" + twoDec.format(((double) currentMillis / durationMillis) * 100) + "%)";
                                AlbumBean.this.fireImageProcessingStarted(eventObject);
                                if (eventObject.isAborted()) {
                                    vp.abortProcessing();
                                    // Throwing here unwinds processVideo. The outer catch rethrows
                                    // it, so an abort is never reported as a file error.
                                    throw (new OperationAbortedException());
                                }
                            }
                        });
                        vp.processVideo(ao.getFile(), orientation,
                                (TimeCode) props.get("videoClipStart"), (TimeCode) props.get("videoClipLength"), outputDir);
                        // The hash is stored only after processVideo returns, so a failed or
                        // aborted encode is redone on the next make.
                        props.put("videoSettingsHash", vp.getVideoSettingsHash());
                        props.save(true);
                    }
                } else if (
                        !ao.isFolder()
                        && !outputDir.equals(ao.getFile().getParentFile()) /* Do not copy to the source directory */
                        && !(ao.getCategory() == Category.webPage)
                ) {
                    // Web pages are not copied this way
                    if (((copyOriginals && (imageLinking.equals("LinkOriginals") || imageLinking.equals("LinkOriginalsViaScaled")))
                            || ((imageLinking.equals("LinkScaled") && !ao.isDisplayableImage())))
                    ) {
                        if (ao.getCategory() == Category.video) {
                            // Videos are copied to slidesDir and other originals to outputDir.
                            // Whatever copyFile returns is kept in createHardLinks and used for
                            // the next copy.
                            createHardLinks = IO.copyFile(ao.getFile(), slidesDir, !appendImages, createHardLinks);
                        } else {
                            createHardLinks = IO.copyFile(ao.getFile(), outputDir, !appendImages, createHardLinks);
                        }
                    } else if (outputNames.contains(ao.getFile().getName()) ) {
                        // The original is no longer wanted in the output, but a copy with its name
                        // is there.
                        File f = new File(outputDir, ao.getFile().getName());
                        // Only delete if the outputDir lies within the root
                        if (IO.isSubdirectoryOf(outputDir, root.getFile())) {
                            f.delete();
                        }
                    }
                }
            }

            File file = ao.getFile(); // if no represented image use this

            File repFile = ao.getRepresentingImageFile();
            if (repFile != null) {
                file = repFile;
            }

            // Thumbnails and closeups are only made for objects that have a displayable image or a
            // representing image file.
            if (repFile != null || rep.hasDisplayableImage()) {
                File thumbFile = new CachedFile(thumbsDir, getTargetThumbName(ao.getFile()));
                File scaledFile = new CachedFile(slidesDir, getTargetName(ao.getFile()));
                BufferedImage original = null;
                IIOMetadata meta = null;
                // Tri-state cache for isImageSettingsChanged: null means not computed yet. Because
                // the condition below short-circuits, it may still be null when the thumbnail
                // check runs.
                Boolean changed = null;
                FilterList stack = (FilterList)ao.getProperties().get("filterList");
                FilterRenderer filterRenderer = null;
                if (stack != null) {
                    filterRenderer = new FilterRenderer();
                    filterRenderer.setFilterList(stack);
                }
                if (getMakeMode() == MakeMode.all
                        || (makeThumbs && imageRenderer.isThumbsDirty(thumbFile, thumbsContents))
                        || ((!imageLinking.equals("LinkOriginals") || repFile != null)
                               && (!isFolderThumb && imageRenderer.isCloseupsDirty(scaledFile, slidesContents)
                                      || (changed = isImageSettingsChanged(scaledFile, changed)) /* No need to check if the other tests are already true */))
                   ) {
                    int subsampling = 1;
                    boolean isPhotoSphere = PhotoSphere.isPhotoSphere(ao);
                    if (! isPhotoSphere) {
                        // Load an image large enough for both the closeup and the thumbnail
                        Dimension maxImageDim = getScaledDim(imageRenderer.getMaxCloseupDimension(imageDim), imageScale);
                        Dimension maxThumbDim = getScaledDim(imageRenderer.getMaxThumbDimension(thumbDim), thumbScale);
                        // One decode must serve both outputs, so each axis takes the larger bound.
                        // For example, 1600x900 and 400x1000 give 1600x1000.
                        Dimension maxBounds = new Dimension(Integer.max(maxImageDim.width, maxThumbDim.width), Integer.max(maxImageDim.height, maxThumbDim.height));
                        if (!scalingMethod.equals("ScaleSmooth")) {
                            subsampling = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxBounds);
                        } else if (System.getProperty("maxSubsampling") != null) {
                            // A value that is not an integer throws NumberFormatException, which
                            // is reported as an error for this object.
                            int maxSubsampling = Integer.parseInt(System.getProperty("maxSubsampling"));
                            int ss = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxBounds, 0);
                            subsampling = Math.min(maxSubsampling, ss);
                        }
                    }
                    // Subsampling (and therefore the scalingMethod) is disregarded if scaledFile must be loaded in its full resolution
                    if (_useScaledImagesAsOriginals && scaledFile.exists()) {
                        original = FileFilters.loadImage(scaledFile);
                    } else {
                        original = FileFilters.loadImage(file, subsampling,
                                ao.getImageInfo().isRaw() ? (ImageReadParam)ao.getProperties().get("imageReadParam", getRawParam()) : null);
                    }
                    // Rotation happens before the size checks below, so width and height are
                    // compared in display orientation.
                    original = RotationSupport.adjustOrientation(original, orientation);
                    // The imageSettingsHash written here is the value isImageSettingsChanged later
                    // reads back from the closeup's XMP.
                    boolean writeXmpToJPEG = keepXmpData && ao.getXmpManager() != null;
                    if (writeXmpToJPEG) {
                        XmpManager mgr = ao.getXmpManager();
                        mgr.setMileNixProperty("imageSettingsHash", imageSettingsHash);
                        mgr.deleteMileNixProperty("from");
                        injectCopyrightProperty(mgr.getCreator(), creator, mgr::setCreator);
                        injectCopyrightProperty(mgr.getRights(), rights, mgr::setRights);
                        injectCopyrightProperty(mgr.getRightsURL(), rightsURL, mgr::setRightsURL);
                    }
                    // A closeup is made unless linking straight to originals. A video with a
                    // representing image still gets one.
                    if (!imageLinking.equals("LinkOriginals") || (ao.getCategory() == Category.video && repFile != null)) {
                        String ext = IO.extensionOf(file).toLowerCase();
                        // A JPEG that needs no resizing, filtering, variants or rotation is copied
                        // byte for byte instead of re-encoded.
                        if ((!"jpeg".equals(ext) && !"jpg".equals(ext))
                                || forceProcessing
                                || (original.getWidth() > imageDim.width || original.getHeight() > imageDim.height)
                                || (stack != null && stack.getPosition() != 0)
                                || !filters.isEmpty()
                                || (!imageVariants.isEmpty() && skinProperties.isSupportsVariants())
                                || orientation != Orientation.normal) {
                            BufferedImage bi;
                            bi = processFilters(filterRenderer, original, ao, locals, 1);
                            if (isPhotoSphere) {
                                bi = PhotoSphere.scaleToPowerOfTwo(bi, this);
                                PhotoSphere.addAutoCalculatedFields(ao, bi);
                                // Apply filters for the scaled version also
                                bi = processFilters(filterRenderer, bi, ao, locals, 2);
                            } else {
                                if (! ao.isFolder()) {
                                    bi = imageRenderer.processCloseups(bi, filterRenderer, slidesDir);
                                }
                            }
                            Dimension realImageDim = getScaledDim(imageDim, imageScale);
                            Dimension realThumbDim = getScaledDim(thumbDim, thumbScale);
                            // Only when the closeup exceeds the thumbnail on both axes is the
                            // renderer's intermediate image good enough to become the thumbnail
                            // source.
                            if (realImageDim.width > realThumbDim.width && realImageDim.height > realThumbDim.height) {
                                // If the original file is not needed for thumbnail generation, help the garbage collector.
                                original.flush();
                                original = imageRenderer.getAndResetIntermediateImage();
                            }
                            if (keepMetaData) {
                                try {
                                    meta = FileFilters.getMetaData(file);
                                } catch (UnsupportedOperationException e) {
                                    // Use "empty" meta data instead
                                }
                            }
                            // Never write over the source file itself.
                            if (! scaledFile.equals(file) && !ao.isFolder()) {
                                if (!scaledFile.getParentFile().exists()) {
                                    Files.createDirectory(scaledFile.getParentFile().toPath());
                                }
                                // The JPEG is encoded into memory first, so the XMP manager can
                                // write the pixels and its XMP packet to disk together.
                                if (writeXmpToJPEG && FileFilters.isJPEGImage(scaledFile)) {
                                    byte[] bytes = FileFilters.saveImage(bi, new VirtualFile(scaledFile), IO.extensionOf(scaledFile), this, meta);
                                    ao.getXmpManager().save(bytes, scaledFile);
                                } else {
                                    FileFilters.saveImage(bi, scaledFile, IO.extensionOf(scaledFile), this, meta);
                                }
                                bi.flush();
                                // Copied metadata still carries the source orientation tag, but
                                // the pixels are already rotated. Setting it to 1 (normal)
                                // prevents viewers from rotating the image twice.
                                if (meta != null && orientation != Orientation.normal) {
                                    // Reset orientation
                                    try {
                                        RotationSupport.setOrientation(1, scaledFile);
                                    } catch (IOException e) {
                                        // If orientation cannot be reset just ignore it.
                                    }
                                }
                            }
                        } else {
                            IO.copyFile(file, scaledFile);
                        }
                    }
                }
                boolean folderThumbChanged = false;
                if (isFolderThumb) {
                    AlbumObjectProperties props = ao.getProperties();
                    // A folder with no stored hash never equals the current one, so its thumbnail
                    // is remade.
                    folderThumbChanged = ! folderThumbSettingsHash.equals(props.get("folderThumbSettingsHash"));
                }
                // The guard keeps the source file from being overwritten when it is also the
                // thumbnail target.
                if (makeThumbs && !thumbFile.equals(file) && (getMakeMode() == MakeMode.all
                        || imageRenderer.isThumbsDirty(thumbFile, thumbsContents) || isImageSettingsChanged(scaledFile, changed)
                        || folderThumbChanged)) {
                    // original is null when the closeup step was skipped. In that case the image
                    // is loaded at thumbnail size only.
                    if (original == null) {
                        int subsampling = 1;
                        if (!scalingMethod.equals("ScaleSmooth")) {
                            Dimension maxThumbDim = getScaledDim(imageRenderer.getMaxThumbDimension(thumbDim), thumbScale);
                            subsampling = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), maxThumbDim);
                        }
                        // Subsampling is disregarded if scaledFile must be loaded in its full resolution
                        if (_useScaledImagesAsOriginals && scaledFile.exists()) {
                            original = FileFilters.loadImage(scaledFile);
                        } else {
                            original = FileFilters.loadImage(file, subsampling, (ImageReadParam)ao.getProperties().get("imageReadParam"));
                            original = RotationSupport.adjustOrientation(original, orientation);
                        }
                    }
                    BufferedImage bi = imageRenderer.processThumbs(original, repFile, filterRenderer, thumbsDir);
                    String ext = IO.extensionOf(thumbFile).toLowerCase();
                    // WebP thumbnails use their own quality setting. A percentage of 85 becomes
                    // 0.85, and high compression quality forces 0.95.
                    int qualityPercent = "webp".equals(ext) ? getQualityPercentWebP() : getQualityPercent();
                    FileFilters.saveImage(bi, thumbFile, ext, this, meta,
                            highThumbnailCompressionQuality ? 0.95f : (float)qualityPercent / 100);
                    if (meta != null && orientation != Orientation.normal) {
                        // Reset orientation
                        try {
                            RotationSupport.setOrientation(1,  thumbFile);
                        } catch (IOException e) {
                            // If orientation cannot be reset just ignore it.
                        }
                    }
                    // The hash is stored only after the thumbnail has been saved.
                    if (isFolderThumb) {
                        AlbumObjectProperties props = ao.getProperties();
                        props.put("folderThumbSettingsHash", folderThumbSettingsHash);
                        props.save(true);
                    }
                }
            }
        } catch (OperationAbortedException ex) {
            // This catch comes first so an abort is rethrown and never goes through the error
            // reporting below.
            throw(ex);
        } catch (IOException | XMPException | RuntimeException ex) {
            // Expected I/O and XMP failures are only reported. Unexpected runtime failures are
            // also printed with their stack trace.
            if (ex instanceof RuntimeException) {
                // Print unexpected exceptions
                System.out.println("Error processing "+ao.getFile().getAbsolutePath()+":");
                ex.printStackTrace(System.err);
            }
            fireErrorOccured(ex, ao);
        }
    }

    /**
     * An empty default is never written. An existing non-empty value is kept unless
     * overrideExistingCopyright is set. def must not be null.
     */
    private void injectCopyrightProperty(String existing, String def, XMPConsumer<String> consumer)
            throws XMPException {
        if (def.length() > 0) {
            if (overrideExistingCopyright || existing == null || existing.length() == 0) {
                consumer.accept(def);
            }
        }
    }

    /**
     * In "all" mode the result is always true, in "changes" mode always false. In smart mode it
     * uses the cached result if there is one. For a closeup older than the last make, including a
     * missing file whose lastModified is 0, it compares against the last make's hash. Otherwise it
     * compares against the hash embedded in the closeup's XMP.
     */
    private boolean isImageSettingsChanged(File scaledFile, Boolean lastResult) {
        switch (getMakeMode()) {
        case all: return true;
        case changes: return false;
        default: { // smart
            if (lastResult != null) {
                return lastResult;
            }
            if (scaledFile.lastModified() < lastMadeDate) {
                return !imageSettingsHash.equals(lastImageSettingsHash);
            }
            String currentSettingsHash = lastImageSettingsHash; // Default value if nothing is found
            try {
                // Any read or parse failure is logged at FINE and treated as no embedded hash, so
                // the last make's hash is used.
                String xml = Imaging.getXmpXml(scaledFile);
                XMPMeta meta = XMPMetaFactory.parseFromString(xml);
                String current = meta.getPropertyString("http://ns.milenix.net/1.0/", "milenix:imageSettingsHash");
                if (current != null) {
                    currentSettingsHash = current;
                }
            } catch (RuntimeException | XMPException | IOException | ImageReadException ex) {
                MileNix.logger.log(Level.FINE, "For file: {0}: {1}", new Object[]{scaledFile, ex.toString()});
            }
            return !imageSettingsHash.equals(currentSettingsHash);
        }
        }
    }

    /**
     * Return an ImageInfo object for the file.
     * @param file
     * @return ImageInfo for file
     * @throws IOException
     */
    ImageInfo getImageInfo(File file) throws IOException {
        // The stream is closed even when the unsupported-format exception is thrown. Comments are
        // collected and decoded with textEncoding.
        ImageInfo imageInfo;
        imageInfo = new ImageInfo();

        try (FileInputStream fis = new FileInputStream(file)) {
            imageInfo.setCollectComments(true);
            imageInfo.setInput(fis);
            imageInfo.setEncoding(textEncoding);
            if (! imageInfo.check()) {
                throw new IOException(Msg.get("engine.unsupportedFileFormatError") + file.getName());
            }
        }
        return imageInfo;
    }

    /**
     * Returns the link to the original as a path relative to fromDir. Videos link to the converted
     * output when originals are copied or not included. Web pages get the page extension.
     */
    private String getOriginalPath(AlbumObject ao, File outputDir, File fromDir) throws IOException {
        File file = ao.getFile();
        ao.getVars();
        VideoProcessor vp = getVideoProcessor();
        vp.setAllowPrompting(true);

        if (vp.isFormatSupported(file)) {
            if (copyOriginals || ! includeOriginal(ao)) {
                file = vp.getOutputVideoFile(ao.getFile(), outputDir);
            }
        } else if (ao.getCategory() == Category.webPage) {
            file = new File(outputDir, IO.baseName(file) + this.getPageExtension());
        } else
        if (copyOriginals || getImageLinking(ao).equals("LinkScaled")) {
            file = new File(outputDir, file.getName());
        }
        String path = attemptRelativePath(file, fromDir);
        if (path.startsWith("./")) {
            // For example, "./a.jpg" becomes "a.jpg".
            path = path.substring(2); // Remove any superfluous starting ./
        }
        return path;
    }

    /**
     * Attempt to make a relative path from the given file to the base dir.
     *
     * @param file the file
     * @param baseDir the base dir
     * @return a relative path, or a file: URL if no relative path could be made
     */
    private String attemptRelativePath(File file, File baseDir) {
        String rel = IO.relativePath(file, baseDir);
        File relativeFile = new File(rel);
        if (relativeFile.isAbsolute()) {
            // No relative path possible, so build a file:/// URL
            String uri = relativeFile.toURI().toString();
            String prefix = "file:";
            int i; // Remove all initial / from URL, we will add them back
            for (i = prefix.length(); i < uri.length() && uri.charAt(i) == '/'; i++) ;
            return prefix + "///" + uri.substring(i);
        } else {
            return encode(rel);
        }
    }

    /**
     * Read the folder's meta properties, leaving out empty values.
     */
    static Map getFolderProperties(File dir) throws IOException {
        try (Profiler.Sample _s = Profiler.profile()) {
            File mapFile = ControlFiles.meta(dir);
            if (!mapFile.exists()) {
                mapFile = new File(dir, "meta.properties");
            }
            if (mapFile.exists()) {
                Map props = IO.readMapFile(mapFile);
                Iterator it = props.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry e = (Map.Entry) it.next();
                    if (((String) e.getValue()).isEmpty()) {
                        // Removing through the iterator avoids ConcurrentModificationException.
                        it.remove();
                    }
                }
                return props;
            }
            return new HashMap<>();
        }
    }

}

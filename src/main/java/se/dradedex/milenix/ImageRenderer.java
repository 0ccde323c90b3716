package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.milenix.OutputFormat;
import net.milenix.Rendition;
import net.milenix.Variant;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;
import net.milenix.filters.Alignment;
import net.milenix.filters.LogoFilter;
import net.milenix.filters.TextFilter;
import net.milenix.filters.VerticalAlignment;

import se.dradedex.io.CachedFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;

/**
 * Handles rendering and computing of image variants for closeups and thumbnails.
 */
public class ImageRenderer {
    /**
     * Matches variant file names such as "beach-800w.jpg": a dash, digits, "w", then an extension.
     */
    private static final Pattern variantPattern = Pattern.compile(".+-\\d+w\\..+");
    private static final LogoFilter playSuperimposeFilter = LogoFilter.getVideoOverlay();
    private final AlbumObject ao;
    private AlbumObject rep;
    private final AlbumBean engine;
    private final List<Variant> closeupVariants, thumbVariants;
    private Dimension imageDim;         // Not the original size, but limited on the basis of user settings
    private Dimension thumbDim;         // Ditto. Size of folder thumb in the case of a folder
    private BufferedImage intermediateImage;
    private List<Rendition> closeupRenditions;
    private List<Rendition> thumbRenditions;

    static private Dimension getScaledDim(Dimension dim, float scale) {
        // A scale of exactly 1 returns the same instance. Otherwise the result is truncated, e.g.
        // 333x250 at 0.75 gives 249x187.
        if (scale == 1)
            return dim;
        else
            return new Dimension((int) (scale * dim.width), (int) (scale * dim.height));
    }

    public ImageRenderer(AlbumObject ao) throws IOException {
        try {
            this.ao = ao;
            this.engine = ao.getEngine();

            // Create new lists of variants to avoid modifications to the shared one
            List<Variant> cv, tv;
            // Objects with their own maxImageWidth, or skins without variant support, get only the
            // typical size.
            if (!engine.getSkinProperties().isSupportsVariants() || ao.getVars().getMap().containsKey("maxImageWidth")) { // Objects with their own maxImageWidth ignore variants
                cv = new ArrayList<>();
                tv = new ArrayList<>();
            } else {
                cv = new ArrayList<>(engine.getImageVariantList());
                tv = new ArrayList<>(engine.getThumbVariantList());
            }

            if (ao.isUseOriginal()) {
                cv.clear();
            }

            // Remove any 1x variants
            Variant dup = new Variant(1, engine.getOutputFormat());
            // The 1x variant in the engine format would duplicate Variant.TYPICAL, which is always
            // added next, so every list holds TYPICAL exactly once.
            cv.remove(dup);
            tv.remove(dup);

            cv.add(Variant.TYPICAL);
            tv.add(Variant.TYPICAL);

            // The sort order also fixes the render order and the element that
            // getMaxCloseupDimension() and getMaxThumbDimension() read at index 0.
            Collections.sort(cv);
            Collections.sort(tv);

            closeupVariants = cv.stream().distinct().collect(Collectors.toList());
            thumbVariants = tv.stream().distinct().collect(Collectors.toList());

            computeRenditions();
        } catch (UncheckedIOException ex) {
            // computeRenditions() may raise UncheckedIOException; the cause is rethrown so callers
            // only deal with IOException.
            throw ex.getCause();
        }
    }

    private static BufferedImage addDebugText(BufferedImage im, Scope locals, Rendition r, String text, int size, int shadowDistance) {
        BufferedImage copy = im;
        // -DdebugVariants to debug variants process
        if ("true".equals(System.getProperty("debugVariants"))) {
            // Works on a duplicate so the image that later passes scale from stays unmarked.
            // Without -DdebugVariants=true the input is returned unchanged.
            copy = GraphicsUtilities.duplicate(im);
            TextFilter tf = new TextFilter();
            tf.setSize(24);
            tf.setText(r.getVariant().getScale() + "x: " + r.getWidth() + " x " + r.getHeight() + " (" + r.getFormat() + ")");
            tf.setShadowDistance(-5);
            tf.setStrengthPercent(100);
            tf.setColor(Color.white);
            tf.setShadowColor(new Color(0, 0, 0, 50));
            tf.setAlign(Alignment.center);
            tf.setValign(VerticalAlignment.center);
            locals.put("scale", r.getVariant().getScale());
            copy = tf.filter(copy, locals);
        }
        return copy;
    }

    /**
     * Process closeup image, scale and add variants
     */
    BufferedImage processCloseups(BufferedImage inputImage, FilterRenderer filterRenderer,
            File outputDir) throws IOException {

        // Web locations without slides get no closeup variants, and the input comes back unscaled.
        if (ao.getCategory() == Category.webLocation
                && !engine.getSkinProperties().isMakeWebLocationSlides())
            return inputImage;

        Scope locals = ao.getVars().push(new Scope());

        BufferedImage typical = null;
        BufferedImage im = inputImage;

        // Scale image in respect of user settings
        Dimension bounds = getScaledDim(imageDim, engine.getImageScale());
        boolean filtersProcessed = false; // Filters are the same for all variants, so make sure to only apply them once for efficiency

        for (Rendition r : closeupRenditions) {
            // Scale the image to the desired variant size
            im = engine.scaleToFit(im, r.getVariant().getScaledDimension(bounds), engine.getScalingMethod());

            // Process closeup filters if not already done
            if (!filtersProcessed) {
                im = engine.processFilters(filterRenderer, im, ao, locals, JAFilter.ALL_POSTSCALE_STAGE, r.getVariant().getScale());

                // Captured after the shared post-scale filters but before the closeup-only ones;
                // computeRenditions() records the matching size as intermediateDim.
                intermediateImage = im; // Keeps the image before closeup-only filters are applied

                im = engine.processFilters(filterRenderer, im, ao, locals, JAFilter.CLOSEUPS_POSTSCALE_STAGE, r.getVariant().getScale());

                filtersProcessed = true;
            }

            if (r.getVariant() == Variant.TYPICAL) {
                typical = im;
            } else {
                String debugText = r.getVariant().getScale() + "x: " + r.getWidth() + " x " + r.getHeight() + " (" + r.getFormat() + ")";
                BufferedImage copy = addDebugText(im, locals, r, debugText, 24, -5);
                // Closeup variants are written on the worker pool, so this method may return
                // before they exist. A save failure is only logged, never thrown.
                IO.workerPool.submit(() -> {
                    try {
                        FileFilters.saveImage(copy, new File(outputDir, r.getName()), r.getFormat().getExtension(), engine, null);
                    } catch (IOException ex) {
                        Logger.getLogger(ImageRenderer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
            }
        }
        // Returned image is the typical size. The written variants are only its derivatives.
        return typical;
    }

    /**
     * Get and reset the intermediate image produced by processCloseups(), i.e.
     * the scaled image before closeup-only filters were applied.
     */
    public BufferedImage getAndResetIntermediateImage() {
        BufferedImage im = intermediateImage;
        // Cleared so the image is handed out once and not kept alive by this renderer.
        intermediateImage = null;
        return im;
    }

    /**
     * Process thumbnail image, scale and add variants
     */
    BufferedImage processThumbs(BufferedImage inputImage, File repFile, FilterRenderer filterRenderer,
            File outputDir) throws IOException {
        Scope locals = ao.getVars();

        BufferedImage typical = null;
        BufferedImage im = inputImage;
        // Folder stages apply only when folder thumb dimensions are configured; otherwise a folder
        // is treated as a thumbnail.
        boolean isFolderImage = ao.isFolder() && engine.folderThumbDim != null;
        // Pre-scale filters run once on the input, before any variant is scaled.
        im = engine.processFilters(filterRenderer, im, ao, locals, isFolderImage ? JAFilter.FOLDERS_PRESCALE_STAGE : JAFilter.THUMBNAILS_PRESCALE_STAGE);

        boolean filtersProcessed = false; // Filters are the same for all variants, so make sure to only apply them once for efficiency
        Dimension bounds = getScaledDim(thumbDim, engine.getThumbScale());

        for (Rendition r : thumbRenditions) {
            // Scale the image to the desired variant size
            im = engine.scaleToFit(im, r.getVariant().getScaledDimension(bounds), engine.getScalingMethod());

            // Process postscale thumbnail filters if not already done
            if (!filtersProcessed) {

                im = engine.processFilters(filterRenderer, im, ao, locals,
                        isFolderImage ? JAFilter.FOLDERS_POSTSCALE_STAGE : JAFilter.THUMBNAILS_POSTSCALE_STAGE,
                        r.getVariant().getScale());

                // Superimpose the play icon on video thumbnails
                if (engine.isSuperimposeFilmIcon() && repFile.exists() && ao.getCategory() == Category.video) {
                    Map<String, Object> filterVars = new HashMap<>();
                    filterVars.put("engine", engine);
                    filterVars.put("stage", JAFilter.THUMBNAILS_POSTSCALE_STAGE);
                    // Example: a 2x variant with a stage scale of 1.5 draws the icon at 3x.
                    filterVars.put("scale", r.getVariant().getScale() * engine.getScaleForStage(JAFilter.THUMBNAILS_POSTSCALE_STAGE));
                    im = playSuperimposeFilter.filter(im, filterVars);
                }

                filtersProcessed = true;
            }

            if (r.getVariant() == Variant.TYPICAL) {
                typical = im;
            } else {
                String debugText = r.getVariant().getScale() + "x (" + r.getFormat() + ")";
                BufferedImage copy = addDebugText(im, locals, r, debugText, 14, 2);
                // Unlike closeups, thumbnail variants are saved synchronously, and an IOException
                // propagates to the caller.
                FileFilters.saveImage(copy, new File(outputDir, r.getName()), r.getFormat().getExtension(), engine, null);
            }
        }
        return typical;
    }

    Dimension getMaxCloseupDimension(Dimension imageDim) {
        // Index 0 is read as the largest variant, so this gives the biggest closeup that will be
        // produced.
        return getScaledDim(imageDim, closeupVariants.get(0).getScale());
    }

    Dimension getMaxThumbDimension(Dimension thumbDim) {
        return getScaledDim(thumbDim, thumbVariants.get(0).getScale());
    }

    private OutputFormat resolveType(Variant v) {
        OutputFormat imageType = v.getFormat();
        // Variants without their own format use the engine's output format.
        if (imageType == null) // Fall back to the engine's output format when the variant has none
        {
            imageType = engine.getOutputFormat();
        }
        return imageType;
    }

    /**
     * Compute expected final dimensions of the generated variants ("other sizes"
     * images) of all thumbnails and closeups. Mimics the actions taken in
     * processThumbs() and processCloseups(). Also assemble a list of all
     * variants to be rendered in a list of Renditions. Procedure is same as in
     * processCloseups() except that the image is never written to disk.
     */
    private void computeRenditions() throws IOException {
        closeupRenditions = new ArrayList<>();
        thumbRenditions = new ArrayList<>();

        boolean isFolderImage = ao.isFolder() && engine.folderThumbDim != null;
        rep = ao.getRepresentingAlbumObject(true);
        if (rep == null) {
            rep = ao; // No representing object, use the object itself
        }
        // A folder using folder thumb sizes takes its dimensions and filters from itself; anything
        // else takes them from the representing object.
        AlbumObject use = isFolderImage ? ao : rep;
        Scope vars = use.getVars();
        imageDim = AlbumBean.getImageDim(vars);
        thumbDim = isFolderImage ? AlbumBean.getFolderThumbDim(vars) : AlbumBean.getThumbDim(vars);
        Dimension newDim = ao.getSize();

        if (newDim == null) {
            // Without a known size no rendition can be computed, so construction fails with this
            // IOException.
            throw new IOException("Dimension information missing from " + ao);
        }
        Dimension origDim = newDim;
        Dimension closeupDim = newDim, intermediateDim = null;
        // Construct a filter renderer for processing the image according to the filters (if any) that it is provided with
        FilterList stack = (FilterList) use.getProperties().get("filterList");
        FilterRenderer filterRenderer = null;
        if (stack != null) {
            filterRenderer = new FilterRenderer();
            filterRenderer.setFilterList(stack);
        }

        Dimension maxImageDim = getScaledDim(imageDim, engine.getImageScale());
        Dimension maxThumbDim = getScaledDim(thumbDim, engine.getThumbScale());

        boolean filtersProcessed = false; // Filters are the same for all variants, so make sure to only apply them once for efficiency
        newDim = engine.getFilteredSize(filterRenderer, Variant.TYPICAL, newDim, vars, JAFilter.ALL_PRESCALE_STAGE);
        for (Variant v : closeupVariants) {
            newDim = closeupDim = GraphicsUtilities.fitWithinBounds(newDim.width, newDim.height, v.getScaledDimension(maxImageDim));

            // Filters are sized once, on the first (largest) variant, in the same stage order as
            // processCloseups(); a different order here would predict sizes the saved files don't
            // have.
            if (!filtersProcessed) {
                newDim = engine.getFilteredSize(filterRenderer, v, newDim, vars, JAFilter.ALL_POSTSCALE_STAGE);
                closeupDim = engine.getFilteredSize(filterRenderer, v, newDim, vars, JAFilter.CLOSEUPS_POSTSCALE_STAGE);
                filtersProcessed = true;
            }

            if (v == Variant.TYPICAL) {
                intermediateDim = newDim;
            }
            // Closeup renditions belong to ao, while thumb renditions below belong to use, the
            // folder or representing object.
            Rendition toAdd = new Rendition(ao, closeupDim, resolveType(v), v); // Use ao for closeups
            // A variant whose rendition equals an earlier one is not added twice.
            if (!closeupRenditions.contains(toAdd)) {
                closeupRenditions.add(toAdd);
            }
        }

        // This is the scaled original used for closeups and small folder thumbnails
        newDim = intermediateDim;
        Dimension max = getMaxThumbDimension(maxThumbDim);
        // If the scaled closeup is smaller than the largest thumb in either dimension, the thumb
        // is sized from the original instead. For example, a 200x150 closeup against a 240x180
        // maximum uses origDim.
        if ((intermediateDim.width < max.width || intermediateDim.height < max.height)) {
            // Small thumbs are created from the original
            newDim = origDim;
        }

        filtersProcessed = false; // Filters are the same for all variants, so make sure to only apply them once for efficiency
        newDim = engine.getFilteredSize(filterRenderer, Variant.TYPICAL, newDim, vars, isFolderImage ? JAFilter.FOLDERS_PRESCALE_STAGE : JAFilter.THUMBNAILS_PRESCALE_STAGE);
        for (Variant v : thumbVariants) {
            newDim = GraphicsUtilities.fitWithinBounds(newDim.width, newDim.height, v.getScaledDimension(maxThumbDim));

            if (!filtersProcessed) {
                newDim = engine.getFilteredSize(filterRenderer, v, newDim, vars, isFolderImage ? JAFilter.FOLDERS_POSTSCALE_STAGE : JAFilter.THUMBNAILS_POSTSCALE_STAGE);
                filtersProcessed = true;
            }
            Rendition toAdd = new Rendition(use, newDim, resolveType(v), v);
            if (!thumbRenditions.contains(toAdd)) {
                thumbRenditions.add(toAdd);
            }
        }
    }

    /**
     * Get all prepared renditions. These renditions include both the typical
     * variant (100%) as well as optionally provided extra variants.
     */
    public List<Rendition> getCloseupRenditions() {
        return closeupRenditions;
    }

    public List<Rendition> getThumbRenditions() {
        return thumbRenditions;
    }

    public List<Rendition> getCloseupRenditions(OutputFormat format) {
        return closeupRenditions.stream().filter(r -> r.getFormat() == format).collect(Collectors.toList());
    }

    public List<Rendition> getThumbRenditions(OutputFormat format) {
        return thumbRenditions.stream().filter(r -> r.getFormat() == format).collect(Collectors.toList());
    }

    public static Rendition getTypical(List<Rendition> renditions) {
        for (Rendition r : renditions) {
            if (r.getVariant() == Variant.TYPICAL) {
                return r;
            }
        }
        // Every list built here holds TYPICAL, so this only fires for lists from elsewhere.
        throw new RuntimeException("No typical rendition found");
    }

    public static List<Rendition> stripTypical(List<Rendition> renditions) {
        return renditions.stream().filter(r -> r.getVariant() != Variant.TYPICAL).collect(Collectors.toList());
    }

    /**
     * Build a "srcset" string from a list of renditions
     */
    public static String buildSrcset(List<Rendition> renditions, String typicalPath) {
        if (renditions != null) {
            String parentPath = IO.parentPath(typicalPath);
            StringJoiner sj = new StringJoiner(",");
            for (Rendition r : renditions) {
                // Each entry is "<parent><encoded name> <width>w", joined with commas and no
                // spaces. An empty list gives "", and null gives null.
                sj.add(parentPath + r.getEncodedName() + " " + r.getWidth() + "w");
            }

            return sj.toString();
        } else {
            return null;
        }
    }

    private void deleteUnusedVariants(Map<String, CachedFile> contents, List<Rendition> renditions) throws IOException {

        // Objects without a displayable image produce no variants, so nothing of theirs is cleaned
        // up.
        if (!ao.hasDisplayableImage())
            return;

        TreeSet<String> keys = new TreeSet<>(contents.keySet()); // Convert to TreeSet to enable fast search for range 'base-xx*'
        for (Rendition r : renditions) {
            // Files still listed as renditions are dropped from the candidates first, so they are
            // never deleted.
            keys.remove(r.getName());
        }

        // Folders match on their full name; files match on the name without extension.
        String prefix = ao.isFolder() ? ao.getName() : IO.baseName(ao.getName());
        String ceiling;
        // In sorted order every name starting with prefix follows ceiling(prefix) contiguously.
        // Removing each hit lets the next ceiling() move forward, so the loop ends.
        while ((ceiling = keys.ceiling(prefix)) != null && ceiling.startsWith(prefix)) {
            // Remove all files beginning with the image name without extension except those in the renditions list
            keys.remove(ceiling);
            // The prefix alone also matches other images, such as "beachhouse.jpg" for "beach".
            // Only variant or same-base names with a known output-format extension are deleted.
            if (isVariant(ceiling, ao) || isSameBase(ceiling, ao)) {
                String ext = IO.extensionOf(ceiling).toLowerCase();
                for (OutputFormat format : OutputFormat.values()) {
                    if (format.getAllExtensions().contains(ext)) {
                        File toDelete = contents.get(ceiling);
                        toDelete.delete();
                    }
                }
            }
        }
    }

    /**
     * Delete unused variants. Many files will have to be checked so effectiveness
     * of containsKey() in cached map is important
     */
    void deleteUnusedVariants(Map<String, CachedFile> thumbsContents, Map<String, CachedFile> slidesContents) throws IOException {
        deleteUnusedVariants(thumbsContents, thumbRenditions);
        deleteUnusedVariants(slidesContents, closeupRenditions);
    }

    /**
     * List all variants of a file. Filter is applied to the part of the file
     * before the last dash sign.
     */
    static List<File> listVariantsFor(File typicalFile) {
        // listFiles() gives null for a missing or unreadable directory, which yields an empty
        // list.
        File[] content = typicalFile.getParentFile().listFiles();
        ArrayList<File> files = new ArrayList<>();
        if (content != null) {
            for (File f : content) {
                if (isVariant(f.getName(), typicalFile.getName())) {
                    files.add(f);
                }
            }
        }
        return files;
    }

    /**
     * Remove all trailing stuff after last dash and check against a pattern. This
     * handles filtering of the variant files en masse.
     */
    public static boolean isVariant(String testName, String typicalName) {
        String baseName = IO.baseName(typicalName); // Ignore extension
        String root = nameRoot(testName);
        // Example: "beach-800w.jpg" is a variant of "beach.jpg". The typical file itself has no
        // dash, so it is never listed as its own variant.
        return root.equals(baseName) && variantPattern.matcher(testName).matches();
    }

    public static boolean isVariant(String testName, AlbumObject typicalAO) {
        String baseName = IO.baseName(typicalAO.getName()); // Ignore extension
        String root = nameRoot(testName);
        return root.equals(baseName) && variantPattern.matcher(testName).matches();
    }

    /**
     * Test if file belonging to a variant conforms to the basename of the original
     */
    public static boolean isSameBase(String testName, AlbumObject typicalAO) {
        // Compares names without extensions, so "beach.webp" matches "beach.jpg".
        return IO.baseName(testName).equals(IO.baseName(typicalAO.getName()));
    }

    /**
     * This implementation ignores any trailing stuff after last dash, so the same
     * picture in different format can be identified. This may be a little
     * problematic since the original name itself may contain dashes
     */
    public static boolean isSameRoot(String testName, String typicalName) {
        return nameRoot(IO.baseName(testName)).equals(nameRoot(typicalName));
    }

    /**
     * Returns file name root (=name before any suffix following the LAST dash
     * sign). If dash sign not found, the original name is returned
     */
    public static String nameRoot(String name) {
        int dashIndex = name.lastIndexOf('-');
        // Only the last dash counts: "my-beach-800w" gives "my-beach".
        return dashIndex > -1 ? name.substring(0, dashIndex) : name;
    }

    /**
     * Returns variant suffix (i.e. after the LAST dash sign) or empty string if
     * no dash sign exists
     */
    public static String nameSuffix(String name) {
        int dashIndex = name.lastIndexOf('-');
        // The suffix keeps its dash: "beach-800w" gives "-800w".
        return dashIndex > -1 ? name.substring(dashIndex) : "";
    }

    /**
     * Information which may tell if variants should be recreated
     */
    private boolean isDirty(File typicalFile, Map<String, CachedFile> contents, List<Rendition> renditions) {
        for (Rendition r : renditions) {
            // A single missing rendition file forces all variants to be rebuilt.
            if (!contents.containsKey(r.getName()))
                return true;
        }
        return isDirty(typicalFile, ao);
    }

    private static boolean isDirty(File dest, AlbumObject source) {
        // If base image is dirty, make sure to rebuild all variants.
        long destLastMod = dest.lastModified();
        // lastModified() returns 0 for a missing file.
        if (destLastMod == 0) {
            return true; // File missing or deleted
        }
        long lastMod = source.getMetaLastModified();
        File rep = source.getRepresentingImageFile(); // Also consider the time stamp of the representing image file
        long repLastMod = rep != null ? rep.lastModified() : 0;
        // Newer metadata or a newer representing image file makes the output stale. Equal
        // timestamps count as up to date.
        lastMod = Math.max(lastMod, repLastMod);
        return lastMod > destLastMod;
    }

    boolean isThumbsDirty(File typicalThumbFile, Map<String, CachedFile> thumbsContents) {
        return isDirty(typicalThumbFile, thumbsContents, thumbRenditions);
    }

    boolean isCloseupsDirty(File typicalCloseupFile, Map<String, CachedFile> slidesContents) {
        return isDirty(typicalCloseupFile, slidesContents, closeupRenditions);
    }
}

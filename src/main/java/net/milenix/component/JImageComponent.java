package net.milenix.component;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.MileNixColor;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.NamedThreadFactory;

/**
 * Image component with automatic determination of preferred size, and support
 * for keeping aspect ratio when scaling image.
 */
public class JImageComponent extends JComponent {
    /**
     * True while at least one background load is running.
     */
    public final BooleanProperty workingProperty = new SimpleBooleanProperty();
    private final IntegerProperty workersProperty = new SimpleIntegerProperty(0);
    /**
     * A single thread runs loads one at a time, in submit order.
     */
    private ScheduledExecutorService delayedService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Delayed service"));
    private ImageProvider provider;
    private ScheduledFuture imageLoader;

    public static interface ImageProvider {
        Image getImage(Dimension newDim) throws IOException;
    }

    private Image initial;
    private Image image;
    private Dimension fullImageSize = new Dimension(); // The actual (unscaled) size of the image
    /**
     * Level 0 fits the whole image in the viewport, 1 is the full pixel size; values between are
     * interpolated by toZoomFactor.
     */
    private double zoomLevel; // 0 = image is as large as container, 1 = "real" image size
    private boolean scaleToMaxSize = false; // Indicates if the image should fill the component if the image is smaller than the target size

    public JImageComponent() {
        init();
    }

    public JImageComponent(BufferedImage image) {
        setImage(image);
        init();
    }

    private void init() {
        setBackground(MileNixColor.imageBackground);
        setOpaque(true);
        workingProperty.bind(workersProperty.greaterThan(0));
    }

    /**
     * Returns the current image. Until the component has been painted this
     * returns the initial image that was set.
     */
    public Image getImage() {
        return this.image != null ? this.image : initial;
    }

    public void setImage(BufferedImage image) {
        if (image != null) {
            setImage(image, new Dimension(image.getWidth(), image.getHeight()));
        }
        else {
            setImage(null, null);
        }
    }

    /**
     * Sets the image to display.
     *
     * @param image A scaled version of the image. Try and make this smaller than the full size in order to be able to zoom in.
     * @param fullSize The full size of the image. If null, we assume that this is the same as the image width and height.
     */
    public void setImage(Image image, Dimension fullSize) {
        Image oldImage = getImage();
        this.initial = image;
        this.image = null;
        // Reset before zoomToMin so the zoom is set to 0 with no size from the previous image.
        fullImageSize = new Dimension();
        zoomToMin();
        if (image != null) {
            if (fullSize != null) fullImageSize = fullSize;
            else {
                fullImageSize.width = image.getWidth(null);
                fullImageSize.height = image.getHeight(null);
            }
        }
        revalidate();
        repaint();
        firePropertyChange("image", oldImage, image);
    }

    /**
     * Sets the image to display, loading it in the background.
     *
     * @param provider Provides the image
     * @param fullSize The full size of the image. If null, we assume that this is the same as the image width and height.
     */
    public Future setImageAsync(ImageProvider provider, Dimension fullSize) {
        // Only a pending scheduled reload is cancelled; earlier async loads are not tracked here.
        if (imageLoader != null && !imageLoader.isDone()) imageLoader.cancel(true);
        return delayedService.submit(() -> {
            try {
                workStarted();
                // Runs on the service thread, not the event thread.
                Image loaded = provider.getImage(getPreferredSize());
                SwingUtilities.invokeLater(() -> setImage(loaded, fullSize));
            } catch (IOException ex) {
                System.err.println(ex);
            } finally {
                workDone();
            }
        });
    }

    public void setImageProvider(ImageProvider provider) {
        this.provider = provider;
    }

    /**
     * Schedules a reload of the full resolution image.
     *
     * @param newDim The new size of the image (if clipped to view)
     */
    public void scheduleReload(Dimension newDim) {
        if (provider == null) throw new IllegalStateException("No image provider installed");
        if (imageLoader != null && !imageLoader.isDone()) imageLoader.cancel(true);
        // The 200 ms delay lets rapid zoom steps replace each other so only the last size is
        // loaded.
        imageLoader = delayedService.schedule(() -> {
            try {
                workStarted();
                Image loaded = provider.getImage(newDim);
                SwingUtilities.invokeLater(() -> replaceImage(loaded));
            } catch (IOException ex) {
                System.err.println(ex);
            } finally {
                workDone();
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Keeps the full size and zoom, only swapping the pixels, unlike setImage.
     */
    public void replaceImage(Image fullSizeImage) {
        Image oldImage = getImage();
        this.initial = fullSizeImage;
        this.image = null;
        firePropertyChange("imageReplaced", oldImage, fullSizeImage);
        repaint();
    }

    private JViewport getParentViewport() {
        Container parent = getParent();
        while (parent != null && !(parent instanceof JViewport)) parent = parent.getParent();
        return ((JViewport)parent);
    }

    private boolean isInstalled() {
        JViewport viewport = getParentViewport();
        if (viewport == null) return false;
        Dimension bounds = viewport.getExtentSize();
        // A viewport with zero extent has not been laid out yet, so zoom factors cannot be
        // computed from it.
        boolean installed = bounds.width > 0 && bounds.height > 0;
        return installed;
    }

    @Override
    public Dimension getPreferredSize() {
        boolean installed = isInstalled();
        Dimension pref = new Dimension();
        double zoomFactor = zoomLevel;
        // Without a laid out viewport the level itself is used as the factor.
        if (installed) zoomFactor = toZoomFactor(zoomLevel);
        pref.width = (int)(fullImageSize.width * zoomFactor);
        pref.height = (int)(fullImageSize.height * zoomFactor);
        if (installed) {
            // This means we can get the size of the viewport. In that case we want the component to fill the viewport.
            Dimension bounds = getParentViewport().getExtentSize();
            // Never smaller than the viewport, so the background fills it.
            pref.width = Math.max(pref.width, bounds.width);
            pref.height = Math.max(pref.height, bounds.height);
        }
        return pref;
    }

    public boolean isScaleToMaxSize() {
        return scaleToMaxSize;
    }

    /**
     * Determines whether the image should be fill the component if the image
     * is actually smaller than the actual component size.
     */
    public void setScaleToMaxSize(boolean scaleToMaxSize) {
        this.scaleToMaxSize = scaleToMaxSize;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D)graphics;
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        // On first paint the image is copied into a screen-compatible image and the source
        // released; this needs a graphics configuration, so the component must be displayable.
        if (this.image == null && this.initial != null) {
            this.image = getGraphicsConfiguration().createCompatibleImage(initial.getWidth(null), initial.getHeight(null));
            Graphics tmp = this.image.getGraphics();
            tmp.drawImage(initial, 0, 0, null);
            initial = null;
        }
        if (this.image != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            Rectangle bounds = getImageBounds();
            // Only enlarges when both sides are smaller; scale keeps aspect ratio. E.g. 100x50 in
            // 400x300 scales by 3 to 300x150, centred at 50,75.
            if (scaleToMaxSize && bounds.width < getWidth() && bounds.height < getHeight()) {
                // The image is smaller than what we have room for, scale it
                double widthScale = (double)getWidth() / bounds.width;
                double heightScale = (double)getHeight() / bounds.height;
                double minScale = Math.min(widthScale, heightScale);
                bounds.width = (int)(bounds.width * minScale + 0.5);
                bounds.height = (int)(bounds.height * minScale + 0.5);
                bounds.x = (getWidth() - bounds.width) / 2;
                bounds.y = (getHeight() - bounds.height) / 2;
            }
            g.drawImage(this.image, bounds.x, bounds.y, bounds.width, bounds.height, null);
        }
    }

    /**
     *
     * @return The image resize factor. Less than 1 means down scaling.
     */
    private double getMinZoomFactor() {
        // Needs an installed viewport; the viewport lookup returns null otherwise.
        Dimension bounds = getParentViewport().getExtentSize();
        double widthScale = (double)fullImageSize.width / bounds.width;
        double heightScale = (double)fullImageSize.height / bounds.height;
        // Factor that fits the whole image: 4000x2000 in 800x600 gives 1/5 = 0.2; never above 1,
        // so small images are not enlarged.
        double factor = 1 / Math.max(widthScale, heightScale);
        return Math.min(factor, 1);
    }

    /**
     * Returns true if the image actually can be zoomed (after rescaling onto
     * parent container). Without a laid out viewport it cannot.
     */
    public boolean isZoomeable() {
        return this.getImage() != null && isInstalled() && getMinZoomFactor() < 1;
    }

    /**
     * Zooms out so that the full image is visible.
     */
    public void zoomToMin() {
        setZoomLevel(0);
    }

    void zoomToOneToOne() {
        setZoomLevel(1);
    }

    public double getZoomLevel() {
        return this.zoomLevel;
    }

    private Dimension getCachedImageSize() {
        Image im = getImage();
        if (im != null) return new Dimension(im.getWidth(null), im.getHeight(null));
        else return new Dimension(0, 0);
    }

    /**
     * Sets the zoom level of the image.
     *
     * @param zoomLevel 0 means the full image should be visible, and 1 means
     * the actual image size should be used
     */
    public void setZoomLevel(double zoomLevel) {
        // Level 0 is always allowed; other levels only when the image is larger than the viewport.
        if (zoomLevel == 0 || isZoomeable()) {
            double oldZoomLevel = this.zoomLevel;
            zoomLevel = Math.max(zoomLevel, 0);
            zoomLevel = Math.min(zoomLevel, 1);
            this.zoomLevel = zoomLevel;
            Dimension newDim = getPreferredSize();
            setSize(newDim);
            firePropertyChange("zoomLevel", oldZoomLevel, zoomLevel);
            // Loads a sharper image only when the new size exceeds the cached image.
            if (zoomLevel > 0 && provider != null && largerThan(newDim, getCachedImageSize())) scheduleReload(newDim);
        }
    }

    public void changeZoomLevel(double delta) {
        setZoomLevel(this.zoomLevel + delta);
    }

    public double toZoomFactor(double zoomLevel) {
        zoomLevel = Math.max(zoomLevel, 0);
        zoomLevel = Math.min(zoomLevel, 1);
        double zoomFactor = zoomLevel;
        if (zoomLevel < 1) {
            double minZoomFactor = getMinZoomFactor();
            // Linear between the fit factor and 1; with min 0.2, level 0.5 gives 0.6.
            zoomFactor = minZoomFactor + ((1 - minZoomFactor) * zoomLevel);
        }
        return zoomFactor;
    }

    public Dimension getImageSize() {
        Dimension compSize = getSize();
        Dimension is = GraphicsUtilities.fitWithinBounds(fullImageSize.width, fullImageSize.height, compSize);
        return is;
    }

    public Rectangle getImageBounds() {
        Dimension bounds = getSize();
        Dimension fitted = GraphicsUtilities.fitWithinBounds(fullImageSize.width, fullImageSize.height, bounds);
        int x = 0, y = 0;
        // Centres the fitted image in whichever direction has spare room.
        if (fitted.width < bounds.width) x = (bounds.width - fitted.width) / 2;
        if (fitted.height < bounds.height) y = (bounds.height - fitted.height) / 2;
        return new Rectangle(x, y, fitted.width, fitted.height);
    }

    private static boolean largerThan(Dimension d1, Dimension d2) {
        return d1.width > d2.width || d1.height > d2.height;
    }

    synchronized private void workStarted() {
        workersProperty.set(workersProperty.get() + 1);
    }

    synchronized private void workDone() {
        // Never lets the count go below zero.
        if (workersProperty.get() > 0) workersProperty.set(workersProperty.get() - 1);
    }
}

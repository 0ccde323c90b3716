package se.dradedex.milenix;

import java.awt.image.BufferedImage;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;

import se.dradedex.milenix.scaling.ImageScaler;

/**
 * 360° panoramas ("photo spheres"): equirectangular images described by the Google GPano XMP
 * properties. They are shown by a WebGL viewer, so they are not split into closeup renditions but
 * scaled to power-of-two texture sizes.
 */
public class PhotoSphere {

    /** The widest texture made; larger panoramas are scaled down to it. */
    static final int MAX_TEXTURE_SIZE = 8192;

    private PhotoSphere() {
    }

    /**
     * True when the object's XMP says GPano:ProjectionType "equirectangular" and does not turn the
     * panorama viewer off with GPano:UsePanoramaViewer "False".
     */
    public static boolean isPhotoSphere(AlbumObject ao) {
        // No XMP means the object is not a photo sphere.
        XmpManager xmp = ao.getXmpManager();
        if (xmp == null) {
            return false;
        }
        try {
            XMPMeta meta = xmp.getXMPMeta();
            String projection = meta.getPropertyString(XmpManager.gpano_NS, "ProjectionType");
            String useViewer = meta.getPropertyString(XmpManager.gpano_NS, "UsePanoramaViewer");
            // A missing UsePanoramaViewer (null) counts as on; only an explicit "false" turns the
            // viewer off.
            return "equirectangular".equalsIgnoreCase(projection) && !"false".equalsIgnoreCase(useViewer);
        } catch (XMPException ex) {
            return false;
        }
    }

    /**
     * Scales each side down to the largest power of two not above it (and not above
     * MAX_TEXTURE_SIZE), with the album's scaling method. For example 10000x5000 gives 8192x4096 and
     * 5000x2500 gives 4096x2048. An image that already has such a size is returned as is.
     */
    public static BufferedImage scaleToPowerOfTwo(BufferedImage bi, AlbumBean engine) {
        // Sides are rounded on their own, so the aspect ratio can change: 10000x4000 gives
        // 8192x2048.
        int width = powerOfTwoBelow(Math.min(bi.getWidth(), MAX_TEXTURE_SIZE));
        int height = powerOfTwoBelow(Math.min(bi.getHeight(), MAX_TEXTURE_SIZE));
        if (width == bi.getWidth() && height == bi.getHeight()) {
            return bi;
        }
        ImageScaler scaler = ImageScaler.getScaler(engine.getScalingMethod(), engine.isAcceleratedScaling(), engine.getSmoothScalingType());
        // Falls back to ScaleSmooth when the album's scaling method gives no scaler.
        if (scaler == null) {
            scaler = ImageScaler.getScaler("ScaleSmooth", engine.isAcceleratedScaling());
        }
        return scaler.scale(bi, width, height);
    }

    static int powerOfTwoBelow(int n) {
        // Math.max keeps 0 or negative input from giving 0; highestOneBit(1000) is 512.
        return Integer.highestOneBit(Math.max(1, n));
    }

    /**
     * Brings the GPano pixel properties of the object's XMP in line with the scaled image bi, so
     * the copy written with the closeup describes it. Stored values are scaled by the same factors
     * as the image; missing ones are filled in for a full sphere: the full panorama is the image
     * itself at 2:1, placed in its vertical middle.
     */
    public static void addAutoCalculatedFields(AlbumObject ao, BufferedImage bi) throws XMPException {
        XmpManager xmp = ao.getXmpManager();
        if (xmp == null) {
            return;
        }
        // Unlike in isPhotoSphere, an XMPException here goes to the caller.
        XMPMeta meta = xmp.getXMPMeta();
        String ns = XmpManager.gpano_NS;
        int width = bi.getWidth();
        int height = bi.getHeight();
        Integer croppedWidth = meta.getPropertyInteger(ns, "CroppedAreaImageWidthPixels");
        Integer croppedHeight = meta.getPropertyInteger(ns, "CroppedAreaImageHeightPixels");
        Integer fullWidth = meta.getPropertyInteger(ns, "FullPanoWidthPixels");
        Integer fullHeight = meta.getPropertyInteger(ns, "FullPanoHeightPixels");
        Integer left = meta.getPropertyInteger(ns, "CroppedAreaLeftPixels");
        Integer top = meta.getPropertyInteger(ns, "CroppedAreaTopPixels");

        int newFullWidth, newFullHeight, newLeft, newTop;
        // Scaling needs both the cropped and the full sizes; a cropped size of 0 would divide by
        // zero, so it is treated as missing.
        if (croppedWidth != null && croppedHeight != null && fullWidth != null && fullHeight != null
                && croppedWidth > 0 && croppedHeight > 0) {
            // Factors from the stored cropped size to the new image: a stored width of 4000 scaled
            // to 2048 gives sx 0.512.
            double sx = (double) width / croppedWidth;
            double sy = (double) height / croppedHeight;
            newFullWidth = (int) Math.round(fullWidth * sx);
            newFullHeight = (int) Math.round(fullHeight * sy);
            // Missing offsets centre the image in the scaled full panorama.
            newLeft = left != null ? (int) Math.round(left * sx) : (newFullWidth - width) / 2;
            newTop = top != null ? (int) Math.round(top * sy) : (newFullHeight - height) / 2;
        } else {
            newFullWidth = width;
            // A full sphere is 2:1, but an image taller than half its width keeps its height.
            // 4096x1024 gives a full size of 4096x2048 and a top of 512.
            newFullHeight = Math.max(height, width / 2);
            newLeft = 0;
            newTop = (newFullHeight - height) / 2;
        }
        meta.setPropertyInteger(ns, "CroppedAreaImageWidthPixels", width);
        meta.setPropertyInteger(ns, "CroppedAreaImageHeightPixels", height);
        meta.setPropertyInteger(ns, "FullPanoWidthPixels", newFullWidth);
        meta.setPropertyInteger(ns, "FullPanoHeightPixels", newFullHeight);
        meta.setPropertyInteger(ns, "CroppedAreaLeftPixels", newLeft);
        meta.setPropertyInteger(ns, "CroppedAreaTopPixels", newTop);
    }
}

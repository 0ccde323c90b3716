// Stands in for net.milenix.jlibraw.RAWImageReadParam (LibRaw camera RAW reader, not on Maven Central): holds no settings.
package net.milenix.jlibraw;

import javax.imageio.ImageReadParam;

/**
 * Read settings for camera RAW files. This stand-in adds nothing to ImageReadParam.
 */
public class RAWImageReadParam extends ImageReadParam {
}

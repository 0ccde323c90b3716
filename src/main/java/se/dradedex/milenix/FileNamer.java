package se.dradedex.milenix;

/** Names the output files of album objects. */
public interface FileNamer {

    /**
     * Returns the output file name for ao in the given context.
     */
    String createName(AlbumObject ao, FileNamerContext context);
}

package se.dradedex.milenix;

import java.io.File;

/** Names the pages of an album. */
public interface PageNamer {

    /** File name of index page indexNum (0 is the first) of folder dir. */
    String getIndexName(File dir, int indexNum);

    /** File name of the slide page of file. */
    String getSlideName(File file);
}

/*
 * A file whose attributes can be cached, with an on/off switch and a plain File copy.
 */
package se.dradedex.io;

import java.io.File;

public interface Cached {

    boolean isCacheing();

    void setCacheing(boolean b);

    File toFile();

}

/*
 * Flattens nested album objects into a list of their files by recursing through folders. Hidden
 * folders are skipped, as are links unless enterLinks is true. Web page files are left out. A null
 * list adds nothing, and dest is returned to allow chaining.
 */
package se.dradedex.milenix.structure;

import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;

class Support {

    public static List<AlbumObject> toList(List<AlbumObject> objects, List<AlbumObject> dest, boolean enterLinks) {
        if (objects != null) {
            for (AlbumObject ao : objects) {
                if (ao.isFolder()) {
                    if (enterLinks || !ao.isLink()) {
                        if (!ao.isHidden()) {
                            toList(ao.getChildren(), dest, enterLinks);
                        }
                    }
                } else {
                    if (ao.getCategory() != Category.webPage) {
                        dest.add(ao);
                    }
                }
            }
        }
        return dest;
    }
}

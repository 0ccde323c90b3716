package se.dradedex.milenix;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/**
 * The objects of a folder as a list for scripts and templates ("children"), which can also be
 * cut into the index pages of the engine (rows x columns per page).
 */
public class Paginator extends AbstractList<AlbumObject> {

    private final AlbumBean engine;
    private final List<AlbumObject> objects;

    public Paginator(AlbumBean engine, List<AlbumObject> objects) {
        this.engine = engine;
        // Kept as given, not copied: changes to the list show through this one.
        this.objects = objects;
    }

    /** The children of folder; empty when there is no folder or it cannot be listed. */
    public Paginator(AlbumBean engine, AlbumObject folder) {
        this(engine, folder != null && folder.getChildren() != null ? folder.getChildren()
                : Collections.<AlbumObject>emptyList());
    }

    @Override
    public AlbumObject get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** Objects per index page: rows (or the most rows when 0) times columns. */
    public int getPageSize() {
        int rows = engine.getRows();
        // At least 1, so a column count of 0 still gives pages of one object. Rows 0 means
        // AlbumBean.MAX_ROWS rows.
        return Math.max(1, (rows == 0 ? AlbumBean.MAX_ROWS : rows) * engine.getCols());
    }

    /** The objects on index page indexNum (0 is the first); empty past the last page. */
    public List<AlbumObject> page(int indexNum) {
        int size = getPageSize();
        // Negative page numbers give page 0. With page size 12 and 30 objects, page 2 starts at 24
        // and holds 24 to 29; page 3 is empty.
        int from = Math.min(objects.size(), Math.max(0, indexNum) * size);
        // subList gives a view backed by the objects list.
        return objects.subList(from, Math.min(objects.size(), from + size));
    }
}

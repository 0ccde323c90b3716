package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One chain over the whole album: the root, then every folder depth first in album order. */
public class FullTreeChainedObjects extends ChainedObjects {

    public FullTreeChainedObjects(AlbumObject root, AlbumBean engine) {
        super(root, engine);
    }

    @Override
    protected List<List<AlbumObject>> chains(AlbumObject root) {
        List<AlbumObject> chain = new ArrayList<>();
        addTree(root, chain);
        // Exactly one chain, held in an immutable single-element list.
        return Collections.singletonList(chain);
    }

    /**
     * Pre-order, so a folder comes before its subfolders: root, A, A/1, B.
     */
    private static void addTree(AlbumObject folder, List<AlbumObject> chain) {
        chain.add(folder);
        for (AlbumObject sub : subfolders(folder)) {
            addTree(sub, chain);
        }
    }
}

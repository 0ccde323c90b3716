/*
 * Builds the chains that ChainedObjects works with by walking the album tree depth first, where
 * each folder that has subfolders adds one list holding those subfolders.
 */
package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.List;

/** One chain per folder level: the subfolders of each folder are chained to each other. */
public class SiblingChainedObjects extends ChainedObjects {

    public SiblingChainedObjects(AlbumObject root, AlbumBean engine) {
        super(root, engine);
    }

    @Override
    protected List<List<AlbumObject>> chains(AlbumObject root) {
        List<List<AlbumObject>> chains = new ArrayList<>();
        addChains(root, chains);
        return chains;
    }

    /**
     * Pre-order recursion: a folder's own subfolder list is added before the lists of its
     * descendants. For example, root with A and B, where A holds C, gives [A, B] then [C]. Folders
     * without subfolders add nothing.
     */
    private static void addChains(AlbumObject folder, List<List<AlbumObject>> chains) {
        List<AlbumObject> subs = subfolders(folder);
        if (!subs.isEmpty()) {
            chains.add(subs);
        }
        for (AlbumObject sub : subs) {
            addChains(sub, chains);
        }
    }
}

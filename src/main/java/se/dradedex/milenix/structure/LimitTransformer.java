/*
 * Rebuilds an album tree into virtual folders but stops once a given number of counted files has
 * been added. File names listed in a per-album "samples" resource, and files that are not
 * included, never count toward the limit. The walk ends when the limit is exceeded, and the
 * virtual tree built so far is returned. isLimited then reports that the limit was hit.
 */
package se.dradedex.milenix.structure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.VirtualFolder;

public class LimitTransformer implements Transformer {

    private int limit;
    /**
     * Number of counted files seen so far; it is not reset between transform calls.
     */
    private int counter = 0;
    private Set<String> sampleNames = new HashSet<>();

    public LimitTransformer(int limit) {
        this.limit = limit;
    }

    /**
     * Walks the children depth-first, adding files directly and mirroring each folder as a new
     * VirtualFolder. Short-circuiting means only included files that are not in the sample list
     * increment counter. With limit 2, the third such file makes counter 3, and the exception is
     * thrown before that file is added.
     */
    private void processFolder(AlbumObject parent, VirtualFolder newParent) {
        for (AlbumObject ao : parent.getChildren()) {
            if (!ao.isFolder()) {
                if (!sampleNames.contains(ao.getName())
                        && ao.isIncluded()
                        && (++counter) > limit) {
                    throw new OperationAbortedException("Limit reached");
                }
                newParent.add(ao);
            } else {
                VirtualFolder vf = new VirtualFolder(ao.getFile(), newParent, ao.getFactory());
                newParent.add(vf);
                try {
                    processFolder(ao, vf);
                } catch (OperationAbortedException ex) {
                    // As the abort unwinds, each level removes its own virtual folder if it stayed
                    // empty, and then rethrows so that the parent levels do the same.
                    if (vf.getChildren().size() == 0) {
                        newParent.remove(vf);
                    }
                    throw ex;
                }
            }
        }

    }

    @Override
    public AlbumObject transform(AlbumObject tree) {
        try {
            // If no resource exists for this tree's name, the stream is null and the reader throws
            // a NullPointerException, which is caught. The sample set then stays empty.
            InputStream is = this.getClass().getResourceAsStream("samples/" + tree.getName() + ".txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                sampleNames.add(line);
            }
        } catch (NullPointerException e) {
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        VirtualFolder newRoot = new VirtualFolder(tree.getFile(), null, tree.getFactory());
        // Reaching the limit is the expected way to stop, so the partial tree is returned as the
        // result.
        try {
            processFolder(tree, newRoot);
        } catch (OperationAbortedException e) {
            // Limit reached
        }
        return newRoot;
    }

    /**
     * True after an aborted walk, because the abort leaves counter at limit + 1.
     */
    public boolean isLimited() {
        return counter > limit;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LimitTransformer other = (LimitTransformer) obj;

        return true;
    }
}

package se.dradedex.milenix;

import java.io.Serializable;
import java.util.Objects;

/**
 * A filter installed in the engine together with the stage it runs at. Two nodes are equal when
 * they hold equal filters at the same stage.
 */
public class JAFilterNode implements Serializable {

    private final JAFilter filter;
    private final int stage;

    public JAFilterNode(JAFilter filter, int stage) {
        this.filter = filter;
        this.stage = stage;
    }

    public JAFilter getFilter() {
        return filter;
    }

    public int getStage() {
        return stage;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JAFilterNode)) {
            return false;
        }
        JAFilterNode n = (JAFilterNode) o;
        return stage == n.stage && Objects.equals(filter, n.filter);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both fields take part. Objects.hashCode gives 0 for a null
        // filter, so a node without a filter hashes to its stage.
        return Objects.hashCode(filter) * 31 + stage;
    }
}

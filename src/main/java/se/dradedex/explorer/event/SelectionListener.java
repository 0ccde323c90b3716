package se.dradedex.explorer.event;

import java.util.EventListener;

import se.dradedex.explorer.ExplorerSelectionModel;

/** Told when the selection of an ExplorerSelectionModel changes. */
public interface SelectionListener extends EventListener {

    /**
     * The model itself is passed, so the listener reads the new selection from it.
     */
    void selectionChange(ExplorerSelectionModel model);
}

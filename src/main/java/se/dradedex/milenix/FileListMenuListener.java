package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.util.EventListener;

/** Told when a file of a JFileListMenu (e.g. recent projects) is chosen. */
public interface FileListMenuListener extends EventListener {

    /**
     * Receives the action event of the chosen menu entry.
     */
    void fileSelected(ActionEvent e);
}

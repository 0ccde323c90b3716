/*
 * Records, before an empty folder is deleted, what is needed to bring it back: its parent, its
 * file, its index among the parent's children and the raw bytes of its property file. Undo
 * recreates the directory, writes the bytes back, reinserts the object and notifies the parent;
 * redo deletes it again and notifies the parent. The constructor reads the children and the
 * property file from disk, so it must run before the deletion.
 */
package net.milenix.undo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Msg;

/**
 * Deletion of an empty folder. Made before the deletion, it keeps the folder's place and
 * properties: undo creates the folder again with its properties and puts it back in its parent,
 * redo deletes it again.
 */
public class UndoableDeleteEdit extends AbstractUndoableEdit {

    private final AlbumObject ao;
    private final AlbumObject parent;
    private final File file;
    private final int index;
    private final File propertyFile;
    private final byte[] properties;

    public UndoableDeleteEdit(AlbumObject ao) {
        this.ao = ao;
        this.parent = ao.getParent();
        this.file = ao.getFile();
        // An object without a parent gets -1 here, and canUndo then stays false.
        this.index = parent != null ? parent.getChildren().indexOf(ao) : -1;
        this.propertyFile = AlbumObjectProperties.getPropertyFile(file);
        byte[] props = null;
        // A property file that cannot be read leaves properties null, so undo recreates the folder
        // without properties instead of failing.
        try {
            if (propertyFile.exists()) {
                props = Files.readAllBytes(propertyFile.toPath());
            }
        } catch (IOException ignore) {
        }
        this.properties = props;
    }

    @Override
    public boolean canUndo() {
        return super.canUndo() && parent != null;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        try {
            // mkdirs returns false when the directory already exists, so only a path that is still
            // not a directory counts as a failure.
            if (!file.mkdirs() && !file.isDirectory()) {
                throw new IOException(file.toString());
            }
            if (properties != null) {
                propertyFile.getParentFile().mkdirs();
                Files.write(propertyFile.toPath(), properties);
            }
            ao.invalidate();
            List<AlbumObject> children = parent.getChildren();
            // The saved index is used only under custom ordering and only while still in range;
            // for example, index 3 with 2 children left falls back to appending.
            if (parent.getOrdering() == AlbumObject.Ordering.custom && index >= 0 && index <= children.size()) {
                parent.add(index, ao);
            } else {
                parent.add(ao);
            }
            parent.fireModelChanged();
        } catch (IOException ex) {
            throw new UndoRedoException(ex);
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        try {
            ao.delete();
            parent.fireModelChanged();
        } catch (Exception ex) {
            throw new UndoRedoException(ex);
        }
    }

    @Override
    public String getPresentationName() {
        return Msg.get("edit.delete");
    }
}

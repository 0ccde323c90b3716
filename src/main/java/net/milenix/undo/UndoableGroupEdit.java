package net.milenix.undo;

import javax.swing.undo.CompoundEdit;

/**
 * Edits made while this group is open (between reporting it and calling end()) are collected in
 * it, and undo and redo as one.
 */
public class UndoableGroupEdit extends CompoundEdit {

    private final String name;

    public UndoableGroupEdit(String name) {
        this.name = name;
    }

    @Override
    public String getPresentationName() {
        return name;
    }

    /**
     * The same name for all three, without the word that AbstractUndoableEdit adds.
     * UndoHandler.update puts the Undo or Redo text in front itself.
     */
    @Override
    public String getUndoPresentationName() {
        return name;
    }

    @Override
    public String getRedoPresentationName() {
        return name;
    }
}

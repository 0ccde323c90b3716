/*
 * Puts a FileNameEditor in place of an object's current label editor, and puts that editor back
 * once editing ends. The old editor is captured at construction, so install must come after the
 * constructor with no other editor swap in between.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;

public class TemporaryFileNameEditor extends FileNameEditor {

    private MileNixObject.LabelEditor oldEditor;

    public TemporaryFileNameEditor(MileNixObject jao) {
        super(jao);
        this.oldEditor = jao.editor;
    }

    public void install() {
        jao.editor = this;
        jao.remove(this.oldEditor);
        jao.add(this, BorderLayout.CENTER);
    }

    private void uninstall() {
        jao.editor = oldEditor;
        jao.remove(this);
        jao.add(this.oldEditor, BorderLayout.CENTER);
        jao.validate();
        jao.metadataLoader = null;
        jao.repaint();
    }

    @Override
    void setEditing(boolean b) {
        super.setEditing(b);
        if (!b) {
            uninstall();
        }
    }
}

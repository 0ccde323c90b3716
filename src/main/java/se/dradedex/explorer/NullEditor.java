package se.dradedex.explorer;

/**
 * The label editor when no label is shown: empty and never editing.
 */
class NullEditor extends MileNixObject.LabelEditor {

	NullEditor(MileNixObject jao) {
		super(jao);
		// Transparent, so the empty editor paints no background over the object it belongs to.
		setOpaque(false);
	}

	@Override
	void refresh() {
	}

	@Override
	void setEditing(boolean editing) {
	}

	@Override
	boolean isEditing() {
		return false;
	}

	@Override
	void setSelected(boolean selected) {
	}
}

package se.dradedex.milenix.structure;

import java.util.Collections;
import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * A dialog that moves all files of the selected folders, at any depth, into the destination folder.
 */
public class JFlattenDialog extends JSimpleGroupingDialog {

	public JFlattenDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		// A null order keeps the order of the selection. The empty path sends every file into the
		// destination itself, and files already directly there are left untouched.
		super(window, Msg.get("edit.flatten"), "Flatten", selectedObjects, dest, insertIndex, null, ao -> Collections.emptyList());
	}
}
